/*
 * Shows a numbered list of podcasts with play buttons, into which ad rows can be inserted. reload
 * wraps each podcast in a ListAdapterItem that remembers its rank, and loadAds later inserts an ad
 * item at a fixed position. Binding either hands the ad view to an AdsViewHolder or fills a
 * podcast row with text, an image, a listened marker and the play state. startedPlaying,
 * pausedPlaying and continuedPlaying keep playingPodcastId and isPlaying up to date and refresh
 * only the rows affected. Row taps and play-button taps go to two separate listeners, both of
 * which must be set before rows are created.
 */
package com.valrevia.ntv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.ImageRequestManager;

import java.util.ArrayList;

public class TopPodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public TopPodcastAdapter(Context context)
    {
        super();
        // Keeps the application context for inflating rows and getting the image loader.
        currentContext=context.getApplicationContext();

        list=new ArrayList<>(20);
    }

    /**
     * Replaces all rows with the given podcasts in order and numbers them 0, 1, 2 and so on in
     * index. Ad rows added earlier by loadAds are dropped with the rest, so ads must be loaded
     * again after a reload. A null list leaves the rows unchanged but still refreshes them.
     */
    public void reload(ArrayList<RadioPodcast> newList)
    {
        if (newList!=null&&list!=null) {
            if (list.size()>0) { // reload

                list.clear();
            }

            int index=0;

            for (RadioPodcast podcast: newList) {
                ListAdapterItem newItem=new ListAdapterItem(TYPE_ITEM,podcast);
                newItem.index=index;
                list.add(newItem);
                ++index;
            }
        }
        notifyDataSetChanged();
    }

    public void clearAll()
    {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * View types stored in each ListAdapterItem and returned by getItemViewType.
     */
    final public static int TYPE_ITEM=1;
    final public static int TYPE_AD_MPU=2;
    final public static int TYPE_AD_LDB=3;

    /**
     * One row: either a podcast with its rank, or an ad of type TYPE_AD_MPU or TYPE_AD_LDB with
     * adView set and podcast null.
     */
    public class ListAdapterItem{

        public ListAdapterItem(int type,RadioPodcast podcast)
        {
            this.type=type;
            this.podcast=podcast;
            this.index=-1;
        }

        public int type;
        /**
         * Zero-based rank set by reload and kept apart from the position, so inserted ad rows do
         * not shift the numbers shown; it stays -1 for ad rows.
         */
        int index;
        public AdManagerAdView adView;
        RadioPodcast podcast;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both ad types get the same layout and holder.
        if (viewType== TYPE_AD_LDB) {
            View view = LayoutInflater.from(currentContext).inflate(R.layout.list_ads_mpu, parent, false);

            return new AdsViewHolder(view);
        }
        else if (viewType== TYPE_AD_MPU) {
            View view = LayoutInflater.from(currentContext).inflate(R.layout.list_ads_mpu, parent, false);

            return new AdsViewHolder(view);
        }

        View view = LayoutInflater.from(currentContext).inflate(R.layout.top_podcast_list_item, parent, false);

        TopPodcastListViewHolder listHolder = new TopPodcastListViewHolder(view);
        // Both listeners are copied into the holder here, so a later call to either setter only
        // reaches rows created afterwards.
        listHolder.clickListener=onClickListener;
        listHolder.playListener=onPlayListener;
        return listHolder;
    }

    /**
     * Sets every text field, using an empty string where a value is null, so a recycled row keeps
     * none of the previous podcast's text; it then starts the image load.
     */
    void loadListViewHolder(RadioPodcast podcast,TopPodcastListViewHolder listHolder )
    {
        listHolder.timestampTextView.setText(podcast.getDuration());

        if (podcast.title!=null)
        {
            listHolder.programTextView.setText(podcast.title);
        }
        else
        {
            listHolder.programTextView.setText("");
        }
        if (podcast.programTitle!=null)
        {
            listHolder.titleTextView.setText(podcast.programTitle);
        }
        else
        {
            listHolder.titleTextView.setText("");
        }

        if (podcast.programProducer!=null)
        {
            listHolder.speakerTextView.setText(podcast.programProducer);
        }
        else
        {
            listHolder.speakerTextView.setText("");
        }
        loadImage(listHolder,podcast);

    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (list.size()>0) {
            ListAdapterItem item=list.get(position);

            int viewType=getItemViewType(position);
            if (viewType==TYPE_AD_MPU) {

                // An ad item without a view leaves the holder as it is.
                if (item.adView!=null) {
                    AdsViewHolder adsHolder = (AdsViewHolder) holder;
                    adsHolder.injectAdsView(item.adView);
                }

            }
            else if (viewType==TYPE_AD_LDB) {
                // LDB

                if (item.adView!=null) {
                    AdsViewHolder adsHolder = (AdsViewHolder) holder;
                    adsHolder.injectAdsView(item.adView);
                }
            }
            else
            {
                RadioPodcast podcast=getItem(position);
                final TopPodcastListViewHolder listViewHolder=(TopPodcastListViewHolder)holder;
                // The button is selected only for the current podcast while it plays; pausing
                // keeps the id but deselects the button.
                if (podcast.podcastId==playingPodcastId&&isPlaying) {
                    listViewHolder.playButton.setSelected(true);
                }
                else {
                    listViewHolder.playButton.setSelected(false);
                }

                // For example, after a reload of five podcasts and an MPU ad at position 2, the
                // podcast with index 2 sits at position 3 and still shows 3.
                String number=""+(item.index+1);
                loadListViewHolder(podcast,listViewHolder);
                listViewHolder.listNumberTextView.setText(number);

                // Visibility is set in both cases, and INVISIBLE is used instead of GONE, so the
                // row keeps its layout whether or not the podcast was listened to.
                if (DataManager.getSharedInstance().checkPodcastIsRead(podcast)) {
                    listViewHolder.listenedTextView.setVisibility(View.VISIBLE);

                }
                else
                {
                    listViewHolder.listenedTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // releaseAds is called on ad holders when they are recycled; podcast rows need nothing
        // extra here.
        if (holder instanceof AdsViewHolder) {
            AdsViewHolder viewHolder = (AdsViewHolder)holder;
            viewHolder.releaseAds();
        }
    }

    @Override
    public int getItemCount() {

        if (this.list!=null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the type falls back to TYPE_ITEM instead of reading past the end.
        if (list!=null&&list.size() > 0)
            return list.get(position).type;
        return TYPE_ITEM;
    }

    public void setOnClickListener(OnClickListener listener){
        onClickListener=listener;
    }
    public void setOnPlayClickListener(OnClickListener listener){
        onPlayListener=listener;
    }

    /**
     * Returns null for an ad row or a position past the end, so click handlers must check the
     * result before using the podcast.
     */
    public RadioPodcast getItem(int position)
    {
        if (list !=null && position<list.size()) {
            return list.get(position).podcast;
        }
        return null;
    }
    static class TopPodcastListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TopPodcastListViewHolder(View itemView) {
            super(itemView);

            this.podcastImageView=itemView.findViewById(R.id.topPodcastImageView);
            this.playButton=itemView.findViewById(R.id.listPlayButton);
            this.programTextView =itemView.findViewById(R.id.topProgramTitleTextView);
            this.titleTextView=itemView.findViewById(R.id.topTitleTextView);
            this.timestampTextView=itemView.findViewById(R.id.podcastDurationTextView);
            this.speakerTextView =itemView.findViewById(R.id.topSpeakerTextView);
            this.listNumberTextView=itemView.findViewById(R.id.listNumberTextView);

            this.listenedTextView=itemView.findViewById(R.id.topPodcastListenTextView);

            itemView.setOnClickListener(this);
            // The play button has its own listener, so its taps go to playListener instead of the
            // row's clickListener.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playListener != null){
                        playListener.onClick(v,getLayoutPosition());
                    }
                }
            });
        }

        public ImageView podcastImageView;
        ImageLoader.ImageContainer imageRequest;

        public ImageButton playButton; // onPlay

        public TextView programTextView;
        public TextView titleTextView;
        public TextView timestampTextView;
        public TextView speakerTextView;
        public TextView listNumberTextView;
        public TextView listenedTextView;

        public OnClickListener clickListener;
        public OnClickListener playListener;

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                clickListener.onClick(v,getLayoutPosition());
            }
        }

    }

    Context currentContext;
    ArrayList<ListAdapterItem> list;

    // onClickListener
    OnClickListener onClickListener;
    OnClickListener onPlayListener;
    int playingPodcastId=0;
    boolean isPlaying=false;

    public interface OnClickListener{
        void onClick(View view, int position);
    }

    private void loadImage(final TopPodcastListViewHolder holder, RadioPodcast podcast) {
        // A request still running for the podcast this holder showed before is cancelled, so its
        // image cannot arrive over this one.
        if (holder.imageRequest!=null)
            holder.imageRequest.cancelRequest();
        if (currentContext!=null)
            holder.imageRequest=ImageRequestManager.getInstance(currentContext).getImageLoader().get(podcast.imageUrl, ImageLoader.getImageListener(holder.podcastImageView, 0, 0));
    }

    /**
     * Marks playback as paused but keeps the podcast id, and redraws only that podcast's row if it
     * is in the list.
     */
    public void pausedPlaying()
    {
        isPlaying=false;

        int index=findItemIndexById(playingPodcastId);
        if (index!=-1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Marks the same podcast as playing again and redraws its row so the button turns selected.
     */
    public void continuedPlaying()
    {
        isPlaying=true;

        int index=findItemIndexById(playingPodcastId);
        if (index!=-1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Switching to another podcast first runs pausedPlaying, which redraws the old row deselected;
     * then the new id is stored and its row is redrawn selected. For example, playing 7 and then
     * starting 9 refreshes the rows of 7 and 9.
     */
    public void startedPlaying(int podcastId)
    {
        if (playingPodcastId!=podcastId) {
            pausedPlaying();
        }
        playingPodcastId =podcastId;
        isPlaying=true;

        int index=findItemIndexById(playingPodcastId);
        if (index!=-1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Linear search for the first podcast row with this id, skipping ad rows; it returns -1 when
     * nothing matches, as when the podcast is not in this list.
     */
    int findItemIndexById(int podcastId)
    {
        if (list!=null) {
            int max=list.size();
            for (int index=0;index<max;++index) {
                ListAdapterItem item=list.get(index);
                if (item.podcast!=null&&item.podcast.podcastId==podcastId) {
                    return index;
                }
            }
        }
        return -1; // Not found
    }

    /**
     * Inserts one ad row: leaderboard ads (DataManager.ADS_LDB) go to position 0 and any other
     * type to position 2. adType must be non-null, and each call adds a new row while earlier ads
     * stay.
     */
    public void loadAds(AdManagerAdView adView,String adType)
    {
        // The target position is capped at the list size, so with one podcast an MPU ad lands at
        // position 1, after it.
        int showIndex = 2;
        int adStyle = TYPE_AD_MPU;
        if (adType.equals(DataManager.ADS_LDB)) {

            showIndex = 0;
            adStyle = TYPE_AD_LDB;
        }

        ListAdapterItem item=new ListAdapterItem(adStyle,null);
        item.adView=adView;

        // shorter lists get the ad appended at the end
        list.add(Math.min(showIndex, list.size()),item);
        notifyDataSetChanged();
    }
}
