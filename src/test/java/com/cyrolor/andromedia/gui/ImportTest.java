package com.cyrolor.andromedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportTest {

    private EditorWindow editor;
    private File projectFile;

    @Before
    public void setUp() throws Exception {
        long t0 = System.currentTimeMillis();
        MediaUtils.init(RuntimeEnvironment.getApplication());
        projectFile = TestSupport.writeProject(TestSupport.projectJson("P1", "Import", "01.01.2024", 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorWindow.class).putExtra("projectPath", projectFile.getPath());
        editor = Robolectric.buildActivity(EditorWindow.class, intent).setup().visible().get();
        System.out.println("editor ms " + (System.currentTimeMillis() - t0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add Media, then the media type at index; returns the started import window. */
    private <T extends Activity> T openImport(int index, Class<T> window) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.btnAddMediaFile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(index, started.requestCode);
        assertEquals(window.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(window, started.intent).setup().visible().get();
    }

    private static void waitFor(Runnable check) throws InterruptedException {
        for (int i = 0; ; i++) {
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i == 200) throw e;
                Thread.sleep(10);
            }
        }
    }

    private static void touch(View view, int action, float rawX) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, 10, 0);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void videoJob() throws Exception {
        String path = "/sdcard/Movies/beach.mp4";
        long t0 = System.currentTimeMillis();
        TestSupport.addVideoFile(path, 10000);
        System.out.println("addVideoFile ms " + (System.currentTimeMillis() - t0));
        TestSupport.addToMediaStore(MediaUtils.MediaType.VIDEO, path);

        editor.findViewById(R.id.btnAddMediaFile).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);

        final ImportVideoWindow window = openImport(0, ImportVideoWindow.class);
        System.out.println("open ms " + (System.currentTimeMillis() - t0));
        final AbsListView grid = (AbsListView) window.findViewById(R.id.grdSelectVideos);
        final View next = window.findViewById(R.id.btnImportVideoNext);
        assertEquals(1, grid.getCount());
        waitFor(new Runnable() { public void run() {
            assertNotNull(((MediaItem) grid.getItemAtPosition(0)).fileInfo.thumbnails);
        }});
        System.out.println("loaded ms " + (System.currentTimeMillis() - t0));
        System.out.println("grid child " + grid.getChildCount() + " text " + ((TextView) grid.getChildAt(0).findViewById(R.id.txtVideoInfo)).getText());
        assertFalse(next.isEnabled());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(next.isEnabled());
        next.performClick();
        idle();
        AbsListView trimList = (AbsListView) window.findViewById(R.id.lstTrimVideos);
        View row = trimList.getChildAt(0);
        System.out.println("rows " + trimList.getChildCount() + " dur " + ((TextView) row.findViewById(R.id.txtDuration)).getText());
        touch(row.findViewById(R.id.lytClipTrimmer), MotionEvent.ACTION_DOWN, 5);
        ShadowVideoView video = shadowOf(window.videoPreview);
        System.out.println("video path " + video.getVideoPath());
        video.setDuration(10000);
        video.getOnPreparedListener().onPrepared(null);
        window.playButton.performClick();
        assertTrue(window.videoPreview.isPlaying());
        window.videoPreview.seekTo(5000);
        Thread.sleep(100);
        idle();
        View peek = row.findViewById(R.id.imgPeek);
        System.out.println("peek " + ((RelativeLayout.LayoutParams) peek.getLayoutParams()).leftMargin + " vis " + peek.getVisibility() + " trimmer " + row.findViewById(R.id.frmTrimmer).getMeasuredWidth());
        window.pauseButton.performClick();
        assertFalse(window.videoPreview.isPlaying());
        View left = row.findViewById(R.id.imgLeftTrim);
        int[] loc = new int[2];
        left.getLocationOnScreen(loc);
        System.out.println("left at " + loc[0] + " w " + left.getWidth());
        touch(left, MotionEvent.ACTION_DOWN, loc[0]);
        touch(left, MotionEvent.ACTION_MOVE, loc[0] + 100);
        touch(left, MotionEvent.ACTION_UP, loc[0] + 100);
        MediaItem item = (MediaItem) trimList.getItemAtPosition(0);
        System.out.println("index " + item.index + " type " + item.type);
        View right = row.findViewById(R.id.imgRightTrim);
        right.getLocationOnScreen(loc);
        touch(right, MotionEvent.ACTION_DOWN, loc[0]);
        touch(right, MotionEvent.ACTION_MOVE, loc[0] - 100);
        touch(right, MotionEvent.ACTION_UP, loc[0] - 100);
        System.out.println("index " + item.index + " type " + item.type + " " + ((TextView) row.findViewById(R.id.txtDuration)).getText());
        next.performClick();
        ShadowActivity shadow = shadowOf(window);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(editor).receiveResult(new Intent(editor, ImportVideoWindow.class), shadow.getResultCode(), shadow.getResultIntent());
        idle();
        assertEquals(1, editor.project.videoClips.size());
        System.out.println(MediaUtils.readTextFile(editor, projectFile.getPath()));
    }
}
