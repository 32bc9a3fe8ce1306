/*
 * Plays one video clip through MediaPlayer into an external OES texture and draws it as a quad
 * through a color-filter shader, with a sticker-layer texture. prepare opens and prepares the
 * player for clip.path and builds the shader sources. setupGl compiles them on the GL thread,
 * creates the texture and a SurfaceTexture, and hands the player a Surface on it. onFrameAvailable
 * marks a new frame under this object's lock, and draw latches it before drawing. play starts the
 * player plus a polling thread that ends playback at the clip's end or right margin, while
 * applyEffects derives volume and transform from the position after the left margin.
 */
package com.cyrolor.andromedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.media.PlaybackMonitor;
import com.cyrolor.andromedia.gui.EditorWindow;

import java.io.IOException;
import java.nio.FloatBuffer;

public class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Video frames arrive as an external image, which is bound to this target instead of
     * GL_TEXTURE_2D.
     */
    public static int EXTERNAL_TEXTURE_TARGET = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private FloatBuffer vertexBuffer;
    private float[] matrix = new float[16];
    /**
     * Identity from prepare until the first frame; after that draw copies the SurfaceTexture's
     * transform into it and sends it as surfaceTextureMatrix.
     */
    private float[] textureMatrix = new float[16];
    /**
     * Five floats per corner, x y z then u v, so the stride is 20 bytes; corners run bottom-left,
     * bottom-right, top-left, top-right in strip order, with texture (0, 0) at bottom-left.
     */
    private final float QUAD_VERTICES[] = {
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f
    };

    private Context context;
    private int program;

    private String vertexSource;
    private String fragmentSource;

    private int textureId;
    public MediaPlayer mediaPlayer;

    private int positionHandle;
    private int texCoordHandle;
    public SurfaceTexture surfaceTexture;
    /**
     * Written by onFrameAvailable and read and cleared by draw, both while holding this object's
     * lock.
     */
    private boolean frameAvailable = false;

    private int mvpMatrixHandle;
    private int surfaceMatrixHandle;
    private int alphaHandle;

    public float scale;
    public float translateX;
    public float translateY;
    public float translateZ;
    public float rotation;
    /**
     * Set to 1 by prepare; nothing in this class changes it afterwards.
     */
    private float alpha;

    public int layersTexture;
    public int layersHandle;
    /**
     * Set by the completion listener, by the polling thread's end checks and by message code 1.
     */
    public boolean finished;
    public Bitmap layersBitmap;

    public PlaybackMonitor playbackMonitor;

    /**
     * Keeps the polling loop in play running; pause, the completion listener, the end checks and
     * any exception in the loop clear it.
     */
    public boolean playing;
    public boolean glReady;

    private ClipItem clip;

    private Thread playbackThread;
    /**
     * Set only by the player's prepared listener and cleared by setupGl on shader failure; play
     * returns early while it is false.
     */
    private boolean prepared;
    private boolean layersUploaded;

    /**
     * Volume is muted while rendering. baseVolume is clip.volume percent, so volume 80 gives 0.8.
     * With volumeFadeIn on and volumeFadeOut off, the last 2000 ms set nothing, so the previous volume stays.
     */
    private void updateVolume() {

        // Muted entirely while EditorWindow.isRendering is set, and no fade is applied.
        if (EditorWindow.isRendering) {
            mediaPlayer.setVolume(0.0f, 0.0f);
            return;
        }

        float baseVolume = clip.volume * 0.01f;

        // Without fade-in the base volume is set on every call; the fade-out below can still
        // override it.
        if (!clip.volumeFadeIn) {
            mediaPlayer.setVolume(baseVolume, baseVolume);
        }

        if (clip.volumeFadeIn && getPlaybackPosition() <= 2000) {
            // Linear ramp over the first 2000 ms. At 500 ms with volume 80: 0.25 * 80 * 0.01 =
            // 0.2.
            float volume = ((1.0f / 2000) * getPlaybackPosition()) * clip.volume * 0.01f;
            mediaPlayer.setVolume(volume, volume);
        } else if (clip.volumeFadeIn && getPlaybackPosition() > 2000 && getPlaybackPosition() < (clip.getClipWidth() - 2000)) {
            mediaPlayer.setVolume(baseVolume, baseVolume);
        }

        /** FADE-OUT EFFECT **/
        if (clip.volumeFadeOut && (int) clip.getClipWidth() - getPlaybackPosition() < 2000) {
            float volume = ((1.0f / 2000) * (clip.getClipWidth() - getPlaybackPosition())) * clip.volume * 0.01f;
            mediaPlayer.setVolume(volume, volume);
        }

    }

    /**
     * Uses fixed crop values unless kenburns is set; then each value runs from start to end over
     * getClipWidth(), driven by getPlaybackPosition() instead of a counted clock.
     */
    private void updateTransform() {

        rotation = clip.rotation;

        if (!clip.kenburns) {
            scale = clip.cropScale;
            translateX = clip.cropXPos;
            translateY = clip.cropYPos;
            return;
        }

        scale = MediaUtils.scaleValue(clip.kenburnsStartScale, clip.kenburnsEndScale, clip.getClipWidth(), getPlaybackPosition());
        translateX = MediaUtils.scaleValue(clip.kenburnsStartX, clip.kenburnsEndX, clip.getClipWidth(), getPlaybackPosition());
        translateY = MediaUtils.scaleValue(clip.kenburnsStartY, clip.kenburnsEndY, clip.getClipWidth(), getPlaybackPosition());

    }

    public void setupGl() {

        Log.d("AndroMediaLog", "Shader Read");

        // Needs prepare to have run, and a GL context current on this thread.
        program = GlUtils.createProgram(vertexSource, fragmentSource);

        // On failure nothing else is created, and clearing prepared makes play do nothing.
        if (program == 0) {
            Log.d("AndroMediaLog", "SHADER EXIT");
            prepared = false;
            return;
        }

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "modelViewPortMatrix");
        surfaceMatrixHandle = GLES20.glGetUniformLocation(program, "surfaceTextureMatrix");
        alphaHandle = GLES20.glGetUniformLocation(program, "wAlpha");

        // The video texture is generated empty rather than from a bitmap, because the
        // SurfaceTexture fills it.
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        textureId = textures[0];

        GLES20.glBindTexture(EXTERNAL_TEXTURE_TARGET, textureId);
        GLES20.glTexParameterf(EXTERNAL_TEXTURE_TARGET, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(EXTERNAL_TEXTURE_TARGET, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // An empty surface-sized bitmap lets the layer texture exist before any sticker data is
        // uploaded.
        layersBitmap = Bitmap.createBitmap(EditorWindow.surfaceWidth, EditorWindow.surfaceHeight, Bitmap.Config.ARGB_8888);
        layersHandle = GLES20.glGetUniformLocation(program, "layersData");
        layersTexture = GlUtils.createTexture(layersBitmap);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layersTexture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // The shader starts in the not-playing state; draw resends the value every frame.
        int isPlayingHandle = GLES20.glGetUniformLocation(program, "isPlaying");
        GLES20.glUniform1i(isPlayingHandle, 0);

        // The SurfaceTexture streams decoded frames into textureId and calls onFrameAvailable for
        // each one.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        // Skipped when prepare has not created a player.
        if (mediaPlayer != null) {

            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);

            surface.release();

        }

    }

    public void prepare(Context context, ClipItem clip) {

        this.context = context;
        this.clip = clip;

        // The vertex buffer is built here, so draw depends on prepare having run.
        vertexBuffer = GlUtils.createFloatBuffer(QUAD_VERTICES);
        Matrix.setIdentityM(textureMatrix, 0);

        alpha = 1.0f;
        scale = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        translateZ = 0.0f;

        vertexSource = MediaUtils.readRawResource(context, R.raw.video_colorfilter_vertex_shader);
        fragmentSource = MediaUtils.readRawResource(context, R.raw.video_colorfilter_fragment_shader);

        String shaderMain = MediaUtils.readRawResource(context, R.raw.class_shadermain);
        fragmentSource = fragmentSource.replace("[SHARED_SHADER_CLASS]", shaderMain);

        // setDataSource and the synchronous prepare can throw IOException. It is only printed,
        // leaving the player not ready and playbackMonitor unset.
        try {

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(clip.path);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // play checks this flag; the player stays muted until updateVolume sets a
                    // level.
                    prepared = true;
                    VideoRenderer.this.mediaPlayer.setVolume(0.0f, 0.0f);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The end of the media stops the polling loop and marks the clip finished.
                    playing = false;
                    finished = true;
                }
            });

            playbackMonitor = new PlaybackMonitor();
            // The polling thread sets playbackMonitor.stopped when playback ends.
            playbackMonitor.open(clip.path);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void draw() {

        synchronized (this) {
            // updateTexImage has to run on the thread that owns the GL context, so the frame
            // callback only sets a flag and the latch happens here.
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureMatrix);
                frameAvailable = false;
            }
        }

        GLES20.glUseProgram(program);
        GlUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Video goes on unit 0, the sticker layer on unit 2, with layersData pointed at unit 2.
        GLES20.glBindTexture(EXTERNAL_TEXTURE_TARGET, textureId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layersTexture);
        GLES20.glUniform1i(layersHandle, 2);

        int isPlayingHandle = GLES20.glGetUniformLocation(program, "isPlaying");
        int isPlayingVar = (PlaybackRenderer.playing) ? 1 : 0;
        GLES20.glUniform1i(isPlayingHandle, isPlayingVar);

        // The sticker bitmap uploads once per play() call, on the first draw while
        // PlaybackRenderer.playing is set.
        if (PlaybackRenderer.playing && !layersUploaded) {

            GlUtils.uploadTexture(layersTexture, clip.stickerLayer.getBitmap());
            layersUploaded = true;

        }

        GLES20.glEnableVertexAttribArray(positionHandle);
        // One interleaved buffer feeds both attributes: float position 0 for xyz and float
        // position 3 for uv, each with a 20-byte stride.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);

        // Post-multiplied, so vertices are rotated about z in degrees, then scaled, then
        // translated.
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, translateZ);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, rotation, 0f, 0f, 1f);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, matrix, 0);

        // Applies the SurfaceTexture's coordinate transform so the quad's uv sample the current
        // frame the right way.
        GLES20.glUniformMatrix4fv(surfaceMatrixHandle, 1, false, textureMatrix, 0);

        GLES20.glUniform1f(alphaHandle, alpha);

        int sizeWidthHandle = GLES20.glGetUniformLocation(program, "width");
        GLES20.glUniform1f(sizeWidthHandle, EditorWindow.surfaceWidth);
        int sizeHeightHandle = GLES20.glGetUniformLocation(program, "height");
        GLES20.glUniform1f(sizeHeightHandle, EditorWindow.surfaceHeight);

        int colorFilterIdHandle = GLES20.glGetUniformLocation(program, "colorFilterId");
        GLES20.glUniform1i(colorFilterIdHandle, clip.colorFilterFx);

        int vignetteHandle = GLES20.glGetUniformLocation(program, "vignette");
        int vignetteVar = (clip.vignetteMask) ? 1 : 0;
        GLES20.glUniform1i(vignetteHandle, vignetteVar);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }

    public void play() {

        if (!prepared)
            return;

        // Polls the player about every 10 ms on its own thread.
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    do {

                        int position = mediaPlayer.getCurrentPosition();

                        // Hard end: within 10 ms of clip.width, compared against the player
                        // position in milliseconds, the loop stops without pausing the player.
                        if (position >= clip.width - 10) {
                            playing = false;
                            finished = true;
                            playbackMonitor.stopped = true;
                            return;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Right-margin cut: width 10000 with marginRight 2000 stops at position
                        // 7990, pausing and muting the player.
                        if (clip.marginRight > 0 && position >= clip.width - clip.marginRight - 10) {
                            playing = false;
                            finished = true;
                            mediaPlayer.pause();
                            mediaPlayer.setVolume(0.0f, 0.0f);
                            playbackMonitor.stopped = true;
                            return;
                        }

                        // Each pass posts the position as arg1 with message code 0.
                        Message message = Message.obtain();
                        message.what = 0;
                        message.arg1 = position;
                        messageHandler.sendMessage(message);

                    } while (playing);

                } catch (Exception e) {
                    playing = false;
                }
            }
        });

        // playing must be true before the thread starts, or the do-while exits after one pass;
        // clearing layersUploaded makes the next draw upload stickers again.
        playing = true;
        layersUploaded = false;
        mediaPlayer.start();
        playbackThread.start();

    }

    public void pause() {
        // Clearing playing ends the polling loop at its next check. The isPlaying guard keeps
        // pause from being called in states such as Prepared, which MediaPlayer does not accept
        // for pause.
        playing = false;
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /*
    *
    *   MESSAGE HANDLING
    *
    * */

    private Handler messageHandler = new Handler() {
        // The Handler is built in a field initializer with no Looper argument, so it binds to the
        // looper of the thread constructing this renderer, and handleMessage runs there.
        @Override
        public void handleMessage(Message message) {
            // Only code 1 has an effect: it marks the clip finished and mutes the player.
            switch (message.what) {
                case 1:

                    finished = true;
                    mediaPlayer.setVolume(0.0f, 0.0f);

                    break;
            }
        }
    };

    public int getPlaybackPosition() {

        // Position 300 with marginLeft 500 gives -200, clamped to 0; position 1500 gives 1000.
        int playbackPos = mediaPlayer.getCurrentPosition() - clip.marginLeft;

        if (playbackPos < 0) {
            playbackPos = 0;
        }

        return playbackPos;

    }

    /**
     * Refreshes volume and transform from the current player position; the transform values feed
     * the next draw.
     */
    public void applyEffects() {
        updateVolume();
        updateTransform();
    }

    /**
     * SurfaceTexture may call this on any thread; it shares this object's lock with draw's block,
     * so a frame flag is never lost between the read and the clear.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

}
