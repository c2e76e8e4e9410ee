/*
 * Shows a list of radio programs fetched from the web API, split into two tabs by each program's
 * active flag and ordered by one of three sort modes. getPrograms refills the shared programs list
 * from a JSON array and stamps each entry with its response position. sortPrograms then takes the
 * current tab's subset from filter(), sorts it and hands it to the adapter. onStart either
 * refetches or reuses the cached list, based on a timestamp in the "DataPrefs" preferences, where
 * the chosen sort mode is also kept. Ad views are requested after a fetch and given to the adapter
 * once loaded, except after a pull-to-refresh.
 */
package com.valrevia.ntv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import com.valrevia.ntv.adapters.ProgramsAdapter;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.web.WebApiService;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramsFragment extends Fragment {

    /**
     * Sort modes: sortBy cycles them 0, 1, 2 and back to 0, and the chosen value is saved under
     * "SortMode" in "DataPrefs".
     */
    public static final int SORT_DEFAULT = 0;
    public static final int SORT_AZ = 1;
    public static final int SORT_ZA = 2;
    private OnFragmentInteractionListener mListener;
    RecyclerView programsListView;
    ProgramsAdapter adapter;
    Button arsivButton;
    Button gundemButton;
    /**
     * True shows the programs whose isActiveProgram is true (the gundemButton tab); false shows
     * the rest (the arsivButton tab).
     */
    boolean showActive = true;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Full unfiltered list from the last successful fetch; it outlives view recreation while this
     * fragment instance lives, so onStart can redisplay it without a request.
     */
    ArrayList<RadioProgram> programs = new ArrayList<RadioProgram>(40);
    int sortMode = SORT_DEFAULT;
    /**
     * Set to false by a pull-to-refresh so the response it triggers loads no new ads; set back to
     * true after every response or error.
     */
    private boolean shouldRequestAds = true;

    /**
     * Any click not from gundemButton counts as arsivButton; the tab styling is updated first,
     * then the visible rows are rebuilt for the new filter.
     */
    View.OnClickListener filterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == gundemButton)
                showActive = true;
            else
                showActive = false;

            updateFilterButtons();

            sortPrograms();
        }
    };

    /**
     * Marks the selected tab with a transparent background and black text and greys out the other;
     * nothing changes while detached, because the gray color is read from the activity's
     * resources.
     */
    private void updateFilterButtons() {
        if (showActive) {
            if (getLifecycleActivity() != null && getLifecycleActivity().getResources() != null) {
                gundemButton.setBackgroundColor(Color.TRANSPARENT);
                arsivButton.setBackgroundColor(getLifecycleActivity().getResources().getColor(R.color.DetailInfoGray));
                arsivButton.setTextColor(Color.parseColor("#B2B2B2"));
                gundemButton.setTextColor(Color.BLACK);
            }
        } else {
            if (getLifecycleActivity() != null && getLifecycleActivity().getResources() != null) {
                arsivButton.setBackgroundColor(Color.TRANSPARENT);
                gundemButton.setBackgroundColor(getLifecycleActivity().getResources().getColor(R.color.DetailInfoGray));
                gundemButton.setTextColor(Color.parseColor("#B2B2B2"));
                arsivButton.setTextColor(Color.BLACK);
            }
        }
    }

    ProgramsAdapter.OnClickListener selectListener = new ProgramsAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int pos) {
            // pos indexes the adapter's current filtered and sorted rows, not programs, so the
            // item must be read back from the adapter.
            RadioProgram item = adapter.getItem(pos);

            Uri uri = Uri.parse("ntvradyo://program-detail?programId=" + item.programId);

            // Navigation and analytics run only while attached; an untitled program skips the
            // screen event but still navigates.
            if (mListener != null) {
                if (item.title != null)
                    AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Programlar", "Program Detay", item.title);

                mListener.onFragmentInteraction(uri);
            }
        }
    };


    public ProgramsFragment() {

    }

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    public int getSortMode() {
        return sortMode;
    }

    /**
     * Builds a new list on each call, so sorting the result never reorders programs itself.
     */
    public ArrayList<RadioProgram> filter() {
        ArrayList<RadioProgram> filtered = new ArrayList<RadioProgram>();

        for (RadioProgram program : programs) {
            if (program.isActiveProgram == showActive)
                filtered.add(program);
        }

        return filtered;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View v = inflater.inflate(R.layout.fragment_programs, container, false);

        initControls(v);

        return v;
    }

    private void initControls(View v) {
        programsListView = v.findViewById(R.id.programs_recycler_view);

        // The adapter exists only if an activity was present here; sortPrograms and requestAds use
        // it later.
        if (getLifecycleActivity() != null) {
            adapter = new ProgramsAdapter(getLifecycleActivity());
            adapter.setOnClickListener(selectListener);


            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getLifecycleActivity());

            programsListView.setItemViewCacheSize(8);
            programsListView.setHasFixedSize(true);

            programsListView.setItemAnimator(null);

            programsListView.setLayoutManager(mLayoutManager);
            programsListView.setPadding(0, 0, 0, 0);
            programsListView.setAdapter(adapter);
        }

        arsivButton = v.findViewById(R.id.arsivButton);
        gundemButton = v.findViewById(R.id.gundemButton);
        arsivButton.setOnClickListener(filterListener);
        gundemButton.setOnClickListener(filterListener);

        swipeRefreshLayout = v.findViewById(R.id.programSwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.tab_icon_yellow);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Posting runs the refresh on a later pass of the message queue; ads are
                        // suppressed for this one fetch only.
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                shouldRequestAds = false;
                                swipeRefreshLayout.setRefreshing(true);
                                getPrograms();
                            }
                        });
                    }
                }
        );

        if (getLifecycleActivity() != null) {
            // Restores the mode saved by sortBy, or SORT_DEFAULT if none was saved.
            sortMode = getLifecycleActivity().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE).getInt("SortMode", SORT_DEFAULT);
        }

        updateFilterButtons();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fetch happens when the cache is empty or older than five minutes; otherwise the cached
        // list is re-sorted into the adapter and new ads are requested without a network call for
        // programs.
        if (isDataExpired())
            getPrograms();
        else {
            if (programs != null && programs.size() > 0) {
                sortPrograms();
                requestAds(DataManager.ADS_MPU);
                requestAds(DataManager.ADS_LDB);
            } else
                getPrograms();
        }

        AnalyticsManager.sendScreenView(getLifecycleActivity(), "Programlar");
        requestInterstitialAds();
    }


    void getPrograms() {
        FragmentActivity activity = getLifecycleActivity();

        // Nothing is requested while detached; when a listener is present the loading indicator
        // starts before the request.
        if (activity != null) {
            if (mListener != null)
                mListener.startLoading();

            WebApiService.requestPrograms(activity, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    swipeRefreshLayout.setRefreshing(false);

                    if (mListener != null)
                        mListener.stopLoading();

                    // The old list is cleared only once a non-null array arrives, so a null
                    // response keeps the previous data while an empty array empties both tabs.
                    if (response != null) {
                        int count = response.length();

                        if (programs.size() > 0) {
                            programs.clear();
                        }

                        for (int i = 0; i < count; i++) {
                            JSONObject obj = response.optJSONObject(i);

                            if (obj != null) {
                                RadioProgram p = new RadioProgram(obj);
                                // sortOrder is the 1-based response index, and i still advances
                                // past entries that are not objects: with index 1 skipped, the
                                // kept entries get 1, 3, 4. SORT_DEFAULT sorts by it to restore
                                // server order.
                                p.sortOrder = i + 1;
                                programs.add(p);
                            }
                        }
                    }

                    // Sorting, saving the timestamp and ads happen only while a listener is
                    // attached; the time saved here is what isDataExpired compares against.
                    if (programs != null) {
                        if (mListener != null) {
                            getLifecycleActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortPrograms();
                                    updateLastUpdate();

                                    if (shouldRequestAds != false) {
                                        requestAds(DataManager.ADS_MPU);
                                        requestAds(DataManager.ADS_LDB);
                                    }
                                }
                            });
                        }
                    }

                    shouldRequestAds = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    shouldRequestAds = true;
                    swipeRefreshLayout.setRefreshing(false);
                    if (mListener != null)
                        mListener.stopLoading();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;


            // Turns pull-to-refresh back on, since onDetach disables it, when the fragment
            // attaches again while its view still exists.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setEnabled(true);
            }
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();

        swipeRefreshLayout.setEnabled(false);

        if (mListener != null)
            mListener.stopLoading();

        mListener = null;
    }

    /**
     * Returns false only when the list is non-empty, an activity is present and the saved stamp is
     * under 300,000 ms old. A stamp 4 minutes old gives diff 240,000, so false. A missing stamp
     * reads 0, so diff is the whole current epoch time and the result is true.
     */
    public boolean isDataExpired() {
        if (programs != null && programs.size() > 0) {
            FragmentActivity activity = getLifecycleActivity();

            if (activity != null) {
                SharedPreferences prefs = activity.getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);

                if (prefs != null) {
                    long lastUpdate = prefs.getLong("ProgramLastUpdate", 0);
                    long now = (new Date()).getTime();

                    long diff = now - lastUpdate;

                    // data expired if older than 5 minutes
                    if (diff < 1000 * 60 * 5)
                        return false;
                }
            }
        }

        return true;
    }

    public void updateLastUpdate() {
        if (getLifecycleActivity() != null) {
            SharedPreferences prefs = getLifecycleActivity().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("ProgramLastUpdate", (new Date()).getTime());
                editor.apply();
            }
        }
    }

    public void sortBy() {
        if (sortMode == SORT_DEFAULT) {
            // A sortMode outside the three constants matches no branch and stays as it is; the
            // list is re-sorted either way and the mode saved.
            sortMode = SORT_AZ;
        } else if (sortMode == SORT_AZ) {
            sortMode = SORT_ZA;
        } else if (sortMode == SORT_ZA) {
            sortMode = SORT_DEFAULT;
        }


        sortPrograms();

        if (getLifecycleActivity() != null) {
            SharedPreferences prefs = getLifecycleActivity().getSharedPreferences("DataPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("SortMode", sortMode);
                editor.apply();
            }
        }
    }

    /**
     * An empty filtered subset is shown too, so the adapter never keeps another filter's rows.
     */
    private void sortPrograms() {
        ArrayList<RadioProgram> filtered = filter();

        if (filtered != null) {
            // Turkish collation orders titles by Turkish alphabet rules instead of raw char
            // values, so letters such as Ç and Ş sort next to C and S.
            final Collator collator = Collator.getInstance(new Locale("tr", "TR"));

            Collections.sort(filtered, new Comparator<RadioProgram>() {
                @Override
                public int compare(RadioProgram lha, RadioProgram rha) {
                    // sortMode is read on every comparison. SORT_DEFAULT is ascending sortOrder
                    // (entries 3 and 1 come out 1, 3), and SORT_ZA reverses A–Z by swapping the
                    // collator's arguments.
                    if (sortMode == SORT_DEFAULT) {

                        if (rha.sortOrder < lha.sortOrder) {
                            return 1;
                        } else if (rha.sortOrder > lha.sortOrder) {
                            return -1;
                        } else {
                            return 0;
                        }

                    } else if (sortMode == SORT_AZ) {
                        return collator.compare(lha.title, rha.title);
                    } else if (sortMode == SORT_ZA) {
                        return collator.compare(rha.title, lha.title);
                    }

                    return 0;
                }
            });

            // The adapter's rows are replaced even by an empty subset, so a tab with no programs
            // shows nothing.
            adapter.reload(filtered);

        }
    }

    public void requestInterstitialAds() {
        // Interstitial loading is left to the host activity, so nothing is requested while
        // detached.
        if (mListener != null) {
            mListener.requestInterstitialAds(getAdUnitId(DataManager.ADS_INS));
        }
    }

    /**
     * Each call builds a new ad view on the application context. MPU uses the medium rectangle
     * size, and any other type accepts banner, large banner or a custom 320x150. A loaded view
     * goes to the adapter under its type only while attached; failures are ignored.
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
                        adapter.loadAds(publisherAdView, adsType);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                }
            });


            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            publisherAdView.loadAd(request);
        }
    }

    private String getAdUnitId(String adsType) {
        String adUnitID = "";

        // Maps an ad type to its unit id; a type matching none of the three yields an empty
        // string.
        if (adsType.equals(DataManager.ADS_MPU)) {
            adUnitID = "YOUR_AD_UNIT_ID_PROGRAM_MPU1";
        } else if (adsType.equals(DataManager.ADS_LDB)) {
            adUnitID = "YOUR_AD_UNIT_ID_PROGRAM_LDB";
        } else if (adsType.equals(DataManager.ADS_INS)) {
            adUnitID = "YOUR_AD_UNIT_ID_PROGRAM_INS";
        }

        return adUnitID;
    }
}
