package com.cyrolor.andromedia.gl;

import android.opengl.GLES20;

import com.cyrolor.andromedia.cache.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport, as a quad of two triangles.
 */
public class TextureRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. Texture
     * coordinate i belongs to vertex i.
     */
    private static final FloatBuffer VERTICES = GlUtils.createFloatBuffer(new float[] {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    });
    private static final FloatBuffer TEXTURE_COORDS = GlUtils.createFloatBuffer(new float[] {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    });

    private TextureTarget target;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int texMatrixHandle;

    /**
     * Needs a current GL context; the program belongs to it.
     */
    public TextureRenderer(TextureTarget target) {
        this.target = target;
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public void draw(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GlUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target.glTarget, textureId);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(target.glTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes the program only when deleteProgram is set; otherwise it goes with its context.
     */
    public void release(boolean deleteProgram) {
        if (deleteProgram) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
    }
}
