/*
 * Tests rendering the project to an MP4 from EditorWindow and the screen that shows the result,
 * under Robolectric. setUp registers a ShadowMediaCodec AVC encoder that copies each input buffer
 * to its output and records the format it is configured with. open builds the editor through
 * TestSupport with a 1280x720 surface whose looper, renderLooper, is stepped one frame at a time
 * with TestSupport.frame. Tests click render, pick a size, step frames until the static
 * EditorWindow.isRendering turns false, and then check the layouts, the encoder format, the file
 * under MediaUtils.renderedDir and the recorder's log. Other tests cover the cancel prompt, the
 * back button and a project file that fails to parse.
 */
package com.cyrolor.andromedia.gui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.common.MediaUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Rendering the project to an MP4 from the editor, and the result screen. The encoder is the
 * host's codec registered here; the frames reach it through its input surface.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRenderTest {

    /**
     * answerCancelPrompt fails if the latest dialog shows any other message.
     */
    private static final String CANCEL_PROMPT = "Do you want to cancel rendering process ?";

    private EditorWindow editor;
    /**
     * Set by open; when non-null, a surface exists and tearDown must destroy it.
     */
    private Looper renderLooper;
    /**
     * Stays null unless an encoder is configured, which the empty-project test relies on.
     */
    private MediaFormat encoderFormat;

    @Before
    public void setUp() {
        MediaUtils.init(RuntimeEnvironment.getApplication());
        // In Robolectric's CodecConfig the two numbers are the input and output buffer sizes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        encoderFormat = format;
                    }
                }));
    }

    @After
    public void tearDown() {
        // The bad-file test never calls open, so it has no surface to destroy.
        if (renderLooper != null) {
            TestSupport.destroySurface(editor);
        }
    }

    // Opens the editor on project R1 with a video clip of this length (none for 0) and gives it
    // its 1280x720 surface
    private void open(int clipLength) throws Exception {
        JSONObject project = TestSupport.projectJson("R1", "Render", "2024", 0);
        if (clipLength > 0) {
            String path = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/clip.mp4";
            TestSupport.addVideoFile(path, clipLength);
            project.getJSONArray("video_clips").put(TestSupport.clipJson(path, "VIDEO", 0, 0, clipLength));
        }
        editor = TestSupport.openEditor(project);
        // The returned looper is the one each frame is stepped on.
        renderLooper = TestSupport.createSurface(editor, 1280, 720);
    }

    // Clicks render and picks a size: 0 = 1080p, 1 = 720p, 2 = 480p, 3 = 360p
    private void startRender(int sizeIndex) {
        editor.findViewById(R.id.btnRender).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sizeIndex, sizeIndex);
        // One frame so the render gets under way before the caller checks anything.
        TestSupport.frame(renderLooper);
    }

    private void renderToEnd() {
        // Capped at 300 frames and stops as soon as rendering ends. The idle that follows runs any
        // work still queued before the result layout is checked.
        for (int i = 0; i < 300 && EditorWindow.isRendering; i++) {
            TestSupport.frame(renderLooper);
        }
        shadowOf(renderLooper).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lytRenderResult).getVisibility());
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    private String message(AlertDialog dialog) {
        // AlertDialog shows its message in the TextView with the framework id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Answers the latest cancel prompt with which (a DialogInterface.BUTTON_ value)
    private void answerCancelPrompt(int which) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(CANCEL_PROMPT, message(prompt));
        prompt.getButton(which).performClick();
        // The dialog's answer waits for its layout pass, at the next vsync
        TestSupport.frame(renderLooper);
    }

    private File output() {
        // Named after the project ID, R1.
        return new File(MediaUtils.renderedDir, "R1.mp4");
    }

    private boolean encoderStopped() {
        // The encoder stop is detected from the "AndroMediaRecorder" log tag containing "STOPING
        // ENCODER", spelled as it is logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroMediaRecorder")) {
            if (item.msg.contains("STOPING ENCODER")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void renderOfAnEmptyProjectSaysSoAndRendersNothing() throws Exception {
        open(0);
        editor.findViewById(R.id.btnRender).performClick();
        // Drains the looper so the empty-project dialog is showing.
        shadowOf(renderLooper).idle();

        assertEquals("Your project seems empty, let's be more creative !", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(EditorWindow.isRendering);
        assertEquals(View.GONE, visibility(R.id.lytRender));
        // With nothing to render, the encoder was never configured.
        assertNull("no encoder was made", encoderFormat);
        assertFalse(output().exists());
    }

    @Test
    public void renderEncodesAtTheChosenSizeAndShowsTheResult() throws Exception {
        open(1000);
        // Index 2 is 480p, which the encoder receives as 858x480.
        startRender(2);
        assertEquals(View.VISIBLE, visibility(R.id.lytRender));
        assertEquals(858, encoderFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, encoderFormat.getInteger(MediaFormat.KEY_HEIGHT));

        ProgressBar progress = editor.findViewById(R.id.prgRender);
        ArrayList<Integer> seen = new ArrayList<>();
        // Samples the progress bar once per frame until rendering ends.
        for (int i = 0; i < 300 && EditorWindow.isRendering; i++) {
            TestSupport.frame(renderLooper);
            seen.add(progress.getProgress());
        }
        shadowOf(renderLooper).idle();
        for (int i = 1; i < seen.size(); i++) {
            assertTrue("progress never falls", seen.get(i) >= seen.get(i - 1));
        }
        // For a 1000 ms clip, the sample taken halfway through the frames lies between 30 and 70.
        assertTrue("progress rises with the playback", seen.get(seen.size() / 2) > 30 && seen.get(seen.size() / 2) < 70);
        assertTrue(seen.get(seen.size() - 1) >= 95);

        assertEquals(View.VISIBLE, visibility(R.id.lytRenderResult));
        assertEquals(View.INVISIBLE, visibility(R.id.lytEditor));
        assertNotNull(((ImageView) editor.findViewById(R.id.imgRenderResultThumb)).getDrawable());
        assertTrue("written through the muxer", output().exists());
        // The text is matched character for character, including "Fame Size" and the platform line
        // separator. The 1000 ms clip shows as 00:01 at 30 FPS.
        assertEquals("Fame Size : 858X480 File Size : " + MediaUtils.formatFileSize(output().length())
                        + System.getProperty("line.separator") + "Duration : 00:01 @ 30 FPS",
                ((TextView) editor.findViewById(R.id.txtRenderResultInfo)).getText().toString());
        assertTrue(encoderStopped());
    }

    // No keeps rendering; Yes on the button returns to the editor, Yes on back closes it
    @Test
    public void cancelAsksThenStopsTheEncoder() throws Exception {
        // A 2000 ms clip is long enough to still be rendering after the extra frame and the first
        // prompt.
        open(2000);
        startRender(1);
        TestSupport.frame(renderLooper);

        editor.findViewById(R.id.btnCancelRender).performClick();
        // Answering no leaves the render running and the encoder untouched.
        answerCancelPrompt(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(EditorWindow.isRendering);
        assertEquals(View.VISIBLE, visibility(R.id.lytRender));
        assertFalse(encoderStopped());

        editor.findViewById(R.id.btnCancelRender).performClick();
        answerCancelPrompt(DialogInterface.BUTTON_POSITIVE);
        assertFalse(EditorWindow.isRendering);
        assertTrue(encoderStopped());
        assertEquals(View.VISIBLE, visibility(R.id.lytEditor));
        assertEquals(View.GONE, visibility(R.id.lytRender));
        assertEquals(View.GONE, visibility(R.id.lytRenderResult));

        // Clears the log so encoderStopped only sees what the second render logs.
        ShadowLog.clear();
        startRender(1);
        // Back during rendering raises the same cancel prompt; answering yes there finishes the
        // activity.
        editor.onBackPressed();
        answerCancelPrompt(DialogInterface.BUTTON_POSITIVE);
        assertFalse(EditorWindow.isRendering);
        assertTrue(encoderStopped());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void resultScreenPlaysSharesSavesAndGoesBack() throws Exception {
        // A short 300 ms clip at 360p, so renderToEnd finishes well within its frame cap.
        open(300);
        startRender(3);
        renderToEnd();
        String path = output().getPath();
        ShadowActivity activity = shadowOf(editor);

        editor.findViewById(R.id.btnRenderResultPlay).performClick();
        // Plays the file with ACTION_VIEW, using its path parsed as a Uri and type video/mp4.
        Intent play = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(path), play.getData());
        assertEquals("video/mp4", play.getType());

        editor.findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser started for result with request code 10; the SEND intent
        // rides in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        assertEquals(10, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.parse(path), share.getParcelableExtra(Intent.EXTRA_STREAM));

        editor.findViewById(R.id.btnBackToProject).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.lytEditor));
        assertEquals(View.GONE, visibility(R.id.lytRenderResult));

        // The device's DCIM folder
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // Created so that saving has a folder to copy into.
        dcim.mkdirs();
        // Going back to the project closed the result screen, so a second render is needed before
        // saving.
        startRender(3);
        renderToEnd();
        editor.findViewById(R.id.btnSaveToGallery).performClick();
        // Saved under the same file name as the render.
        assertTrue(new File(dcim, "R1.mp4").exists());
        assertEquals(View.VISIBLE, visibility(R.id.lytEditor));
        assertEquals(View.GONE, visibility(R.id.lytRenderResult));
    }

    // Back while rendering is in cancelAsksThenStopsTheEncoder
    @Test
    public void backClosesTheResultThenCropThenEditingThenTheEditor() throws Exception {
        open(300);
        startRender(3);
        renderToEnd();

        editor.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.lytRenderResult));
        assertEquals(View.VISIBLE, visibility(R.id.lytEditor));

        // A clip must be selected before crop mode can be entered.
        editor.project.videoClips.get(0).view.performClick();
        editor.findViewById(R.id.btnCrop).performClick();
        assertTrue(editor.timeline.isCropping);

        editor.onBackPressed();
        assertFalse(editor.timeline.isCropping);
        assertTrue(editor.timeline.isEditing);

        editor.onBackPressed();
        assertFalse(editor.timeline.isEditing);
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    // A project file that fails to parse closes the editor before it can be saved over
    @Test
    public void aProjectFileThatFailsToParseClosesTheEditorAndIsKept() throws Exception {
        File file = TestSupport.writeProject(TestSupport.projectJson("R1", "Render", "2024", 0));
        // Overwrites the valid project with JSON that lacks its closing brace.
        MediaUtils.writeTextFile(null, file.getPath(), "{\"projectID\": \"R1\"");

        editor = Robolectric.buildActivity(EditorWindow.class, new Intent().putExtra("projectPath", file.getPath())).setup().get();

        assertTrue(editor.isFinishing());
        assertEquals("This project can't be opened", ShadowToast.getTextOfLatestToast());
        // The broken text is still on disk, so the editor did not save over it.
        assertEquals("{\"projectID\": \"R1\"", MediaUtils.readTextFile(null, file.getPath()));
    }
}
