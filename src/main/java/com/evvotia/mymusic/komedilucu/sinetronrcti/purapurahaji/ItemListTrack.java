/*
 * Holds one playlist track's id, name, stream URL and lyrics; fields are set once and only read
 * back, and being Serializable lets a whole list ride in an Intent extra.
 */
package com.evvotia.mymusic.komedilucu.sinetronrcti.purapurahaji;

import java.io.Serializable;

/**
 * One track of a playlist; a list of them travels to PlayerService in the "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    /**
     * No setters exist, and the constructor stores its arguments unchecked, so any of these may be
     * null.
     */
    private String trackId, trackName, trackUrl, trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
