/*
 * Wraps OpenGL ES 2.0 setup steps: compiling and linking shader programs, packing vertex data into
 * GL-ready buffers, creating and refilling 2D textures from bitmaps, and draining the GL error
 * queue. createProgram builds on compileShader, and createTexture on createTextureWithFilter.
 * Every GL call here needs a current GLES context on the calling thread. Failures come back as a 0
 * handle plus a log line, not as an exception.
 */
package com.cyrolor.andromedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Generic GLES20 helpers.
 */
public class GlUtils {



    /** Creates a new program from the supplied vertex and fragment shaders. */
    public static int createProgram(final String vertexSource, final String fragmentSource) {

        // Returns 0 on any failure (shader compile, program creation or link), so callers must
        // treat 0 as no program; a failed fragment shader deletes the already compiled vertex
        // shader before returning.
        final int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShaderHandle != 0) {
            final int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (fragmentShaderHandle != 0) {
                final int programHandle = GLES20.glCreateProgram();
                if (programHandle != 0) {
                    GLES20.glAttachShader(programHandle, vertexShaderHandle);
                    GlUtils.checkGlError("glAttachShader");
                    GLES20.glAttachShader(programHandle, fragmentShaderHandle);
                    GlUtils.checkGlError("glAttachShader");

                    GLES20.glLinkProgram(programHandle);
                    // Attached shaders are only flagged here; GL frees them with the program.
                    GLES20.glDeleteShader(vertexShaderHandle);
                    GLES20.glDeleteShader(fragmentShaderHandle);
                    final int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    if (linkStatus[0] != GLES20.GL_TRUE) {
                        Log.e("AndroMediaRenderer", "Could not link program: ");
                        Log.e("AndroMediaRenderer", GLES20.glGetProgramInfoLog(programHandle));
                        GLES20.glDeleteProgram(programHandle);
                        return 0;
                    }
                }
                return programHandle;
            }
            GLES20.glDeleteShader(vertexShaderHandle);
        }
        return 0;
    }

    /** Compiles the provided shader source. */
    public static int compileShader(final int shaderType, final String source) {
        // Returns 0 both when GL cannot create a shader object and when compilation fails; on
        // failure the shader object is deleted before returning.
        int shaderHandle = GLES20.glCreateShader(shaderType);

        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, source);
            GLES20.glCompileShader(shaderHandle);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                Log.e("AndroMediaRenderer", "Could not compile shader " + shaderType + ":");
                Log.e("AndroMediaRenderer", GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        return shaderHandle;
    }

    /** Creates a new float buffer and puts the data in it. */
    public static FloatBuffer createFloatBuffer(float[] data) {
        // Direct memory in native byte order is what GL reads for client-side arrays; at 4 bytes
        // per float, 6 floats take 24 bytes. Position is reset to 0 so reads start at the first
        // float, and the call goes through Buffer so it binds to the base-class method.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE_BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(data)).position(0);
        return buffer;
    }

    public static int createTexture(Bitmap bitmap) {
        // Nearest filtering when shrunk, linear when enlarged; neither filter uses mipmaps, which
        // matters because only level 0 is ever uploaded.
        return createTextureWithFilter(bitmap, GLES20.GL_NEAREST, GLES20.GL_LINEAR);
    }

    public static void uploadTexture(int tex, Bitmap bitmap) {
        // Replaces level 0 of an existing texture with the bitmap's pixels and leaves that texture
        // bound; the filters set at creation are kept.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public static int createTextureWithFilter(Bitmap bitmap, int min, int mag) {
        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        int tex = textureHandle[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,
                min);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,
                mag);
        return tex;
    }


    /** Checks if we've had an error inside of OpenGL ES, and if so what that error is. */
    public static void checkGlError(String label) {
        int error;
        // glGetError hands back one recorded error per call, so this loops until GL_NO_ERROR to
        // log and clear them all; errors are only logged, never thrown.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("AndroMediaRenderer", label + ": "
                + "GLES glError " + error);
        }
    }

    /** Nanoseconds per frame at the default display's refresh rate. */
    public static long getFrameIntervalNs(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Float division: at 60 Hz this gives about 16.67 million ns, truncated to a long.
        return (long) (1000000000L / display.getRefreshRate());
    }

    private static final int FLOAT_SIZE_BYTES = 4;
}
