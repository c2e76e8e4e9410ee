/*
 * Builds one day of a radio broadcast schedule from JSON, split into morning, noon and evening
 * lists of RadioBroadcastItem. The JSON constructor reads DayIndex and the Morning, Evening and
 * Moon arrays. fillBroadcastList turns each object entry into an item with its ID, Title and Time.
 * A null object or missing keys leave the lists empty and the day index at 0.
 */
package com.valrevia.ntv.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioBroadcastDay {
    public int dayIndex;
    public ArrayList<RadioBroadcastItem> morningBroadcast;
    public ArrayList<RadioBroadcastItem> eveningBroadcast;
    public ArrayList<RadioBroadcastItem> noonBroadcast;

    public RadioBroadcastDay() {
        this.dayIndex = 0;
        this.morningBroadcast = new ArrayList<>(20);
        this.noonBroadcast = new ArrayList<>(20);
        this.eveningBroadcast = new ArrayList<>(20);
    }

    public RadioBroadcastDay(JSONObject jsonObj) {
        this.dayIndex = 0;
        this.morningBroadcast = new ArrayList<>(20);
        this.noonBroadcast = new ArrayList<>(20);
        this.eveningBroadcast = new ArrayList<>(20);
        if (jsonObj != null) {
            JSONArray jsonArray;
            // optInt returns 0 for a missing or non-numeric key, so a missing index keeps the
            // default 0.
            if (jsonObj.optInt("DayIndex") != 0) this.dayIndex = jsonObj.optInt("DayIndex");
            if ((jsonObj.optJSONArray("Morning")) != null) {
                jsonArray = jsonObj.optJSONArray("Morning");
                fillBroadcastList(this.morningBroadcast, jsonArray);
            }
            if ((jsonObj.optJSONArray("Evening")) != null) {
                jsonArray = jsonObj.optJSONArray("Evening");
                fillBroadcastList(this.eveningBroadcast, jsonArray);
            }
            // The noon list is filled from the key Moon, not Noon.
            if ((jsonObj.optJSONArray("Moon")) != null) {
                jsonArray = jsonObj.optJSONArray("Moon");
                fillBroadcastList(this.noonBroadcast, jsonArray);
            }
        }
    }

    private void fillBroadcastList(ArrayList<RadioBroadcastItem> items, JSONArray jsonArray) {
        // Verileri Listeye doldur.
        int i, count;
        JSONObject jsonObj;
        RadioBroadcastItem item;

        count = jsonArray.length();
        for (i = 0; i < count; i++) {
            jsonObj = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so a list can be shorter than its
            // array; optString gives an empty string for a missing Title or Time, and optInt gives
            // 0 for a missing ID.
            if (jsonObj != null) {
                item = new RadioBroadcastItem();
                item.broadcastId = jsonObj.optInt("ID");
                item.title = jsonObj.optString("Title");
                item.time = jsonObj.optString("Time");
                items.add(item);
            }
        }
    }
}
