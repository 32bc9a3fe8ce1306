package com.cyrolor.andromedia.common;

import android.graphics.Bitmap;

/**
 * One video, image or audio file of the device's media, as the import windows list and edit it.
 */
public class MediaItem {
    public String dataPath;
    public Bitmap thumbnail;
    public MediaFileInfo fileInfo;
    public boolean selected;
    // The import windows keep the trims here, in the units of fileInfo.duration: leftTrim is the
    // time cut from the start, rightTrim the time cut from the end.
    public int leftTrim;
    public int rightTrim;
    // leftTrimPinned and rightTrimPinned mark the left and the right trim handle pinned at its limit.
    public boolean leftTrimPinned;
    public boolean rightTrimPinned;
}
