package com.cyrolor.andromedia.controls;

import com.cyrolor.andromedia.clip.TimelineEditor;

/**
 * The saved state of one layer on a clip; its Sticker on the LayerContainer has the same id.
 */
public class LayerData {

    public String id;
    public TimelineEditor.LayerType layerType;

    // Asset path of an image layer
    public String sourcePath;
    public String layerText;

    // Whether the layer has its place: a new one starts with an all-zero matrix and no place
    public boolean positioned;
    public float[] matrixValues;
    public boolean isFlipped;

    // Set once the saved matrix is back on the sticker
    public boolean applied;
    public int resizeState;
    public boolean locked;
    public boolean visible;
}
