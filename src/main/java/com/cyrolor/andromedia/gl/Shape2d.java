package com.cyrolor.andromedia.gl;

import com.cyrolor.andromedia.cache.GlUtils;

import java.nio.FloatBuffer;

/**
 * A flat 2D shape: the x,y vertices of a triangle or a rectangle, centered on 0,0.
 */
public class Shape2d {

    public enum Kind { TRIANGLE, RECTANGLE }

    private static final float TRIANGLE_VERTICES[] = {
            0.0f, 0.577350269f,
            -0.5f, -0.288675135f,
            0.5f, -0.288675135f
    };

    // Triangle-strip order: bottom-left, bottom-right, top-left, top-right.
    private static final float RECTANGLE_VERTICES[] = {
            -0.5f, -0.5f,
            0.5f, -0.5f,
            -0.5f, 0.5f,
            0.5f, 0.5f
    };

    private final FloatBuffer vertices;

    public Shape2d(Kind kind) {
        vertices = GlUtils.createFloatBuffer(kind == Kind.TRIANGLE ? TRIANGLE_VERTICES : RECTANGLE_VERTICES);
    }
}
