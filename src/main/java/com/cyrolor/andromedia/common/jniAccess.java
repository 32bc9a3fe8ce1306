package com.cyrolor.andromedia.common;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * The app's media probe. Its native library is not part of the project, so the same calls are
 * served by Android's own media classes. A file that cannot be read gives null.
 */
public class jniAccess {
    // Timeline thumbnails are taken once a second.
    private static final int THUMB_INTERVAL = 1000;
    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 90;

    public static void nativeInitLibs() {
        // Nothing to load: the platform's decoders are always there.
        Log.d("AndroMediaLog", "JNI : MEDIA PROBE READY");
    }

    /**
     * Duration, frame rates and counts of the file, plus thumbCount frames spread over it for the
     * import window's trim strip (0 takes none).
     */
    public static MediaFileInfo nativeGetMediaFileInfo(String path, int thumbCount) {
        MediaFileInfo info = new MediaFileInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            if (duration == null) {
                return null;
            }
            info.duration = Integer.parseInt(duration);

            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    info.videoFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    info.videoFrameCount = (int) ((long) info.duration * info.videoFrameRate / 1000);
                } else if (mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    info.audioFrameRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    info.audioFrameCount = (int) ((long) info.duration * info.audioFrameRate / 1000);
                }
            }
            extractor.release();
        } catch (Exception e) {
            Log.d("AndroMediaLog", "JNI : CANT READ MEDIA FILE : " + path + " " + e.getMessage());
            return null;
        }

        // Left null when none are asked for, so the trim strip is not drawn from an empty set.
        if (thumbCount > 0) {
            info.thumbnails = new Bitmap[thumbCount];
            for (int i = 0; i < thumbCount; i++) {
                info.thumbnails[i] = MediaUtils.getVideoThumbnail(path, (int) ((long) info.duration * i / thumbCount), THUMB_WIDTH, THUMB_HEIGHT);
            }
        }
        return info;
    }

    /**
     * A frame every THUMB_INTERVAL ms from the start, with its time.
     */
    public static VideoClipThumbInfo nativeGetVideoFileThumbs(String path) {
        MediaFileInfo info = nativeGetMediaFileInfo(path, 0);
        if (info == null) {
            return null;
        }
        int count = info.duration / THUMB_INTERVAL + 1;
        VideoClipThumbInfo thumbInfo = new VideoClipThumbInfo();
        thumbInfo.thumbs = new Bitmap[count];
        thumbInfo.timeStamps = new int[count];
        for (int i = 0; i < count; i++) {
            thumbInfo.timeStamps[i] = i * THUMB_INTERVAL;
            thumbInfo.thumbs[i] = MediaUtils.getVideoThumbnail(path, thumbInfo.timeStamps[i], THUMB_WIDTH, THUMB_HEIGHT);
        }
        return thumbInfo;
    }
}
