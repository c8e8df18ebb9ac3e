// Stand-in for the Doreso music recognition SDK (com.mradar.sdk.record), written from its callers.
package com.mradar.sdk.record;

public class DoresoMusicTrack {

    private String name;
    private String artist;
    private String album;
    private double rating;

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public double getRating() {
        return rating;
    }
}
