package com.cyrolor.andromedia.clip;

import android.content.Context;

import com.cyrolor.andromedia.cache.AudioRenderer;
import com.cyrolor.andromedia.controls.AudioClipView;

/**
 * One clip of the audio track, under the same names as ClipItem: source path, cuts and source
 * length in milliseconds, volume 0-100 and fades.
 */
public class AudioClip {

    public String tag = "";
    public String path;
    public int marginLeft, marginRight;
    public int width;
    public int frameCount, frameRate;
    public int volume;
    public boolean volumeFadeIn, volumeFadeOut;

    public AudioClipView view;
    public AudioRenderer renderer;

    // Width less both cuts
    public float getClipWidth() {
        return (float) width - marginLeft - marginRight;
    }

    // Creates the renderer, which opens the player on path
    public void attach(Context context) {
        renderer = new AudioRenderer();
        renderer.prepare(context, this);
    }
}
