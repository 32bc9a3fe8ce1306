package com.cyrolor.andromedia.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrolor.andromedia.gui.ImportAudioWindow;
import com.cyrolor.andromedia.gui.ImportPhotoWindow;
import com.cyrolor.andromedia.gui.ImportVideoWindow;

import java.util.ArrayList;

/**
 * Lists the device's videos, images or audio files from the media store for the import windows.
 */
public class MediaImporter {
    // Frames in a video's trim strip.
    private static final int STRIP_THUMBS = 8;

    /**
     * Fills items with the files of the given type. Videos and audio files come with their
     * fileInfo, and files the probe cannot read are left out. Thumbnails are loaded on a background
     * thread, and the open import window is redrawn after each one.
     */
    public static void queryMedia(Context context, final MediaUtils.MediaType type, final ArrayList<MediaItem> items) {
        Uri uri;
        switch (type) {
            case VIDEO: uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
            case IMAGE: uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
            default: uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
        }

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            Log.d("AndroMediaLog", "IMPORTER : NO MEDIA STORE FOR " + type);
            return;
        }
        while (cursor.moveToNext()) {
            MediaItem item = new MediaItem();
            item.dataPath = cursor.getString(0);
            if (type != MediaUtils.MediaType.IMAGE) {
                item.fileInfo = jniAccess.nativeGetMediaFileInfo(item.dataPath, 0);
                if (item.fileInfo == null) {
                    continue;
                }
            }
            items.add(item);
        }
        cursor.close();

        final ArrayList<MediaItem> loading = new ArrayList<MediaItem>(items);
        new Thread() {
            public void run() {
                for (MediaItem item : loading) {
                    switch (type) {
                        case VIDEO:
                            item.thumbnail = MediaUtils.getVideoThumbnail(item.dataPath, 0, 250, 250);
                            MediaFileInfo info = jniAccess.nativeGetMediaFileInfo(item.dataPath, STRIP_THUMBS);
                            if (info != null) {
                                item.fileInfo.thumbnails = info.thumbnails;
                            }
                            ImportVideoWindow.getInstance().postMessage(10);
                            break;
                        case IMAGE:
                            item.thumbnail = MediaUtils.decodeSampledBitmap(item.dataPath, 250, 250, false);
                            ImportPhotoWindow.getInstance().postMessage(11);
                            break;
                        case AUDIO:
                            ImportAudioWindow.getInstance().handler.sendEmptyMessage(10);
                            break;
                    }
                }
            }
        }.start();
    }
}
