/*
 * Describes one podcast episode parsed from a JSON object. RadioProgram overwrites its program
 * title and presenter with the program's own values. getDuration formats the duration, given in
 * milliseconds, as minutes and seconds.
 */
package com.valrevia.ntv.models;

import java.io.Serializable;

import org.json.JSONObject;

public class RadioPodcast implements Serializable {
    public int podcastId;
    public int programID;
    public String programTitle;
    public String programProducer;
    public String title;
    public String imageUrl;
    public String webUrl;
    public String podCastDate;
    public String streamUrl;
    public int duration;

    public RadioPodcast() {
        this.podcastId = 0;
        this.programID = 0;
        this.programTitle = null;
        this.programProducer = null;
        this.title = null;
        this.imageUrl = null;
        this.webUrl = null;
        this.podCastDate = null;
        this.streamUrl = null;
        this.duration = 0;
    }

    /**
     * When jsonObj is non-null, optString never returns null and gives empty text for a missing
     * key, so every string field is set, possibly to empty text. The numeric fields stay 0 when
     * their key is missing or zero.
     */
    public RadioPodcast(JSONObject jsonObj) {
        if (jsonObj != null) {
            if (jsonObj.optInt("ID") != 0) this.podcastId = jsonObj.optInt("ID");
            if (jsonObj.optInt("ProgramID") != 0) this.programID = jsonObj.optInt("ProgramID");
            if (jsonObj.optInt("Duration") != 0) this.duration = jsonObj.optInt("Duration");

            if (jsonObj.optString("ProgramTitle") != null) this.programTitle = jsonObj.optString("ProgramTitle");
            if (jsonObj.optString("Title") != null) this.title = jsonObj.optString("Title");
            if (jsonObj.optString("ImageUrl") != null) this.imageUrl = jsonObj.optString("ImageUrl");
            if (jsonObj.optString("Url") != null) this.webUrl = jsonObj.optString("Url");
            if (jsonObj.optString("Date") != null) this.podCastDate = jsonObj.optString("Date");
            if (jsonObj.optString("StreamUrl") != null) this.streamUrl = jsonObj.optString("StreamUrl");
            if (jsonObj.optString("Presenter") != null) this.programProducer = jsonObj.optString("Presenter");
        }
    }

    public String getDuration() {
        // Ms.cinsinden gelen podcast süresini Dakika - Saniye olarak formatlayıp string olarak geri döndürür.
        String ret;
        int minutes, seconds;

        // Example: a duration of 125500 ms gives 125 seconds, which is 2 minutes and 5 seconds and
        // prints as 02:05. Hours are not split out, so minutes above 99 print with more digits.
        if (this.duration > 0) {
            seconds = this.duration / 1000;
            minutes = seconds / 60;
            seconds = seconds % 60;
            ret = String.format("%1$02d:%2$02d", minutes, seconds);
        } else {
            ret = "00:00";
        }

        return ret;
    }
}
