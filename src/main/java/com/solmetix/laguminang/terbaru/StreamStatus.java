/*
 * Turns the text of a stream server's status page into listener counts, an online flag, the
 * bitrate and the current title, and keeps one shared instance that stands for having no status at
 * all.
 */
package com.solmetix.laguminang.terbaru;

/**
 * The status of a live stream's server, as its SHOUTcast status page (7.html) gives it:
 * current listeners, online (1) or not (0), peak and maximum listeners, unique listeners, bitrate
 * and the song now playing.
 */
public class StreamStatus {
    /**
     * empty() always returns this one instance, so callers can test for "no status" with ==
     * instead of inspecting its fields.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The shared "no status" result, compared by reference. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The song now playing, or "". */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a 7.html page: its text is "current,status,peak,max,unique,bitrate,title",
     * where the title may hold commas. Returns null for anything else.
     */
    static StreamStatus parse(String html) {
        // Tags are stripped across line breaks first, so "<body>5,1,9,100,4,128,A, B</body>"
        // leaves "5,1,9,100,4,128,A, B", and the split limit of 7 keeps "A, B" whole as the title.
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        // Five or fewer fields, including a tag-only or empty body, give null; exactly six give an
        // empty title.
        if (fields.length < 6) {
            return null;
        }
        StreamStatus info = new StreamStatus();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
