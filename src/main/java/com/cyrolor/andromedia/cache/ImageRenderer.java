/*
 * Draws one still image as a textured full-screen quad through a color-filter shader, with a
 * second texture carrying a sticker layer. prepare stores the clip and builds the shader sources.
 * setupGl then compiles them and creates both textures on the current GL context. draw sends the
 * transform, alpha, surface size, filter id and vignette flag as uniforms before drawing. Time is
 * counted here rather than by a player: start stamps the clock, each update adds elapsed
 * milliseconds and raises finished at the clip width, and refreshTransform turns that time into
 * scale and position.
 */
package com.cyrolor.andromedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import java.nio.FloatBuffer;

public class ImageRenderer {

    /**
     * Corners in triangle-strip order (top-left, bottom-left, top-right, bottom-right), so the two
     * triangles cover the whole clip-space square from -1 to 1.
     */
    private static final float QUAD_VERTICES[] = {
            -1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            1.0f, -1.0f, 0.0f
    };
    /**
     * One pair per corner above, in the same order; the top-left corner gets (0, 0), so texture
     * coordinate 0 is drawn at the top edge of the quad.
     */
    private static final float QUAD_TEXTURE_COORDS[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    /**
     * Built once per instance from the static arrays; draw passes them with stride 0, so each must
     * stay tightly packed.
     */
    private final FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(QUAD_VERTICES);
    private final FloatBuffer texCoordBuffer = GlUtils.createFloatBuffer(QUAD_TEXTURE_COORDS);

    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int samplerHandle;
    /**
     * Holds the sticker layer, sized to the editor surface; draw binds it to unit 1 and points the
     * layersData sampler, found through layersHandle, at that unit.
     */
    public int layersTexture;
    public int layersHandle;
    /**
     * Set by update once elapsed time reaches the clip width; only stop clears it.
     */
    public boolean finished;
    public Bitmap layersBitmap;

    private String vertexSource;
    private String fragmentSource;
    private float[] matrix = new float[16];
    private int mvpMatrixHandle;
    private int alphaHandle;

    /**
     * If sourceBitmap is null when setupGl runs, no texture is created and this keeps its earlier
     * value.
     */
    private int sourceTexture;

    private Context context;

    public Bitmap sourceBitmap;

    /**
     * Read by draw to build the model matrix. prepare resets these to an identity transform, and
     * updateTransform overwrites scale, position and rotation from the clip; within this class
     * translateZ is only set by prepare.
     */
    public float scale;
    public float translateX;
    public float translateY;
    public float translateZ;
    public float rotation;
    /**
     * Sent unchanged as the wAlpha uniform; prepare sets it to 1.
     */
    public float alpha;

    private ClipItem clip;
    public boolean glReady;
    /**
     * Start of the interval not yet counted into elapsedMillis; start and update set it, and stop
     * zeroes it.
     */
    private long frameStartNanos;
    public boolean running;
    public long elapsedMillis;
    private long currentNanos;
    /**
     * Cleared by start, so each playback run uploads the sticker bitmap once.
     */
    private boolean layersUploaded;

    /**
     * Fixed clip values are used unless kenburns is set. Otherwise each value is
     * interpolated from start to end across getClipWidth(), driven by elapsed time rather than a
     * player position.
     */
    private void updateTransform() {

        // Rotation follows the clip in both modes.
        rotation = clip.rotation;

        if (!clip.kenburns) {
            scale = clip.cropScale;
            translateX = clip.cropXPos;
            translateY = clip.cropYPos;
            return;
        }

        scale = MediaUtils.scaleValue(clip.kenburnsStartScale, clip.kenburnsEndScale, clip.getClipWidth(), getElapsedMillis());
        translateX = MediaUtils.scaleValue(clip.kenburnsStartX, clip.kenburnsEndX, clip.getClipWidth(), getElapsedMillis());
        translateY = MediaUtils.scaleValue(clip.kenburnsStartY, clip.kenburnsEndY, clip.getClipWidth(), getElapsedMillis());

    }

    public void setupGl() {

        // Needs prepare to have filled vertexSource and fragmentSource, and a GL context current
        // on this thread.
        program = GlUtils.createProgram(vertexSource, fragmentSource);

        // A failed build returns before any handle or texture is made, leaving program at 0.
        if (program == 0) {
            return;
        }

        positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);

        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        samplerHandle = GLES20.glGetUniformLocation(program, "sTexture");

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "modelViewPortMatrix");
        alphaHandle = GLES20.glGetUniformLocation(program, "wAlpha");


        if (sourceBitmap != null) {
            sourceTexture = GlUtils.createTexture(sourceBitmap);
        } else {
            Log.d("AndroMediaLog", "SOURCE MAP NULL");
        }

        // Filter parameters apply to whatever texture is bound, so the bind has to come first.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // An empty bitmap the size of the editor surface lets the layer texture exist before any
        // sticker data is uploaded.
        layersBitmap = Bitmap.createBitmap(EditorWindow.surfaceWidth, EditorWindow.surfaceHeight, Bitmap.Config.ARGB_8888);
        layersHandle = GLES20.glGetUniformLocation(program, "layersData");
        layersTexture = GlUtils.createTexture(layersBitmap);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layersTexture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // The shader starts in the not-playing state; draw resends the real value every frame.
        int isPlayingHandle = GLES20.glGetUniformLocation(program, "isPlaying");
        GLES20.glUniform1i(isPlayingHandle, 0);

    }

    public void prepare(Context context, ClipItem clip) {

        this.context = context;
        this.clip = clip;
        vertexSource = MediaUtils.readRawResource(context, R.raw.image_colorfilter_vertex_shader);
        fragmentSource = MediaUtils.readRawResource(context, R.raw.image_colorfilter_fragment_shader);

        // The shared shader text is pasted in place of the [SHARED_SHADER_CLASS] marker before
        // setupGl compiles the source.
        String shaderMain = MediaUtils.readRawResource(context, R.raw.class_shadermain);
        fragmentSource = fragmentSource.replace("[SHARED_SHADER_CLASS]", shaderMain);

        // Identity transform and full opacity hold until refreshTransform first runs.
        alpha = 1.0f;
        scale = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        translateZ = 0.0f;

    }

    public void draw() {

        GLES20.glUseProgram(program);
        GlUtils.checkGlError("glUseProgram");

        // The image goes on texture unit 0 and the sticker layer on unit 1; each sampler uniform
        // is given its unit number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        GLES20.glUniform1i(samplerHandle, 0);

        int isPlayingHandle = GLES20.glGetUniformLocation(program, "isPlaying");
        // Reads the static PlaybackRenderer.playing, not a field of this renderer.
        int isPlayingVar = (PlaybackRenderer.playing) ? 1 : 0;
        GLES20.glUniform1i(isPlayingHandle, isPlayingVar);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layersTexture);
        GLES20.glUniform1i(layersHandle, 1);

        // Uploads clip.stickerLayer's bitmap on the first draw during playback after start; later
        // frames reuse the texture until the next start.
        if (PlaybackRenderer.playing && !layersUploaded) {

            GlUtils.uploadTexture(layersTexture, clip.stickerLayer.getBitmap());
            layersUploaded = true;

        }

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        // Each call post-multiplies, so a vertex is rotated about the z axis first (in degrees),
        // then scaled, then translated. With scale 2 and translateX 0.5, the corner at x 1 lands
        // at 2.5.
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, translateZ);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.rotateM(matrix, 0, rotation, 0f, 0f, 1f);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, matrix, 0);

        GLES20.glUniform1f(alphaHandle, alpha);

        // Locations are looked up by name on every frame; the surface size in pixels is sent as
        // floats.
        int sizeWidthHandle = GLES20.glGetUniformLocation(program, "width");
        GLES20.glUniform1f(sizeWidthHandle, EditorWindow.surfaceWidth);
        int sizeHeightHandle = GLES20.glGetUniformLocation(program, "height");
        GLES20.glUniform1f(sizeHeightHandle, EditorWindow.surfaceHeight);

        int colorFilterIdHandle = GLES20.glGetUniformLocation(program, "colorFilterId");
        GLES20.glUniform1i(colorFilterIdHandle, clip.colorFilterFx);

        int vignetteHandle = GLES20.glGetUniformLocation(program, "vignette");
        int vignetteVar = (clip.vignetteMask) ? 1 : 0;
        GLES20.glUniform1i(vignetteHandle, vignetteVar);

        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }

    /**
     * Must run before update: with frameStartNanos at 0, the first update would add the whole
     * System.nanoTime value.
     */
    public void start() {

        running = true;
        frameStartNanos = System.nanoTime();
        layersUploaded = false;

    }

    /**
     * Resets the clock and the finished flag; layersUploaded is left for the next start to clear.
     */
    public void stop() {

        running = false;
        frameStartNanos = 0;
        currentNanos = 0;
        elapsedMillis = 0;

        finished = false;

    }

    /**
     * Adds whole milliseconds per call: a 16.7 ms gap adds 16 and keeps 0.7 for later. Elapsed time
     * counts from the start cut, so playback finishes at getClipWidth(), for example 5000 - 500 -
     * 1000 = 3500 ms.
     */
    public void update() {

        currentNanos = System.nanoTime();
        // Integer division below drops the sub-millisecond part, which is then carried over.
        long dif = currentNanos - frameStartNanos;
        elapsedMillis += (dif / 1000000);

        if (elapsedMillis >= clip.getClipWidth()) {
            finished = true;
        }

        // The next interval starts where the counted milliseconds end, so no time is lost.
        frameStartNanos = currentNanos - dif % 1000000;

    }

    /**
     * Narrows to int for the scaleValue calls in updateTransform.
     */
    public int getElapsedMillis() {
        return (int) elapsedMillis;
    }

    /**
     * Recomputes scale, position and rotation from the clip at the current elapsed time, so call
     * it after update for Ken Burns values to follow the clock.
     */
    public void refreshTransform() {
        updateTransform();
    }

}
