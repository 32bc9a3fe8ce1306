package com.cyrolor.andromedia.gl;

import android.opengl.GLES20;

/**
 * The GL texture target a TextureRenderer samples from.
 */
public class TextureTarget {

    public enum Target { TEXTURE_2D }

    final int glTarget;

    public TextureTarget(Target target) {
        // TEXTURE_2D is the only kind.
        glTarget = GLES20.GL_TEXTURE_2D;
    }
}
