/*
 * Realm-stored record of how long a podcast was listened to, keyed by podcast id and also holding
 * its program id.
 */
package com.valrevia.ntv.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PodcastListenItem extends RealmObject {
    // podcast dinleme zamanın tutulması için offline kayıt sınıfı
    @PrimaryKey
    private int podCastId;
    private int programId;
    private long listenTime;

    /**
     * Starts the listen time at zero; Realm needs this public no-argument constructor to create
     * instances.
     */
    public PodcastListenItem() {
        this.listenTime = 0L;
    }

    public int getPodCastId() {
        return podCastId;
    }
    /**
     * As the primary key, this id allows only one stored record per podcast.
     */
    public void setPodCastId(int id) {
        this.podCastId = id;
    }

    public int getProgramId() {
        return programId;
    }
    public void setProgramId(int id) {
        this.programId = id;
    }

    public long getListenTime() {
        return listenTime;
    }
    public void setListenTime(long t) {
        this.listenTime = t;
    }
}
