package com.cyrolor.andromedia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.cyrolor.andromedia.controls.LayerContainer;
import com.cyrolor.andromedia.controls.LayerData;
import com.cyrolor.andromedia.controls.Sticker;
import com.cyrolor.andromedia.controls.TextLayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared file, bitmap, asset and unit helpers.
 */
public class MediaUtils {

    public enum MediaType { VIDEO, IMAGE, AUDIO }

    public static String projectsDir, renderedDir;
    public static int screenWidth;

    /**
     * Sets the folders (not created here) and the screen width in pixels.
     */
    public static void init(Context context) {
        String root = context.getExternalFilesDir(null).getAbsolutePath();
        projectsDir = root + "/projects";
        renderedDir = root + "/rendered";
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String readTextFile(Context context, String path) {
        try {
            return new String(readStream(new FileInputStream(path)), "UTF-8");
        } catch (IOException e) {
            Log.e("AndroMediaLog", "READ FILE ERROR: " + e.toString());
            return null;
        }
    }

    public static void writeTextFile(Context context, String path, String text) {
        try {
            OutputStream out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e("AndroMediaLog", "WRITE FILE ERROR: " + e.toString());
        }
    }

    public static String readRawResource(Context context, int id) {
        try {
            return new String(readStream(context.getResources().openRawResource(id)), "UTF-8");
        } catch (IOException e) {
            Log.e("AndroMediaLog", "READ RAW ERROR: " + e.toString());
            return null;
        }
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void copyFile(File source, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        out.write(readStream(new FileInputStream(source)));
        out.close();
    }

    /**
     * Milliseconds as "mm:ss", e.g. 75000 gives "01:15".
     */
    public static String formatTime(float ms) {
        int seconds = (int) (ms / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Linear move from start at position 0 to end at position total.
     */
    public static float scaleValue(float start, float end, float total, float position) {
        return start + (end - start) * (position / total);
    }

    /**
     * Decodes the image sampled down by a power of two. With fit the result lies within
     * width x height (whole-picture previews); without it, both sides stay at least that big
     * (small thumbnails that are cropped to their tile).
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height, boolean fit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sample = 1;
        if (fit) {
            while (options.outWidth / sample > width || options.outHeight / sample > height) {
                sample *= 2;
            }
        } else {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The frame at timeMs scaled to width x height, or null when the file cannot be read.
     */
    public static Bitmap getVideoThumbnail(String path, int timeMs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            retriever.release();
            if (frame == null) return null;
            return Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (Exception e) {
            Log.e("AndroMediaLog", "VIDEO THUMB ERROR: " + e.toString());
            return null;
        }
    }

    /**
     * Asset paths ("folder/name") of the files in an assets folder.
     */
    public static ArrayList<String> listAssetFiles(Context context, String folder) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            for (String name : context.getAssets().list(folder)) {
                paths.add(folder + "/" + name);
            }
        } catch (IOException e) {
            Log.e("AndroMediaLog", "LIST ASSETS ERROR: " + e.toString());
        }
        return paths;
    }

    public static Bitmap loadAssetBitmap(Context context, String assetPath) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.e("AndroMediaLog", "LOAD ASSET ERROR: " + e.toString());
            return null;
        }
    }

    public static void addTextLayer(Context context, LayerContainer container, LayerData layerData) {
        addLayer(container, new TextLayer(container, layerData.layerText), layerData);
    }

    public static void addImageLayer(Context context, LayerContainer container, LayerData layerData) {
        addLayer(container, new Sticker(loadAssetBitmap(context, layerData.sourcePath)), layerData);
    }

    /**
     * Puts the sticker in the middle of the container, on top. A new layer's matrix is all zero:
     * the middle becomes its place. A loaded layer keeps its saved matrix, which
     * PlaybackRenderer.seek puts back on the sticker.
     */
    private static void addLayer(LayerContainer container, Sticker sticker, LayerData layerData) {
        sticker.id = layerData.id;
        sticker.getMatrix().setTranslate((container.getWidth() - sticker.getWidth()) / 2f,
                (container.getHeight() - sticker.getHeight()) / 2f);
        if (layerData.matrixValues[8] == 0) {
            sticker.getMatrix().getValues(layerData.matrixValues);
            layerData.positioned = true;
        }
        container.items.add(sticker);
        container.invalidate();
    }
}
