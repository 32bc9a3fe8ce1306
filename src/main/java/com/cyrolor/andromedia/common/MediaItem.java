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
    // The import windows keep the trims here, in the units of fileInfo.duration: index is the time
    // cut from the start, type the time cut from the end.
    public int index;
    public int type;
    // loaded and failed mark the left and the right trim handle pinned at its limit.
    public boolean loaded;
    public boolean failed;
}
