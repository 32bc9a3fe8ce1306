/*
 * A timeline clip of a video or image file: it holds placement, trim, playback and effect
 * settings, and attach wires it to a Context and Project. For a video clip, attach creates a
 * VideoRenderer and starts a thread that fills thumbInfo and shares it with clips of the same
 * path. For an image clip, it creates an ImageRenderer and starts a thread that fills thumbInfo
 * with one sampled bitmap. It then adds a sticker LayerContainer whose callbacks keep the stickers
 * list in step with on-screen edits, matching entries by sticker id. The threads read path, tag,
 * project and view, so these must be set before they run, and attach can start each Thread only
 * once.
 */
package com.cyrolor.andromedia.clip;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.cache.ImageRenderer;
import com.cyrolor.andromedia.cache.VideoRenderer;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.common.VideoClipThumbInfo;
import com.cyrolor.andromedia.common.jniAccess;
import com.cyrolor.andromedia.controls.LayerContainer;
import com.cyrolor.andromedia.controls.LayerData;
import com.cyrolor.andromedia.controls.Sticker;
import com.cyrolor.andromedia.controls.TextLayer;
import com.cyrolor.andromedia.controls.VideoClipControl;
import com.cyrolor.andromedia.gui.EditorWindow;

import java.util.ArrayList;

public class ClipItem {


    public String path;

    public float offsetX;
    public float offsetY;

    public boolean prepared;

    public Thread thumbsThread;

    public float startPosition;
    public float endPosition;
    public float trimStart;
    public float trimEnd;

    public float speed;
    public float volume;

    public boolean selected;
    /**
     * width and the two margins feed getClipWidth.
     */
    public int width, height, marginLeft, marginRight;
    public VideoRenderer videoLoader;
    public ImageRenderer imageLoader;
    public MediaUtils.MediaType clipType;
    /**
     * Starts non-null, so the tag comparison in thumbsThread has a value on both sides even for
     * clips never given a tag.
     */
    public String tag = "";


    /**
     * May be null; every sticker callback checks for that before searching it.
     */
    public ArrayList<LayerData> stickers;
    private Project project;
    public FrameLayout layersHolder;
    public LayerContainer stickerLayer;
    private Context context;
    /**
     * Written from the background thumbnail threads and read when the clip view redraws.
     */
    public VideoClipThumbInfo thumbInfo;

    public VideoClipControl view;


    public int trackIndex, clipIndex;
    public int gravity;
    public float scale;
    public float rotation;

    public int matrixValues;
    public boolean reversed, muted;

    // Saved clip properties, under their JSON key names
    public int frameCount, frameRate;
    public boolean volumeFadeIn, volumeFadeOut;
    public int colorFilterFx;
    public boolean vignetteMask;
    public boolean kenburns;
    public float cropScale, cropXPos, cropYPos;
    public float kenburnsStartScale, kenburnsStartX, kenburnsStartY;
    public float kenburnsEndScale, kenburnsEndX, kenburnsEndY;


    public Thread imageThumbThread;

    /**
     * The width cast to float minus both margins; for example, width 300, marginLeft 10 and
     * marginRight 20 give 270.0.
     */
    public float getClipWidth() {
        return (float) width - marginLeft - marginRight;
    }

    public ClipItem() {
        // Built here but only started by attach, once project is set; it either borrows thumbnails
        // already made for the same file or generates them natively.
        thumbsThread = new Thread() {
            public void run() {
                try {
                    // Another clip of the same file reuses its thumbnails instead of generating them again
                    for (int i = 0; i < project.videoClips.size(); i++) {
                        if (project.videoClips.get(i).path.equals(path)) {
                            // A clip with the same tag counts as this clip itself and is skipped,
                            // so it never copies its own empty thumbInfo.
                            if (!project.videoClips.get(i).tag.equals(tag)) {
                                if (project.videoClips.get(i).thumbInfo != null) {
                                    thumbInfo = project.videoClips.get(i).thumbInfo;
                                    return;
                                }
                                // Goes on when the other clip has no thumbnails yet. Whichever
                                // clip generates them copies the result into every clip with the
                                // same path.
                            }
                        }
                    }

                    // A null result leaves thumbInfo null and skips both sharing and redrawing.
                    thumbInfo = jniAccess.nativeGetVideoFileThumbs(path);
                    if (thumbInfo != null) {
                        for (int i = 0; i < project.videoClips.size(); i++) {
                            if (project.videoClips.get(i).path.equals(path)) {
                                project.videoClips.get(i).thumbInfo = thumbInfo;
                                // postInvalidate lets this background thread ask for a redraw that
                                // the UI thread performs; each matched clip's view must already
                                // exist or the exception below ends the loop.
                                project.videoClips.get(i).view.clipFrameView.postInvalidate();
                            }
                        }
                        // Also redraws this clip's own view, which matters when this clip is not
                        // in project.videoClips.
                        view.clipFrameView.postInvalidate();
                    }

                } catch (Exception ex) {
                    // Any failure, including a null project or view, is only logged; thumbInfo
                    // keeps whatever value it last had.
                    Log.d("AndroMediaLog", "VIDEO CLIP : CANT GENERATE VIDEO THUMBS : " + path);
                }
            }
        };

        imageThumbThread = new Thread() {
            public void run() {
                // Bitmap sampled to about 150 by 150; a null decode leaves thumbInfo unset and
                // skips the redraw.
                Bitmap thumb = MediaUtils.decodeSampledBitmap(path, 150, 150, false);
                if (thumb != null) {
                    try {
                         thumbInfo = new VideoClipThumbInfo();
                         // A single timestamp of 0 pairs with the single bitmap, so image clips
                         // use the same parallel-array thumbnail structure as video clips.
                         thumbInfo.timeStamps = new int[]{0};
                        thumbInfo.thumbs = new Bitmap[]{thumb};
                        view.clipFrameView.postInvalidate();
                    } catch (Exception ex) {
                        Log.d("AndroMediaLog", "VIDEO CLIP : CANT GENERATE IAMGE THUMB : " + path);
                    }
                }
            }
        };
    }


    public void attach(final Context context, Project project) {
        this.context = context;
        // Set before the threads start because both threads read the project.
        this.project = project;
        // A clipType other than VIDEO or IMAGE gets no renderer and no thumbnail thread, but still
        // gets a sticker layer below.
        switch (clipType) {
            case VIDEO:
                videoLoader = new VideoRenderer();
                videoLoader.prepare(context, this);
                thumbsThread.start();
                break;
            case IMAGE:
                imageLoader = new ImageRenderer();
                imageLoader.prepare(context, this);
                imageThumbThread.start();
                break;
        }

        // The context must be an AppCompatActivity whose layout contains lytLayersHolder; each
        // attached clip adds its own LayerContainer to that shared holder.
        layersHolder = (FrameLayout) ((AppCompatActivity) context).findViewById(R.id.lytLayersHolder);
        stickerLayer = new LayerContainer(context);
        stickerLayer.setLocked(false);
        stickerLayer.setConstrained(true);
        layersHolder.addView(stickerLayer);
        // Each callback finds the LayerData whose id equals the sticker's id; when stickers is
        // null or no id matches, the on-screen change is not recorded.
        stickerLayer.setOnStickerOperationListener(new LayerContainer.OnStickerOperationListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {
                EditorWindow.getInstance().timeline.hideToolsPanel();
            }

            @Override
            public void onStickerRemoved(Sticker sticker) {
                // Only the first entry with a matching id is removed.
                if (stickers != null) {
                    for (int m = 0; m < stickers.size(); m++) {
                        if (sticker.id.equals(stickers.get(m).id)) {
                            stickers.remove(m);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStickerMoved(Sticker sticker) {
                EditorWindow.getInstance().timeline.hideToolsPanel();
                if (stickers != null) {
                    for (int m = 0; m < stickers.size(); m++) {
                        if (sticker.id.equals(stickers.get(m).id)) {
                            Log.d("AndroMediaLog", "Matrix Changed Pos");
                            // Copies the sticker's current Matrix into the saved entry's
                            // matrixValues array; Matrix.getValues needs an array of at least nine
                            // floats.
                            sticker.getMatrix().getValues(stickers.get(m).matrixValues);
                            break;
                        }

                    }
                }
            }

            @Override
            public void onStickerZoomed(Sticker sticker) {
                EditorWindow.getInstance().timeline.hideToolsPanel();
                if (stickers != null) {
                    for (int m = 0; m < stickers.size(); m++) {
                        if (sticker.id.equals(stickers.get(m).id)) {
                            Log.d("AndroMediaLog", "Matrix Changed Zoom");
                            // Zooming also changes the matrix, so it is saved the same way as a
                            // move.
                            sticker.getMatrix().getValues(stickers.get(m).matrixValues);
                            break;
                        }

                    }
                }
            }

            @Override
            public void onStickerResized(Sticker sticker) {
                EditorWindow.getInstance().timeline.hideToolsPanel();
                if (stickers != null) {
                    for (int m = 0; m < stickers.size(); m++) {
                        if (sticker.id.equals(stickers.get(m).id)) {

                            // Resizing records only the resize state, not the matrix.
                            stickers.get(m).resizeState = sticker.getResizeState();
                            break;
                        }

                    }
                }
            }

            @Override
            public void onTextEdit(final Sticker sticker) {

                if (stickers != null) {
                    for (int m = 0; m < stickers.size(); m++) {
                        if (sticker.id.equals(stickers.get(m).id)) {
                            // A matching sticker that is not a TextLayer opens no dialog, and the
                            // search still stops at the break below.
                            if (sticker instanceof TextLayer) {
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setTitle("Change Text");
                                final EditText edt = new EditText(context);
                                edt.setInputType(InputType.TYPE_CLASS_TEXT);
                                edt.setText(((TextLayer) sticker).getText());
                                b.setView(edt);

                                // A final copy of m lets the OK handler reach the same list entry
                                // after this loop has ended.
                                final int index = m;
                                b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK writes the new text to both the saved layerText and
                                        // the on-screen TextLayer, then refreshText redraws it;
                                        // Cancel changes neither.
                                        stickers.get(index).layerText = edt.getText().toString();
                                        ((TextLayer) sticker).setText(edt.getText().toString());
                                        ((TextLayer) sticker).refreshText();
                                    }
                                });
                                b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                b.show();
                            }
                            break;
                        }

                    }
                }
            }

        });
    }
}
