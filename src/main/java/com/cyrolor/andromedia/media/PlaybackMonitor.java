package com.cyrolor.andromedia.media;

/**
 * Keeps a player's playback state: its file, the last seek position and whether it was stopped
 * at the clip's end.
 */
public class PlaybackMonitor {

    public String path;
    public int position;
    public int currentVideo;

    /**
     * Set by the players when a clip reaches its end, cleared by start().
     */
    public boolean stopped;

    public void open(String path) {
        this.path = path;
    }

    public void start() {
        stopped = false;
    }

    public void seek(int position) {
        this.position = position;
    }

}
