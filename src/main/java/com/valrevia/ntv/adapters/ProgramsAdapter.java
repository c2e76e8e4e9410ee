/*
 * Shows radio programs as RecyclerView rows with ad rows spliced in; each program row gets a
 * title, producer, a joined type and date line, and an image loaded through Volley's ImageLoader.
 * reload fills the flat list, loadAds inserts ad rows, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder render each entry by its stored type. Each program holder keeps its pending
 * image request so loadImage can cancel it when the holder is bound again.
 */
package com.valrevia.ntv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.ImageRequestManager;

import java.util.ArrayList;

public class ProgramsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_AD_MPU = 2;
    public static final int TYPE_AD_LDB = 3;
    Context currentContext;
    ArrayList<ListAdapterItem> list;
    OnClickListener onClickListener;
    public ProgramsAdapter(Context context) {
        // Application context, used for inflating layouts and to obtain the shared image loader.
        currentContext = context.getApplicationContext();
        list = new ArrayList<>(20);
    }
    /**
     * A null list keeps the current rows; ad rows added before are dropped by the clear.
     */
    public void reload(ArrayList<RadioProgram> programList) {
        if (programList != null && list != null) {
            if (list.size() > 0) {
                list.clear();
            }
            for (RadioProgram program : programList) {
                ListAdapterItem listAdapterItem = new ListAdapterItem(TYPE_ITEM, program);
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
    private void loadImage(ProgramListViewHolder viewHolder, RadioProgram program) {
        // A request still running for the program this holder showed before is cancelled, so its
        // image cannot arrive over this one.
        if (viewHolder.imageRequest != null)
            viewHolder.imageRequest.cancelRequest();
        // ImageLoader.get may answer at once from its cache; with 0 as both default and error
        // image, the view keeps its previous bitmap until the new image arrives, and keeps it if
        // the load fails.
        if (currentContext != null) {
            ImageLoader imageLoader = ImageRequestManager.getInstance(currentContext).getImageLoader();
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.programImageView, 0, 0);
            viewHolder.imageRequest = imageLoader.get(program.imageUrl, listener);
        }
    }

    /**
     * Returns null for ad rows and positions past the end.
     */
    public RadioProgram getItem(int position) {
        if (list != null && position < list.size()) {
            ListAdapterItem item = list.get(position);
            return item.program;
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
     * Unknown view types fall through to a program row; the click listener is copied into the
     * holder only at creation.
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
        } else {
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.program_list_item, parent, false);
            ProgramListViewHolder listViewHolder = new ProgramListViewHolder(itemView);
            listViewHolder.clickListener = this.onClickListener;
            holder = listViewHolder;
        }
        return holder;
    }

    void loadListViewHolder(RadioProgram program, ProgramListViewHolder viewHolder) {
        viewHolder.titleTextView.setText(program.title);

        // A null producer clears the field so a recycled holder does not keep the last program's
        // producer.
        if (program.producer != null) {
            viewHolder.speakerTextView.setText(program.producer);
        } else {
            viewHolder.speakerTextView.setText("");
        }

        // Type and date are joined only when both are non-empty: type A and date B give "A - B",
        // only B gives "B", and neither gives an empty line.
        String descString = "";
        if (program.programType != null &&
                program.programType.length() > 0) {
            descString = program.programType;
        }
        if (program.programDate != null &&
                program.programDate.length() > 0) {
            if (descString.length() > 0) {
                descString += " - " + program.programDate;
            } else {
                descString += program.programDate;
            }
        }
        viewHolder.descTextView.setText(descString);

        // Runs on every bind, so rebinding the same program starts a fresh request after
        // cancelling the old one.
        loadImage(viewHolder, program);
    }

    /**
     * Ad rows with a null adView stay empty; program rows fetch their program through getItem.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (list.size() > 0) {
            ListAdapterItem listAdapterItem = list.get(position);
            int viewType = getItemViewType(position);
            if (viewType == TYPE_AD_MPU) {
                if (listAdapterItem.adView != null) {
                    AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
                    adsViewHolder.injectAdsView(listAdapterItem.adView);
                }
            } else if (viewType == TYPE_AD_LDB) {
                if (listAdapterItem.adView != null) {
                    AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
                    adsViewHolder.injectAdsView(listAdapterItem.adView);
                }
            } else {
                ProgramListViewHolder listViewHolder = (ProgramListViewHolder) holder;
                RadioProgram program = getItem(position);
                loadListViewHolder(program, listViewHolder);
            }
        }
    }

    /**
     * Only ad views are released here; a program row's image request keeps running until loadImage
     * cancels it on the holder's next bind.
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
     * The TYPE_ITEM fallback only applies to an empty list.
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
     * Slot "ldb" goes to the top; any other slot goes to index 2, or at the end of a shorter list.
     */
    public void loadAds(AdManagerAdView adManagerAdView, String slot) {
        ListAdapterItem item;
        int index;
        if (slot.equals(DataManager.ADS_LDB)) {
            index = 0;
            item = new ListAdapterItem(TYPE_AD_LDB, null);
        } else {
            index = 2;
            item = new ListAdapterItem(TYPE_AD_MPU, null);
        }

        item.adView = adManagerAdView;
        // Math.min keeps the index in range: an empty list gets the ad at 0, and a list of 5 rows
        // gets an MPU ad at 2.
        list.add(Math.min(index, list.size()), item);
        notifyDataSetChanged();
    }
    /**
     * Program rows carry program; ad rows carry adView, set after construction with a null
     * program.
     */
    public class ListAdapterItem {
        public int type;
        RadioProgram program;
        public AdManagerAdView adView;
        public ListAdapterItem(int type, RadioProgram program) {
            this.type = type;
            this.program = program;
        }
    }
    /**
     * Taps report getLayoutPosition, which counts ad rows; getItem maps it back and gives null for
     * an ad row.
     */
    static class ProgramListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView programImageView;
        /**
         * Container of this holder's latest image request, null before the first bind; loadImage
         * cancels it before starting the next.
         */
        ImageLoader.ImageContainer imageRequest;
        public TextView descTextView;
        public TextView titleTextView;
        public TextView speakerTextView;
        public OnClickListener clickListener;
        public ProgramListViewHolder(View view) {
            super(view);
            programImageView = view.findViewById(R.id.programImageView);
            descTextView = view.findViewById(R.id.programDescTextView);
            titleTextView = view.findViewById(R.id.programTitleTextView);
            speakerTextView = view.findViewById(R.id.programSpeakerTextView);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v, getLayoutPosition());
            }
        }
    }
    /**
     * position is an index into the flat list, ad rows included.
     */
    public interface OnClickListener {
        void onClick(View view, int position);
    }
}
