/*
 * Plays a project's timeline as a preview, treating its video/image clips and its audio clips as
 * two sequences that each play only their first unfinished clip. init must run first, and prepare
 * sets up blending and each loader's GL state before draw is called per frame. seek cues every
 * loader to the playhead and marks clips ending at or before it as finished. draw then advances
 * video and audio while playing, or redraws a still frame when paused or completed. State lives in
 * static fields shared with other classes, and progress reaches the UI as handler messages 1, 2, 3
 * and 4.
 */
package com.cyrolor.andromedia.cache;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.clip.Project;
import com.cyrolor.andromedia.clip.TimelineEditor;
import com.cyrolor.andromedia.common.MediaUtils.MediaType;

// Preview player that draws the project's video and image clips with GLES
// and drives playback of its audio clips.
public class PlaybackRenderer {

    private Context context;

    /**
     * Static, so init on any instance replaces the project seen by every instance and by other
     * classes.
     */
    public static Project project;

    /**
     * Read by draw each frame to choose its branch; advanceVideo clears it once no unfinished clip
     * is left.
     */
    public static boolean playing;
    public static boolean completed;

    /**
     * Time up to the playhead while playing: the full width of each finished clip before the
     * active one plus the active clip's own position. advanceVideo and advanceAudio rebuild these
     * from zero every frame.
     */
    public static int videoElapsed;
    public static int audioElapsed;

    /**
     * Set when advanceVideo starts a video clip and set to null when it starts an image;
     * currentAudio is set when advanceAudio starts an audio clip.
     */
    public static ClipItem currentVideo;
    public static AudioClip currentAudio;

    /**
     * -1 at first and in stop(), so the next seek, even to 0, cues every clip.
     */
    private int position = -1;

    private Handler handler;


    // Stores the context, project and handler used for playback
    public void init(Context context, Project project, Handler handler) {

        this.context = context;

        this.project = project;

        this.handler = handler;

    }

    public void start(){

        playing = true;

        // Seeks before drawing begins so every loader is cued to the playhead; the hide loop runs
        // after seek and so also hides the sticker layer that seek made visible for the clip under
        // the playhead.
        seek((int) TimelineEditor.playheadTime);

        for(int i=0;i<project.videoClips.size();i++){

           project.videoClips.get(i).stickerLayer.setVisibility(View.GONE);

        }
    }

    public void stop(){

        // Cleared first so the next draw takes the completed or paused branch instead of
        // advancing.
        playing = false;

        // Stops all currently playing audio and video clips

        for(int i=0;i<project.videoClips.size();i++){

            ClipItem clip = project.videoClips.get(i);

            switch(clip.clipType){

                case VIDEO:

                    if(clip.videoLoader != null){

                        clip.videoLoader.pause();
                    }

                    break;

                case IMAGE:


                    if(clip.imageLoader != null){

                        clip.imageLoader.stop();

                    }


                    break;
            }

        }

        for(int i=0;i<project.audioClips.size();i++){

            AudioClip clip = project.audioClips.get(i);
            // Audio renderers are stopped without a null check, so every audio clip must have its
            // renderer by this point.
            clip.renderer.stop();

        }

        // Re seek to the latest playhead position, even an unmoved one, as the players moved on
        position = -1;
        seek((int) TimelineEditor.playheadTime);

        // Reset only after the seek; the what = 1 message then reports the 0 to the handler.
        videoElapsed = 0;
        audioElapsed = 0;

        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = videoElapsed;
        handler.sendMessage(message);
    }

    public void seek(int pos){

        // Seeks to the existing state / sequence of project clips

        if(pos != position) {

            // Repeated seeks to the same position are skipped, except the seek in stop().
            position = pos;

            // Clear any attached states

            for (int i = 0; i < project.videoClips.size(); i++) {

                if(project.videoClips.get(i).clipType == MediaType.VIDEO) {

                    // Runs for every VIDEO clip and every audio clip before they are seeked below;
                    // there is no null check, so each of them needs its loader or renderer.
                    project.videoClips.get(i).videoLoader.playbackMonitor.start();
                }
            }

            for(int i=0;i<project.audioClips.size();i++){

                AudioClip clip = project.audioClips.get(i);
                clip.renderer.playbackMonitor.start();
            }

            // Restore sticker matrices that have not been applied yet

            for(int i=0;i<project.videoClips.size();i++){

                ClipItem clip = project.videoClips.get(i);

                for(int j=0;j<clip.stickerLayer.items.size();j++){

                    // Each sticker's saved matrix is copied into its view once; the applied flag
                    // keeps later seeks from overwriting a matrix changed since. Items and
                    // stickers are matched by index.
                    if(!clip.stickers.get(j).applied){
                        clip.stickerLayer.items.get(j).getMatrix().setValues(clip.stickers.get(j).matrixValues);
                        clip.stickers.get(j).applied = true;
                    }

                }

                clip.stickerLayer.invalidate();
            }


            for(int i=0;i<project.videoClips.size();i++){

                ClipItem clip = project.videoClips.get(i);

                int clipStart = project.getVideoClipPosition(clip.tag);
                int clipEnd = project.getVideoClipEnd(clip.tag);

                // Example: a clip of width 3000 ending at 4000 with marginLeft 200. At pos 2500,
                // timeLeft is 1500 and seekposition 1500, so the media seeks to 1700. At pos 500,
                // seekposition is -500 and the media seeks to marginLeft. At pos 4000, timeLeft is
                // 0 and the clip is marked finished.
                int timeLeft = clipEnd - pos;
                int seekposition = ((int)clip.getClipWidth()) - (timeLeft);


                clip.stickerLayer.setVisibility(View.GONE);

                // The end is exclusive: at pos == clipEnd the layer stays hidden, matching
                // timeLeft <= 0 below.
                if(pos >= clipStart && pos < clipEnd){
                    clip.stickerLayer.setVisibility(View.VISIBLE);
                    clip.stickerLayer.startAnimation();
                }

                // timeLeft <= 0 means the playhead is at or past the clip end. The clip is
                // marked finished so the advance loops skip it.
                if(timeLeft > 0){

                    switch(clip.clipType){

                        case VIDEO:

                            if(clip.videoLoader != null){

                                clip.videoLoader.finished = false;



                                if(seekposition > 0){
                                    clip.videoLoader.mediaPlayer.seekTo(clip.marginLeft + seekposition);
                                    clip.videoLoader.playbackMonitor.seek(clip.marginLeft + seekposition);
                                    // applyEffects follows each seek so the cued frame is shown
                                    // with the clip's effects.
                                    clip.videoLoader.applyEffects();
                                }
                                else {
                                    clip.videoLoader.mediaPlayer.seekTo(clip.marginLeft);
                                    clip.videoLoader.playbackMonitor.seek(clip.marginLeft);
                                    clip.videoLoader.applyEffects();
                                }

                            }
                            break;

                        case IMAGE:


                            if(clip.imageLoader != null){

                                clip.imageLoader.finished = false;

                                if(seekposition > 0) {

                                    // Images have no media player; their progress is the elapsed
                                    // time, set from the same seekposition and clamped to 0 for
                                    // clips that lie ahead of the playhead.
                                    clip.imageLoader.elapsedMillis = seekposition;
                                    clip.imageLoader.refreshTransform();
                                }
                                else{

                                    clip.imageLoader.elapsedMillis = 0;
                                    clip.imageLoader.refreshTransform();
                                }
                            }

                            break;

                        default:
                        break;
                    }

                }
                else{

                    switch(clip.clipType){

                        case VIDEO:

                            if(clip.videoLoader != null) {
                                clip.videoLoader.finished = true;
                            }

                            break;

                        case IMAGE:


                            if(clip.imageLoader != null) {
                                clip.imageLoader.finished = true;
                            }

                            break;
                    }

                }

            }

            for(int i=0;i<project.audioClips.size();i++){

                AudioClip clip = project.audioClips.get(i);

                int clipStart = project.getAudioClipPosition(clip.tag);
                int clipEnd = project.getAudioClipEnd(clip.tag);

                // Same arithmetic as for video, with clip.marginLeft shifting the position into the
                // audio source.
                int timeLeft = clipEnd - pos;
                int seekposition = ((int)clip.getClipWidth()) - (timeLeft);

                if(timeLeft > 0){

                        clip.renderer.finished = false;

                        if(seekposition > 0){
                            clip.renderer.mediaPlayer.seekTo(seekposition + clip.marginLeft);
                            clip.renderer.playbackMonitor.seek(seekposition + clip.marginLeft);
                            clip.renderer.draw();
                        }
                        else {
                            clip.renderer.mediaPlayer.seekTo(clip.marginLeft);
                            clip.renderer.playbackMonitor.seek(clip.marginLeft);
                            clip.renderer.draw();
                        }
                }
                else{

                    clip.renderer.finished = true;
                }

            }
        }

    }


    public void prepare(){

        // Needs to prepare / setup any gl state required for draw

        GLES20.glEnable(GLES20.GL_BLEND);
        // Alpha blending weights the source by its alpha and what is already drawn by one minus
        // it, so layers with transparency combine with earlier draws.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // setupGl runs for every clip with a loader, finished or not, so any of them can be drawn
        // later without more setup; like all GL calls, this must run on the GL thread.
        for(int i=0;i<project.videoClips.size();i++){

            ClipItem clip = project.videoClips.get(i);

            switch(clip.clipType){


                case VIDEO:


                    if(clip.videoLoader != null){

                        clip.videoLoader.setupGl();
                        // glReady marks a loader whose GL state is already set up;
                        // drawPaused checks it before calling setupGl again.
                        clip.videoLoader.glReady = true;

                    }
                    break;


                case IMAGE:


                    if(clip.imageLoader != null){

                        clip.imageLoader.setupGl();
                        clip.imageLoader.glReady = true;
                    }




                    break;
            }

        }

    }

    // Clears the frame and draws the current playback state
    public void draw(){

        // Playing clears to opaque green and advances; completed clears to opaque green and
        // redraws the selected clip; otherwise the frame is cleared to transparent black and the
        // paused frame is drawn.
        if(playing) {

            GLES20.glClearColor(0f, 1f, 0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            advanceVideo();
            // Runs after advanceVideo, which may clear playing when all video clips are done;
            // advanceAudio checks the flag again, so audio is left alone in that frame.
            advanceAudio();
        }
        else if(completed){

            GLES20.glClearColor(0f, 1f, 0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            drawCompleted();

        }
        else{

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            drawPaused();
        }
    }



    private void advanceAudio(){

        if(playing) {

            // Only the first unfinished clip is started, drawn and counted with its current time;
            // the loop returns there, so later clips wait until it finishes.
            audioElapsed = 0;

            for(int i=0;i<project.audioClips.size();i++){

                AudioClip clip = project.audioClips.get(i);

                if(!clip.renderer.finished){

                    if(!clip.renderer.playing){

                        clip.renderer.play();
                        currentAudio = clip;
                    }

                    audioElapsed += clip.renderer.getCurrentTime();

                    clip.renderer.draw();

                    return;
                }
                else{

                    // Finished clips add their full width; e.g. finished clips of 2000 and 1500
                    // followed by 700 into the third give 4200.
                    audioElapsed += clip.getClipWidth();
                }
            }

        }
    }



    private void advanceVideo(){

        // Walks clips in list order and handles only the first unfinished one: it starts it if
        // needed, draws it, applies effects, and sends what = 3 with the elapsed time, then
        // returns.
        videoElapsed = 0;

        for(int i=0;i<project.videoClips.size();i++){

            ClipItem clip = project.videoClips.get(i);

            switch(clip.clipType){

                case VIDEO:

                    if(clip.videoLoader != null) {

                        if (!clip.videoLoader.finished) {

                            // Ensure that if the video has not
                            // been played yet, we start it here

                            if (!clip.videoLoader.playing) {

                                    clip.videoLoader.play();

                                    currentVideo = clip;

                            }

                            // Calculate total elapsed time of video playback

                            clip.videoLoader.draw();

                            videoElapsed += clip.videoLoader.getPlaybackPosition();

                            clip.videoLoader.applyEffects();


                            Message message = Message.obtain();
                            message.what = 3;
                            message.arg1 = videoElapsed;
                            handler.sendMessage(message);

                            return;
                        }
                    }



                break;

                case IMAGE:

                    if(clip.imageLoader != null) {

                        if (!clip.imageLoader.finished) {

                            // Ensure that if the image has not
                            // been started yet, we start it here

                            if (!clip.imageLoader.running) {

                                // Clearing currentVideo records that no video clip is active while
                                // an image plays.
                                currentVideo = null;
                                clip.imageLoader.start();
                            }


                            clip.imageLoader.draw();

                            // progress state
                            clip.imageLoader.update();
                            // update advances the image's elapsed time and refreshTransform
                            // recomputes its transform from it; since draw ran first, the new time
                            // shows on the next frame.
                            clip.imageLoader.refreshTransform();

                            // add elapsed to videoElapsed
                            videoElapsed += clip.imageLoader.getElapsedMillis();


                            Message message = Message.obtain();
                            message.what = 3;
                            message.arg1 = videoElapsed;
                            handler.sendMessage(message);

                            return;

                        }
                    }

                    break;

            }

            // Reached for finished clips, clips without a loader and any other clip type; their
            // full width counts as already played.
            videoElapsed += clip.getClipWidth();
        }

        // All clips finished
        Message message = Message.obtain();
        // what = 2 signals that no clip is left. what = 4 has the UI thread run stop(), whose seek
        // changes views; it sends what = 1 with 0 and seeks back to the returned playhead.
        message.what = 2;
        handler.sendMessage(message);

        // Stops the advance on this thread, so the messages are sent once
        playing = false;
        handler.sendEmptyMessage(4);

    }

    private void drawCompleted(){

        // Shows only the timeline's selected clip; when no clip is selected the cleared frame
        // stays as is.
        if(TimelineEditor.selectedClip != null){

            switch(TimelineEditor.selectedClip.clipType){

                case VIDEO:
                    if(TimelineEditor.selectedClip.videoLoader != null){
                        TimelineEditor.selectedClip.videoLoader.draw();
                    }
                    break;
                case IMAGE:
                    if(TimelineEditor.selectedClip.imageLoader != null){
                        TimelineEditor.selectedClip.imageLoader.draw();
                    }
                    break;
            }
        }
    }

    private void drawPaused(){

        // Draw the first unfinished clip at the current playhead position

        for(int i=0;i<project.videoClips.size();i++){

            ClipItem clip = project.videoClips.get(i);

            switch(clip.clipType){

                case VIDEO:

                    if(clip.videoLoader != null) {

                        // glReady is set before setupGl and only once, so loaders that prepare
                        // skipped are set up on their first paused draw.
                        if(!clip.videoLoader.glReady) {

                            clip.videoLoader.glReady = true;
                            clip.videoLoader.setupGl();
                        }

                        // Draws only the first unfinished clip, the one seek cued at the playhead;
                        // if every clip is finished, the frame stays cleared.
                        if (!clip.videoLoader.finished) {

                            clip.videoLoader.draw();

                            return;

                        }
                    }

                    break;

                case IMAGE:

                    if(clip.imageLoader != null) {

                        if(!clip.imageLoader.glReady) {

                            clip.imageLoader.glReady = true;
                            clip.imageLoader.setupGl();
                        }


                        if (!clip.imageLoader.finished) {

                            clip.imageLoader.draw();

                            return;

                        }
                    }

                    break;

            }

        }

    }
}
