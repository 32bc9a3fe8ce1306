package com.cyrolor.andromedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Shared setup for the tests.
 */
public class TestSupport {

    /**
     * A project as Project.toJson writes it, with no clips.
     */
    public static JSONObject projectJson(String id, String name, String date, float durationMs) throws JSONException {
        return new JSONObject().put("projectID", id).put("projectName", name).put("projectDate", date)
                .put("duration", Float.toString(durationMs)).put("timelineZoom", "8.0")
                .put("timelineLastPosition", "0.0")
                .put("video_clips", new JSONArray()).put("audio_clips", new JSONArray());
    }

    /**
     * Writes the project to MediaUtils.projectsDir/<projectID>.ppa (MediaUtils.init must have run).
     */
    public static File writeProject(JSONObject project) throws JSONException {
        new File(MediaUtils.projectsDir).mkdirs();
        File file = new File(MediaUtils.projectsDir, project.getString("projectID") + ".ppa");
        MediaUtils.writeTextFile(null, file.getPath(), project.toString());
        return file;
    }

    /**
     * Writes the project and opens EditorWindow on it, as MainActivity does.
     */
    public static EditorWindow openEditor(JSONObject project) throws JSONException {
        File file = writeProject(project);
        return Robolectric.buildActivity(EditorWindow.class, new Intent().putExtra("projectPath", file.getPath())).setup().get();
    }

    /**
     * A video or image clip ("VIDEO" or "IMAGE") as Project.toJson writes it, with a new clip's
     * values; an image clip takes its length from durationMs, a video clip from its file.
     */
    public static JSONObject clipJson(String path, String clipType, int leftTrim, int rightTrim, int durationMs) throws JSONException {
        return new JSONObject().put("filePath", path).put("clipType", clipType).put("leftTrim", leftTrim)
                .put("rightTrim", rightTrim).put("duration", durationMs).put("volume", 80.0).put("volumeFadeIn", false)
                .put("volumeFadeOut", false).put("speed", 1.0).put("colorFilterFx", 0).put("vignetteMask", false)
                .put("cropScale", 1.0).put("cropXPos", 0.0).put("cropYPos", 0.0).put("rotation", 0.0)
                .put("kenburns", false).put("kenburnsStartScale", 1.0).put("kenburnsStartX", 0.0)
                .put("kenburnsStartY", 0.0).put("kenburnsEndScale", 1.0).put("kenburnsEndX", 0.0)
                .put("kenburnsEndY", 0.0).put("layers", new JSONArray());
    }

    /**
     * An audio clip as Project.toJson writes it, at volume 80 without fades.
     */
    public static JSONObject audioClipJson(String path, int leftTrim, int rightTrim, int durationMs) throws JSONException {
        return new JSONObject().put("filePath", path).put("frameRate", 44100).put("frameCount", 0)
                .put("leftTrim", leftTrim).put("rightTrim", rightTrim).put("duration", durationMs).put("volume", 80)
                .put("volumeFadeIn", false).put("volumeFadeOut", false);
    }

    /**
     * Makes path a readable video of durationMs to the host's decoders, as a device file would be:
     * duration and a frame at every ms for MediaMetadataRetriever, a 30 fps video track and a
     * 44100 Hz audio track for MediaExtractor, and the duration for MediaPlayer.
     */
    public static void addVideoFile(String path, int durationMs) {
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        for (long ms = 0; ms <= durationMs; ms++) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frame);
        }
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 9);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[1]);
        addAudioFile(path, durationMs);
    }

    /**
     * Makes path a readable audio file of durationMs (44100 Hz) to the host's decoders and player.
     */
    public static void addAudioFile(String path, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(durationMs));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Writes a width x height PNG picture to file.
     */
    public static void writeImageFile(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Lists path in the device's media store (the "media" authority) under the given type, in
     * the order added.
     */
    public static void addToMediaStore(MediaUtils.MediaType type, String path) {
        if (!(ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) instanceof MediaStoreProvider)) {
            ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
        }
        ((MediaStoreProvider) ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)).add(type, path);
    }

    /**
     * Gives the editor its display surface as the window system does (surfaceCreated, then
     * surfaceChanged with the size) and returns the render thread's looper. Vsync times come from
     * the host's clock while the render thread compares them with System.nanoTime, the real
     * clock: the host's clock is put an hour ahead so no frame looks late, and vsyncs are made to
     * wait for the clock to move (see frame).
     */
    public static Looper createSurface(EditorWindow editor, int width, int height) {
        ShadowChoreographer.setPaused(true);
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime()).plusHours(1));
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(editor.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("AndromediaRenderThread")) {
                return looper;
            }
        }
        throw new AssertionError("no render thread");
    }

    /**
     * Takes the editor's surface away as the window system does; the render thread ends.
     */
    public static void destroySurface(EditorWindow editor) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(editor.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /**
     * One vsync: the host's clock moves 16 ms, the editor posts the frame, and this waits until
     * the render thread has drawn it and the main thread has its messages.
     */
    public static void frame(Looper renderLooper) {
        ShadowLooper main = Shadow.extract(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(16));
        Shadow.<ShadowLooper>extract(renderLooper).idle();
        main.idle();
    }

    /**
     * The media store's tables, each with the files' paths in the _data column.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final ArrayList<String[]> files = new ArrayList<>();

        void add(MediaUtils.MediaType type, String path) {
            files.add(new String[]{type == MediaUtils.MediaType.IMAGE ? "images" : type.name().toLowerCase(), path});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String[] file : files) {
                if (uri.getPathSegments().contains(file[0])) {
                    cursor.addRow(new Object[]{file[1]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
