/*
 * Builds the five tab fragments once and swaps them into one container, clearing any pushed
 * program pages first. The top bar's sort button and search box follow whichever fragment sits in
 * the container, and a back-stack listener keeps them current. Fragments call back through the
 * listener interface to push a program page, show or hide the shared spinner, and ask for
 * interstitials. An interstitial loads and shows at once unless the full player is opening.
 * Creation also loads the saved station info, refreshes it from the web, starts a service and
 * checks for a forced update.
 */
package com.valrevia.ntv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.valrevia.ntv.fragments.BroadcastFragment;
import com.valrevia.ntv.fragments.OnFragmentInteractionListener;
import com.valrevia.ntv.fragments.ProgramDetailFragment;
import com.valrevia.ntv.fragments.ProgramsFragment;
import com.valrevia.ntv.fragments.SearchFragment;
import com.valrevia.ntv.fragments.SettingsFragment;
import com.valrevia.ntv.fragments.TopPodcastFragment;
import com.valrevia.ntv.utility.DataManager;
import com.valrevia.ntv.utility.ForceUpdate;
import com.valrevia.ntv.view.MiniPlayer;
import com.valrevia.ntv.web.WebApiService;

/**
 * The app's start: five tabs (top podcasts, programs, schedule, search, settings) over the mini
 * player. Fragments reach it through OnFragmentInteractionListener; program pages open on the back
 * stack from ntvradyo://program-detail links.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    /**
     * Indexed by tab: 0 top podcasts, 1 programs, 2 schedule, 3 search, 4 settings. The same
     * instances live as long as the activity, and the casts below rely on this order.
     */
    Fragment[] tabFragments;
    /**
     * Parallel to tabFragments: button i shows fragment i.
     */
    Button[] tabButtons;
    Button sortButton;
    EditText searchEditText;
    ProgressBar loadingProgressBar;
    MiniPlayer miniPlayer;
    /**
     * Set while the full player opens, so the fragments' interstitial requests on the way back do
     * not bring an interstitial; onResume clears it.
     */
    boolean isOpeningBigPlayer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DataManager.initRealmDB(this);
        // The saved station info is loaded before the web request so that screens have values at
        // once.
        DataManager.getSharedInstance().loadRadioInfo(this);
        // A successful response replaces the station info; a failed request is ignored and the
        // saved info stays.
        WebApiService.requestRadioConfiguration(this,
                response -> DataManager.getSharedInstance().updateRadioInfo(getApplicationContext(), response),
                error -> { });
        startService(new Intent(this, StopService.class));
        new ForceUpdate(this).checkWebVersion();

        tabFragments = new Fragment[]{new TopPodcastFragment(), new ProgramsFragment(), new BroadcastFragment(),
                new SearchFragment(), new SettingsFragment()};
        tabButtons = new Button[]{findViewById(R.id.tabHomeButton), findViewById(R.id.tabProgramsButton),
                findViewById(R.id.tabBroadcastButton), findViewById(R.id.tabSearchButton), findViewById(R.id.tabSettingsButton)};
        for (int i = 0; i < tabButtons.length; i++) {
            // A final copy of i is captured, so each listener keeps its own tab number.
            final int tab = i;
            tabButtons[i].setOnClickListener(v -> showTab(tab));
        }

        sortButton = findViewById(R.id.sortButton);
        // The cast relies on slot 1 holding the ProgramsFragment; the button is only visible while
        // that fragment is shown.
        sortButton.setOnClickListener(v -> ((ProgramsFragment) tabFragments[1]).sortBy());

        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit, including clearing the box, passes the whole text to the search fragment
            // in slot 3.
            @Override
            public void afterTextChanged(Editable s) {
                ((SearchFragment) tabFragments[3]).searchText(s.toString());
            }
        });

        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        miniPlayer = findViewById(R.id.miniPlayer);
        // Registered here and unregistered in onDestroy, so the mini player receives player events
        // only while this activity exists.
        miniPlayer.registerPlayerEvents();

        // Back presses and pushed program pages change the container without going through
        // showTab, so this listener keeps the top bar in step.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTopBar);
        // Every creation opens on the top podcasts tab.
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOpeningBigPlayer = false;
    }

    @Override
    protected void onDestroy() {
        miniPlayer.unregisterPlayerEvents();
        super.onDestroy();
    }

    void showTab(int tab) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping inclusively with a null name empties the whole back stack, so a program page
        // opened from any tab does not stay on top. popBackStackImmediate and commitNow both run
        // at once, so updateTopBar below already sees the new fragment.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, tabFragments[tab]).commitNow();
        for (int i = 0; i < tabButtons.length; i++) {
            // Only the button of the shown tab stays selected.
            tabButtons[i].setSelected(i == tab);
        }
        updateTopBar();
    }

    /**
     * The sort control belongs to the programs list and the search box to the search list, so a
     * program page on top hides them.
     */
    void updateTopBar() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Compares instances, so only the exact tab fragment counts.
        sortButton.setVisibility(current == tabFragments[1] ? View.VISIBLE : View.GONE);
        searchEditText.setVisibility(current == tabFragments[3] ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // When a program page is showing one podcast's detail, the first back press returns to its
        // podcast list, and only a second press pops the page.
        if (current instanceof ProgramDetailFragment && ((ProgramDetailFragment) current).isShowingDetail()) {
            ((ProgramDetailFragment) current).showPodcastList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Links with any other host are ignored. A query parameter that is missing arrives as
        // null.
        if ("program-detail".equals(uri.getHost())) {
            ProgramDetailFragment fragment = ProgramDetailFragment.newInstance(uri.getQueryParameter("programId"),
                    uri.getQueryParameter("podcastId"));
            // Unlike a tab switch, the page goes on the back stack, so back returns to the tab
            // beneath. commit runs later, and the back-stack listener then updates the top bar.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void startLoading() {
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopLoading() {
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void requestInterstitialAds(String adUnitId) {
        // Skipped while the full player is opening. Otherwise each call loads a new ad and shows
        // it as soon as it loads; a failed load does nothing.
        if (isOpeningBigPlayer)
            return;
        AdManagerInterstitialAd.load(this, adUnitId, new AdManagerAdRequest.Builder().build(),
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        interstitialAd.show(MainActivity.this);
                    }
                });
    }

    /**
     * Called by the mini player just before it opens PlayerActivity.
     */
    public void openingBigPlayer() {
        isOpeningBigPlayer = true;
    }
}
