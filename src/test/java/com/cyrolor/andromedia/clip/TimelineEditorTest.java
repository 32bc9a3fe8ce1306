/*
 * Tests that drive the editor's timeline tools by clicks, dispatched MotionEvents and slider
 * callbacks, then check the clip fields, the views and the saved project file. open builds a
 * project JSON at a given zoom, opens the editor on it and keeps the editor and its Project for
 * the test. After every action the helpers idle the main looper, so work posted by listeners has
 * run before the asserts. saved re-reads the project file, so checks on it show that the editor
 * saved after the action. setUp clears TimelineEditor's and PlaybackRenderer's static selection
 * and playing state, which would otherwise carry over from an earlier test in the same JVM.
 */
package com.cyrolor.andromedia.clip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.cache.PlaybackRenderer;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The clip tools of the editor's timeline, used as on a device: clicks on clips and tool buttons,
 * touches on the trim handles, the crop area and the timeline (one density-independent pixel is
 * one screen pixel here).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineEditorTest {

    private String dir;
    /**
     * Both are set by open, which every test calls before using them.
     */
    private EditorWindow editor;
    private Project project;

    @Before
    public void setUp() {
        MediaUtils.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        // These are statics, so a selection left by an earlier test would still be set in this
        // one.
        TimelineEditor.selectedClip = null;
        TimelineEditor.selectedAudio = null;
        PlaybackRenderer.playing = false;
    }

    /**
     * The clip has no cuts, so its width on the timeline is the whole source length.
     */
    private JSONObject video(String name, int length) throws Exception {
        TestSupport.addVideoFile(dir + "/" + name, length);
        return TestSupport.clipJson(dir + "/" + name, "VIDEO", 0, 0, length);
    }

    // Opens the editor at this zoom on the video/image clips and audio clips given
    private void open(float zoom, JSONObject... clips) throws Exception {
        // The zoom is stored as a string through Float.toString, so 8 becomes "8.0"; the pinch
        // test expects "4.0" in the same form.
        JSONObject json = TestSupport.projectJson("T", "Timeline", "2024", 0).put("timelineZoom", Float.toString(zoom));
        for (JSONObject clip : clips) {
            // Only JSON that has a clipType key goes to video_clips; anything without it is put on
            // the audio track.
            json.getJSONArray(clip.has("clipType") ? "video_clips" : "audio_clips").put(clip);
        }
        editor = TestSupport.openEditor(json);
        project = editor.project;
        // Runs the work posted while the editor opened, so the clip views and listeners are in
        // place before the first action.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The file is read again on every call, so the result reflects the most recent save.
     */
    private JSONObject saved() throws Exception {
        return new JSONObject(MediaUtils.readTextFile(null, editor.projectPath));
    }

    private JSONObject savedClip(int index) throws Exception {
        return saved().getJSONArray("video_clips").getJSONObject(index);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void select(ClipItem clip) {
        clip.view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void touch(View view, int action, float... xs) {
        // Above every child, so the view itself takes the touch
        view.dispatchTouchEvent(event(action, 0, -100, xs));
    }

    // Sends the touch to the window at the view's place on the screen (x from the view's left,
    // 10 px below its top), so the framework picks the view that keeps it, as on a device
    private static void touchWindow(View view, int action, float... xs) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.getRootView().dispatchTouchEvent(event(action, at[0], at[1] + 10, xs));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds one event with a pointer for each entry of xs, with pointer ids 0, 1 and so on. Each
     * pointer sits at x = left + xs[i], and all share the same y. The action may carry a pointer
     * index in its high bits.
     */
    private static MotionEvent event(int action, float left, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = left + xs[i];
            coords[i].y = y;
        }
        // The arguments after the coordinates are meta state, button state, x and y precision of
        // 1, device id, edge flags, source and flags, all zero except the precisions.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // Two fingers spread from 600 to 600 * factor px apart (the first move starts the gesture)
    private static void pinch(View view, float factor) {
        touchWindow(view, MotionEvent.ACTION_DOWN, 0);
        // The pointer index 1 is shifted into the action bits, so this event reports the second
        // finger going down at 200 px.
        touchWindow(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200);
        touchWindow(view, MotionEvent.ACTION_MOVE, 0, 600);
        // With factor 2, the span grows from 600 to 1200 px, a ratio of 2.
        touchWindow(view, MotionEvent.ACTION_MOVE, 0, 600 * factor);
        touchWindow(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 600 * factor);
        touchWindow(view, MotionEvent.ACTION_UP, 0);
    }

    /**
     * Reads the message text of the most recent dialog, which is how refusals and confirmations
     * are checked.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void clickingAClipShowsItsHandlesAndToolsAndATapOnTheTimelineClearsThem() throws Exception {
        open(8, video("a.mp4", 4000), video("b.mp4", 6000));
        ClipItem second = project.videoClips.get(1);

        select(second);

        assertSame(second, TimelineEditor.selectedClip);
        assertEquals(View.VISIBLE, second.view.trimmerLayout.getVisibility());
        assertEquals(View.INVISIBLE, project.videoClips.get(0).view.trimmerLayout.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lytToolsContainer).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lytDisplayTools).getVisibility());
        // The first clip is 4000 ms long, so the middle of the second clip is 4000 + 6000 / 2 =
        // 7000.
        assertEquals("the playhead goes to the clip's middle", 7000, TimelineEditor.playheadTime, 0);

        // A down event on the timeline container itself, at y -100 so it lands outside every
        // child.
        touch(editor.findViewById(R.id.lytTimeLine), MotionEvent.ACTION_DOWN, 10);

        assertNull(TimelineEditor.selectedClip);
        assertEquals(View.INVISIBLE, second.view.trimmerLayout.getVisibility());
        assertFalse(editor.timeline.isEditing);
    }

    // At zoom 10 a pixel is 100 ms
    @Test
    public void draggingTheHandlesChangesTheCutsTheTimelineAndTheFile() throws Exception {
        open(10, video("a.mp4", 10000));
        ClipItem clip = project.videoClips.get(0);
        View scroll = editor.findViewById(R.id.scrSeekContainer);
        select(clip);

        // The drag starts with a down on the handle, but the moves and the release go to the
        // scroll container, which carries the drag on.
        touch(clip.view.leftTrimView, MotionEvent.ACTION_DOWN, 100);
        touch(scroll, MotionEvent.ACTION_MOVE, 120);
        touch(scroll, MotionEvent.ACTION_UP, 120);

        // A move of 20 px at 100 ms a pixel gives a 2000 ms start cut. The view shrinks from 100
        // px to 80, and the duration drops to 8000.
        assertEquals(2000, clip.marginLeft);
        assertEquals(80, clip.view.getLayoutParams().width);
        assertEquals(8000, project.getDuration(), 0);
        assertEquals(2000, savedClip(0).getInt("leftTrim"));

        // Moving the right handle 30 px to the left gives a 3000 ms end cut, so the duration is
        // 10000 - 2000 - 3000 = 5000 ms, shown as 00:05.
        touch(clip.view.rightTrimView, MotionEvent.ACTION_DOWN, 200);
        touch(scroll, MotionEvent.ACTION_MOVE, 170);
        touch(scroll, MotionEvent.ACTION_UP, 170);

        assertEquals(3000, clip.marginRight);
        assertEquals("00:05", ((TextView) editor.findViewById(R.id.txtProjectDuration)).getText().toString());
        assertEquals(3000, savedClip(0).getInt("rightTrim"));

        // Past the source's start the cut stops at 0
        touch(clip.view.leftTrimView, MotionEvent.ACTION_DOWN, 100);
        // A 50 px move to the left would be a -3000 ms start cut, which is held at 0.
        touch(scroll, MotionEvent.ACTION_MOVE, 50);
        touch(scroll, MotionEvent.ACTION_UP, 50);
        assertEquals(0, clip.marginLeft);
    }

    // Selecting puts the playhead at the clip's middle, where the split falls
    @Test
    public void splitCutsTheSelectedVideoAtThePlayheadIntoTwo() throws Exception {
        open(8, video("a.mp4", 10000));
        ClipItem clip = project.videoClips.get(0);
        select(clip);

        // The playhead is at 5000, so the clip keeps its first half through an end cut of 5000 and
        // the new clip starts 5000 into the source.
        click(R.id.btnMenuSplit);

        assertEquals(2, project.videoClips.size());
        ClipItem second = project.videoClips.get(1);
        assertEquals(0, clip.marginLeft);
        assertEquals(5000, clip.marginRight);
        assertEquals(5000, second.marginLeft);
        assertEquals(0, second.marginRight);
        assertEquals(10000, project.getDuration(), 0);
        assertSame(second.view, ((ViewGroup) editor.findViewById(R.id.lytVideoClipContainer)).getChildAt(2));
        assertEquals(5000, savedClip(1).getInt("leftTrim"));
    }

    @Test
    public void splitCutsImageAndAudioClipsAtThePlayheadToo() throws Exception {
        TestSupport.writeImageFile(new File(dir, "i.png"), 64, 36);
        TestSupport.addAudioFile(dir + "/s.mp3", 8000);
        open(8, TestSupport.clipJson(dir + "/i.png", "IMAGE", 1000, 0, 10000),
                TestSupport.audioClipJson(dir + "/s.mp3", 0, 0, 8000));
        ClipItem image = project.videoClips.get(0);
        AudioClip audio = project.audioClips.get(0);

        // The playhead goes to 4500, the image's middle, 5500 into its source
        select(image);
        click(R.id.btnMenuSplit);

        // The image, cut 1000 at its start, is 9000 wide. The left piece keeps 4500, and the right
        // piece starts at 1000 + 4500 = 5500 into the source with the other 4500.
        assertEquals(4500, image.getClipWidth(), 0);
        assertEquals(5500, project.videoClips.get(1).marginLeft);
        assertEquals(4500, project.videoClips.get(1).getClipWidth(), 0);

        // This click is not followed by an idle, and the split falls at 4500, where the playhead
        // was left. The left piece gets an end cut of 8000 - 4500 = 3500, and the right piece
        // starts 4500 into the song.
        audio.view.performClick();
        click(R.id.btnMenuSplit);

        assertEquals(2, project.audioClips.size());
        assertEquals(3500, audio.marginRight);
        assertEquals(4500, project.audioClips.get(1).marginLeft);
        assertEquals(2, saved().getJSONArray("audio_clips").length());

        // An image that can no longer be decoded gets no copy, and the clip stays whole
        new File(dir, "i.png").delete();
        // With the file gone and invalid image data no longer accepted, the image fails to decode,
        // so the split makes no copy and the clip keeps its 4500 width.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        select(image);
        click(R.id.btnMenuSplit);
        assertEquals(2, project.videoClips.size());
        assertEquals(4500, image.getClipWidth(), 0);
    }

    @Test
    public void splitIsRefusedForShortClipsAndNearTheSourceStart() throws Exception {
        video("b.mp4", 10000);
        TestSupport.addAudioFile(dir + "/s.mp3", 10000);
        String song = dir + "/s.mp3";
        // The first video is 2500 ms long, and the second starts at 2500 with 6600 ms after its
        // 3400 cut. The first audio is cut to 2500 ms, so the second audio also starts at 2500
        // with a 3400 start cut, placed like the video.
        open(50, video("a.mp4", 2500), TestSupport.clipJson(dir + "/b.mp4", "VIDEO", 3400, 0, 10000),
                TestSupport.audioClipJson(song, 0, 7500, 10000), TestSupport.audioClipJson(song, 3400, 0, 10000));
        select(project.videoClips.get(0));
        click(R.id.btnMenuSplit);
        assertEquals("Clip duration too short for splitting", dialogMessage());
        assertEquals(2, project.videoClips.size());

        // Scrolling puts the playhead 900 ms into the second clip (45 px at zoom 50), 4300 ms into
        // its source after the start cut; the left piece's length is what counts
        select(project.videoClips.get(1));
        View scroll = editor.findViewById(R.id.scrSeekContainer);
        // At zoom 50, 170 px times 20 ms is 3400 ms, which is 900 ms past the second clip's start
        // at 2500.
        scroll.scrollTo(170, 0);
        // The move event makes the scroll container's touch listener read the new scroll position
        // and move the playhead.
        touch(scroll, MotionEvent.ACTION_MOVE, 10);
        shadowOf(getMainLooper()).idle();
        assertEquals(3400, TimelineEditor.playheadTime, 0);
        click(R.id.btnMenuSplit);
        assertEquals("Left clip duration too short for splitting", dialogMessage());
        assertEquals(2, project.videoClips.size());

        // The same for the second audio clip, cut and placed as the video
        project.audioClips.get(1).view.performClick();
        click(R.id.btnMenuSplit);
        assertEquals(2, project.audioClips.size());
    }

    /**
     * Clicks the given button of the latest dialog, then idles so its listener has run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void duplicateAddsACopyAfterTheClipAndDeleteAsksThenRemovesIt() throws Exception {
        open(8, video("a.mp4", 4000), video("b.mp4", 6000));
        ClipItem first = project.videoClips.get(0);
        // Set directly, without a save, so the copy can only have 500 if duplicate copies the
        // clip's live field.
        first.marginLeft = 500;
        select(first);

        click(R.id.btnMenuDublicate);

        assertEquals(3, project.videoClips.size());
        ClipItem copy = project.videoClips.get(1);
        assertEquals(500, copy.marginLeft);
        assertEquals(first.path, savedClip(1).getString("filePath"));

        ViewGroup layers = editor.findViewById(R.id.lytLayersHolder);
        // Taken before the delete, so the check below can show that exactly one layer, the copy's
        // own, is removed.
        int layerCount = layers.getChildCount();
        select(copy);
        click(R.id.btnMenuDelete);
        assertEquals("Are you sure to delete this clip ?", dialogMessage());
        // The negative answer must leave the clip list as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, project.videoClips.size());

        click(R.id.btnMenuDelete);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, project.videoClips.size());
        assertFalse(project.videoClips.contains(copy));
        assertEquals(-1, ((ViewGroup) editor.findViewById(R.id.lytVideoClipContainer)).indexOfChild(copy.view));
        assertEquals(layerCount - 1, layers.getChildCount());
        assertEquals(-1, layers.indexOfChild(copy.stickerLayer));
        assertEquals(2, saved().getJSONArray("video_clips").length());
    }

    @Test
    public void volumeSliderAndFadesChangeTheSelectedClipAndAreSaved() throws Exception {
        TestSupport.addAudioFile(dir + "/s.mp3", 8000);
        open(8, video("a.mp4", 4000), TestSupport.audioClipJson(dir + "/s.mp3", 0, 0, 8000));
        ClipItem clip = project.videoClips.get(0);
        SeekBar slider = editor.findViewById(R.id.prgClipAudio);
        select(clip);

        click(R.id.btnMenuVol);
        // The slider shows 80 for the selected video and again for the audio clip, so it is
        // refilled on each selection.
        assertEquals(80, slider.getProgress());
        slider.setProgress(35);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself, as
        // a finger's release would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        click(R.id.tglVolumeFadeIn);

        // A video clip's volume is saved as a double, while the audio clip's is read as an int
        // below.
        assertEquals(35, savedClip(0).getDouble("volume"), 0);
        assertTrue(savedClip(0).getBoolean("volumeFadeIn"));

        AudioClip audio = project.audioClips.get(0);
        audio.view.performClick();
        click(R.id.btnMenuVol);
        assertEquals(80, slider.getProgress());
        slider.setProgress(20);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        click(R.id.tglVolumeFadeOut);

        JSONObject savedAudio = saved().getJSONArray("audio_clips").getJSONObject(0);
        assertEquals(20, savedAudio.getInt("volume"));
        assertTrue(savedAudio.getBoolean("volumeFadeOut"));
    }

    private static float border(ViewGroup filters, int index) {
        // Reads the private borderWidth field of the first child of a filter row entry, through
        // reflection.
        return ReflectionHelpers.getField(((ViewGroup) filters.getChildAt(index)).getChildAt(0), "borderWidth");
    }

    @Test
    public void filterRowMarksTheClipsFilterAndATapSetsAnother() throws Exception {
        open(8, video("a.mp4", 4000).put("colorFilterFx", 3));
        ClipItem clip = project.videoClips.get(0);
        ViewGroup filters = editor.findViewById(R.id.lytColorFiltersScroll);
        select(clip);

        click(R.id.btnMenuFilters);

        assertEquals(5, filters.getChildCount());
        // The clip's saved filter 3 is drawn with a border of 6, and the other entries with 3.
        assertEquals(6, border(filters, 3), 0);
        assertEquals(3, border(filters, 1), 0);

        ((ViewGroup) filters.getChildAt(1)).getChildAt(0).performClick();

        assertEquals(1, clip.colorFilterFx);
        assertEquals(6, border(filters, 1), 0);
        assertEquals(3, border(filters, 3), 0);
        assertEquals(1, savedClip(0).getInt("colorFilterFx"));
    }

    // Pan moves by a thousandth of the finger's travel, Y upwards
    @Test
    public void cropPanPinchRotateAndResetChangeTheStillCrop() throws Exception {
        open(8, video("a.mp4", 4000));
        ClipItem clip = project.videoClips.get(0);
        View crop = editor.findViewById(R.id.lytCropDash);
        select(clip);
        click(R.id.btnCrop);
        assertTrue(editor.timeline.isCropping);

        // The finger travels 200 px, and a thousandth of that gives 0.2.
        touchWindow(crop, MotionEvent.ACTION_DOWN, 100);
        touchWindow(crop, MotionEvent.ACTION_MOVE, 300);
        touchWindow(crop, MotionEvent.ACTION_UP, 300);
        assertEquals(0.2f, (float) savedClip(0).getDouble("cropXPos"), 1e-4);

        // A spread of factor 2 doubles the scale from 1 to 2 on both the clip and its video
        // loader.
        pinch(crop, 2);
        assertEquals(2f, clip.cropScale, 0);
        assertEquals(2f, clip.videoLoader.scale, 0);
        assertEquals(2.0, savedClip(0).getDouble("cropScale"), 0);

        // Each press turns the clip a further -90 degrees: 0 goes to -90, then 180, then 90, then
        // back to 0, with -180 held as 180.
        float[] turns = {-90, 180, 90, 0};
        for (float turn : turns) {
            click(R.id.btnRotate);
            assertEquals(turn, clip.rotation, 0);
        }

        // The two presses leave the rotation at 180, so the reset below has a rotation to clear as
        // well as the scale and position.
        click(R.id.btnRotate);
        click(R.id.btnRotate);
        click(R.id.btnResetCrop);
        assertEquals(0f, clip.videoLoader.rotation, 0);
        assertEquals(0f, clip.rotation, 0);
        assertEquals(0.0, savedClip(0).getDouble("rotation"), 0);
        assertEquals(1f, clip.cropScale, 0);
        assertEquals(0f, clip.cropXPos, 0);
        assertEquals(1.0, savedClip(0).getDouble("cropScale"), 0);
    }

    @Test
    public void withKenBurnsOnFirstAndLastPickTheKeyframeThatPanAndPinchEdit() throws Exception {
        open(8, video("a.mp4", 4000));
        ClipItem clip = project.videoClips.get(0);
        View crop = editor.findViewById(R.id.lytCropDash);
        select(clip);
        click(R.id.btnCrop);
        click(R.id.tglKenBurns);
        assertTrue(clip.kenburns);

        // No keyframe picked yet: nothing moves
        touchWindow(crop, MotionEvent.ACTION_DOWN, 100);
        touchWindow(crop, MotionEvent.ACTION_MOVE, 300);
        assertEquals(0f, clip.kenburnsStartX + clip.kenburnsEndX + clip.cropXPos, 0);

        click(R.id.btnCropGotoFirst);
        touchWindow(crop, MotionEvent.ACTION_DOWN, 100);
        // After picking the first keyframe, a 100 px move sets only the start X, to 0.1.
        touchWindow(crop, MotionEvent.ACTION_MOVE, 200);
        assertEquals(0.1f, clip.kenburnsStartX, 1e-4);

        click(R.id.btnCropGotoLast);
        touchWindow(crop, MotionEvent.ACTION_DOWN, 100);
        // After picking the last keyframe, a 300 px move and a 1.5 pinch set the end X to 0.3 and
        // the end scale to 1.5, while the still crop stays at 0.
        touchWindow(crop, MotionEvent.ACTION_MOVE, 400);
        pinch(crop, 1.5f);
        assertEquals(0.3f, clip.kenburnsEndX, 1e-4);
        assertEquals(1.5f, clip.kenburnsEndScale, 0);
        assertEquals(0f, clip.cropXPos, 0);

        JSONObject saved = savedClip(0);
        assertTrue(saved.getBoolean("kenburns"));
        assertEquals(1.5, saved.getDouble("kenburnsEndScale"), 0);
    }

    @Test
    public void pinchingTheTimelineZoomsItAndThePlayheadKeepsItsTime() throws Exception {
        open(2, video("a.mp4", 20000));
        TimelineEditor.playheadTime = 15000;
        View scroll = editor.findViewById(R.id.scrSeekContainer);

        pinch(scroll, 2);

        // Zoom 2 doubled gives 4, and a 20000 ms clip at 4 px a second is 80 px wide.
        assertEquals(4f, TimelineEditor.zoomFactor, 0);
        assertEquals(80, TimelineEditor.timelineWidth, 0);
        assertEquals(15000, TimelineEditor.playheadTime, 0);
        assertEquals("4.0", saved().getString("timelineZoom"));
    }

    @Test
    public void pinchesStopAtTheirBounds() throws Exception {
        open(40, video("a.mp4", 4000));
        View scroll = editor.findViewById(R.id.scrSeekContainer);
        // 40 doubled would be 80, which is held at 50. Six halvings give 25, 12.5, 6.25, 3.125,
        // 1.5625 and then 0.78, which is held at 1.
        pinch(scroll, 2);
        assertEquals(50f, TimelineEditor.zoomFactor, 0);
        for (int i = 0; i < 6; i++) {
            pinch(scroll, 0.5f);
        }
        assertEquals(1f, TimelineEditor.zoomFactor, 0);

        // The crop's scale stays within 1 and 3
        select(project.videoClips.get(0));
        click(R.id.btnCrop);
        View crop = editor.findViewById(R.id.lytCropDash);
        // Scale 1 doubled gives 2, and doubled again would be 4, held at 3. Halving twice gives
        // 1.5 and then 0.75, held at 1.
        pinch(crop, 2);
        pinch(crop, 2);
        assertEquals(3f, project.videoClips.get(0).cropScale, 0);
        pinch(crop, 0.5f);
        pinch(crop, 0.5f);
        assertEquals(1f, project.videoClips.get(0).cropScale, 0);
    }
}
