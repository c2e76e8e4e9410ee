/*
 * Runs keyword searches against the web API and shows the matching programs and podcasts in one
 * list, opening a program-detail URI for a tapped row. searchText records the keyword in
 * lastKeyword, then either clears the list for keywords under three characters or calls
 * searchFromWS. searchFromWS applies an answer only if its keyword is still the latest. A
 * displayed result is kept in the result field so onStart can show it again. The loading indicator
 * and navigation go through the host listener, which is set only while attached.
 */
package com.valrevia.ntv.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrevia.ntv.R;
import com.valrevia.ntv.adapters.SearchAdapter;
import com.valrevia.ntv.models.RadioPodcast;
import com.valrevia.ntv.models.RadioProgram;
import com.valrevia.ntv.models.RadioSearchResult;
import com.valrevia.ntv.utility.AnalyticsManager;
import com.valrevia.ntv.web.WebApiService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    RecyclerView searchListView;
    SearchAdapter searchAdapter;
    /**
     * Last result put into the adapter; it is assigned only when the reload actually happened.
     */
    RadioSearchResult result;
    TextView notFoundTextView;
    /**
     * The keyword searchText was last given; only its answer is shown.
     */
    String lastKeyword;

    SearchAdapter.OnClickListener selectListener = new SearchAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int pos) {
            SearchAdapter.SearchResultItem item = searchAdapter.getResult(pos);

            // type 2 is a program row, anything else is a podcast row
            if (item.type == 2) {
                Uri uri = Uri.parse("ntvradyo://program-detail?programId=" + item.program.programId);

                if (mListener != null) {
                    if (item.program.title != null)
                        AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Search", "Program Secim", item.program.title);

                    mListener.onFragmentInteraction(uri);
                }
            } else {
                // A podcast row builds the same program-detail URI from its programID and adds its
                // podcastId as a second query parameter.
                Uri uri = Uri.parse("ntvradyo://program-detail?programId=" + item.podcast.programID + "&podcastId=" + item.podcast.podcastId);

                if (mListener != null) {
                    if (item.podcast.programTitle != null)
                        AnalyticsManager.sendScreenEvent(getLifecycleActivity(), "Search", "Podcast Secim", item.podcast.programTitle);

                    mListener.onFragmentInteraction(uri);
                }
            }
        }
    };


    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * The activity this fragment is attached to, or null while it is detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    void searchFromWS(final String keyword) {
        if (mListener != null)
            mListener.startLoading();

        // stopLoading runs on both success and error, even for a stale answer, so the indicator
        // never waits on a dropped response.
        WebApiService.search(keyword, getLifecycleActivity(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mListener != null)
                    mListener.stopLoading();

                // An answer for an earlier keyword is dropped, so it cannot replace a newer one.
                if (response != null && keyword.equals(lastKeyword)) {
                    // This local shadows the field and is copied into it only after the adapter
                    // shows it.
                    RadioSearchResult result = new RadioSearchResult();
                    result.keyword = keyword;

                    JSONArray programs = response.optJSONArray("Programs");

                    if (programs != null) {
                        int count = programs.length();

                        for (int i = 0; i < count; i++) {
                            JSONObject obj = programs.optJSONObject(i);
                            RadioProgram program = new RadioProgram(obj);
                            result.programs.add(program);
                        }
                    }

                    JSONArray podcasts = response.optJSONArray("Podcasts");

                    if (podcasts != null) {
                        int count = podcasts.length();

                        for (int i = 0; i < count; i++) {
                            JSONObject obj = podcasts.optJSONObject(i);
                            RadioPodcast podcast = new RadioPodcast(obj);
                            result.podcasts.add(podcast);
                        }
                    }

                    // The not-found label appears only when both lists came back empty.
                    if (result.programs.size() == 0 && result.podcasts.size() == 0) {
                        notFoundTextView.setVisibility(View.VISIBLE);
                    } else {
                        notFoundTextView.setVisibility(View.GONE);
                    }

                    if (mListener != null && searchAdapter != null) {
                        searchAdapter.reload(result);

                        SearchFragment.this.result = result;
                    }
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mListener != null)
                    mListener.stopLoading();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        initControls(v);

        return v;
    }

    private void initControls(View v) {
        searchListView = v.findViewById(R.id.search_recycler_view);

        if (getLifecycleActivity() != null) {
            searchAdapter = new SearchAdapter(getLifecycleActivity());
            searchAdapter.setOnClickListener(selectListener);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getLifecycleActivity());

            searchListView.setHasFixedSize(true);

            searchListView.setItemAnimator(null);

            searchListView.setLayoutManager(mLayoutManager);
            searchListView.setPadding(0, 0, 0, 0);
            searchListView.setAdapter(searchAdapter);
        }

        // Stays hidden until a search for three or more characters returns nothing.
        notFoundTextView = v.findViewById(R.id.notFoundTextView);

        notFoundTextView.setVisibility(View.GONE);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;


        }
    }

    @Override
    public void onDetach() {
        super.onDetach();


        if (mListener != null)
            mListener.stopLoading();

        mListener = null;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Redisplays the kept result, since the adapter may have been rebuilt when the view was
        // recreated.
        if (result != null) {
            searchAdapter.reload(result);
        }

        AnalyticsManager.sendScreenView(getLifecycleActivity(), "Search");
    }

    public void searchText(String keyword) {
        // Ignored until initControls has built the adapter.
        if (searchAdapter != null) {
            // Setting lastKeyword first also makes any pending answer stale. After "abc" is sent,
            // typing "ab" clears the list, and the later "abc" answer no longer matches, so it is
            // dropped.
            lastKeyword = keyword;
            if (keyword.length() < 3) {
                notFoundTextView.setVisibility(View.GONE);

                searchAdapter.reload(new RadioSearchResult());
            } else {
                searchFromWS(keyword);
            }
        }
    }
}
