/*
 * Describes a radio program parsed from JSON, including the list of its podcasts. The JSON
 * constructor reads the program's fields and then builds a RadioPodcast for each entry of the
 * Podcasts array. It stamps each podcast with this program's title and presenter, so podcasts
 * carry their program's names even when their own JSON lacks them.
 */
package com.valrevia.ntv.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioProgram implements Serializable {
    public int sortOrder;
    public int programId;
    public String title;
    public String imageUrl;
    public String webUrl;
    public String programType;
    public String programDate;
    public String programDetail;
    public String producer;
    public ArrayList<RadioPodcast> podcasts;
    public boolean isActiveProgram;

    public RadioProgram() {
        this.sortOrder = 0;
        this.programId = 0;
        this.title = null;
        this.imageUrl = null;
        this.webUrl = null;
        this.programType = null;
        this.programDate = null;
        this.programDetail = null;
        this.producer = null;
        this.sortOrder = 0;
        this.podcasts = new ArrayList<>(10);
        this.isActiveProgram = true;
    }

    /**
     * This constructor creates the podcasts list only when a Podcasts array is present, so
     * otherwise podcasts stays null; when jsonObj is null, isActiveProgram also stays false.
     */
    public RadioProgram(JSONObject jsonObj) {
        this.sortOrder = 0;

        if (jsonObj != null) {
            JSONArray jsonArray;
            JSONObject objPodcast;

            if (jsonObj.optInt("ID") != 0) this.programId = jsonObj.optInt("ID");

            if (jsonObj.optString("Title") != null) this.title = jsonObj.optString("Title");
            if (jsonObj.optString("ImageUrl") != null) this.imageUrl = jsonObj.optString("ImageUrl");
            if (jsonObj.optString("Url") != null) this.webUrl = jsonObj.optString("Url");
            if (jsonObj.optString("Body") != null) this.programDetail = jsonObj.optString("Body");
            if (jsonObj.optString("Date") != null) this.programDate = jsonObj.optString("Date");
            if (jsonObj.optString("Presenter") != null) this.producer = jsonObj.optString("Presenter");

            if (jsonObj.optString("ProgramType") != null) this.programType = jsonObj.optString("ProgramType");
            // optString never returns null, so this line always runs, and optBoolean gives true
            // when IsActive is missing or can't be read as a boolean.
            if (jsonObj.optString("IsActive") != null) this.isActiveProgram = jsonObj.optBoolean("IsActive", true);

            //Podcast Parser
            if (jsonObj.optJSONArray("Podcasts") != null) {
                jsonArray = jsonObj.optJSONArray("Podcasts");
                int i, podcastCount;

                podcastCount = jsonArray.length();
                this.podcasts = new ArrayList<>(podcastCount);
                for (i = 0; i < podcastCount; i++) {
                    // A non-object entry gives null here, and RadioPodcast(null) yields an empty
                    // podcast that is still added, so the list length always matches the array
                    // length.
                    objPodcast = jsonArray.optJSONObject(i);
                    RadioPodcast newPodcast = new RadioPodcast(objPodcast);
                    // After a non-null jsonObj, title and producer are never null because
                    // optString returns empty text, so these lines always overwrite the podcast's
                    // own ProgramTitle and Presenter.
                    if (this.title != null) newPodcast.programTitle = this.title;
                    if (this.producer != null) newPodcast.programProducer = this.producer;
                    this.podcasts.add(newPodcast);
                }
            }
        }
    }
}
