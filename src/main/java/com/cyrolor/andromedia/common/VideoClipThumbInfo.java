package com.cyrolor.andromedia.common;

import android.graphics.Bitmap;

/**
 * Frames drawn along a clip on the timeline, each with its time in ms (ascending).
 */
public class VideoClipThumbInfo {
    public Bitmap[] thumbs;
    public int[] timeStamps;
}
