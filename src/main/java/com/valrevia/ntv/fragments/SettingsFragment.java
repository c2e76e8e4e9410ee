/*
 * Shows SettingsAdapter's rows in a list and, on a tap, maps the row's action code to what it
 * opens. The action is read at tap time, and the social links and mail address come from
 * DataManager's config at that moment, so a config refresh made after the screen opened is picked
 * up. The terms and privacy pages are fixed in code instead.
 */
package com.valrevia.ntv.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevia.ntv.R;
import com.valrevia.ntv.adapters.SettingsAdapter;
import com.valrevia.ntv.models.RadioConfiguration;
import com.valrevia.ntv.utility.DataManager;

/**
 * The settings menu: social pages and the support mail from the station info, the impressum, and
 * the station's terms and privacy pages.
 */
public class SettingsFragment extends Fragment {

    static final String TERMS_URL = "http://www.dalgafm.example/kullanim-kosullari";
    static final String PRIVACY_URL = "http://www.dalgafm.example/gizlilik-politikasi";

    SettingsAdapter adapter;

    /**
     * Created with the fragment, before onCreateView builds the adapter; it reads adapter only on
     * a tap, by which time the view exists.
     */
    SettingsAdapter.OnClickListener selectListener = new SettingsAdapter.OnClickListener() {
        @Override
        public void onClick(View view, int position) {
            RadioConfiguration config = DataManager.getSharedInstance().config;
            // An action that matches none of the constants does nothing.
            int action = adapter.getItem(position).action;
            if (action == SettingsAdapter.ACTION_FACEBOOK) {
                openPage(config.facebookUrl);
            } else if (action == SettingsAdapter.ACTION_TWITTER) {
                openPage(config.twitterUrl);
            } else if (action == SettingsAdapter.ACTION_MAIL) {
                // ACTION_SENDTO with a mailto: URI limits the choice to mail apps, and the support
                // address from the config is appended after mailto:.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + config.supportEmail)));
            } else if (action == SettingsAdapter.ACTION_IMPRESUM) {
                showImpresum();
            } else if (action == SettingsAdapter.ACTION_TERMS) {
                openPage(TERMS_URL);
            } else if (action == SettingsAdapter.ACTION_PRIVACY) {
                openPage(PRIVACY_URL);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_settings, container, false);
        adapter = new SettingsAdapter(requireContext());
        adapter.setOnClickListener(selectListener);
        view.setLayoutManager(new LinearLayoutManager(requireContext()));
        view.setAdapter(adapter);
        return view;
    }

    private void openPage(String url) {
        // ACTION_VIEW lets the phone choose the app; if no app can open the URL, startActivity
        // throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showImpresum() {
        WebView webView = new WebView(requireContext());
        // The HTML comes from a string rather than a fetch, and with a null base URL its relative
        // links have no base.
        webView.loadDataWithBaseURL(null, DataManager.getSharedInstance().getImpresumHtml(), "text/html", "UTF-8", null);
        // The title is fixed in code while the button text comes from resources; the null listener
        // means the button only dismisses the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Künye")
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
