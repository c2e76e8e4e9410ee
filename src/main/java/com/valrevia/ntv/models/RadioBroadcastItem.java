/*
 * Holds one schedule entry's id, title and time text, left at zero and null until filled.
 */
package com.valrevia.ntv.models;

public class RadioBroadcastItem {
    public int broadcastId;
    public String title;
    public String time;

    public RadioBroadcastItem() {
        this.broadcastId = 0;
        this.title = null;
        this.time = null;
    }
}
