package com.cyrolor.andromedia.cache;

import android.content.Context;
import android.media.MediaPlayer;

import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.media.PlaybackMonitor;

import java.io.IOException;

/**
 * Plays one audio clip of the project in the preview, between its start and end cuts.
 */
public class AudioRenderer {

    public MediaPlayer mediaPlayer;
    public PlaybackMonitor playbackMonitor;

    public boolean playing;
    public boolean finished;

    private AudioClip clip;
    private Thread playbackThread;

    public void prepare(Context context, AudioClip clip) {

        this.clip = clip;

        try {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(clip.path);
            mediaPlayer.prepare();

            playbackMonitor = new PlaybackMonitor();
            playbackMonitor.open(clip.path);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like VideoRenderer.play, a background thread polls the player every 10 ms and pauses it at
     * the end cut. Width 8000 with marginRight 1000 stops at 6990 ms.
     */
    public void play() {

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {

                do {

                    if (mediaPlayer.getCurrentPosition() >= clip.width - clip.marginRight - 10) {
                        playing = false;
                        finished = true;
                        mediaPlayer.pause();
                        playbackMonitor.stopped = true;
                        return;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } while (playing);
            }
        });

        playing = true;
        mediaPlayer.start();
        playbackThread.start();

    }

    public void stop() {
        playing = false;
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Sets the clip's volume, ramped linearly over the first 2000 ms with fade in and over the
     * last 2000 ms with fade out. At 500 ms with volume 80 and fade in: 0.8 * 500 / 2000 = 0.2.
     */
    public void draw() {

        float volume = clip.volume * 0.01f;

        if (clip.volumeFadeIn && getCurrentTime() < 2000) {
            volume = volume * getCurrentTime() / 2000;
        }

        if (clip.volumeFadeOut && clip.getClipWidth() - getCurrentTime() < 2000) {
            volume = volume * (clip.getClipWidth() - getCurrentTime()) / 2000;
        }

        mediaPlayer.setVolume(volume, volume);

    }

    /**
     * Position from the start cut, clamped at 0: player at 3000 with marginLeft 1500 gives 1500.
     */
    public int getCurrentTime() {

        int time = mediaPlayer.getCurrentPosition() - clip.marginLeft;

        if (time < 0) {
            time = 0;
        }

        return time;

    }

}
