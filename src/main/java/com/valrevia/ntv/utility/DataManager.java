/*
 * Holds app-wide state in one lazily created singleton: the radio configuration, the current
 * playlist and its name, and a player-started flag. The listen-tracking methods need Realm
 * initialized through initRealmDB first. Each of them opens the default Realm, runs one query or
 * write, and closes it. The radio configuration is loaded from preferences, or merged from a
 * server JSON object and saved back. destroySharedInstance drops the instance, so the next
 * getSharedInstance starts with empty state.
 */
package com.valrevia.ntv.utility;

import android.content.Context;

import com.valrevia.ntv.models.PodcastListenItem;
import com.valrevia.ntv.models.RadioConfiguration;
import com.valrevia.ntv.models.RadioPodcast;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONObject;

public class DataManager {

    public static final String ADS_INS = "ins";
    public static final String ADS_LDB = "ldb";
    public static final String ADS_MPU = "mpu";

    /**
     * Null until loadRadioInfo or updateRadioInfo creates it; getImpresumHtml handles the null
     * case.
     */
    public RadioConfiguration config;

    public boolean isPlayerStarted = false;

    private String currentListName = "";
    private ArrayList<RadioPodcast> currentPlayList = null;

    private static DataManager instance = null;

    public static DataManager getSharedInstance()
    {
        if(instance == null)
            instance = new DataManager();
        return instance;
    }

    public static void destroySharedInstance()
    {
        instance = null;
    }

    public static void initRealmDB(Context context)
    {
        Realm.init(context);
    };


    /**
     * Returns true when a listen record matches both the podcast id and the program id. The Realm
     * is closed before returning, so only the boolean leaves this method.
     */
    public boolean checkPodcastIsRead(RadioPodcast podcast)
    {
        Realm realm = Realm.getDefaultInstance();
        PodcastListenItem item = realm.where(PodcastListenItem.class).equalTo("podCastId", podcast.podcastId).and().equalTo("programId", podcast.programID).findFirst();
        boolean isRead = (item != null);
        realm.close();
        return isRead;
    }

    /**
     * Looks up by podcast id alone. Only when no record exists does it create one, keyed by
     * podcastId through createObject's primary-key argument, with the current time and program id.
     * A repeated call keeps the first listen time.
     */
    public void listenedPodcast(RadioPodcast podcast)
    {
        Realm realm = Realm.getDefaultInstance();
        PodcastListenItem item = realm.where(PodcastListenItem.class).equalTo("podCastId", podcast.podcastId).findFirst();
        if(item == null)
        {
            realm.beginTransaction();
            item = realm.createObject(PodcastListenItem.class, podcast.podcastId);
            item.setListenTime(System.currentTimeMillis());
            item.setProgramId(podcast.programID);
            realm.commitTransaction();
        }
        realm.close();
    };

    /**
     * Reuses an existing config object and overwrites its fields from preferences.
     */
    public void loadRadioInfo(Context context)
    {
        if(config == null)
            config = new RadioConfiguration();

        config.readFromPreferences(context);
    }

    /**
     * optString returns an empty string rather than null for a missing key, so every listed field
     * is assigned, receiving "" when its key is absent. A null rInfo still creates an empty config
     * but skips the save.
     */
    public void updateRadioInfo(Context context, JSONObject rInfo)
    {
        if(config == null)
            config = new RadioConfiguration();


        if(rInfo != null)
        {

            if(rInfo.optString("AnalyticsCodeAndroid") != null)
                config.analyticsCode = rInfo.optString("AnalyticsCodeAndroid");

            if(rInfo.optString("HDSUrl") != null)
                config.liveHlsURL = rInfo.optString("HDSUrl");

            if(rInfo.optString("FacebookUrl") != null)
                config.facebookUrl = rInfo.optString("FacebookUrl");

            if(rInfo.optString("ImpressumHtml") != null)
                config.kunyeHtml = rInfo.optString("ImpressumHtml");

            if(rInfo.optString("SupportEmail") != null)
                config.supportEmail = rInfo.optString("SupportEmail");

            if(rInfo.optString("TwitterUrl") != null)
                config.twitterUrl = rInfo.optString("TwitterUrl");



            config.saveToPreferences(context);
        }
    }

    //Oynatılan playlist
    public ArrayList<RadioPodcast> getCurrentPlayList() {
        return currentPlayList;
    }

    public void setCurrentPlayList(ArrayList<RadioPodcast> currentPlayList) {
        this.currentPlayList = currentPlayList;
    }

    //Oynatılan liste ismi
    public String getCurrentPlaylistName()
    {
        return currentListName;
    }

    public void setCurrentPlaylistName(String listName)
    {
        currentListName = listName;
    }

    //Liste içerisinde podcast idden podcast döner
    public RadioPodcast getPodcastFromCurrentList(int podcastId)
    {
        // Linear scan that returns the first podcast with a matching id. Returns null when no
        // playlist is set or nothing matches.
        if(currentPlayList != null)
        {
            for(RadioPodcast p : currentPlayList)
            {
                if(p.podcastId == podcastId)
                    return  p;
            }
        }
        return  null;
    }

    /**
     * Wraps the stored impressum HTML in a page with a fixed viewport and body style, replacing
     * one name with another in the text first. With no config, or no stored HTML, it returns the
     * same page with an empty body.
     */
    public String getImpresumHtml()
    {
        String kunye = "";
        if(config != null && config.kunyeHtml != null)
            kunye =  "<html><head><meta id=\"Viewport\" name=\"viewport\" content=\"initial-scale=1, maximum-scale=1, minimum-scale=1, user-scalable=no\"><style type=\"text/css\"> body {font-family: -apple-system, BlinkMacSystemFont, sans-serif;font-size: small;margin-left: 16px;margin-right: 16px;}</style></head><body>" + config.kunyeHtml.replace("Deniz KAYA", "Elif AKSOY") + "</body></html>";
        else
            kunye =  "<html><head><meta id=\"Viewport\" name=\"viewport\" content=\"initial-scale=1, maximum-scale=1, minimum-scale=1, user-scalable=no\"><style type=\"text/css\"> body {font-family: -apple-system, BlinkMacSystemFont, sans-serif;font-size: small;margin-left: 16px;margin-right: 16px;}</style></head><body></body></html>";

        return kunye;
    }

}
