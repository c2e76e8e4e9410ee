/*
 * Shows a podcast list as RecyclerView rows with ad rows spliced in, and marks the podcast that is
 * playing. reload fills the flat list, loadAds inserts ad rows, and the view-type, create and bind
 * methods render each entry by its stored type. startedPlaying, pausedPlaying and continuedPlaying
 * keep playingPodcastId and isPlaying, and each change refreshes only the rows found by
 * findItemIndexById; loadListViewHolder reads that state to show the equaliser image. The listened
 * label comes from DataManager at bind time.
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

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.DataManager;

import java.util.ArrayList;

public class ProgramPodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_AD_MPU = 2;
    public static final int TYPE_AD_LDB = 3;
    Context currentContext;
    ArrayList<ListAdapterItem> list;
    OnClickListener onClickListener;
    /**
     * Id of the podcast last started; 0 until startedPlaying runs and kept across pauses, so
     * continuedPlaying refreshes the same row.
     */
    int playingPodcastId = 0;
    /**
     * The equaliser shows only while this is true and the row's podcast id equals
     * playingPodcastId.
     */
    boolean isPlaying = false;
    public ProgramPodcastAdapter(Context context) {
        currentContext = context.getApplicationContext();
        list = new ArrayList<>(20);
    }
    /**
     * A null list keeps the current rows. Ad rows are cleared with the rest, but playback state
     * survives, so the playing podcast still shows its equaliser after a reload.
     */
    public void reload(ArrayList<RadioPodcast> podcastList) {
        if (podcastList != null && list != null) {
            if (list.size() > 0) {
                list.clear();
            }
            for (RadioPodcast podcast : podcastList) {
                ListAdapterItem listAdapterItem = new ListAdapterItem(TYPE_ITEM, podcast);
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
     * Returns null for ad rows and positions past the end.
     */
    public RadioPodcast getItem(int position) {
        if (list != null && position < list.size()) {
            ListAdapterItem item = list.get(position);
            return item.podcast;
        }
        return null;
    }
    /**
     * Unknown view types fall through to a podcast row; the click listener is copied into the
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
            itemView = LayoutInflater.from(currentContext).inflate(R.layout.podcast_list_item, parent, false);
            PodcastListViewHolder listViewHolder = new PodcastListViewHolder(itemView);
            listViewHolder.clickListener = this.onClickListener;
            holder = listViewHolder;
        }
        return holder;
    }
    /**
     * Every field and visibility is set on each bind because a recycled holder still shows its
     * previous podcast. Example: with playingPodcastId 7 and isPlaying true, only the row for
     * podcast 7 shows the equaliser.
     */
    void loadListViewHolder(RadioPodcast podcast, PodcastListViewHolder viewHolder) {
        viewHolder.titleTextView.setText(podcast.title);
        if (podcast.podCastDate != null) {
            viewHolder.dateTextView.setText(podcast.podCastDate);
        } else {
            viewHolder.dateTextView.setText("");
        }
        viewHolder.durationTextView.setText(podcast.getDuration());
        if (podcast.podcastId == this.playingPodcastId &&
                this.isPlaying == true) {
            viewHolder.equaImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.equaImageView.setVisibility(View.INVISIBLE);
        }
        // Asked on every bind, so the listened label shows the store's answer as of the row's last
        // bind.
        boolean isRead = DataManager.getSharedInstance().checkPodcastIsRead(podcast);
        if (isRead == true) {
            viewHolder.listenedTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listenedTextView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Ad rows with a null adView stay empty; podcast rows fetch their podcast through getItem.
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
                PodcastListViewHolder listViewHolder = (PodcastListViewHolder) holder;
                RadioPodcast podcast = getItem(position);
                loadListViewHolder(podcast, listViewHolder);
            }
        }
    }
    @Override
    public int getItemCount() {
        if (list != null)
            return list.size();
        return 0;
    }
    /**
     * Turns playback back on for the kept id without changing it; if no row holds that id, nothing
     * is refreshed.
     */
    public void continuedPlaying() {
        isPlaying = true;
        int index = findItemIndexById(playingPodcastId);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }
    /**
     * When the id changes, the old row is refreshed before the id moves on, so its equaliser goes.
     * When playback is already on with the same id, nothing happens.
     */
    public void startedPlaying(int podcastId) {
        if (isPlaying == false) {
            if (playingPodcastId != podcastId) {
                pausedPlaying();
            }
            playingPodcastId = podcastId;
            isPlaying = true;
            int index = findItemIndexById(podcastId);
            if (index != -1) {
                notifyItemChanged(index);
            }
        } else {
            // notifyItemChanged only schedules a rebind, so both rows are drawn after
            // playingPodcastId has moved. Example: with podcast 3 playing, starting 5 rebinds the
            // rows of podcasts 3 and 5, and only 5 shows the equaliser.
            if (playingPodcastId != podcastId) {
                int previous = findItemIndexById(playingPodcastId);
                if (previous != -1) {
                    notifyItemChanged(previous);
                }
                playingPodcastId = podcastId;
                int index = findItemIndexById(podcastId);
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
        }
    }
    /**
     * playingPodcastId is kept so continuedPlaying can light the same row again.
     */
    public void pausedPlaying() {
        isPlaying = false;
        int index = findItemIndexById(playingPodcastId);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }
    /**
     * Linear scan returning the first podcast row with the id, or -1; ad rows are skipped as their
     * podcast is null. The result counts ad rows, so it is a valid adapter position for
     * notifyItemChanged.
     */
    int findItemIndexById(int podcastId) {
        if (list != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                ListAdapterItem listAdapterItem = list.get(i);
                if (listAdapterItem.podcast != null && listAdapterItem.podcast.podcastId == podcastId) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Detaching the ad view lets the same ad view be added again when its row is bound to another
     * holder.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder adsViewHolder = (AdsViewHolder) holder;
            adsViewHolder.releaseAds();
        }
    }
    @Override
    public int getItemViewType(int position) {
        if (list != null && list.size() > 0) {
            ListAdapterItem listAdapterItem = list.get(position);
            return listAdapterItem.type;
        }
        // Only used when the list is empty.
        return TYPE_ITEM;
    }
    /**
     * Slot "ldb" goes to the top; any other slot goes to index 2, or at the end of a shorter list.
     * A null slot throws NullPointerException.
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
        // Order matters: LDB then MPU gives LDB, one podcast, MPU; MPU then LDB gives LDB, two
        // podcasts, MPU.
        list.add(Math.min(index, list.size()), item);
        notifyDataSetChanged();
    }
    /**
     * Podcast rows carry podcast; ad rows carry adView, set after construction with a null
     * podcast.
     */
    public class ListAdapterItem {
        public int type;
        RadioPodcast podcast;
        public AdManagerAdView adView;
        public ListAdapterItem(int type, RadioPodcast podcast) {
            this.type = type;
            this.podcast = podcast;
        }
    }
    /**
     * Taps report getLayoutPosition, which counts ad rows; getItem maps it back and gives null for
     * an ad row.
     */
    static class PodcastListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView dateTextView;
        public TextView titleTextView;
        public TextView durationTextView;
        public TextView listenedTextView;
        public ImageView equaImageView;
        public OnClickListener clickListener;
        public PodcastListViewHolder(View view) {
            super(view);

            equaImageView = view.findViewById(R.id.equaImageView);
            durationTextView = view.findViewById(R.id.podcastDurTextView);
            titleTextView = view.findViewById(R.id.podcastTitleTextView);
            dateTextView = view.findViewById(R.id.podcastDateTextView);
            listenedTextView = view.findViewById(R.id.podcastListenTextView);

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
