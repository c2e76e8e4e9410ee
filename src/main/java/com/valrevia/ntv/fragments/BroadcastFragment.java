/*
 * Shows a radio broadcast schedule as a horizontal strip of seven dates (DaysOfWeekAdapter) above
 * a list of programs for the chosen day (BroadcastAdapter). On start it either reuses the days
 * held in memory or fetches them through WebApiService. Each fetched JSON object is parsed into a
 * RadioBroadcastDay, and the fetch time is stamped in shared preferences. Unless the fetch came
 * from a swipe refresh, it then requests two ad views, which are handed to the program adapter
 * once they load. dayIndex is the shared state: position i in the strip selects entry i of
 * broadcastList. A host implementing OnFragmentInteractionListener receives loading start and
 * stop, detail-page URIs and interstitial requests.
 */
package com.valrevia.ntv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.valrevia.ntv.R;
import com.valrevia.ntv.adapters.BroadcastAdapter;
import com.valrevia.ntv.models.RadioBroadcastDay;
import com.valrevia.ntv.models.RadioBroadcastItem;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.AppUtility;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.WebApiService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastFragment extends Fragment {
    RecyclerView programsListView;
    RecyclerView dayOfWeekRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    BroadcastAdapter adapter;
    DaysOfWeekAdapter weekAdapter;
    /**
     * Handles taps on the date strip. A tap beyond the parsed days is ignored and the highlight
     * stays put: with five days parsed, tapping position 5 does nothing.
     */
    DaysOfWeekAdapter.OnClickListener daySelectListener = new DaysOfWeekAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int index) {

            if (broadcastList.size() > index){
                RadioBroadcastDay day = broadcastList.get(index);
                adapter.reload(day);

                AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Yayın Akışı", "Gün Değiştirme", "");
                // dayIndex follows the tap too, so onStart and a refresh show the same day as the
                // highlight.
                dayIndex = index;
                weekAdapter.selectedDayIndex = index;
                weekAdapter.notifyDataSetChanged();
            }
        }
    };
    BroadcastAdapter.OnClickListener selectListener = new BroadcastAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int index) {
            RadioBroadcastItem item = adapter.getItem(index);
            if (item.broadcastId > 0) {

                Uri uri = Uri.parse("ntvradyo://program-detail?programId="+item.broadcastId);
                if (mListener != null) {
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Yayın Akışı", "Program Detay", item.title);
                    mListener.onFragmentInteraction(uri);
                }
            }
        }
    };

    /**
     * Holds the days parsed from the last usable response, in response order; 7 is only a capacity
     * hint. The list is refilled in place, so it outlives view recreation for as long as this
     * fragment instance lives.
     */
    ArrayList<RadioBroadcastDay> broadcastList =  new ArrayList<>(7);

    /**
     * Index into both broadcastList and the date strip; it is set from today's date at
     * construction and changed by taps.
     */
    int dayIndex;
    private OnFragmentInteractionListener mListener;

    /**
     * Cleared by a swipe refresh so the refreshed data requests no new banners. It is set back to
     * true after every response or error, so the next ordinary load requests them again.
     */
    private boolean shouldRequestAds = true;

    /**
     * dayIndex is computed once per instance, so an instance kept past midnight keeps its starting
     * day until the user taps another.
     */
    public BroadcastFragment() {
        // Required empty public constructor
        dayIndex = AppUtility.getIndexForDayOfWeek(new Date());
    }

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_broadcast, container, false);
        initControls(v);
        return v;
    }

    /**
     * Both adapters are created only while attached to an activity. The strip starts with dayIndex
     * highlighted so it matches the day onStart shows.
     */
    private void initControls(View v) {
        programsListView = v.findViewById(R.id.broadcast_recycler_view);
        dayOfWeekRecyclerView = v.findViewById(R.id.dayweek_recycler_view);

        if (getLifecycleActivity() != null) {
            adapter = new BroadcastAdapter(getLifecycleActivity());
            adapter.setOnClickListener(selectListener);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getLifecycleActivity());
            programsListView.setItemViewCacheSize(8);
            // With a null animator, reloading the adapter swaps rows without item animations.
            programsListView.setItemAnimator(null);
            programsListView.setLayoutManager(mLayoutManager);
            programsListView.setPadding(0, 0, 0, 0);
            programsListView.setAdapter(adapter);

            weekAdapter = new DaysOfWeekAdapter(getLifecycleActivity());
            weekAdapter.setOnClickListener(daySelectListener);
            weekAdapter.selectedDayIndex = dayIndex;
            RecyclerView.LayoutManager weekLayoutManager = new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false);

            dayOfWeekRecyclerView.setItemAnimator(null);
            dayOfWeekRecyclerView.setLayoutManager(weekLayoutManager);
            dayOfWeekRecyclerView.setPadding(0, 0, 0, 0);
            dayOfWeekRecyclerView.setAdapter(weekAdapter);
        }

        swipeRefreshLayout = v.findViewById(R.id.brocastSwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.tab_icon_yellow);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // shouldRequestAds is cleared before getBroadcast runs so that this fetch's
                // response skips the banner requests.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        shouldRequestAds = false;
                        swipeRefreshLayout.setRefreshing(true);
                        getBroadcast();
                    }
                });
            }
        });

    }


    @Override
    public void onStart() {
        super.onStart();

        // Reloads over the network when there is no cached list, it lacks dayIndex's day, or it is
        // five or more minutes old. Otherwise it shows dayIndex's day from memory.
        if (isDataExpired()){
            getBroadcast();
        }
        else {
            if (broadcastList != null && broadcastList.size() > dayIndex){
                RadioBroadcastDay day = broadcastList.get(dayIndex);
                adapter.reload(day);
            }else {
                getBroadcast();
            }
        }

        AnalyticsManager.sendScreenView(getLifecycleActivity(), "Yayın Akışı");
        AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Yayın Akışı", "", "");

        // The interstitial is requested on every start, whether the data came from memory or the
        // network.
        requestInterstitialAds();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a context implementing the interface is kept. Otherwise every listener call below
        // is skipped: no loading indicator, no navigation, no interstitials, and loaded banners
        // are not handed to the adapter.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the host's loading state here, because once mListener is null a pending request's
        // callback can no longer stop it.
        if (mListener != null){
            mListener.stopLoading();
        }
        mListener = null;
    }

    /**
     * Starts the host's loading state, then requests the schedule. Both callbacks end the swipe
     * spinner and the loading state. A success refills broadcastList, shows dayIndex's day, stamps
     * the time and optionally requests banners.
     */
    void getBroadcast(){
        Context context = getContext();
        if (mListener != null){
            mListener.startLoading();
        }

        if (context != null) {
            WebApiService.requestBroadcasts(context, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray list) {
                    swipeRefreshLayout.setRefreshing(false);

                    if (mListener != null) {
                        mListener.stopLoading();
                    }

                    if (list != null) {
                        int count = list.length();

                        // The list is cleared only for a non-null response. A null body leaves the
                        // old days in place, and they are then shown again and the timestamp
                        // renewed.
                        if (broadcastList.size() > 0) {
                            broadcastList.clear();
                        }

                        // Entries that are not JSON objects are skipped, which shifts later days
                        // down. If entry 2 is not an object, stored index 2 holds response entry
                        // 3.
                        for (int i = 0; i < count; i++) {
                            JSONObject obj = list.optJSONObject(i);
                            if (obj != null) {
                                RadioBroadcastDay day = new RadioBroadcastDay(obj);
                                broadcastList.add(day);

                            }
                        }


                    }

                    // A result with no days leaves the current view as it is and writes no
                    // timestamp. The list stays empty, so isDataExpired keeps returning true and
                    // the next start fetches again.
                    if (broadcastList.size() > 0) {

                        if (getLifecycleActivity() != null) {

                            // The UI update runs through the activity and is dropped when the
                            // fragment is no longer attached.
                            getLifecycleActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A response without an entry for dayIndex shows no day.
                                    if (broadcastList.size() > dayIndex) {
                                        RadioBroadcastDay day = broadcastList.get(dayIndex);
                                        adapter.reload(day);
                                    } else {
                                        adapter.clearAll();
                                    }

                                    // Stamped only after at least one day was parsed, which is
                                    // what isDataExpired compares against.
                                    updateLastUpdate();

                                    if (shouldRequestAds){
                                        requestAds(DataManager.ADS_MPU);
                                        requestAds(DataManager.ADS_LDB);
                                    }
                                }
                            });
                        }
                    }

                    // Reset whatever the outcome, so the skip applies only to the response of the
                    // refresh that set it.
                    shouldRequestAds = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    shouldRequestAds = true;
                    swipeRefreshLayout.setRefreshing(false);
                    if (mListener != null) {
                        mListener.stopLoading();
                    }
                }
            });
        }
    }

    /**
     * Returns false only when days are held, the fragment is attached, and the stored stamp is
     * under 300000 ms old. With a stamp at t, a check at t+299999 is fresh and one at t+300000 is
     * expired. A missing key reads as 0, so it counts as expired. The stamp survives in
     * preferences but the list does not, so an empty list counts as expired even when the stamp is
     * recent.
     */
    public boolean isDataExpired() {

        if (broadcastList != null && broadcastList.size() > 0 && getLifecycleActivity() != null) {

            SharedPreferences prefs = this.getLifecycleActivity().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {

                long lastUpdate = prefs.getLong("BroadcastLastUpdate", 0);
                Date now = new Date();

                if (now.getTime() - lastUpdate < 1000 * 60 * 5) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following isDataExpired call already sees the new stamp.
     */
    public void updateLastUpdate() {
        if (getLifecycleActivity() != null) {
            SharedPreferences prefs = getLifecycleActivity().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("BroadcastLastUpdate", new Date().getTime());
                editor.apply();
            }
        }
    }

    /**
     * Forwards the interstitial unit id to the host, which does the loading and showing; does
     * nothing without a listener.
     */
    public void requestInterstitialAds() {
        if (mListener != null) {
            mListener.requestInterstitialAds(getAdUnitId(DataManager.ADS_INS));
        }
    }

    /**
     * Builds a new ad view for each call, using the application context. The MPU type gets the
     * medium rectangle size; any other type may fill any of three banner sizes, one of them a
     * custom 320x150. A failed load is only logged.
     */
    public void requestAds(final String adsType) {
        if (getLifecycleActivity() != null) {
            final AdManagerAdView publisherAdView = new AdManagerAdView(getLifecycleActivity().getApplicationContext());
            publisherAdView.setAdUnitId(getAdUnitId(adsType));

            if (adsType.equals(DataManager.ADS_MPU)) {
                publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            } else {
                publisherAdView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, new AdSize(320, 150));
            }

            publisherAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (mListener != null) {
                        // The loaded view is handed over only while a listener is attached, so a
                        // response that arrives after detach adds no ad.
                        adapter.loadAds(publisherAdView, adsType);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.v("NtvRadyo Ads", loadAdError.getMessage());
                }
            });
            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();

            publisherAdView.loadAd(request);
        }
    }

    /**
     * Maps an ad type to its unit id; an unknown type yields an empty string.
     */
    private String getAdUnitId(String adsType) {
        String adUnitId = "";
        if (adsType.equals(DataManager.ADS_MPU)) {
            adUnitId = "/NETWORK_CODE/YOUR_MPU_AD_UNIT";

        } else if (adsType.equals(DataManager.ADS_LDB)) {

            adUnitId = "/NETWORK_CODE/YOUR_LDB_AD_UNIT";

        } else if (adsType.equals(DataManager.ADS_INS)) {

            adUnitId = "/NETWORK_CODE/YOUR_INS_AD_UNIT";
        }

        return adUnitId;
    }



    /**
     * Date strip adapter. It holds seven dates fixed at construction and draws the one at
     * selectedDayIndex in the highlight colour.
     */
    static class DaysOfWeekAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return days.length;
        }

        public interface OnClickListener {
            void onClick(View view, int index);
        }

        /**
         * Reports getLayoutPosition, which the fragment uses directly as an index into
         * broadcastList.
         */
        static class WeekDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView numDayTextView;
            public TextView monthTextView;
            public TextView dayTextView;

            public OnClickListener clickListener;

            public WeekDayViewHolder(View itemView) {
                super(itemView);

                numDayTextView = itemView.findViewById(R.id.numDayTextView);
                monthTextView = itemView.findViewById(R.id.monthTextView);
                dayTextView = itemView.findViewById(R.id.dayTextView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view, getLayoutPosition());
                }
            }
        }

        public static final int TYPE_ITEM = 1;

        /**
         * The caller must call notifyDataSetChanged after changing this, as daySelectListener
         * does, or the old highlight stays drawn.
         */
        int selectedDayIndex = 0;
        Date[] days;
        Context mContext;
        OnClickListener onClickListener;

        public DaysOfWeekAdapter(Context context){
            // Keeps only the application context, so this static adapter holds no reference to the
            // activity; it is also used for inflation.
            mContext = context.getApplicationContext();
            days = new Date[7];
            for (int i = 0; i < 7; i++){
                // Position i holds AppUtility.getDateForDayOfWeek(i + 1), so positions 0 to 6 pass
                // 1 to 7.
                Date day = AppUtility.getDateForDayOfWeek(i + 1);
                days[i] = day;
            }
        }

        public void setOnClickListener(OnClickListener listener) {
            onClickListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.weekday_list_item, viewGroup, false);
            final WeekDayViewHolder itemViewHolder = new WeekDayViewHolder(v);
            // The listener is copied into each holder when it is created. Calling
            // setOnClickListener later does not reach holders that already exist.
            itemViewHolder.clickListener = onClickListener;
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            final WeekDayViewHolder holder = (WeekDayViewHolder) viewHolder;
            Date day = days[i];
            // Both branches set every colour because holders are recycled. Without the white
            // branch, a reused view that was once highlighted would keep the highlight.
            if (selectedDayIndex == i){
                holder.dayTextView.setTextColor(Color.parseColor("#fcb131"));
                holder.numDayTextView.setTextColor(Color.parseColor("#fcb131"));
                holder.monthTextView.setTextColor(Color.parseColor("#fcb131"));
            }else {
                holder.dayTextView.setTextColor(Color.WHITE);
                holder.numDayTextView.setTextColor(Color.WHITE);
                holder.monthTextView.setTextColor(Color.WHITE);
            }
            holder.numDayTextView.setText(AppUtility.dateToString(day, "dd"));
            holder.monthTextView.setText(AppUtility.dateToString(day, "MMM"));
            holder.dayTextView.setText(AppUtility.dateToString(day, "EEE"));
        }

        @Override
        public int getItemViewType(int position) {
            // Every position uses the single WeekDayViewHolder type, which onBindViewHolder relies
            // on when it casts.
            return TYPE_ITEM;
        }
    }
}
