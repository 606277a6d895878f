/*
 * Holds four tags of a track, each starting as "" rather than null.
 */
package com.solmetix.laguminang.terbaru;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
