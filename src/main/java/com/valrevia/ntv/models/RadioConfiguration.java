/*
 * Keeps the app's remote configuration values (analytics code, live HLS stream URL, kunyeHtml,
 * social links and support email) and stores them in the RadioConfigPrefs SharedPreferences file.
 * saveToPreferences writes all six strings in one editor batch, and readFromPreferences loads them
 * back. A key that was never saved reads as an empty string, which matches the constructor's
 * defaults.
 */
package com.valrevia.ntv.models;

import android.content.Context;
import android.content.SharedPreferences;

public class RadioConfiguration {
    public String analyticsCode;
    public String liveHlsURL;
    public String kunyeHtml;
    public String facebookUrl;
    public String twitterUrl;
    public String supportEmail;

    private static final String PREFS_NAME = "RadioConfigPrefs";

    public RadioConfiguration() {
        this.analyticsCode = "";
        this.liveHlsURL = "";
        this.kunyeHtml = "";
        this.facebookUrl = "";
        this.twitterUrl = "";
        this.supportEmail = "";
    }

    public void saveToPreferences(Context context) {
        // KONFİG bilgilerini PREF'ler dosyasına yaz
        SharedPreferences pref;
        SharedPreferences.Editor prefsEditor;

        // Requires a non-null context, because getSharedPreferences is called on it directly.
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            prefsEditor = pref.edit();

            prefsEditor.putString("analyticsCode", this.analyticsCode);
            prefsEditor.putString("liveHlsURL", this.liveHlsURL);
            prefsEditor.putString("kunyeHtml", this.kunyeHtml);
            prefsEditor.putString("facebookUrl", this.facebookUrl);
            prefsEditor.putString("twitterUrl", this.twitterUrl);
            prefsEditor.putString("supportEmail", this.supportEmail);

            // apply writes to disk asynchronously, but SharedPreferences updates its in-memory
            // copy at once, so a readFromPreferences right after this already sees the new values.
            prefsEditor.apply();
        }
    }

    public void readFromPreferences(Context context) {
        SharedPreferences pref;

        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            this.analyticsCode = pref.getString("analyticsCode", "");
            this.liveHlsURL = pref.getString("liveHlsURL", "");
            this.kunyeHtml = pref.getString("kunyeHtml", "");
            this.facebookUrl = pref.getString("facebookUrl", "");
            this.twitterUrl = pref.getString("twitterUrl", "");
            this.supportEmail = pref.getString("supportEmail", "");
        }
    }
}
