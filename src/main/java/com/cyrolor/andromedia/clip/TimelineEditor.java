/*
 * Drives a video editor's timeline: it builds one view per video and audio clip of a project, lays
 * them out from their trimmed lengths and the zoom level, and turns finger gestures into playhead
 * moves, trim changes, zoom changes and crop or pan edits. `init` must run first: it finds every
 * view in the activity, adds the clip views and then wires all listeners in `setupListeners`.
 * Selection lives in the static `selectedClip` and `selectedAudio` fields, which every tool
 * button, trim handle and gesture reads. Times are in milliseconds and become pixels by dividing
 * by `timeScale` and multiplying by `zoomFactor` and `pixelsPerDp`. Nearly every edit ends by
 * calling `EditorWindow.getInstance().saveProject()`.
 */
package com.cyrolor.andromedia.clip;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.cache.PlaybackRenderer;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.controls.AudioClipView;
import com.cyrolor.andromedia.controls.CircularImageView;
import com.cyrolor.andromedia.controls.LayerData;
import com.cyrolor.andromedia.controls.VideoClipControl;
import com.cyrolor.andromedia.gui.EditorWindow;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds the timeline views, the selection and the gesture state for one editor screen. Many fields
 * are static, so any second instance would share and overwrite the same zoom, playhead, selection
 * and drag values.
 */
public class TimelineEditor {


    /**
     * The activity that holds the editor layout; `init` casts it to `AppCompatActivity` for every
     * `findViewById`, so it must be one.
     */
    private android.content.Context context;

    /**
     * True while the clip tools bar is shown: `showToolsFor` sets it and `hideToolsPanel` clears
     * it.
     */
    public boolean isEditing;

    //region Parent Project
    private Project project;
    //endregion Parent Project

    //region Parent Playback
    private PlaybackRenderer previewPlayer;
    //endregion Parent Playback

    //region Parent Handler
    private Handler handler;
    //endregion Parent Handler

    //region Timeline Settings
    public static boolean isScaling = true;
    /**
     * Zoom multiplier for the timeline. Pinch gestures keep it between `minZoom` and `maxZoom` (1
     * to 50) and round it to two decimals.
     */
    public static float zoomFactor, minZoom = 1, maxZoom = 50;
    /**
     * Current playhead position in milliseconds. It is set from the scroll offset during scrolling
     * and by `scrollToTime` when the code moves the timeline.
     */
    public static float playheadTime;
    //endregion Timeline Settings

    //region Timeline Container
    private HorizontalScrollView scrollView;
    /**
     * Holds the timeline row; `updateTimelineLayout` gives it a left margin of `timelineOffset`
     * and a width of the timeline plus that offset.
     */
    private LinearLayout timelineContainer;
    /**
     * Row whose width equals the pixel length of the whole project; touching it clears the
     * selection.
     */
    private LinearLayout timelineLayout;
    /**
     * Shifted right by `timelineOffset` on each relayout, so it lines up with the start of the
     * timeline.
     */
    private LinearLayout peakLayout;
    //endregion Timeline Container

    //region Display Tools Layout
    private FrameLayout displayToolsLayout;

    private ImageView cropButton;
    public boolean isCropping;
    /**
     * Pan state for crop mode. `touchStartX/Y` hold the previous finger position measured from the
     * centre of the crop frame and divided by 1000. `cropScale` is the zoom being edited, kept
     * between 1 and 3 by `CropScaleListener`.
     */
    private float touchStartX, touchStartY, cropScale;
    /**
     * One detector zooms the timeline from pinches on the scroll view; the other zooms the crop of
     * the selected clip from pinches on the crop frame.
     */
    private ScaleGestureDetector timelineZoomDetector, cropZoomDetector;
    /**
     * Set while a crop pinch is running, so single-finger pan moves are ignored during a pinch. It
     * is cleared on the next finger down in the crop frame and when crop mode closes.
     */
    private boolean isGestureActive;

    private ImageView rotateButton;

    private ImageView resetCropButton;
    private LinearLayout cropPropertiesLayout;
    private FrameLayout cropDashLayout;
    private LinearLayout cropIndicatorLayout;

    private ToggleButton kenBurnsToggle;
    private FrameLayout kenBurnsPropertiesLayout;
    private ImageView gotoFirstButton;
    private ImageView gotoLastButton;
    /**
     * Which tool panel is open: 0 none, 1 volume, 2 layers, 3 filters, 4 effects. Tapping the open
     * panel's button again sets it back to 0 and slides the panel away.
     */
    public int activeToolPanel;
    /**
     * Ken Burns keyframe being edited: 0 none, 1 start, 2 end. While Ken Burns is on and this is
     * 0, touches on the crop frame do nothing.
     */
    private int keyframeIndex;
    private TextView clipDurationText;
    //endregion Display Tools Layout

    //region Tools Layout
    private RelativeLayout toolsContainer;

    private LinearLayout timeLineToolsLayout;
    /**
     * Slide-up panel that hosts the volume, layers, filters and effects tools. It is hidden by
     * moving it down by its own height plus the tools bar height plus 10 px.
     */
    private LinearLayout toolsPropertiesLayout;

    private LinearLayout splitButton;
    private LinearLayout duplicateButton;
    private LinearLayout deleteButton;

    private LinearLayout volumeButton;
    private ImageView volumeIcon;

    private LinearLayout layersButton;
    private ImageView layersIcon;

    private LinearLayout filtersButton;
    private ImageView filtersIcon;

    private LinearLayout effectsButton;
    private ImageView effectsIcon;
    //endregion Tools Layout

    //region Layers Tools Layout
    private RelativeLayout audioToolsLayout;
    private RelativeLayout layersToolsLayout;
    private RelativeLayout filtersToolsLayout;
    private RelativeLayout effectsToolsLayout;

    private LinearLayout addTextButton;
    private LinearLayout addEmojiButton;
    private LinearLayout addStickerButton;
    private LinearLayout addGifButton;

    /**
     * Shows the assets of the chosen layer type. Its column width and adapter are swapped together
     * when a tab is picked.
     */
    private GridView layersGrid;

    /**
     * `timeScale` is the number of milliseconds in one timeline unit; `init` sets it to 1000, so
     * one second at zoom 1 takes one dp. The other values are the pixel cell sizes for each layer
     * tab, set in `setupLayerTabs`.
     */
    public static int timeScale, textItemWidth, textItemHeight, emojiItemWidth, emojiItemHeight, stickerItemWidth, stickerItemHeight, gifItemWidth, gifItemHeight;
    /**
     * Type given to a new layer when a grid cell is tapped; it follows the last tab picked and
     * starts as Text.
     */
    private LayerType selectedLayerType;

    /**
     * One adapter per layer tab. Each one is filled once from its asset folder in
     * `setupLayerLists`.
     */
    private ClipAdapter textAdapter, emojiAdapter, stickerAdapter, gifAdapter;
    //endregion Layers Tools Layout

    //region Audio Tools Layout
    private SeekBar volumeSeekBar;

    private ToggleButton fadeInToggle;
    private ToggleButton fadeOutToggle;
    //endregion Audio Tools Layout

    //region Color Properties
    private HorizontalScrollView colorFiltersScroll;
    /**
     * Row of filter thumbnails. It is rebuilt each time the filters panel opens and emptied
     * whenever the panel closes.
     */
    private LinearLayout colorFiltersLayout;
    //endregion Color Properties

    //region Video Track
    private LinearLayout videoClipContainer;
    /**
     * Video or image clip currently selected on the video track, or null. Crop, rotate, Ken Burns,
     * filter, layer and volume tools all act on it.
     */
    public static ClipItem selectedClip;
    /**
     * Timeline geometry in pixels. `timelineWidth` is the whole project at the current zoom,
     * `timelineOffset` is half the screen width, `clipHeight` and `handleSize` are 60 dp and 40
     * dp, and `pixelsPerDp` is the size of one dp.
     */
    public static float timelineWidth, timelineOffset, clipHeight, handleSize, pixelsPerDp, touchOffset;
    /**
     * Added as the first child of the video clip container before any clip view. Because of it, a
     * video clip's view index is its project index plus one.
     */
    private ImageView placeholderImage;
    private RelativeLayout videoTrackLayout;
    //endregion Video Track

    //region Audio Track
    private LinearLayout audioClipContainer;
    private RelativeLayout audioTrackLayout;
    /**
     * Audio clip currently selected, or null. The split, duplicate, delete and volume tools act on
     * it when it is set.
     */
    public static AudioClip selectedAudio;
    public static float audioRowHeight;
    //endregion Audio Track

    //region Timeline Properties
    public static boolean isDragging;
    // 3 = dragging the start handle, 5 = dragging the end handle
    public static int dragMode;
    // 0 = video clip, 1 = audio clip
    public static int dragTarget;
    /**
     * Raw screen X of the finger when a trim handle was pressed. The scroll view's move handler
     * measures the drag distance from it.
     */
    public static float dragStartX;
    /**
     * Trim margin in milliseconds (start or end, depending on `dragMode`) that the clip had when
     * the handle was pressed. The drag distance is added to this value.
     */
    public static int dragStartValue;
    /**
     * Playhead time kept by `saveScrollPosition` and used again by `restoreScrollPosition`.
     */
    private float savedScrollTime;
    //endregion Timeline Properties

    private void refreshAllClips() {

        // Builds a view for every project clip in list order, appending each one, so video views
        // follow the placeholder and audio views keep the project order.
        for (int v = 0; v < project.videoClips.size(); v++) {

            addVideoClipView(project.videoClips.get(v), -1);
        }

        for (int a = 0; a < project.audioClips.size(); a++) {

            addAudioClipView(project.audioClips.get(a), -1);
        }
    }

    /**
     * Clears the video selection and hides every video clip's trim frame. It also removes the
     * half-handle insets that `highlightVideoClip` added, so the next highlight starts from zero
     * margins.
     */
    private void deselectVideoClip() {

        // The selected clip's sticker layer is deselected before the reference is dropped;
        // afterwards there is no clip left to reach it through.
        if (selectedClip != null)
            selectedClip.stickerLayer.deselect();
        selectedClip = null;
        for (int c = 0; c < project.videoClips.size(); c++) {

            ClipItem clipItem = project.videoClips.get(c);

            clipItem.view.trimmerLayout.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)clipItem.view.trimmerLayout.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            clipItem.view.trimmerLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Clears the audio selection and hides every audio clip's trim frame, resetting its side
     * margins to zero.
     */
    private void deselectAudioClip() {

        selectedAudio = null;
        for (int a = 0; a < project.audioClips.size(); a++) {

            AudioClip audioItem = project.audioClips.get(a);

            audioItem.view.trimmerLayout.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)audioItem.view.trimmerLayout.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            audioItem.view.trimmerLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the selected clip's renderer to scale 1, no rotation and no offset, and also sets
     * the clip's own rotation to 0. Only video and image clips have a renderer; any other type is
     * left alone. The caller must make sure `selectedClip` is not null.
     */
    private void resetCropValues() {

        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

            selectedClip.videoLoader.scale = 1f;
            selectedClip.videoLoader.rotation = 0f;
            selectedClip.rotation = 0f;
            selectedClip.videoLoader.translateX = 0f;
            selectedClip.videoLoader.translateY = 0f;
        } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

            selectedClip.imageLoader.scale = 1f;
            selectedClip.imageLoader.rotation = 0f;
            selectedClip.rotation = 0f;
            selectedClip.imageLoader.translateX = 0f;
            selectedClip.imageLoader.translateY = 0f;
        }
    }

    /**
     * Fills `layout` with one round thumbnail and label per colour filter and rings the selected
     * clip's current filter in amber. The position of an entry in the list is the value stored in
     * `colorFilterFx`, so None is 0 and Sketch is 4; reordering the entries changes what saved
     * projects mean. Nothing is drawn when no clip is selected.
     */
    private void populateFilterList(final LinearLayout layout) {

        if (TimelineEditor.selectedClip != null) {

            // Clears old entries so that opening the panel again does not add a second set of
            // thumbnails.
            layout.removeAllViews();

            final ArrayList<FilterItem> filterItems = new ArrayList<>();

            FilterItem normalItem = new FilterItem("None", R.drawable.img_fxthumb1);
            filterItems.add(normalItem);

            FilterItem blackAndWhiteItem = new FilterItem("Grayscale", R.drawable.img_fxthumb2);
            filterItems.add(blackAndWhiteItem);

            FilterItem embossItem = new FilterItem("Emboss", R.drawable.img_fxthumb3);
            filterItems.add(embossItem);

            FilterItem sepiaItem = new FilterItem("Sephia", R.drawable.img_fxthumb4);
            filterItems.add(sepiaItem);

            FilterItem sketchItem = new FilterItem("Sketch", R.drawable.img_fxthumb5);
            filterItems.add(sketchItem);

            for (int c = 0; c < filterItems.size(); c++) {

                final LinearLayout itemLayout = new LinearLayout(context);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                itemLayout.setLayoutParams(itemLayoutParams);
                // Padding and sizes go through `dpToPx`, so items keep the same physical size at
                // any screen density.
                itemLayout.setPadding((int) MediaUtils.dpToPx(5, context), 0, (int) MediaUtils.dpToPx(5, context), 0);

                final CircularImageView circularImageView = new CircularImageView(context);
                circularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                circularImageView.setBorderWidth(3);
                circularImageView.setBorderColor(Color.rgb(187, 187, 187));
                circularImageView.setImageResource(filterItems.get(c).iconRes);
                LinearLayout.LayoutParams circularImageLayoutParams = new LinearLayout.LayoutParams((int) MediaUtils.dpToPx(55, context), (int) MediaUtils.dpToPx(55, context));
                circularImageView.setLayoutParams(circularImageLayoutParams);

                // Copies the loop index into a final variable so each click listener keeps the
                // index of its own thumbnail.
                final int index = c;

                circularImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Resets every ring to grey before the tapped one is highlighted, so only
                        // one filter ever shows as selected.
                        resetFilterBorders(layout);

                        circularImageView.setBorderColor(Color.rgb(255, 191, 0));
                        circularImageView.setBorderWidth(6);

                        // Stores the filter index on the clip. The clip read here is the current
                        // selection at tap time, not the clip the list was built for.
                        selectedClip.colorFilterFx = index;

                        EditorWindow.getInstance().saveProject();
                    }
                });

                // Marks the clip's saved filter when the list is built: amber ring 6 wide for the
                // match, grey ring 3 wide for the others.
                if (selectedClip.colorFilterFx == c) {

                    circularImageView.setBorderColor(Color.rgb(255, 191, 0));
                    circularImageView.setBorderWidth(6);
                } else {

                    circularImageView.setBorderColor(Color.rgb(187, 187, 187));
                    circularImageView.setBorderWidth(3);
                }

                // Puts 5 dp of space under the thumbnail, above its label.
                LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams)circularImageView.getLayoutParams();
                margin.setMargins(0, 0, 0, (int) MediaUtils.dpToPx(5, context));

                TextView textView = new TextView(context);
                LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(textViewLayoutParams);
                textView.setText(filterItems.get(c).label);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);

                itemLayout.addView(circularImageView);
                itemLayout.addView(textView);
                layout.addView(itemLayout);
            }
        }
    }

    /**
     * Sets every thumbnail in `layout` back to the unselected grey ring. It relies on the
     * structure built by `populateFilterList`: each child is a vertical layout whose first child
     * is the round image.
     */
    private void resetFilterBorders(LinearLayout layout) {

        for (int c = 0; c < layout.getChildCount(); c++) {

            LinearLayout itemLayout = (LinearLayout)layout.getChildAt(c);
            CircularImageView circularImageView = (CircularImageView)itemLayout.getChildAt(0);
            circularImageView.setBorderColor(Color.rgb(187, 187, 187));
            circularImageView.setBorderWidth(3);
        }
    }

    /**
     * Converts the horizontal scroll offset into a playhead time, limits it to the project length
     * and posts it to the UI handler as message 0 with the time in `arg1`.
     */
    public void updatePlayheadFromScroll() {

        // Pixels to milliseconds. For example, with scrollX 60, zoom 2 and 3 px per dp, the result
        // is 60 / 6 = 10 units, times 1000 = 10000 ms.
        playheadTime = (scrollView.getScrollX() / (zoomFactor * pixelsPerDp)) * timeScale;

        // Values below 0 become 0 and values past the end become the project duration. When the
        // duration is 0 both checks give 0.
        if (playheadTime <= 0) {

            playheadTime = 0;
        }
        if (playheadTime >= project.getDuration()) {

            playheadTime = project.getDuration();
        }

        // A recycled `Message` is used; `arg1` holds the playhead truncated to whole milliseconds.
        Message message = Message.obtain();
        message.what = 0;
        message.arg1 = (int)playheadTime;
        handler.sendMessage(message);
    }

    /**
     * Sets the playhead to `timeMillis` and scrolls so that this time lines up with the timeline's
     * zero point. `animate` chooses a smooth scroll instead of a jump.
     */
    public void scrollToTime(float timeMillis, final boolean animate) {

        playheadTime = timeMillis;

        // Milliseconds to pixels, the inverse of `updatePlayheadFromScroll`. For example, 4500 ms
        // at zoom 2 and 3 px per dp gives 6 × 4.5 = 27 px.
        float playheadX = (zoomFactor * pixelsPerDp) * timeMillis / timeScale;
        if (!animate)
            scrollView.scrollTo((int)playheadX, scrollView.getBottom());
        else
            scrollView.smoothScrollTo((int)playheadX, scrollView.getBottom());
    }

    /**
     * Shows the selection of a video clip. It stops playback, opens the video tools, centres the
     * playhead on the clip and seeks the preview there, then shows only this clip's trim frame.
     */
    private void highlightVideoClip(String clipTag) {

        previewPlayer.stop();

        hideToolsPanel();
        showToolsFor(MediaUtils.MediaType.VIDEO);

        // Scrolls to the clip's start time plus half of its trimmed length. For a clip at 10000 ms
        // that is 6000 ms long, the target is 13000 ms.
        scrollToTime(project.getVideoClipPosition(selectedClip.tag) +
                (selectedClip.getClipWidth() / 2f), true);
        // Seeks the preview to the time `scrollToTime` just stored in `playheadTime`, so the
        // preview and the timeline agree.
        previewPlayer.seek((int)playheadTime);

        for (int c = 0; c < project.videoClips.size(); c++) {

            ClipItem clipItem = project.videoClips.get(c);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)clipItem.view.trimmerLayout.getLayoutParams();

            if (clipItem.tag.equals(clipTag)) {

                clipItem.view.trimmerLayout.setVisibility(View.VISIBLE);

                // The trim frame is inset by half a handle on every side that meets another clip,
                // so it does not sit under the round handle drawn at that junction. A single clip
                // gets no inset.
                if (project.videoClips.size() <= 1) {

                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                } else if (c == 0) {

                    // The first clip only has a neighbour on its right.
                    layoutParams.rightMargin = (int)(handleSize / 2f);
                } else if (c == project.videoClips.size() - 1) {

                    // The last clip only has a neighbour on its left.
                    layoutParams.leftMargin = (int)(handleSize / 2f);
                } else {

                    // A middle clip has a neighbour on both sides.
                    layoutParams.leftMargin = (int)(handleSize / 2f);
                    layoutParams.rightMargin = (int)(handleSize / 2f);
                }
            } else {

                // Every other clip's frame is hidden and its insets cleared, so only one video
                // clip looks selected.
                clipItem.view.trimmerLayout.setVisibility(View.INVISIBLE);

                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
            clipItem.view.trimmerLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the selection of an audio clip. It stops playback, opens the audio-only tools and
     * shows the trim frame of the clip whose tag matches, hiding all the others. Unlike the video
     * case, it does not move the playhead.
     */
    private void highlightAudioClip(String clipTag) {

        previewPlayer.stop();

        hideToolsPanel();
        showToolsFor(MediaUtils.MediaType.AUDIO);

        for (int c = 0; c < project.audioClips.size(); c++) {

            AudioClip audioItem = project.audioClips.get(c);

            if (audioItem.tag.equals(clipTag)) {

                audioItem.view.trimmerLayout.setVisibility(View.VISIBLE);
            } else {

                audioItem.view.trimmerLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Start trim handle of a video clip. A press stores the drag origin and mode 3 in the static
     * drag fields. The move events are handled by the scroll view's listener, which reads those
     * fields. A release ends the drag, syncs the playhead and saves.
     */
    private View.OnTouchListener videoStartTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (selectedClip != null) {

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // Mode 3 tells the scroll view's move handler to change `marginLeft`;
                        // `dragTarget` 0 points it at `selectedClip`.
                        dragMode = 3;
                        dragStartValue = selectedClip.marginLeft;
                        dragStartX = motionEvent.getRawX();
                        isDragging = true;
                        dragTarget = 0;
                        // Set for the whole drag and cleared again on release.
                        previewPlayer.completed = true;
                        // Only video clips have a media player; this shows the frame at the
                        // current start trim.
                        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                            selectedClip.videoLoader.mediaPlayer.seekTo(selectedClip.marginLeft);

                        // Shows the editor's trim border for as long as the finger is down.
                        EditorWindow.trimBorderLayout.setVisibility(View.VISIBLE);

                        // The clip view's left edge in pixels converted back to milliseconds, so
                        // the timeline scrolls to where the clip starts.
                        float markerClipStart = selectedClip.view.getLeft() / (zoomFactor * pixelsPerDp) *
                                timeScale;
                        scrollToTime(markerClipStart, true);
                        break;

                    // Move events return true here; every other path returns false.
                    case MotionEvent.ACTION_MOVE:

                        return true;

                    case MotionEvent.ACTION_UP:

                        isDragging = false;
                        previewPlayer.completed = false;
                        EditorWindow.trimBorderLayout.setVisibility(View.INVISIBLE);
                        updatePlayheadFromScroll();
                        EditorWindow.getInstance().saveProject();
                        break;
                }

                // Returns false so the touch is not consumed here and the scroll view's listener
                // can process the drag.
                return false;
            }

            // With no selected video clip the event is consumed and ignored, so the handle does
            // nothing.
            return true;
        }
    };

    /**
     * End trim handle of a video clip. It works like the start handle but with mode 5, which
     * changes `marginRight`, and the drag moves the end point.
     */
    private View.OnTouchListener videoEndTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {


            if (selectedClip != null) {

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        isDragging = true;
                        dragMode = 5;
                        // The drag origin is the current end trim in milliseconds, measured back
                        // from the clip's full length.
                        dragStartValue = selectedClip.marginRight;
                        dragStartX = motionEvent.getRawX();
                        isDragging = true;
                        dragTarget = 0;

                        previewPlayer.completed = true;
                        // Shows the frame at the end point: the full length minus the end trim.
                        // For example, 20000 − 3000 = 17000 ms.
                        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                            selectedClip.videoLoader.mediaPlayer.seekTo(selectedClip.width - selectedClip.marginRight);

                        EditorWindow.trimBorderLayout.setVisibility(View.VISIBLE);

                        // Syncs `playheadTime` to the current scroll and then scrolls to that same
                        // time, so the view stays where it was.
                        updatePlayheadFromScroll();
                        scrollToTime(playheadTime, true);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        return true;

                    case MotionEvent.ACTION_UP:

                        isDragging = false;
                        previewPlayer.completed = false;
                        EditorWindow.trimBorderLayout.setVisibility(View.INVISIBLE);

                        updatePlayheadFromScroll();
                        EditorWindow.getInstance().saveProject();
                        break;
                }

                return false;
            }

            return true;
        }
    };

    /**
     * Start trim handle of an audio clip. It sets mode 3 with `dragTarget` 1 so the scroll view
     * changes `selectedAudio`. Unlike the video handles, it neither seeks a player nor shows the
     * trim border.
     */
    private View.OnTouchListener audioStartTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (selectedAudio != null) {

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        dragMode = 3;
                        dragStartValue = selectedAudio.marginLeft;
                        dragStartX = motionEvent.getRawX();
                        isDragging = true;
                        dragTarget = 1;

                        // Scrolls to the left edge of the audio clip's view, converted from pixels
                        // to milliseconds.
                        float markerClipStart = selectedAudio.view.getLeft() / (zoomFactor * pixelsPerDp) *
                                timeScale;
                        scrollToTime(markerClipStart, true);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        return true;

                    case MotionEvent.ACTION_UP:

                        isDragging = false;

                        updatePlayheadFromScroll();
                        EditorWindow.getInstance().saveProject();
                        break;
                }

                return false;
            }

            return true;
        }
    };

    /**
     * End trim handle of an audio clip. It sets mode 5 for `selectedAudio` and does not scroll on
     * press.
     */
    private View.OnTouchListener audioEndTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {


            if (selectedAudio != null) {

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        isDragging = true;
                        dragMode = 5;
                        dragStartValue = selectedAudio.marginRight;
                        dragStartX = motionEvent.getRawX();
                        isDragging = true;
                        dragTarget = 1;

                        break;

                    case MotionEvent.ACTION_MOVE:

                        return true;

                    case MotionEvent.ACTION_UP:

                        isDragging = false;

                        updatePlayheadFromScroll();
                        EditorWindow.getInstance().saveProject();
                        break;
                }

                return false;
            }

            return true;
        }
    };

    /**
     * Creates the two pinch detectors and attaches every button, toggle, seek bar and touch
     * handler. `init` calls it once, after the clip views exist.
     */
    private void setupListeners() {

        // The two detectors get separate listeners, so a timeline pinch changes `zoomFactor` and a
        // crop pinch changes `cropScale`.
        timelineZoomDetector = new ScaleGestureDetector(context, new TimelineZoomListener());
        cropZoomDetector = new ScaleGestureDetector(context, new CropScaleListener());

        // Starts with no drag and no zoom, so the first scroll moves the playhead.
        isDragging = false;
        isScaling = false;

        setupLayerTabs();

        // Switches crop mode on and off for the selected clip; the tap is ignored when nothing is
        // selected.
        cropButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null) {

                    if (!isCropping) {

                        showCropMode();
                    } else {

                        hideCropMode();
                    }
                }
            }
        });

        // Turns the selected clip a quarter turn each tap and copies the angle to its renderer.
        // Other clip types only get the clip field changed.
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null) {

                    // The cycle is 0 → −90 → 180 → 90 → 0. Any other stored angle matches no
                    // branch and stays as it is.
                    if (selectedClip.rotation == 0) {

                        selectedClip.rotation = -90;
                    } else if (selectedClip.rotation == -90) {

                        selectedClip.rotation = 180;
                    } else if (selectedClip.rotation == 180) {

                        selectedClip.rotation = 90;
                    } else if (selectedClip.rotation == 90) {

                        selectedClip.rotation = 0;
                    }

                    if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                        selectedClip.videoLoader.rotation = selectedClip.rotation;
                    } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                        selectedClip.imageLoader.rotation = selectedClip.rotation;
                    }
                    EditorWindow.getInstance().saveProject();
                }
            }
        });

        // Clears the crop of the selected clip. Without Ken Burns it resets the static crop; with
        // Ken Burns it resets only the keyframe being edited, or nothing when `keyframeIndex` is
        // 0.
        resetCropButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null) {

                    // Also clears the pinch and pan state, so the next pinch starts from
                    // `cropScale` 0 and is then clamped up to 1.
                    cropScale = 0;
                    touchStartX = 0;
                    touchStartY = 0;
                    if (!selectedClip.kenburns) {

                        selectedClip.cropScale = 1;
                        selectedClip.cropXPos = 0;
                        selectedClip.cropYPos = 0;

                        resetCropValues();
                    } else {

                        // Keyframe 1 is the Ken Burns start, which go-to-first, pan and pinch also
                        // edit.
                        if (keyframeIndex == 1) {

                            selectedClip.kenburnsStartScale = 1;
                            selectedClip.kenburnsStartX = 0;
                            selectedClip.kenburnsStartY = 0;

                            resetCropValues();
                        }
                        if (keyframeIndex == 2) {

                            // Keyframe 2 is the Ken Burns end, which go-to-last, pan and pinch
                            // edit too.
                            selectedClip.kenburnsEndScale = 1;
                            selectedClip.kenburnsEndX = 0;
                            selectedClip.kenburnsEndY = 0;

                            resetCropValues();
                        }
                    }
                    EditorWindow.getInstance().saveProject();
                }
            }
        });

        // Switches the selected clip between one fixed crop and a Ken Burns move between two
        // keyframes. This also fires when `showCropMode` sets the toggle and the state changes.
        kenBurnsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // Turning it off forgets the chosen keyframe and puts the fixed crop back into the
                // renderer.
                if (!checked) {

                    kenBurnsPropertiesLayout.setVisibility(View.GONE);
                    selectedClip.kenburns = false;
                    keyframeIndex = 0;
                    gotoLastButton.setImageResource(R.drawable.img_gotolast);
                    gotoFirstButton.setImageResource(R.drawable.img_gotofirst);

                    if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                        selectedClip.videoLoader.scale = selectedClip.cropScale;
                        selectedClip.videoLoader.translateX = selectedClip.cropXPos;
                        selectedClip.videoLoader.translateY = selectedClip.cropYPos;
                    } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                        selectedClip.imageLoader.scale = selectedClip.cropScale;
                        selectedClip.imageLoader.translateX = selectedClip.cropXPos;
                        selectedClip.imageLoader.translateY = selectedClip.cropYPos;
                    }
                } else if (checked) {

                    // Turning it on shows the keyframe controls and resets the renderer to the
                    // full frame. A keyframe has to be picked before pan or pinch take effect.
                    kenBurnsPropertiesLayout.setVisibility(View.VISIBLE);
                    selectedClip.kenburns = true;
                    cropScale = 1;

                    if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                        selectedClip.videoLoader.scale = 1;
                        selectedClip.videoLoader.translateX = 0;
                        selectedClip.videoLoader.translateY = 0;
                    } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                        selectedClip.imageLoader.scale = 1;
                        selectedClip.imageLoader.translateX = 0;
                        selectedClip.imageLoader.translateY = 0;
                    }
                }
                EditorWindow.getInstance().saveProject();
            }
        });

        // Picks the Ken Burns start keyframe. It moves the timeline and preview to the clip's
        // start and loads the start scale and offset into the renderer.
        gotoFirstButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                keyframeIndex = 1;
                gotoFirstButton.setImageResource(R.drawable.img_gotofirston);
                gotoLastButton.setImageResource(R.drawable.img_gotolast);

                // The playhead goes to the clip's start time on the project timeline.
                scrollToTime(project.getVideoClipPosition(selectedClip.tag), true);
                previewPlayer.seek(project.getVideoClipPosition(selectedClip.tag));
                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                    selectedClip.videoLoader.scale = selectedClip.kenburnsStartScale;
                    selectedClip.videoLoader.translateX = selectedClip.kenburnsStartX;
                    selectedClip.videoLoader.translateY = selectedClip.kenburnsStartY;
                } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                    selectedClip.imageLoader.scale = selectedClip.kenburnsStartScale;
                    selectedClip.imageLoader.translateX = selectedClip.kenburnsStartX;
                    selectedClip.imageLoader.translateY = selectedClip.kenburnsStartY;
                }
                // Seeds the pinch value with the start keyframe's scale, so the next pinch
                // continues from it.
                cropScale = selectedClip.kenburnsStartScale;
            }
        });

        // Picks the Ken Burns end keyframe. It moves to 100 ms before the clip's end and loads the
        // end scale and offset.
        gotoLastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                keyframeIndex = 2;
                gotoLastButton.setImageResource(R.drawable.img_gotolaston);
                gotoFirstButton.setImageResource(R.drawable.img_gotofirst);

                // 100 ms before the end keeps the playhead on this clip's last frames rather than
                // on the boundary with the next clip.
                scrollToTime(project.getVideoClipEnd(selectedClip.tag) - 100, true);
                previewPlayer.seek(project.getVideoClipEnd(selectedClip.tag) - 100);
                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                    selectedClip.videoLoader.scale = selectedClip.kenburnsEndScale;
                    selectedClip.videoLoader.translateX = selectedClip.kenburnsEndX;
                    selectedClip.videoLoader.translateY = selectedClip.kenburnsEndY;
                } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                    selectedClip.imageLoader.scale = selectedClip.kenburnsEndScale;
                    selectedClip.imageLoader.translateX = selectedClip.kenburnsEndX;
                    selectedClip.imageLoader.translateY = selectedClip.kenburnsEndY;
                }
                // Seeds the pinch value with the end keyframe's scale.
                cropScale = selectedClip.kenburnsEndScale;
            }
        });

        // Crop frame touches. Pinches go to the crop detector, and single-finger moves pan the
        // crop of the selected clip or of its active Ken Burns keyframe.
        cropDashLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // With Ken Burns on and no keyframe picked, the touch is consumed and nothing is
                // edited.
                if (kenBurnsToggle.isChecked() && keyframeIndex <= 0) {

                    return true;
                }

                // The detector sees every event first, so a pinch can set `isGestureActive` before
                // the move case below runs.
                cropZoomDetector.onTouchEvent(event);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // The finger position is measured from the frame's centre and divided by
                        // 1000. For example, 50 px right of centre gives 0.05.
                        touchStartX = (event.getX() - (cropDashLayout.getWidth() / 2)) / 1000;
                        touchStartY = (event.getY() - (cropDashLayout.getHeight() / 2)) / 1000;

                        // A new finger down ends the pinch flag, so panning works again after a
                        // pinch.
                        if (isGestureActive) {

                            isGestureActive = false;
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        EditorWindow.getInstance().saveProject();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Panning is skipped while a pinch is running.
                        if (!isGestureActive) {

                            float currentX = (event.getX() - (cropDashLayout.getWidth() / 2)) / 1000;
                            float currentY = (event.getY() - (cropDashLayout.getHeight() / 2)) / 1000;

                            // The offset since the last move. Adding it to the stored offsets
                            // makes the total follow the finger.
                            float deltaX = currentX - touchStartX;
                            float deltaY = currentY - touchStartY;

                            // The delta goes to whichever offset is being edited: a Ken Burns
                            // keyframe or the fixed crop. Y is negated, so dragging down lowers
                            // the stored Y.
                            if (kenBurnsToggle.isChecked()) {

                                if (keyframeIndex == 1) {

                                    selectedClip.kenburnsStartX += deltaX;
                                    selectedClip.kenburnsStartY += -deltaY;
                                }
                                if (keyframeIndex == 2) {

                                    selectedClip.kenburnsEndX += deltaX;
                                    selectedClip.kenburnsEndY += -deltaY;
                                }
                            } else {

                                selectedClip.cropXPos += deltaX;
                                selectedClip.cropYPos += -deltaY;
                            }
                            // The renderer gets the same delta, so the preview moves with the
                            // finger without reloading the saved values.
                            if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                                selectedClip.videoLoader.translateX += deltaX;
                                selectedClip.videoLoader.translateY += -deltaY;
                            } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                                selectedClip.imageLoader.translateX += deltaX;
                                selectedClip.imageLoader.translateY += -deltaY;
                            }

                            // The current point becomes the origin for the next move.
                            touchStartX = currentX;
                            touchStartY = currentY;
                        }
                        break;
                }
                // Stops the parents from taking over the gesture as a scroll. Returning false
                // leaves the event free for other handlers.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Splits the selected clip at the current playback point into two clips with the same
        // source. The original keeps the part before the point and a copy placed right after it
        // keeps the rest.
        splitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null || selectedAudio != null) {

                    if (selectedClip != null) {

                        // `secondStartTime` is the split point in the source, in milliseconds.
                        // `secondEndTime` is the end trim that makes the original stop there.
                        int secondStartTime = 0;
                        int secondEndTime = 0;
                        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                            // A video clip takes the split point from its player's current
                            // position.
                            secondStartTime = selectedClip.videoLoader.mediaPlayer.getCurrentPosition();
                            secondEndTime = selectedClip.width - selectedClip.videoLoader.mediaPlayer.getCurrentPosition();
                        } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                            // Elapsed time counts from the start cut
                            secondStartTime = selectedClip.marginLeft + selectedClip.imageLoader.getElapsedMillis();
                            secondEndTime = selectedClip.width - secondStartTime;
                        }

                        // Refuses clips of 2500 ms or less once trimmed, and a left part of 1000
                        // ms or less measured from the start trim.
                        if (selectedClip.getClipWidth() <= 2500f) {

                            new AlertDialog.Builder(context).setMessage("Clip duration too short for splitting").setPositiveButton("OK", null).show();
                            return;
                        }
                        if (secondStartTime - selectedClip.marginLeft <= 1000) {

                            new AlertDialog.Builder(context).setMessage("Left clip duration too short for splitting").setPositiveButton("OK", null).show();
                            return;
                        }
                        if (secondStartTime >= selectedClip.getClipWidth() - 1000f) {
                        }

                        // The last index whose tag matches is kept; the copy goes into the project
                        // list right after it.
                        int selectedIndex = 0;

                        for (int c = 0; c < project.videoClips.size(); c++) {

                            if (project.videoClips.get(c).tag.equals(selectedClip.tag)) {

                                selectedIndex = c;
                            }
                        }

                        ClipItem addedClip = null;
                        // The copy takes over the source path, both trims and the length. An image
                        // clip is decoded again at up to 1280×720 before it is added.
                        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                            addedClip = project.addVideoClip(selectedClip.path, selectedClip.marginLeft,
                                    selectedClip.marginRight, selectedClip.frameCount, selectedClip.frameRate, selectedClip.width,
                                    selectedIndex + 1);
                        } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                            Bitmap loadedBitmap = MediaUtils.decodeSampledBitmap(selectedClip.path, 1280, 720, true);
                            if (loadedBitmap != null) {

                                addedClip = project.addImageClip(selectedClip.path, selectedClip.marginLeft,
                                        selectedClip.marginRight, selectedClip.width, loadedBitmap, selectedIndex + 1);
                            }
                        }

                        if (addedClip != null) {

                            // The view index is the project index plus one because of the
                            // placeholder at the container's start, so project slot `selectedIndex
                            // + 1` matches view slot `selectedIndex + 2`.
                            addVideoClipView(addedClip, selectedIndex + 2);

                            // The original now ends at the split point, measured as a right trim
                            // from its width. The copy starts at the split point. Without a copy
                            // the clip stays whole.
                            selectedClip.marginRight = secondEndTime;
                            addedClip.marginLeft = secondStartTime;
                        }

                        // The margins changed, so the clip widths and handle positions are
                        // computed again. The frame strips are then redrawn.
                        updateTimelineLayout();

                        for (int c = 0; c < project.videoClips.size(); c++) {

                            if (project.videoClips.get(c).view.clipFrameView != null)
                                project.videoClips.get(c).view.clipFrameView.invalidate();
                        }

                        EditorWindow.getInstance().saveProject();
                    }

                    if (selectedAudio != null) {

                        // For audio the split point comes from the clip view's player. The checks
                        // match the video branch.
                        int secondStartTime = selectedAudio.view.mediaPlayer.getCurrentPosition();
                        int secondEndTime = selectedAudio.width - selectedAudio.view.mediaPlayer.getCurrentPosition();

                        if (selectedAudio.getClipWidth() <= 2500f) {

                            new AlertDialog.Builder(context).setMessage("Clip duration too short for splitting").setPositiveButton("OK", null).show();
                            return;
                        }
                        if (secondStartTime - selectedAudio.marginLeft <= 1000) {

                            new AlertDialog.Builder(context).setMessage("Left clip duration too short for splitting").setPositiveButton("OK", null).show();
                            return;
                        }
                        if (secondStartTime >= selectedAudio.getClipWidth() - 1000f) {
                        }

                        int selectedIndex = 0;

                        for (int c = 0; c < project.audioClips.size(); c++) {

                            if (project.audioClips.get(c).tag.equals(selectedAudio.tag)) {

                                selectedIndex = c;
                            }
                        }

                        // Audio views have no placeholder ahead of them, so the same slot is used
                        // in the project list and in the container.
                        AudioClip addedAudio = project.addAudioClip(selectedAudio.path, selectedAudio.marginLeft,
                                selectedAudio.marginRight, selectedAudio.frameCount, selectedAudio.frameRate,
                                selectedAudio.width, selectedIndex + 1);

                        if (addedAudio != null) {

                            addAudioClipView(addedAudio, selectedIndex + 1);
                        }

                        selectedAudio.marginRight = secondEndTime;
                        addedAudio.marginLeft = secondStartTime;

                        updateTimelineLayout();

                        EditorWindow.getInstance().saveProject();
                    }
                    // Closes the tools after the split. The selection fields themselves are not
                    // cleared here.
                    hideToolsPanel();
                }
            }
        });

        // Inserts a copy of the selected clip right after it, with the same source, trims and
        // length. The index rules are the same as for split.
        duplicateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null || selectedAudio != null) {

                    if (selectedClip != null) {

                        int selectedIndex = 0;

                        for (int c = 0; c < project.videoClips.size(); c++) {

                            if (project.videoClips.get(c).tag.equals(selectedClip.tag)) {

                                selectedIndex = c;
                            }
                        }

                        ClipItem addedClip = null;
                        if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                            addedClip = project.addVideoClip(selectedClip.path, selectedClip.marginLeft,
                                    selectedClip.marginRight, selectedClip.frameCount, selectedClip.frameRate,
                                    selectedClip.width, selectedIndex + 1);
                        } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                            Bitmap loadedBitmap = MediaUtils.decodeSampledBitmap(selectedClip.path, 1280, 720, true);
                            if (loadedBitmap != null) {

                                addedClip = project.addImageClip(selectedClip.path, selectedClip.marginLeft,
                                        selectedClip.marginRight, selectedClip.width, loadedBitmap, selectedIndex + 1);
                            }
                        }

                        if (addedClip != null) {

                            // Slot plus two for video views because of the placeholder.
                            addVideoClipView(addedClip, selectedIndex + 2);
                        }

                        updateTimelineLayout();

                        for (int c = 0; c < project.videoClips.size(); c++) {

                            if (project.videoClips.get(c).view.clipFrameView != null)
                                project.videoClips.get(c).view.clipFrameView.invalidate();
                        }

                        EditorWindow.getInstance().saveProject();
                    }

                    if (selectedAudio != null) {

                        int selectedIndex = 0;

                        for (int c = 0; c < project.audioClips.size(); c++) {

                            if (project.audioClips.get(c).tag.equals(selectedAudio.tag)) {

                                selectedIndex = c;
                            }
                        }

                        AudioClip addedAudio = project.addAudioClip(selectedAudio.path, selectedAudio.marginLeft,
                                selectedAudio.marginRight, selectedAudio.frameCount, selectedAudio.frameRate,
                                selectedAudio.width, selectedIndex + 1);

                        if (addedAudio != null) {

                            // Audio uses the same slot for the project list and the view.
                            addAudioClipView(addedAudio, selectedIndex + 1);
                        }

                        updateTimelineLayout();

                        EditorWindow.getInstance().saveProject();
                    }

                    hideToolsPanel();
                }
            }
        });

        // Asks for confirmation and then removes the selected clip's views and project entries.
        // After that the selection is cleared.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null || selectedAudio != null) {

                    // Only the positive button does anything; "No" runs this listener but matches
                    // no case.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which){

                                case DialogInterface.BUTTON_POSITIVE:

                                    hideToolsPanel();

                                    if (selectedClip != null) {

                                        // The tag is read before the removal, because the project
                                        // entries are matched by tag.
                                        String removedTag = selectedClip.tag;

                                        // Removes the clip's overlay layers, its handle button on
                                        // the track and its view, in that order.
                                        if (selectedClip.stickerLayer != null)
                                            selectedClip.layersHolder.removeView(selectedClip.stickerLayer);

                                        if (selectedClip.view.clipButton != null)
                                            videoTrackLayout.removeView(selectedClip.view.clipButton);

                                        videoClipContainer.removeView(selectedClip.view);

                                        // Removes every entry with the matching tag from the
                                        // project's video list.
                                        for (int c = 0; c < project.videoClips.size(); c++) {

                                            if (project.videoClips.get(c).tag.equals(removedTag)) {

                                                project.videoClips.remove(c);
                                            }
                                        }

                                        // Relayouts the timeline and redraws the frame strips of
                                        // the remaining clips.
                                        updateTimelineLayout();

                                        for (int c = 0; c < project.videoClips.size(); c++) {

                                            if (project.videoClips.get(c).view.clipFrameView != null)
                                                project.videoClips.get(c).view.clipFrameView.invalidate();
                                        }

                                        EditorWindow.getInstance().saveProject();
                                        // Lets the editor show its hint when the project has
                                        // become empty.
                                        EditorWindow.getInstance().updateEmptyHint();
                                    }
                                    if (selectedAudio != null) {

                                        String removedTag = selectedAudio.tag;

                                        audioClipContainer.removeView(selectedAudio.view);

                                        for (int c = 0; c < project.audioClips.size(); c++) {

                                            if (project.audioClips.get(c).tag.equals(removedTag)) {

                                                project.audioClips.remove(c);
                                            }
                                        }

                                        updateTimelineLayout();

                                        EditorWindow.getInstance().saveProject();
                                        EditorWindow.getInstance().updateEmptyHint();
                                    }
                                    // Drops the removed clip from the selection and hides its
                                    // crop and rotate buttons.
                                    clearSelection();
                                    break;
                            }
                        }
                    };
                    // The same listener serves both buttons.
                    new AlertDialog.Builder(context).setMessage("Are you sure to delete this clip ?").setPositiveButton("Yes",
                            dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                }
            }
        });

        // Opens or closes the volume panel for the selected video or audio clip. It loads that
        // clip's volume and fade settings into the controls first.
        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedClip != null || selectedAudio != null) {

                    // Hides the crop and rotate tools while the panel is open; closing the panel
                    // shows them again.
                    displayToolsLayout.setVisibility(View.GONE);
                    if (selectedClip != null)
                        selectedClip.stickerLayer.deselect();

                    audioToolsLayout.setVisibility(View.VISIBLE);
                    layersToolsLayout.setVisibility(View.GONE);
                    filtersToolsLayout.setVisibility(View.GONE);
                    effectsToolsLayout.setVisibility(View.GONE);

                    if (selectedClip != null) {

                        // Video and audio clips both keep it in volume.
                        volumeSeekBar.setProgress((int)selectedClip.volume);
                        fadeInToggle.setChecked(selectedClip.volumeFadeIn);
                        fadeOutToggle.setChecked(selectedClip.volumeFadeOut);
                    }
                    if (selectedAudio != null) {

                        volumeSeekBar.setProgress(selectedAudio.volume);
                        fadeInToggle.setChecked(selectedAudio.volumeFadeIn);
                        fadeOutToggle.setChecked(selectedAudio.volumeFadeOut);
                    }

                    // A second tap on the open panel closes it and resets the icon. Otherwise it
                    // opens: the volume icon is highlighted and the others are reset.
                    if (activeToolPanel == 1) {

                        activeToolPanel = 0;
                        volumeIcon.setImageResource(R.drawable.img_menuvol);

                        // Slides the panel fully below the tools bar: its height plus the bar's
                        // height plus 10 px.
                        toolsPropertiesLayout.animate().translationY(toolsPropertiesLayout.getMeasuredHeight() + toolsContainer.getMeasuredHeight() + 10);
                        displayToolsLayout.setVisibility(View.VISIBLE);
                    } else {

                        activeToolPanel = 1;
                        volumeIcon.setImageResource(R.drawable.img_menuvolselected);
                        layersIcon.setImageResource(R.drawable.img_menulayers);
                        filtersIcon.setImageResource(R.drawable.img_menufilters);
                        effectsIcon.setImageResource(R.drawable.img_menufx);

                        // The volume panel is 120 dp tall with 5 dp side margins and 2 dp at the
                        // bottom.
                        LinearLayout.LayoutParams propertiesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) MediaUtils.dpToPx(120, context));
                        propertiesLayoutParams.setMargins((int)(MediaUtils.dpToPx(5, context)), 0,
                                (int)(MediaUtils.dpToPx(5, context)),
                                (int)(MediaUtils.dpToPx(2, context)));

                        toolsPropertiesLayout.setLayoutParams(propertiesLayoutParams);
                        toolsPropertiesLayout.setVisibility(View.VISIBLE);
                        // Slides the panel up only when it is at or above the hidden offset, which
                        // covers the usual cases.
                        if (toolsPropertiesLayout.getTranslationY() <= toolsPropertiesLayout.getMeasuredHeight() +
                                toolsContainer.getMeasuredHeight() + 10) {

                            toolsPropertiesLayout.animate().translationY(0);
                        }
                    }
                }
            }
        });

        // Sets the volume from the seek bar. Values are stored on every change, but the project is
        // saved only when the finger lifts, so dragging does not save again and again.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (selectedClip != null || selectedAudio != null) {

                    if (selectedClip != null) {

                        // Sets the volume of whichever selections exist, video and audio alike.
                        selectedClip.volume = progress;
                    }
                    if (selectedAudio != null) {

                        selectedAudio.volume = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                EditorWindow.getInstance().saveProject();
            }
        });

        // Stores the fade-in setting on the selected clips and saves right away.
        fadeInToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                if (selectedClip != null || selectedAudio != null) {

                    if (selectedClip != null) {

                        selectedClip.volumeFadeIn = checked;
                    }
                    if (selectedAudio != null) {

                        selectedAudio.volumeFadeIn = checked;
                    }

                    EditorWindow.getInstance().saveProject();
                }
            }
        });

        // Stores the fade-out setting on the selected clips and saves right away.
        fadeOutToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                if (selectedClip != null || selectedAudio != null) {

                    if (selectedClip != null) {

                        selectedClip.volumeFadeOut = checked;
                    }
                    if (selectedAudio != null) {

                        selectedAudio.volumeFadeOut = checked;
                    }

                    EditorWindow.getInstance().saveProject();
                }
            }
        });

        // Opens or closes the layers panel, where text, emoji, sticker and GIF layers are added to
        // the selected video clip. This handler does not check for a selection.
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                audioToolsLayout.setVisibility(View.GONE);
                layersToolsLayout.setVisibility(View.VISIBLE);
                filtersToolsLayout.setVisibility(View.GONE);
                effectsToolsLayout.setVisibility(View.GONE);
                displayToolsLayout.setVisibility(View.INVISIBLE);
                // Any active layer is deselected while the panel is open.
                selectedClip.stickerLayer.deselect();

                if (activeToolPanel == 2) {

                    activeToolPanel = 0;
                    layersIcon.setImageResource(R.drawable.img_menulayers);

                    toolsPropertiesLayout.animate().translationY(toolsPropertiesLayout.getMeasuredHeight()
                            + toolsContainer.getMeasuredHeight() + 10);
                    displayToolsLayout.setVisibility(View.VISIBLE);
                } else {

                    activeToolPanel = 2;
                    volumeIcon.setImageResource(R.drawable.img_menuvol);
                    layersIcon.setImageResource(R.drawable.img_menulayersselected);
                    filtersIcon.setImageResource(R.drawable.img_menufilters);
                    effectsIcon.setImageResource(R.drawable.img_menufx);

                    // The layers panel is 180 dp tall, taller than the other panels, to fit the
                    // asset grid.
                    LinearLayout.LayoutParams propertiesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) MediaUtils.dpToPx(180, context));
                    propertiesLayoutParams.setMargins((int)(MediaUtils.dpToPx(5, context)), 0,
                            (int)(MediaUtils.dpToPx(5, context)),
                            (int)(MediaUtils.dpToPx(2, context)));

                    toolsPropertiesLayout.setLayoutParams(propertiesLayoutParams);
                    toolsPropertiesLayout.setVisibility(View.VISIBLE);
                    if (toolsPropertiesLayout.getTranslationY() <= toolsPropertiesLayout.getMeasuredHeight() +
                            toolsContainer.getMeasuredHeight() + 10) {

                        toolsPropertiesLayout.animate().translationY(0);
                    }
                }
            }
        });

        // Opens or closes the colour filter panel. The thumbnails are rebuilt on open and removed
        // on close, so they always show the selected clip's current filter.
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                audioToolsLayout.setVisibility(View.GONE);
                layersToolsLayout.setVisibility(View.GONE);
                filtersToolsLayout.setVisibility(View.VISIBLE);
                effectsToolsLayout.setVisibility(View.GONE);
                displayToolsLayout.setVisibility(View.INVISIBLE);
                selectedClip.stickerLayer.deselect();

                if (activeToolPanel == 3) {

                    activeToolPanel = 0;
                    filtersIcon.setImageResource(R.drawable.img_menufilters);

                    toolsPropertiesLayout.animate().translationY(toolsPropertiesLayout.getMeasuredHeight()
                            + toolsContainer.getMeasuredHeight() + 10);
                    // Empties the thumbnails when the panel closes, as `hideToolsPanel` also does.
                    colorFiltersLayout.removeAllViews();
                    displayToolsLayout.setVisibility(View.VISIBLE);
                } else {

                    // Rebuilds the thumbnails from the selected clip before the panel slides in.
                    populateFilterList(colorFiltersLayout);

                    activeToolPanel = 3;
                    volumeIcon.setImageResource(R.drawable.img_menuvol);
                    layersIcon.setImageResource(R.drawable.img_menulayers);
                    filtersIcon.setImageResource(R.drawable.img_menufiltersselected);
                    effectsIcon.setImageResource(R.drawable.img_menufx);

                    LinearLayout.LayoutParams propertiesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) MediaUtils.dpToPx(120, context));
                    propertiesLayoutParams.setMargins((int)(MediaUtils.dpToPx(5, context)), 0,
                            (int)(MediaUtils.dpToPx(5, context)),
                            (int)(MediaUtils.dpToPx(2, context)));

                    toolsPropertiesLayout.setLayoutParams(propertiesLayoutParams);
                    toolsPropertiesLayout.setVisibility(View.VISIBLE);
                    if (toolsPropertiesLayout.getTranslationY() <= toolsPropertiesLayout.getMeasuredHeight() +
                            toolsContainer.getMeasuredHeight() + 10) {

                        toolsPropertiesLayout.animate().translationY(0);
                    }
                }
            }
        });

        // Opens or closes the effects panel. It follows the same show, hide and icon pattern as
        // the other panels, with code 4.
        effectsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                audioToolsLayout.setVisibility(View.GONE);
                layersToolsLayout.setVisibility(View.GONE);
                filtersToolsLayout.setVisibility(View.GONE);
                effectsToolsLayout.setVisibility(View.VISIBLE);
                displayToolsLayout.setVisibility(View.INVISIBLE);
                selectedClip.stickerLayer.deselect();

                if (activeToolPanel == 4) {

                    activeToolPanel = 0;
                    effectsIcon.setImageResource(R.drawable.img_menufx);

                    toolsPropertiesLayout.animate().translationY(toolsPropertiesLayout.getMeasuredHeight()
                            + toolsContainer.getMeasuredHeight() + 10);
                    displayToolsLayout.setVisibility(View.VISIBLE);
                } else {

                    activeToolPanel = 4;
                    volumeIcon.setImageResource(R.drawable.img_menuvol);
                    layersIcon.setImageResource(R.drawable.img_menulayers);
                    filtersIcon.setImageResource(R.drawable.img_menufilters);
                    effectsIcon.setImageResource(R.drawable.img_menufxselected);

                    LinearLayout.LayoutParams propertiesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) MediaUtils.dpToPx(120, context));
                    propertiesLayoutParams.setMargins((int)(MediaUtils.dpToPx(5, context)), 0,
                            (int)(MediaUtils.dpToPx(5, context)),
                            (int)(MediaUtils.dpToPx(2, context)));

                    toolsPropertiesLayout.setLayoutParams(propertiesLayoutParams);
                    toolsPropertiesLayout.setVisibility(View.VISIBLE);
                    if (toolsPropertiesLayout.getTranslationY() <= toolsPropertiesLayout.getMeasuredHeight() +
                            toolsContainer.getMeasuredHeight() + 10) {

                        toolsPropertiesLayout.animate().translationY(0);
                    }
                }
            }
        });

        // Any touch on the timeline row clears the selection. Returning false lets the scroll view
        // still handle the gesture.
        timelineLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                clearSelection();

                return false;
            }
        });

        // Main timeline gesture handler. It feeds pinch zoom, pauses playback on touch, moves the
        // playhead while scrolling, applies trim-handle drags and saves when the finger lifts.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The zoom detector sees every event, so `isScaling` is current before the move
                // case checks it.
                timelineZoomDetector.onTouchEvent(event);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // A touch during playback sends message 4 to the UI handler.
                        if (PlaybackRenderer.playing) {

                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // A plain scroll moves the playhead. During a pinch the playhead is left
                        // alone, because `TimelineZoomListener` scrolls to keep it in place.
                        if (!isDragging && !isScaling) {

                            updatePlayheadFromScroll();
                        } else if (isDragging) {

                            LinearLayout.LayoutParams placeholderLayoutParams = (LinearLayout.LayoutParams)placeholderImage.getLayoutParams();
                            switch (dragMode) {

                                case 3:

                                    // Finger travel becomes a change in the start trim. At zoom 1
                                    // and 3 px/dp, every 3 px of travel to the right adds 1000 ms
                                    // to marginLeft. The starting value comes from the handle's
                                    // ACTION_DOWN.
                                    float markersLeft = dragStartValue + ((event.getRawX() - dragStartX) /
                                            (zoomFactor * pixelsPerDp)) *
                                            timeScale;
                                    // `dragTarget` picks the clip to change: 0 is `selectedClip`,
                                    // 1 is `selectedAudio`.
                                    switch (dragTarget) {

                                        case 0:

                                            // The start trim cannot go below 0. At the limit it
                                            // returns early without a relayout.
                                            if (markersLeft <= 0) {

                                                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                                                    selectedClip.videoLoader.mediaPlayer.seekTo(0);

                                                selectedClip.marginLeft = 0;
                                                return true;
                                            } else {

                                                // A video clip's player follows the new start point,
                                                // so the preview shows the frame being trimmed to.
                                                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                                                    selectedClip.videoLoader.mediaPlayer.seekTo((int)markersLeft);
                                                selectedClip.marginLeft = (int)markersLeft;
                                            }
                                            break;

                                        case 1:

                                            if (markersLeft <= 0) {

                                                selectedAudio.marginLeft = 0;
                                                return true;
                                            } else {

                                                selectedAudio.marginLeft = (int)markersLeft;
                                            }
                                            break;
                                    }
                                    break;

                                case 5:

                                    // Dragging left increases the end trim. For example, 30 px
                                    // left at zoom 1 and 3 px per dp is 10 units, so 10000 ms is
                                    // added to the starting value.
                                    float markersRight = dragStartValue + ((dragStartX - event.getRawX()) /
                                            (zoomFactor * pixelsPerDp)) *
                                            timeScale;
                                    switch (dragTarget) {

                                        case 0:

                                            // The end trim stops at 0, which means no trim. The
                                            // video player then shows the clip's last point.
                                            if (markersRight <= 0) {

                                                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                                                    selectedClip.videoLoader.mediaPlayer.seekTo(selectedClip.width);

                                                selectedClip.marginRight = 0;
                                                return true;
                                            } else {

                                                // The video player shows the new end point, which is
                                                // the full length minus the end trim.
                                                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO)
                                                    selectedClip.videoLoader.mediaPlayer.seekTo(selectedClip.width - (int)markersRight);

                                                selectedClip.marginRight = (int)markersRight;
                                            }
                                            break;

                                        case 1:

                                            if (markersRight <= 0) {

                                                selectedAudio.marginRight = 0;
                                                return true;
                                            } else {

                                                selectedAudio.marginRight = (int)markersRight;
                                            }
                                            break;
                                    }
                                    break;
                            }

                            // Lays out again after each move so the clip width follows the finger.
                            // Returning true ends this event here.
                            updateTimelineLayout();

                            return true;
                        }

                        break;

                    // The release also finishes a trim drag when the handle's own release did not
                    // reach its listener. Every release saves and ends scaling.
                    case MotionEvent.ACTION_UP:

                        if (isDragging) {

                            isDragging = false;
                            previewPlayer.completed = false;
                            EditorWindow.trimBorderLayout.setVisibility(View.INVISIBLE);
                            updateTimelineLayout();
                        }

                        EditorWindow.getInstance().saveProject();
                        isScaling = false;
                        break;
                }
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Computes the cell sizes for each layer tab, fills the adapters, wires the tab buttons and
     * opens the Text tab. A grid tap adds the picked asset as a new layer on the selected video
     * clip.
     */
    private void setupLayerTabs() {

        // The sizes are computed before `setupLayerLists`, because each adapter copies its size
        // when it is created.
        textItemWidth = (int) MediaUtils.dpToPx(80, context);
        textItemHeight = (int) MediaUtils.dpToPx(80, context);

        emojiItemWidth = (int) MediaUtils.dpToPx(50, context);
        emojiItemHeight = (int) MediaUtils.dpToPx(50, context);

        stickerItemWidth = (int) MediaUtils.dpToPx(100, context);
        stickerItemHeight = (int) MediaUtils.dpToPx(50, context);

        gifItemWidth = (int) MediaUtils.dpToPx(100, context);
        gifItemHeight = (int) MediaUtils.dpToPx(50, context);

        setupLayerLists();

        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedLayerType = LayerType.Text;
                layersGrid.setColumnWidth(textItemWidth);
                layersGrid.setAdapter(textAdapter);

                addTextButton.setBackgroundResource(R.drawable.drw_toolmenu);
                addEmojiButton.setBackgroundResource(0);
                addStickerButton.setBackgroundResource(0);
                addGifButton.setBackgroundResource(0);
            }
        });
        // The Text tab is shown by default, without changing any tab's background.
        selectedLayerType = LayerType.Text;
        layersGrid.setColumnWidth(textItemWidth);
        layersGrid.setAdapter(textAdapter);

        addEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedLayerType = LayerType.Emoji;
                layersGrid.setColumnWidth(emojiItemWidth);
                layersGrid.setAdapter(emojiAdapter);

                addTextButton.setBackgroundResource(0);
                addEmojiButton.setBackgroundResource(R.drawable.drw_toolmenu);
                addStickerButton.setBackgroundResource(0);
                addGifButton.setBackgroundResource(0);
            }
        });

        addStickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedLayerType = LayerType.Sticker;
                layersGrid.setColumnWidth(stickerItemWidth);
                layersGrid.setAdapter(stickerAdapter);

                addTextButton.setBackgroundResource(0);
                addEmojiButton.setBackgroundResource(0);
                addStickerButton.setBackgroundResource(R.drawable.drw_toolmenu);
                addGifButton.setBackgroundResource(0);
            }
        });

        addGifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedLayerType = LayerType.Gif;
                layersGrid.setColumnWidth(gifItemWidth);
                layersGrid.setAdapter(gifAdapter);

                addTextButton.setBackgroundResource(0);
                addEmojiButton.setBackgroundResource(0);
                addStickerButton.setBackgroundResource(0);
                addGifButton.setBackgroundResource(R.drawable.drw_toolmenu);
            }
        });

        // Creates a layer for the tapped asset, records it in the selected clip's sticker list and
        // adds its view to the clip's sticker layer. Then it closes the tools and saves.
        layersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LayerData layerData = new LayerData();
                // A random UUID gives each layer a distinct id.
                layerData.id = UUID.randomUUID().toString();
                layerData.layerType = selectedLayerType;
                // The grid item is the asset path string stored by `setupLayerLists`.
                layerData.sourcePath = (String)parent.getItemAtPosition(position);
                layerData.matrixValues = new float[9];
                layerData.layerText = "";
                layerData.locked = false;
                layerData.visible = true;

                // The layer is added to the clip's data before its view is made.
                selectedClip.stickers.add(layerData);

                // Text layers get "Sample Text" before their view is made; every other type is
                // added as an image layer.
                if (selectedLayerType == LayerType.Text) {

                    layerData.layerText = "Sample Text";

                    MediaUtils.addTextLayer(context, selectedClip.stickerLayer, layerData);
                } else {

                    MediaUtils.addImageLayer(context, selectedClip.stickerLayer, layerData);
                }

                hideToolsPanel();
                EditorWindow.getInstance().saveProject();
            }
        });
    }

    /**
     * Creates one adapter per layer type and fills each from its asset folder: layerTexts,
     * layerEmojis, layerStickers and layerGifs.
     */
    private void setupLayerLists() {

        textAdapter = new ClipAdapter(LayerType.Text, textItemWidth, textItemHeight);
        emojiAdapter = new ClipAdapter(LayerType.Emoji, emojiItemWidth, emojiItemHeight);
        stickerAdapter = new ClipAdapter(LayerType.Sticker, stickerItemWidth, stickerItemHeight);
        gifAdapter = new ClipAdapter(LayerType.Gif, gifItemWidth, gifItemHeight);

        ArrayList<String> texts = MediaUtils.listAssetFiles(context,"layerTexts");
        for (int t = 0; t < texts.size(); t++) {

            textAdapter.items.add(texts.get(t));
        }
        ArrayList<String> emojis = MediaUtils.listAssetFiles(context,"layerEmojis");
        for (int e = 0; e < emojis.size(); e++) {

            emojiAdapter.items.add(emojis.get(e));
        }
        ArrayList<String> stickers = MediaUtils.listAssetFiles(context,"layerStickers");
        for (int s = 0; s < stickers.size(); s++) {

            stickerAdapter.items.add(stickers.get(s));
        }
        ArrayList<String> gifs = MediaUtils.listAssetFiles(context,"layerGifs");
        for (int g = 0; g < gifs.size(); g++) {

            gifAdapter.items.add(gifs.get(g));
        }
    }

    /**
     * Kind of overlay a layer holds. `setupLayerTabs` sets the chosen one on every new
     * `LayerData`.
     */
    public enum LayerType{

        Text,
        Emoji,
        Sticker,
        Gif
    }

    /**
     * Grid adapter that shows asset paths as images in fixed-size cells. `items` holds the paths;
     * the stored type is not read by the methods here.
     */
    private class ClipAdapter extends BaseAdapter {

        public ArrayList<String> items = null;
        private int itemWidth, itemHeight;
        private LayerType type;

        public ClipAdapter(LayerType newType, int width, int height) {

            type = newType;

            itemWidth = width;
            itemHeight = height;

            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // `items` is set in the constructor, so the null checks only matter if it is set to
            // null later.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items == null ? null : items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled cell when one is passed in. The bitmap is loaded from the assets again
         * on every call.
         */
        @Override
        public View getView(int i, View view, ViewGroup group) {

            if (items == null)
                return null;

            ImageView imageView;
            // New cells get the adapter's size, 5 px padding and fit-centre scaling.
            if (view == null) {
                imageView = new ImageView(context);

                imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                imageView.setPadding(5, 5, 5, 5);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {

                imageView = (ImageView)view;
            }

            // When loading fails or returns null, the cell keeps whatever image it had.
            try {

                Bitmap layerBitmap = MediaUtils.loadAssetBitmap(context, items.get(i));
                if (layerBitmap != null) {

                    imageView.setImageBitmap(layerBitmap);
                }
            } catch (Exception exception) {
            }

            return imageView;
        }
    }

    /**
     * Creates the view for an audio clip and binds it. It is inserted at `index`, or appended when
     * `index` is −1. Tapping it selects the clip, and its trim edges get the shared audio handle
     * listeners.
     */
    public void addAudioClipView(AudioClip newClip, int index) {

        final AudioClip clip = newClip;

        AudioClipView clipView = new AudioClipView(context);
        clipView.setFocusable(false);
        clipView.setFocusableInTouchMode(false);
        // `index` counts audio container children, which match the project's audio list one to
        // one.
        if (index > -1)
            audioClipContainer.addView(clipView, index);
        else
            audioClipContainer.addView(clipView);
        clip.view = clipView;
        // The view is stored on the clip before `bind`, and later the selection and layout code
        // reach it through `clip.view`.
        clip.view.bind(project, clip);

        // Clears any earlier selection before this clip becomes the selected audio.
        clip.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSelection();
                selectedAudio = clip;
                highlightAudioClip(clip.tag);
            }
        });

        clip.view.leftTrimView.setOnTouchListener(audioStartTouchListener);
        clip.view.rightTrimView.setOnTouchListener(audioEndTouchListener);

        // Relayouts so the new view gets its width.
        updateTimelineLayout();
    }

    /**
     * Creates the view for a video or image clip plus a round handle button on the track, adds
     * both at `index` or at the end, binds them and wires selection and trim handles.
     */
    public void addVideoClipView(ClipItem newClip, int index) {

        final ClipItem clip = newClip;

        VideoClipControl clipControl = new VideoClipControl(context);
        clipControl.setFocusable(false);
        clipControl.setFocusableInTouchMode(false);

        // The button is placed and shown by `updateTimelineLayout`, at the junction to the right
        // of this clip.
        Button button = new Button(context);
        // The same `index` is used in both parents. Callers pass the project index plus one
        // because of the placeholder.
        if (index > -1) {

            videoClipContainer.addView(clipControl, index);
            videoTrackLayout.addView(button, index);
        } else {

            videoClipContainer.addView(clipControl);
            videoTrackLayout.addView(button);
        }
        // The button is kept on the control so delete can remove it and the layout can place it.
        clipControl.clipButton = button;
        clip.view = clipControl;
        clip.view.bind(project, clip);

        // Tapping clears the old selection, selects this clip, shows the crop and rotate tools and
        // highlights the clip.
        clip.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSelection();
                selectedClip = clip;
                displayToolsLayout.setVisibility(View.VISIBLE);
                highlightVideoClip(clip.tag);
            }
        });

        // Both trim edges use the shared video handle listeners, which act on `selectedClip`, not
        // on the clip they belong to.
        clip.view.leftTrimView.setOnTouchListener(videoStartTouchListener);
        clip.view.rightTrimView.setOnTouchListener(videoEndTouchListener);

        updateTimelineLayout();
    }

    /**
     * Shows the clip tools bar for a clip type. Video shows the crop and rotate tools plus the
     * layers, filters and effects buttons; any other type hides them.
     */
    public void showToolsFor(MediaUtils.MediaType type) {

        isEditing = true;

        if (type == MediaUtils.MediaType.VIDEO) {

            displayToolsLayout.setVisibility(View.VISIBLE);

            layersButton.setVisibility(View.VISIBLE);
            filtersButton.setVisibility(View.VISIBLE);
            effectsButton.setVisibility(View.VISIBLE);
        } else {

            displayToolsLayout.setVisibility(View.INVISIBLE);

            layersButton.setVisibility(View.GONE);
            filtersButton.setVisibility(View.GONE);
            effectsButton.setVisibility(View.GONE);
        }

        toolsContainer.setVisibility(View.VISIBLE);
        // Slides the bar up from its hidden offset.
        toolsContainer.animate().translationY(0);
    }

    /**
     * Stores the playhead, so the timeline can return to it later.
     */
    public void saveScrollPosition() {
        savedScrollTime = playheadTime;
    }

    /**
     * Jumps back to the saved time without animation.
     */
    public void restoreScrollPosition() {

        scrollToTime(savedScrollTime, false);
    }

    /**
     * Drops both selections and closes every tool.
     */
    public void clearSelection() {

        displayToolsLayout.setVisibility(View.GONE);
        // The video clip is deselected before `hideCropMode`. That method reopens the video tools
        // only while a clip is selected, so this order keeps them closed.
        deselectVideoClip();
        deselectAudioClip();
        hideToolsPanel();
        hideCropMode();
    }

    /**
     * Slides the tools bar and its property panel out of view, marks no panel as open, resets
     * every icon and removes the filter thumbnails.
     */
    public void hideToolsPanel() {

        isEditing = false;

        // The bar moves down by its own height plus 10 px. The panel moves further, below the bar.
        toolsContainer.animate().translationY(toolsContainer.getMeasuredHeight() + 10);
        toolsPropertiesLayout.animate().translationY(toolsPropertiesLayout.getMeasuredHeight()
                + toolsContainer.getMeasuredHeight() + 10);
        toolsPropertiesLayout.setVisibility(View.INVISIBLE);
        activeToolPanel = 0;
        volumeIcon.setImageResource(R.drawable.img_menuvol);
        layersIcon.setImageResource(R.drawable.img_menulayers);
        filtersIcon.setImageResource(R.drawable.img_menufilters);
        effectsIcon.setImageResource(R.drawable.img_menufx);
        colorFiltersLayout.removeAllViews();
    }

    /**
     * Opens crop mode for the selected clip. It hides the tool panels, shows the crop frame and
     * controls, and sets the Ken Burns toggle from the clip.
     */
    public void showCropMode() {

        // Closes the tools first, so the crop controls are not covered by an open panel.
        hideToolsPanel();

        isCropping = true;

        clipDurationText.setVisibility(View.INVISIBLE);
        cropDashLayout.setVisibility(View.VISIBLE);

        cropPropertiesLayout.setVisibility(View.VISIBLE);
        cropPropertiesLayout.animate().scaleX(1);
        cropPropertiesLayout.animate().scaleY(1);

        cropIndicatorLayout.setVisibility(View.VISIBLE);
        cropIndicatorLayout.animate().scaleX(1);
        cropIndicatorLayout.animate().scaleY(1);

        resetCropButton.setVisibility(View.VISIBLE);
        resetCropButton.animate().scaleX(1);
        resetCropButton.animate().scaleY(1);

        cropButton.setImageResource(R.drawable.img_cropon);

        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.animate().scaleX(1);
        rotateButton.animate().scaleY(1);

        // Setting the toggle runs its listener when the state changes, which loads the matching
        // values into the renderer and saves.
        if (selectedClip.kenburns) {

            kenBurnsToggle.setChecked(true);
            kenBurnsPropertiesLayout.setVisibility(View.VISIBLE);
        } else {

            kenBurnsToggle.setChecked(false);
            kenBurnsPropertiesLayout.setVisibility(View.GONE);

            // Without Ken Burns the pinch starts from the clip's fixed crop scale.
            cropScale = selectedClip.cropScale;
        }

        // The active layer is deselected so that crop touches do not reach it.
        selectedClip.stickerLayer.deselect();
    }

    /**
     * Leaves crop mode. It resets the keyframe choice and icons, hides the crop frame and scales
     * the crop controls to 0, then saves. With a clip still selected, the video tools bar comes
     * back.
     */
    public void hideCropMode() {

        if (selectedClip != null) {

            showToolsFor(MediaUtils.MediaType.VIDEO);
        }

        isCropping = false;
        isGestureActive = false;
        // The next time crop mode opens, no keyframe is chosen and panning stays blocked until one
        // is picked.
        keyframeIndex = 0;
        cropButton.setImageResource(R.drawable.img_crop);
        gotoLastButton.setImageResource(R.drawable.img_gotolast);
        gotoFirstButton.setImageResource(R.drawable.img_gotofirst);
        clipDurationText.setVisibility(View.VISIBLE);

        cropDashLayout.setVisibility(View.GONE);

        cropPropertiesLayout.animate().scaleX(0);
        cropPropertiesLayout.animate().scaleY(0);

        cropIndicatorLayout.animate().scaleX(0);
        cropIndicatorLayout.animate().scaleY(0);

        resetCropButton.animate().scaleX(0);
        resetCropButton.animate().scaleY(0);

        rotateButton.animate().scaleX(0);
        rotateButton.animate().scaleY(0);

        EditorWindow.getInstance().saveProject();
    }

    /**
     * Sizes the timeline and every clip view from the clips' trimmed lengths and the zoom, places
     * the junction handles and updates the editor's duration label.
     */
    public void updateTimelineLayout() {

        // The project length in milliseconds becomes pixels. For example, 30000 ms at zoom 2 and 3
        // px per dp is 30 × 6 = 180 px.
        timelineWidth = (project.getDuration() / timeScale) *
                (zoomFactor * pixelsPerDp);

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams)timelineContainer.getLayoutParams();
        containerLayoutParams.setMargins((int)timelineOffset, 0, 0, 0);
        // The container also covers the left offset, so the timeline's zero point can reach the
        // scroll position.
        containerLayoutParams.width = (int)timelineWidth + (int)timelineOffset;
        timelineContainer.setLayoutParams(containerLayoutParams);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)timelineLayout.getLayoutParams();
        layoutParams.width = (int)timelineWidth;
        timelineLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams peakLayoutParams = (RelativeLayout.LayoutParams)peakLayout.getLayoutParams();
        peakLayoutParams.setMargins((int)timelineOffset, 0, 0, 0);
        peakLayout.setLayoutParams(peakLayoutParams);

        // Running total of video clip widths, used to place each handle at the right edge of its
        // clip.
        float prevWidth = 0;
        for (int c = 0; c < project.videoClips.size(); c++) {

            VideoClipControl clipView = project.videoClips.get(c).view;
            if (clipView != null) {

                // One clip's width: its trimmed length in units times the zoom, then times
                // `pixelsPerDp`. For example, 4000 ms at zoom 1.5 and 3 px per dp is 18 px.
                float currentWidth = ((project.videoClips.get(c).getClipWidth() / timeScale) *
                        zoomFactor);
                float pixelWidth = (currentWidth * pixelsPerDp);

                LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams)clipView.getLayoutParams();
                newLayoutParams.width = (int)pixelWidth;
                newLayoutParams.height = (int)clipHeight;
                clipView.setLayoutParams(newLayoutParams);

                prevWidth += pixelWidth;

                if (clipView.clipButton != null) {

                    RelativeLayout.LayoutParams newButtonLayoutParams = (RelativeLayout.LayoutParams)clipView.clipButton.getLayoutParams();
                    newButtonLayoutParams.width = (int)handleSize;
                    newButtonLayoutParams.height = (int)handleSize;
                    // Centres the handle on the clip's right edge: across from the total width and
                    // down from the middle of the clip height.
                    newButtonLayoutParams.leftMargin = (int)(prevWidth - (handleSize / 2f));
                    newButtonLayoutParams.topMargin = (int)((clipHeight / 2f) - (handleSize / 2f));

                    clipView.clipButton.setLayoutParams(newButtonLayoutParams);

                    // Handles are shown only between clips. A lone clip and the last clip have
                    // none, because nothing follows them.
                    if (project.videoClips.size() <= 1) {

                        clipView.clipButton.setVisibility(View.INVISIBLE);
                    } else if (c == 0) {

                        clipView.clipButton.setVisibility(View.VISIBLE);
                    } else if (c == project.videoClips.size() - 1) {

                        clipView.clipButton.setVisibility(View.INVISIBLE);
                    } else {

                        clipView.clipButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Audio views get only their width and row height; the audio track has no handles.
        for (int c = 0; c < project.audioClips.size(); c++) {

            AudioClipView clipView = project.audioClips.get(c).view;
            if (clipView != null) {

                float currentWidth = ((project.audioClips.get(c).getClipWidth() / timeScale) *
                        zoomFactor);
                float pixelWidth = (currentWidth * pixelsPerDp);

                LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams)clipView.getLayoutParams();
                newLayoutParams.width = (int)pixelWidth;
                newLayoutParams.height = (int)audioRowHeight;
                clipView.setLayoutParams(newLayoutParams);
            }
        }

        // With an empty project the label is hidden and shows 00:00.
        if (timelineWidth > 0) {

            EditorWindow.projectDurationLayout.setVisibility(View.VISIBLE);
            EditorWindow.projectDurationView.setText(MediaUtils.formatTime(project.getDuration()));
        } else {

            EditorWindow.projectDurationLayout.setVisibility(View.INVISIBLE);
            EditorWindow.projectDurationView.setText("00:00");
        }
    }

    /**
     * Label and thumbnail image of one colour filter entry.
     */
    private class FilterItem {

        public String label;
        public int iconRes;

        public FilterItem(String listLabel, int listIcon) {

            label= listLabel;
            iconRes= listIcon;
        }
    }

    /**
     * Pinch on the crop frame. It scales the selected clip's renderer while the fingers move and
     * stores the final value in the keyframe or fixed crop when the pinch ends.
     */
    private class CropScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (selectedClip != null) {

                // Blocks single-finger panning until the next finger down.
                isGestureActive = true;

                // The scale is multiplied, kept between 1 and 3, and rounded to two decimals. For
                // example, 1.5 × 1.1 = 1.65, while 2.9 × 1.2 = 3.48 is held at 3.
                cropScale *= detector.getScaleFactor();
                cropScale = Math.max(1, Math.min(cropScale, 3f));
                cropScale = Math.round(cropScale * 100f) / 100f;

                if (selectedClip.clipType == MediaUtils.MediaType.VIDEO) {

                    selectedClip.videoLoader.scale = cropScale;
                } else if (selectedClip.clipType == MediaUtils.MediaType.IMAGE) {

                    selectedClip.imageLoader.scale = cropScale;
                }
            }
            return true;
        }

        /**
         * Sets the pinch flag before the first scale step.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

            isGestureActive = true;

            return true;
        }

        /**
         * Saves the scale to the Ken Burns keyframe being edited, or to the fixed crop when Ken
         * Burns is off. With Ken Burns on and no keyframe chosen, nothing is stored.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            if (kenBurnsToggle.isChecked()) {

                if (keyframeIndex == 1) {

                    selectedClip.kenburnsStartScale = cropScale;
                }
                if (keyframeIndex == 2) {

                    selectedClip.kenburnsEndScale = cropScale;
                }
            } else {

                selectedClip.cropScale = cropScale;
            }
        }
    }

    /**
     * Pinch on the timeline. It changes `zoomFactor`, relayouts and keeps the playhead on the same
     * time.
     */
    private class TimelineZoomListener implements ScaleGestureDetector.OnScaleGestureListener {


        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Zooming ends any trim drag and stops the scroll handler from moving the playhead.
            isDragging = false;
            isScaling = true;

            // The zoom is multiplied, kept between 1 and 50, and rounded to two decimals. For
            // example, 2 × 1.25 = 2.5.
            zoomFactor *= detector.getScaleFactor();
            zoomFactor = Math.max(minZoom, Math.min(zoomFactor, maxZoom));
            zoomFactor = (float)Math.round(zoomFactor * 100) / 100;
            updateTimelineLayout();
            // Scrolls to the unchanged playhead time at the new pixel scale, so the content zooms
            // around the playhead.
            scrollToTime(playheadTime, false);

            return true;
        }

        /**
         * Marks zooming as started before the first scale step.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            isScaling = true;
            return true;
        }

        /**
         * The scroll view's release handler also clears this flag.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            isScaling = false;
        }
    }

    /**
     * Wires this editor to an activity, a project, a UI handler and a playback renderer, finds
     * every view it uses, builds the clip views and listeners, applies the starting zoom and hides
     * the crop and tool controls. It must run before any other method.
     */
    public void init(android.content.Context contextParam, Project newProject, Handler uiHandler, PlaybackRenderer newPlayback,
                     float startZoom, float startTime) {

        context = contextParam;

        project = newProject;

        previewPlayer = newPlayback;

        handler = uiHandler;

        // Every view comes from the activity's layout by id, so the cast of the context must
        // succeed.
        scrollView = (HorizontalScrollView)((AppCompatActivity)context).findViewById(R.id.scrSeekContainer);
        timelineContainer = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytTimeLineContainer);
        timelineLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytTimeLine);
        peakLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytPeak);

        displayToolsLayout = (FrameLayout)((AppCompatActivity)context).findViewById(R.id.lytDisplayTools);

        cropButton = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnCrop);

        rotateButton = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnRotate);

        resetCropButton = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnResetCrop);
        cropPropertiesLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytCropProperties);
        cropDashLayout = (FrameLayout)((AppCompatActivity)context).findViewById(R.id.lytCropDash);
        cropIndicatorLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytCropIndictator);

        kenBurnsToggle = (ToggleButton)((AppCompatActivity)context).findViewById(R.id.tglKenBurns);
        kenBurnsPropertiesLayout = (FrameLayout)((AppCompatActivity)context).findViewById(R.id.lytKenBurnsProperties);
        gotoFirstButton = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnCropGotoFirst);
        gotoLastButton = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnCropGotoLast);
        clipDurationText = (TextView)((AppCompatActivity)context).findViewById(R.id.txtClipDuration);

        toolsContainer = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsContainer);

        timeLineToolsLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytTimeLineTools);
        toolsPropertiesLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsProperties);

        splitButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuSplit);
        duplicateButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuDublicate);
        deleteButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuDelete);
        volumeButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuVol);
        volumeIcon = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnMenuVolImg);
        layersButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuLayers);
        layersIcon = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnMenuLayersImg);
        filtersButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuFilters);
        filtersIcon = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnMenuFiltersImg);
        effectsButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnMenuEffetcs);
        effectsIcon = (ImageView)((AppCompatActivity)context).findViewById(R.id.btnMenuEffetcsImg);

        addTextButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnAddTextClip);
        addEmojiButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnAddEmoji);
        addStickerButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnAddSticker);
        addGifButton = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.btnAddGif);
        layersGrid = (GridView)((AppCompatActivity)context).findViewById(R.id.grdLayers);

        audioToolsLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsAudio);
        layersToolsLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsLayers);
        filtersToolsLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsFilters);
        effectsToolsLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytToolsEffetcs);

        volumeSeekBar = (SeekBar)((AppCompatActivity)context).findViewById(R.id.prgClipAudio);
        fadeInToggle = (ToggleButton)((AppCompatActivity)context).findViewById(R.id.tglVolumeFadeIn);
        fadeOutToggle = (ToggleButton)((AppCompatActivity)context).findViewById(R.id.tglVolumeFadeOut);

        colorFiltersScroll = (HorizontalScrollView)((AppCompatActivity)context).findViewById(R.id.scrColorFilters);
        colorFiltersLayout = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytColorFiltersScroll);

        videoClipContainer = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytVideoClipContainer);
        videoTrackLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytVideoTrack);
        // Clip row height 60 dp and handle size 40 dp, both in pixels.
        clipHeight = MediaUtils.dpToPx(60, context);
        handleSize = MediaUtils.dpToPx(40, context);
        // The placeholder is added before any clip view, which sets the plus-one offset of video
        // view indexes.
        placeholderImage = new ImageView(context);
        videoClipContainer.addView(placeholderImage);

        audioClipContainer = (LinearLayout)((AppCompatActivity)context).findViewById(R.id.lytAudioClipContainer);
        audioTrackLayout = (RelativeLayout)((AppCompatActivity)context).findViewById(R.id.lytAudioTrack);
        audioRowHeight = MediaUtils.dpToPx(40, context);

        // Size of one dp in pixels, the factor in every time-to-pixel conversion.
        pixelsPerDp = MediaUtils.dpToPx(1, context);
        touchOffset = MediaUtils.dpToPx(15, context);
        // The timeline starts half a screen width in from the left of its scroll content.
        timelineOffset = MediaUtils.screenWidth / 2;
        // Set before `refreshAllClips`, because each added clip calls `updateTimelineLayout`,
        // which divides by `timeScale`.
        timeScale = 1000;
        // Clip views are built before the listeners are wired. Their layout uses whatever
        // `zoomFactor` held before.
        refreshAllClips();
        setupListeners();

        // The real starting zoom is applied and the layout recomputed, so clip widths match it.
        zoomFactor = startZoom;
        updateTimelineLayout();

        // Nothing is selected at start, so the crop and rotate tools, crop frame and crop controls
        // are hidden, and the crop controls are scaled to 0 so `showCropMode` can scale them back
        // to 1.
        displayToolsLayout.setVisibility(View.INVISIBLE);

        cropDashLayout.setVisibility(View.INVISIBLE);

        cropPropertiesLayout.setVisibility(View.INVISIBLE);
        cropPropertiesLayout.animate().scaleX(0);
        cropPropertiesLayout.animate().scaleY(0);

        cropIndicatorLayout.setVisibility(View.INVISIBLE);
        cropIndicatorLayout.animate().scaleX(0);
        cropIndicatorLayout.animate().scaleY(0);

        resetCropButton.setVisibility(View.INVISIBLE);
        resetCropButton.animate().scaleX(0);
        resetCropButton.animate().scaleY(0);

        rotateButton.setVisibility(View.INVISIBLE);
        rotateButton.animate().scaleX(0);
        rotateButton.animate().scaleY(0);

        kenBurnsPropertiesLayout.setVisibility(View.GONE);

        // The tools bar and property panel start hidden and moved down by 50 dp and 130 dp.
        // `showToolsFor` slides the bar back up.
        toolsContainer.setVisibility(View.INVISIBLE);
        toolsContainer.animate().translationY(MediaUtils.dpToPx(50, context));

        toolsPropertiesLayout.setVisibility(View.INVISIBLE);
        toolsPropertiesLayout.animate().translationY(MediaUtils.dpToPx(130, context));
    }
}
