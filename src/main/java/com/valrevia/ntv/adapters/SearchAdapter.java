/*
 * Flattens a search result of programs and podcasts into one list for a RecyclerView, with a
 * header row placed before each group that has entries. reload rebuilds the list of
 * SearchResultItem entries, and getItemViewType maps their type codes onto a header or an item
 * view. onBindViewHolder fills in the header text or, through loadListViewHolder, the title,
 * speaker, description and a Volley image. Row taps reach the OnClickListener that is copied into
 * each list holder when the holder is created. Callers map the reported position back to its data
 * with getResult.
 */
package com.valrevia.ntv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.valrevia.ntv.R;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.models.RadioSearchResult;
import com.valrevia.ntv.web.ImageRequestManager;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType; they differ from the SearchResultItem type codes 0
     * to 3, which are mapped onto them.
     */
    final public static int TYPE_ITEM=1;
    final public static int TYPE_HEADER=2;

    /**
     * Keeps the given context for inflating rows and getting the image loader; the list starts
     * empty, so getItemCount is 0 until reload.
     */
    public SearchAdapter(Context context)
    {
        super();
        currentContext=context;

        list=new ArrayList<>(10);
        searchItem=null;
    }

    /**
     * Returns the flattened entry at an adapter position, header rows included, so a click handler
     * should check type before reading program or podcast; a position past the end gives null.
     */
    public SearchResultItem getResult(int position)
    {
        if (list !=null && position<list.size()) {

            return list.get(position);
        }
        return null;
    }

    /**
     * Replaces the contents with the new result: programs come first under a type 0 header, then
     * podcasts under a type 1 header, and a group with no entries gets no header. For example, 2
     * programs and 1 podcast give five rows: header, program, program, header, podcast. A null
     * result leaves the list as it was, but the views are still refreshed.
     */
    public void reload(RadioSearchResult newSearch)
    {
        if (newSearch!=null&&list!=null) {

            if (list.size()>0) { // reload

                list.clear();
            }

            if (newSearch.programs.size()>0) {
                SearchResultItem newItem=new SearchResultItem();
                newItem.type=0;
                list.add(newItem);

                for (RadioProgram program: newSearch.programs) {
                    SearchResultItem resultItem=new SearchResultItem();
                    resultItem.type=2;
                    resultItem.program=program;

                    list.add(resultItem);
                }
            }

            if (newSearch.podcasts.size()>0) {

                SearchResultItem newItem=new SearchResultItem();
                newItem.type=1;
                list.add(newItem);

                for (RadioPodcast podcast: newSearch.podcasts) {
                    SearchResultItem resultItem=new SearchResultItem();
                    resultItem.type=3;
                    resultItem.podcast=podcast;

                    list.add(resultItem);
                }
            }
        }
        // A whole-list refresh is used because the rows can change in both count and kind.
        notifyDataSetChanged();
    }

    /**
     * Empties the list so that getItemCount returns 0 and the view shows no rows.
     */
    public void clearAll()
    {
        list.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        if (list!=null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Both header codes share one view type; onBindViewHolder picks the header's text from the
        // code itself.
        if (list.get(position).type==0)
        {
            return TYPE_HEADER;
        }
        else if (list.get(position).type==1)
        {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only list rows receive the click listener, so header rows report no taps to the
        // adapter's caller.
        if (viewType==TYPE_HEADER) {
            View view = LayoutInflater.from(currentContext).inflate(R.layout.search_header_item, parent, false);

            return new SearchHeaderViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(currentContext).inflate(R.layout.search_list_item, parent, false);

            SearchListViewHolder searchListViewHolder = new SearchListViewHolder(view);
            // The listener is copied into the holder at creation, so a later setOnClickListener
            // only reaches rows created after that call.
            searchListViewHolder.clickListener=onClickListener;
            return searchListViewHolder;
        }
    }
    /**
     * Starts a Volley ImageLoader request whose listener sets the bitmap on the row's image view,
     * with no default or error image; the returned container is kept so that a later bind can
     * cancel it.
     */
    private void loadImage(final SearchListViewHolder holder, String imageUrl) {
        if (currentContext!=null)
            holder.imageRequest=ImageRequestManager.getInstance(currentContext).getImageLoader().get(imageUrl, ImageLoader.getImageListener(holder.searchImageView, 0, 0));
    }
    /**
     * Fills a list row from a program (type 2) or a podcast (type 3). Programs show title,
     * producer and program type; podcasts show title, program producer and program title. A
     * missing speaker falls back to a fixed station name and a missing description to an empty
     * string, so a recycled row does not keep the previous entry's text.
     */
    void loadListViewHolder(SearchResultItem resultItem, SearchListViewHolder holder )
    {
        String imageUrl=null;

        if (resultItem.type==2)
        {
            if (resultItem.program!=null)
            {
                holder.titleTextView.setText(resultItem.program.title);
                if (resultItem.program.producer!=null)
                {
                    holder.speakerTextView.setText(resultItem.program.producer);
                }
                else
                {
                    holder.speakerTextView.setText("Sample FM");
                }
                if (resultItem.program.programType!=null)
                {
                    holder.descTextView.setText(resultItem.program.programType);
                }
                else
                {
                    holder.descTextView.setText("");
                }
                imageUrl=resultItem.program.imageUrl;
            }
        }
        else if (resultItem.type==3)
        {
            if (resultItem.podcast!=null)
            {
                holder.titleTextView.setText(resultItem.podcast.title);
                if (resultItem.podcast.programProducer!=null)
                {
                    holder.speakerTextView.setText(resultItem.podcast.programProducer);
                }
                else
                {
                    holder.speakerTextView.setText("Sample FM");
                }
                if (resultItem.podcast.programTitle!=null)
                {
                    holder.descTextView.setText(resultItem.podcast.programTitle);
                }
                else
                {
                    holder.descTextView.setText("");
                }
                imageUrl=resultItem.podcast.imageUrl;
            }
        }

        // A request still running for the item this holder showed before is cancelled, so its
        // image cannot arrive over this one. No request is made when the URL is null, and the
        // image view is cleared.
        if (holder.imageRequest!=null) {
            holder.imageRequest.cancelRequest();
            holder.imageRequest=null;
        }
        if (imageUrl!=null) {
            loadImage(holder,imageUrl);
        } else {
            holder.searchImageView.setImageDrawable(null);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The size check keeps a bind on an empty list from reading past the end.
        if (list.size()>0) {
            int itemViewType=getItemViewType(position);
            if (itemViewType==TYPE_HEADER)
            {
                SearchResultItem resultItem=list.get(position);
                SearchHeaderViewHolder headerViewHolder=(SearchHeaderViewHolder)holder;

                // The header text is chosen by code: type 0 heads the programs group and type 1
                // heads the podcasts group.
                if (resultItem.type==0)
                {
                    headerViewHolder.titleTextView.setText("Programlar");
                }
                else  if (resultItem.type==1)
                {
                    headerViewHolder.titleTextView.setText("Podcastler");
                }
            }
            else {
                SearchResultItem resultItem = list.get(position);
                loadListViewHolder(resultItem, (SearchListViewHolder) holder);
            }
        }
    }

    /**
     * Must be set before the RecyclerView creates its rows, because the listener is handed to each
     * holder in onCreateViewHolder.
     */
    public void setOnClickListener(OnClickListener listener){
        onClickListener=listener;
    }

    static class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

        public SearchHeaderViewHolder(View itemView) {
            super(itemView);

            this.titleTextView=itemView.findViewById(R.id.searchHeaderTitleTextView);
        }

        public TextView titleTextView;
    }

    /**
     * Holds the views of one result row and passes taps on the whole row to the adapter's
     * listener, together with the holder's current layout position.
     */
    static class SearchListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SearchListViewHolder(View itemView) {
            super(itemView);

            this.searchImageView=itemView.findViewById(R.id.searchImageView);

            this.titleTextView=itemView.findViewById(R.id.searchTitleTextView);
            this.speakerTextView=itemView.findViewById(R.id.searchSpeakerTextView);
            this.descTextView=itemView.findViewById(R.id.searchDescTextView);

            itemView.setOnClickListener(this);
        }

        public ImageView searchImageView;
        /**
         * Container of this row's pending image request; the next bind cancels it and sets it back
         * to null.
         */
        ImageLoader.ImageContainer imageRequest;

        public TextView titleTextView;
        public TextView speakerTextView;
        public TextView descTextView;

        public OnClickListener clickListener;

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                clickListener.onClick(v,getLayoutPosition());
            }
        }
    }

    /**
     * One flattened row: a header when type is 0 or 1, otherwise a program or podcast with the
     * matching field set and the other left null.
     */
    public class SearchResultItem{


        public SearchResultItem()
        {
            this.type=0;
            this.program=null;
            this.podcast=null;
        }

        public int type; // 0: programs header, 1: podcasts header, 2: program, 3: podcast
        public RadioProgram program;
        public RadioPodcast podcast;
    }

    Context currentContext;
    RadioSearchResult searchItem;
    /**
     * Rows in display order; reload rebuilds it and clearAll empties it.
     */
    ArrayList<SearchResultItem> list;

    // onClickListener
    OnClickListener onClickListener;
    public interface OnClickListener{
        public void onClick(View view,int position);
    }
}
