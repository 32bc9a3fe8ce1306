package com.cyrolor.andromedia.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface: the editor's display or an encoder's input.
 */
public class OutputSurfaceRecorder {

    private EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    private boolean releaseSurface;

    public OutputSurfaceRecorder(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;

        int[] surfaceAttribs = { EGL14.EGL_NONE };
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.eglDisplay, eglCore.eglConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglCore.eglDisplay, eglSurface, eglSurface, eglCore.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns false when the frame could not be posted, e.g. when the surface is gone.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.eglDisplay, eglSurface);
    }

    public int getWidth() {
        return querySurface(EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return querySurface(EGL14.EGL_HEIGHT);
    }

    /**
     * The time stamp, in nanoseconds, the next swapped frame is given by the encoder.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.eglDisplay, eglSurface, nsecs);
    }

    /**
     * Destroys the EGL surface, and also releases the Surface if this recorder was given it to
     * release.
     */
    public void releaseAll() {
        EGL14.eglDestroySurface(eglCore.eglDisplay, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;

        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }

    private int querySurface(int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglCore.eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }
}
