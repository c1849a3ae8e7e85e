/*
 * Holds the four strings of one playlist entry, fixed in the constructor and only read back
 * through the getters; the tests build lists of these and pass them to PlayerService as the SONGS
 * extra.
 */
package com.seldelio.mystreaming.musicdrama.descendants2;

import java.io.Serializable;

/**
 * One track of the playlist that PlayerService plays; Serializable so that the list travels in
 * the SONGS extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId, trackName, trackUrl, trackLyrics;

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
