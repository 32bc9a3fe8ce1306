/*
 * Sets up a player screen: binds a surface view, load, play and pause buttons and a seek bar, logs
 * an analytics event, and keeps the drawing Surface once the holder reports it created.
 */
package com.cyrolor.andromedia.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.common.AnalyticsHelper;

public class PlayerWindow extends AppCompatActivity {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Null until surfaceCreated assigns it; surfaceDestroyed leaves it as it is.
     */
    private Surface surface;

    private Button loadButton;
    private Button playButton;
    private Button pauseButton;

    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.lytplayer);

        AnalyticsHelper.logEvent("Player Window");

        surfaceView = (SurfaceView)findViewById(R.id.srfPlayer);
        loadButton = (Button)findViewById(R.id.btnLoad);
        playButton = (Button)findViewById(R.id.btnPlay);
        pauseButton = (Button)findViewById(R.id.btnPause);
        seekBar = (SeekBar)findViewById(R.id.prgSeek);

        // The callback is registered in onCreate, before the surface exists, so surfaceCreated is
        // what fills the field later.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Now you can get the surface from holder
                surface = holder.getSurface();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Now surface can't be used
            }
        });

        // Listen button click
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads whatever surface is cached at click time, which is null if surfaceCreated
                // has not run yet.
                try{
                    // Read the current surface
                    Surface currentSurface = surface;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Listen play button click
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Listen button click
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }
}
