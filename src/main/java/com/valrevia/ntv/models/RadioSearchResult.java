/*
 * Holds a search keyword with the podcasts and programs found for it, starting with an empty
 * keyword and empty lists.
 */
package com.valrevia.ntv.models;

import java.util.ArrayList;

public class RadioSearchResult {
    public String keyword;
    public ArrayList<RadioPodcast> podcasts;
    public ArrayList<RadioProgram> programs;

    public RadioSearchResult() {
        this.keyword = "";
        this.podcasts = new ArrayList<>(10);
        this.programs = new ArrayList<>(10);
    }
}
