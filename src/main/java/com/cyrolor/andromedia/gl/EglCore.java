package com.cyrolor.andromedia.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * The EGL display and a GLES 2 context. Its window surfaces are made by OutputSurfaceRecorder.
 */
public class EglCore {

    /**
     * Flag bit asking for a config whose surfaces can feed a video encoder. Other bits are not
     * read; the context is always GLES 2.
     */
    private static final int FLAG_RECORDABLE = 0x01;

    EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    EGLConfig eglConfig;

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // Replaced by EGL_NONE when the surfaces need not be recordable.
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) == 0) {
            attribList[attribList.length - 3] = EGL14.EGL_NONE;
        }

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find a RGBA8888 ES2 EGL config");
        }
        eglConfig = configs[0];

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Render progress in percent when GL is ready: nothing is rendered yet, so 0.
     */
    public int getProgress() {
        return 0;
    }

    /**
     * Leaves no context and no surface current on this thread.
     */
    public void releaseContext() {
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Destroys the context and ends the display; the surfaces must be released first.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            releaseContext();
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }
}
