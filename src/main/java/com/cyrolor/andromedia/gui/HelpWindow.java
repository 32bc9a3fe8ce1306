package com.cyrolor.andromedia.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyrolor.andromedia.R;

/**
 * Shows how to make a video: add media, edit the clips on the timeline, render.
 */
public class HelpWindow extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_help);
    }
}
