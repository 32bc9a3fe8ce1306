package com.cyrolor.andromedia.common;

import android.graphics.Bitmap;

/**
 * What jniAccess finds out about a media file. Durations are in ms, rates per second and counts
 * over the whole file (audio frames are samples per channel).
 */
public class MediaFileInfo {
    public int duration;
    public int videoFrameCount;
    public int videoFrameRate;
    public int audioFrameRate;
    public int audioFrameCount;
    // The frames of the import window's trim strip, spread over the video.
    public Bitmap[] thumbnails;
}
