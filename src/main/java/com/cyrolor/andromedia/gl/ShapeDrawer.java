package com.cyrolor.andromedia.gl;

import android.opengl.GLES20;

import com.cyrolor.andromedia.cache.GlUtils;

/**
 * A GL program that fills shapes with one color.
 */
public class ShapeDrawer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "void main() {\n" +
            "    gl_FragColor = uColor;\n" +
            "}\n";

    private int program;

    /**
     * Needs a current GL context; the program belongs to it.
     */
    public ShapeDrawer() {
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
