/*
 * Flattens one broadcast day into a single RecyclerView list of section headers, broadcast rows
 * and ad rows. reload rebuilds the list as the morning header and its items, then noon and evening
 * in the same way, and loadAds later splices one ad row into it. getItemViewType reads each
 * entry's stored type, onCreateViewHolder inflates a matching holder, onBindViewHolder fills it,
 * and onViewRecycled detaches ad views again. Row taps go to the listener given to
 * setOnClickListener, which holders copy only when created, so it must be set before the first
 * rows are built.
 */
package com.valrevia.ntv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.models.RadioBroadcastDay;
import com.valrevia.ntv.models.RadioBroadcastItem;
import com.valrevia.ntv.utility.DataManager;

import java.util.ArrayList;

public class BroadcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes stored in ListAdapterItem.type and returned by getItemViewType; the two ad
     * types share one layout and holder class.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_AD_MPU = 3;
    public static final int TYPE_AD_LDB = 4;
    Context currentContext;
    ArrayList<ListAdapterItem> list;
    OnClickListener onClickListener;
    public BroadcastAdapter(Context context) {
        // The application context avoids holding on to an activity and is only used to inflate
        // layouts.
        currentContext = context.getApplicationContext();
        list = new ArrayList<>(20);
    }
    /**
     * A null day keeps the current rows but still notifies. Headers are added even for empty
     * sections, and any ad rows added before are lost in the clear. Example: 2 morning, 1 noon and
     * 0 evening items give header, 2 rows, header, 1 row, header, six rows in all. Each section
     * list must be non-null for the for-each loops.
     */
    public void reload(RadioBroadcastDay day) {
        if (day != null && list != null) {
            if (list.size() > 0) {
                list.clear();
            }

            ListAdapterItem headerItem;

            headerItem = new ListAdapterItem(TYPE_HEADER, R.string.morning_text);
            list.add(headerItem);
            for (RadioBroadcastItem broadcastItem : day.morningBroadcast) {
                ListAdapterItem listAdapterItem = new ListAdapterItem(TYPE_ITEM, broadcastItem);
                list.add(listAdapterItem);
            }
            headerItem = new ListAdapterItem(TYPE_HEADER, R.string.noon_text);
            list.add(headerItem);
            for (RadioBroadcastItem broadcastItem : day.noonBroadcast) {
                ListAdapterItem listAdapterItem = new ListAdapterItem(TYPE_ITEM, broadcastItem);
                list.add(listAdapterItem);
            }
            headerItem = new ListAdapterItem(TYPE_HEADER, R.string.evening_text);
            list.add(headerItem);
            for (RadioBroadcastItem broadcastItem : day.eveningBroadcast) {
                ListAdapterItem listAdapterItem = new ListAdapterItem(TYPE_ITEM, broadcastItem);
                list.add(listAdapterItem);
            }
        }
        notifyDataSetChanged();
    }
    public void clearAll() {
        list.clear();
        notifyDataSetChanged();
    }
    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }
    /**
     * Returns null for headers, ad rows and positions past the end, since only broadcast rows
     * carry broadcastItem; a negative position throws IndexOutOfBoundsException.
     */
    public RadioBroadcastItem getItem(int position) {
        if (list != null && position < list.size()) {
            ListAdapterItem item = list.get(position);
            return item.broadcastItem;
        }
        return null;
    }
    @Override
    public int getItemCount() {
        if (list != null)
            return list.size();
        return 0;
    }
    /**
     * The TYPE_ITEM fallback only applies to an empty list, where getItemCount is 0 and
     * RecyclerView asks for no positions.
     */
    @Override
    public int getItemViewType(int position) {
        if (list != null && list.size() > 0) {
            ListAdapterItem listAdapterItem = list.get(position);
            return listAdapterItem.type;
        }
        return TYPE_ITEM;
    }
    /**
     * Unknown view types fall through to a broadcast row. The click listener is copied into the
     * holder only here, so changing it later does not reach holders already created.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;
        if (viewType == TYPE_AD_LDB) {
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.list_ads_mpu, parent, false);
            holder = new AdsViewHolder(itemView);
        } else if (viewType == TYPE_AD_MPU) {
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.list_ads_mpu, parent, false);
            holder = new AdsViewHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.broadcast_header_item, parent, false);
            holder = new BroadcastHeaderViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.broadcast_list_item, parent, false);
            BroadcastListViewHolder listViewHolder = new BroadcastListViewHolder(itemView);
            listViewHolder.clickListener = this.onClickListener;
            holder = listViewHolder;
        }
        return holder;
    }
    /**
     * Used only for broadcast rows, whose broadcastItem comes from the day's section lists.
     */
    void loadListViewHolder(RadioBroadcastItem broadcastItem, BroadcastListViewHolder viewHolder) {
        // The text is written only when both parts exist, e.g. "08:00 - News"; otherwise it is
        // cleared.
        if (broadcastItem.title != null && broadcastItem.time != null) {
            viewHolder.titleTextView.setText(broadcastItem.time + " - " + broadcastItem.title);
        } else {
            viewHolder.titleTextView.setText("");
        }
        // Only broadcasts with a positive id show the arrow; INVISIBLE keeps its space so the row
        // text lines up either way.
        if (broadcastItem.broadcastId > 0) {
            viewHolder.gotoImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gotoImageView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * The casts rely on RecyclerView handing over a holder created for the same view type. An ad
     * row whose adView is null stays empty.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (list.size() > 0) {
            int viewType = getItemViewType(position);
            ListAdapterItem item = list.get(position);
            if (viewType == TYPE_HEADER) {
                BroadcastHeaderViewHolder headerViewHolder = (BroadcastHeaderViewHolder) holder;
                // The int overload of setText reads a string resource, here one of the three
                // section titles set in reload.
                headerViewHolder.titleTextView.setText(item.resourceId);
            } else if (viewType == TYPE_AD_MPU) {
                if (item.adView != null) {
                    AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
                    adsViewHolder.injectAdsView(item.adView);
                }
            } else if (viewType == TYPE_AD_LDB) {
                if (item.adView != null) {
                    AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
                    adsViewHolder.injectAdsView(item.adView);
                }
            } else {
                BroadcastListViewHolder listViewHolder = (BroadcastListViewHolder) holder;
                loadListViewHolder(item.broadcastItem, listViewHolder);
            }
        }
    }
    /**
     * Detaching the ad view here lets the same ad view be added again when its row is bound to a
     * different holder.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
            adsViewHolder.releaseAds();
        }
    }
    /**
     * Slot "ldb" goes to the top; any other slot goes to index 5, or at the end of a shorter list.
     * An "ldb" ad added first shifts the following rows down by one. A null slot throws
     * NullPointerException.
     */
    public void loadAds(AdManagerAdView adManagerAdView, String slot) {
        ListAdapterItem item;
        int index;
        if (slot.equals(DataManager.ADS_LDB)) {
            index = 0;
            item = new ListAdapterItem(TYPE_AD_LDB, null);
        } else {
            index = 5;
            item = new ListAdapterItem(TYPE_AD_MPU, null);
        }

        item.adView = adManagerAdView;
        // Math.min keeps the index in range: with 3 rows an MPU ad goes to index 3, the end, and
        // with 10 rows to index 5.
        list.add(Math.min(index, list.size()), item);
        notifyDataSetChanged();
    }
    /**
     * One flat-list row: headers use resourceId, broadcast rows use broadcastItem, and ad rows get
     * adView after construction; unused fields stay 0 or null.
     */
    public class ListAdapterItem {
        public int type;
        public int resourceId;
        RadioBroadcastItem broadcastItem;
        public AdManagerAdView adView;
        public ListAdapterItem(int type, RadioBroadcastItem broadcastItem) {
            this.type = type;
            this.resourceId = 0;
            this.broadcastItem = broadcastItem;
        }
        public ListAdapterItem(int type, int resId) {
            this.type = type;
            this.resourceId = resId;
            this.broadcastItem = null;
        }
    }
    /**
     * Taps report getLayoutPosition, which counts headers and ad rows, so listeners map it back
     * through getItem, which gives null for those rows.
     */
    static class BroadcastListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AppCompatImageView gotoImageView;
        public TextView titleTextView;
        public OnClickListener clickListener;
        public BroadcastListViewHolder(View view) {
            super(view);
            gotoImageView = view.findViewById(R.id.gotoArrowImageView);
            titleTextView = view.findViewById(R.id.broadcastTitleTextView);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v, getLayoutPosition());
            }
        }
    }
    static class BroadcastHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public BroadcastHeaderViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.broadcastHeaderTitleTextView);
        }
    }
    /**
     * position is an index into the flat list, headers and ads included.
     */
    public interface OnClickListener {
        void onClick(View view, int position);
    }
}
