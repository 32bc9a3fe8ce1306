package com.cyrolor.andromedia.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.clip.Project;

/**
 * One audio clip's strip on the audio track. The trimmer with its two handles shows while the
 * clip is selected.
 */
public class AudioClipView extends LinearLayout {

    public FrameLayout trimmerLayout;
    public ImageView leftTrimView, rightTrimView;
    public MediaPlayer mediaPlayer;

    public AudioClipView(Context context) {
        super(context);

        View rootView = LayoutInflater.from(context).inflate(R.layout.lyt_editor_audioclipview, this);

        // The trimmer's parent is a RelativeLayout, whose margins TimelineEditor resets
        trimmerLayout = (FrameLayout) rootView.findViewById(R.id.lytAudioClipTrimmer);
        leftTrimView = (ImageView) rootView.findViewById(R.id.imgAudioLeftTrim);
        rightTrimView = (ImageView) rootView.findViewById(R.id.imgAudioRightTrim);

        trimmerLayout.setVisibility(INVISIBLE);
    }

    /**
     * The clip must be attached: the strip keeps its renderer's player, whose position splitting
     * reads.
     */
    public void bind(Project timeline, AudioClip clip) {
        mediaPlayer = clip.renderer.mediaPlayer;
    }
}
