/*
 * Drives the editor's Add Media flow under Robolectric for the video, photo and audio import
 * windows. Each test opens an editor on a project JSON and grants storage permissions. It picks a
 * media type from the dialog, where the index is also the expected request code (0 video, 1 photo,
 * 2 audio), builds the started window from its intent, and hands the finished window's result back
 * to the editor. Thumbnails and markers are updated from background threads that post to the main
 * looper, so checks that depend on them go through waitFor, which idles and retries. Trim handles
 * are moved by touch events dispatched at screen coordinates, and results are read from the
 * adapters' MediaItem fields, the editor's project and the saved project file.
 */
package com.cyrolor.andromedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.adapter.AudioClipAdapter;
import com.cyrolor.andromedia.adapter.PhotoGridAdapter;
import com.cyrolor.andromedia.adapter.VideoGridAdapter;
import com.cyrolor.andromedia.adapter.VideoTrimAdapter;
import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.common.MediaFileInfo;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.common.VideoClipThumbInfo;
import com.cyrolor.andromedia.common.jniAccess;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The video, photo and audio imports from the editor's Add Media button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportTest {

    /**
     * setUp registers this file as a 10000 ms video before every test, and many expected values
     * below (durations, "00:10", seek times) are derived from that length.
     */
    private static final String VIDEO = "/sdcard/Movies/beach.mp4";
    private static final String SONG = "/sdcard/Music/song.mp3";

    /**
     * Set by openEditor; openImport, deliver and the tests read it, so each test must call
     * openEditor before any of them.
     */
    private EditorWindow editor;

    @Before
    public void setUp() {
        MediaUtils.init(RuntimeEnvironment.getApplication());
        // This only registers the file; it reaches the import grids only after a test also adds it
        // to the media store with addToMediaStore.
        TestSupport.addVideoFile(VIDEO, 10000);
    }

    /**
     * With no arguments the project's video_clips array is empty, which
     * audioIsNotAddedToAProjectWithoutPictures relies on; clips keep their argument order.
     */
    private void openEditor(JSONObject... videoClips) throws Exception {
        JSONArray clips = new JSONArray();
        for (JSONObject clip : videoClips) {
            clips.put(clip);
        }
        // The project is "P1", named "Import", with duration 0; the video_clips key is replaced by
        // the array built above.
        editor = TestSupport.openEditor(TestSupport.projectJson("P1", "Import", "01.01.2024", 0).put("video_clips", clips));
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; work that a background thread
        // posts later is not run, which is why waitFor loops around this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add Media with the permissions granted, then the media type at index. */
    private <T extends Activity> T openImport(int index, Class<T> window) {
        // With both permissions granted, the Add Media click goes straight to the media-type
        // dialog; without them the click requests READ_EXTERNAL_STORAGE, as the first video test
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.btnAddMediaFile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // The editor starts the chosen window for a result with the list index as its request
        // code, so choosing index 2 must give request code 2.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(index, started.requestCode);
        // visible() attaches and lays out the window, which the tests need for grid children,
        // measured widths and on-screen locations.
        return Robolectric.buildActivity(window, started.intent).setup().visible().get();
    }

    /** Hands the finished window's result back to the editor. */
    private void deliver(Activity window) {
        // The window must have finished itself; the result code and intent it set are passed on
        // unchanged, and an intent naming the window's class stands for the request.
        assertTrue(window.isFinishing());
        shadowOf(editor).receiveResult(new Intent(editor, window.getClass()), shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        idle();
    }

    /** Runs the main looper until check passes, while the background threads post to it. */
    private static void waitFor(Runnable check) throws InterruptedException {
        // Tries at most 301 times with 10 ms sleeps, roughly three seconds, then rethrows the last
        // failure; only AssertionError is retried, and any other exception fails at once.
        for (int i = 0; ; i++) {
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i == 300) throw e;
                Thread.sleep(10);
            }
        }
    }

    /** Sends the touch to the window at (x, y) on the screen, so the framework picks the view that gets it. */
    private static void touch(View window, int action, float x, float y) {
        // The event has down time 0 and meta state 0. Dispatching it on the root view lets the
        // framework's hit-testing choose the target child, so a touch outside the intended view
        // goes elsewhere.
        window.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /** Puts a finger on the handle and moves it by each dx in turn, then lifts it. */
    private static void drag(View handle, int... moves) {
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        View window = handle.getRootView();
        // The finger goes at the handle's left edge and vertical middle; each dx is an offset from
        // that start point, not from the previous move.
        float y = at[1] + handle.getHeight() / 2f;
        touch(window, MotionEvent.ACTION_DOWN, at[0], y);
        for (int dx : moves) {
            touch(window, MotionEvent.ACTION_MOVE, at[0] + dx, y);
        }
        // The finger lifts where the last move left it, so moves must not be empty or the index -1
        // throws.
        touch(window, MotionEvent.ACTION_UP, at[0] + moves[moves.length - 1], y);
    }

    private static MediaItem item(AbsListView list, int position) {
        return (MediaItem) list.getItemAtPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The layout parameters must be RelativeLayout's; the tests read the play marker's position
     * and the cut widths from these margins.
     */
    private static int leftMargin(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    /** Opens the video import, chooses the device's one video and goes on to the trim list. */
    private ImportVideoWindow openTrimList() throws Exception {
        // Once in the media store, the video is the only cell in the video grid.
        TestSupport.addToMediaStore(MediaUtils.MediaType.VIDEO, VIDEO);
        ImportVideoWindow window = openImport(0, ImportVideoWindow.class);
        AbsListView grid = (AbsListView) window.findViewById(R.id.grdSelectVideos);
        View next = window.findViewById(R.id.btnImportVideoNext);
        // The thumbnail is loaded in the background, so the first cell has no drawable until that
        // work posts back.
        waitFor(() -> assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.imgPhotoThumb)).getDrawable()));
        // 10000 ms is formatted as "00:10".
        assertEquals("00:10", text(grid.getChildAt(0), R.id.txtVideoInfo));

        // Taps toggle; NEXT needs a chosen video
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Three taps choose the video, clear it and choose it again: after the second, NEXT is
        // disabled; after the third it works.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertFalse(next.isEnabled());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        next.performClick();
        // Idling lets the trim list fill with the chosen video before the caller reads its rows.
        idle();
        return window;
    }

    @Test
    public void videoImport_chosenClipsGoOnTheTimelineWithTheirCuts() throws Exception {
        openEditor();
        editor.findViewById(R.id.btnAddMediaFile).performClick();
        // No grant was given yet, so this click only requests READ_EXTERNAL_STORAGE as the first
        // permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);

        ImportVideoWindow window = openTrimList();
        AbsListView trimList = (AbsListView) window.findViewById(R.id.lstTrimVideos);
        View row = trimList.getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.imgVideoThumbStrip)).getDrawable());
        assertEquals("00:10", text(row, R.id.txtDuration));

        // Tapping the row loads its clip into the preview, which plays and pauses with the marker
        int half = row.findViewById(R.id.frmTrimmer).getMeasuredWidth() / 2;
        int[] at = new int[2];
        row.findViewById(R.id.frmTrimmer).getLocationOnScreen(at);
        touch(window.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + half, at[1] + 5);
        ShadowVideoView preview = shadowOf(window.videoPreview);
        assertEquals(VIDEO, preview.getVideoPath());
        // The shadow VideoView has no duration of its own; setting 10000 ms and firing the
        // prepared callback makes play and seek work.
        preview.setDuration(10000);
        preview.getOnPreparedListener().onPrepared(null);
        window.playButton.performClick();
        assertTrue(window.videoPreview.isPlaying());
        // 5000 of 10000 ms is halfway, so the marker's left margin must reach half the trimmer
        // width, for example 300 px on a 600 px trimmer.
        window.videoPreview.seekTo(5000);
        waitFor(() -> assertEquals(half, leftMargin(row.findViewById(R.id.imgPeek))));
        window.pauseButton.performClick();
        assertFalse(window.videoPreview.isPlaying());

        // Dragging the left handle 100 px right and the right handle 100 px left must give both a
        // positive cut.
        drag(row.findViewById(R.id.imgLeftTrim), 100);
        drag(row.findViewById(R.id.imgRightTrim), -100);
        // After the trim drags the play button is still the one shown.
        assertEquals(View.VISIBLE, window.playButton.getVisibility());
        MediaItem chosen = item(trimList, 0);
        assertTrue(chosen.leftTrim > 0 && chosen.rightTrim > 0);
        // The kept length is the full length minus both cuts, for example 10000 - 1500 - 2000 =
        // 6500 ms, shown through formatTime.
        assertEquals(MediaUtils.formatTime(10000 - chosen.leftTrim - chosen.rightTrim), text(row, R.id.txtDuration));

        // NEXT finishes the window with the trimmed clip, which deliver hands to the editor.
        window.findViewById(R.id.btnImportVideoNext).performClick();
        deliver(window);
        ClipItem clip = editor.project.videoClips.get(0);
        assertEquals(VIDEO, clip.path);
        // The editor keeps the cuts as the clip's marginLeft and marginRight, while the saved file
        // below uses the keys leftTrim and rightTrim.
        assertEquals(chosen.leftTrim, clip.marginLeft);
        assertEquals(chosen.rightTrim, clip.marginRight);
        JSONObject saved = new JSONObject(MediaUtils.readTextFile(editor, editor.projectPath)).getJSONArray("video_clips").getJSONObject(0);
        assertEquals(chosen.leftTrim, saved.getInt("leftTrim"));
        assertEquals(chosen.rightTrim, saved.getInt("rightTrim"));
    }

    @Test
    public void photoImport_chosenPhotosBecomeImageClipsInTheOrderChosen() throws Exception {
        // Real 64 x 48 image files are written under the app's external files folder so that their
        // thumbnails can be decoded.
        String[] photos = {RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/DCIM/a.png",
                RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/DCIM/b.png"};
        for (String photo : photos) {
            TestSupport.writeImageFile(new File(photo), 64, 48);
            TestSupport.addToMediaStore(MediaUtils.MediaType.IMAGE, photo);
        }
        openEditor();
        ImportPhotoWindow window = openImport(1, ImportPhotoWindow.class);
        AbsListView grid = (AbsListView) window.findViewById(R.id.grdSelectPhotos);
        View importButton = window.findViewById(R.id.btnImportPhoto);
        // The second cell's thumbnail is waited for, because the checks below use both cells.
        waitFor(() -> assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.imgPhotoThumb)).getDrawable()));

        // Import stays disabled until a photo is chosen and is disabled again when the only choice
        // is cleared.
        assertFalse(importButton.isEnabled());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(importButton.isEnabled());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertFalse(importButton.isEnabled());
        // b is chosen before a, so the expected order is b then a, the reverse of grid order.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        importButton.performClick();

        deliver(window);
        // Both photos become clips in the order chosen, and their clip type is IMAGE.
        assertEquals(2, editor.project.videoClips.size());
        assertEquals(photos[1], editor.project.videoClips.get(0).path);
        assertEquals(photos[0], editor.project.videoClips.get(1).path);
        assertEquals(MediaUtils.MediaType.IMAGE, editor.project.videoClips.get(0).clipType);
    }

    @Test
    public void audioImport_trimmedAudioGoesOnTheAudioTrack() throws Exception {
        TestSupport.addAudioFile(SONG, 60000);
        TestSupport.addToMediaStore(MediaUtils.MediaType.AUDIO, SONG);
        TestSupport.addAudioFile("/sdcard/Music/other.mp3", 30000);
        TestSupport.addToMediaStore(MediaUtils.MediaType.AUDIO, "/sdcard/Music/other.mp3");
        // One 10-second video clip is on the project; the test below shows that audio is not added
        // to a project without one.
        openEditor(TestSupport.clipJson(VIDEO, "VIDEO", 0, 0, 10000));
        ImportAudioWindow window = openImport(2, ImportAudioWindow.class);
        AbsListView list = (AbsListView) window.findViewById(R.id.lstSelectAudios);
        View importButton = window.findViewById(R.id.btnImportAudio);
        assertFalse(importButton.isEnabled());
        // Choosing another file lets the last one's player go
        list.performItemClick(list.getChildAt(1), 1, 1);
        MediaPlayer other = ((AudioClipAdapter) list.getAdapter()).player;
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // Choosing another row moves the previous player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(other).getState());
        assertTrue(importButton.isEnabled());

        // Play runs the marker along the trimmer, a second tap pauses
        View row = list.getChildAt(0);
        ImageView play = (ImageView) row.findViewById(R.id.btnPlayAudio);
        View peek = row.findViewById(R.id.imgPeek);
        play.performClick();
        // Advancing the main looper's clock 30 s is half of the 60 s song, so the marker must
        // reach at least half the trimmer width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        int half = row.findViewById(R.id.frmTrimmer).getMeasuredWidth() / 2;
        waitFor(() -> assertTrue(leftMargin(peek) >= half));
        // A second tap pauses: the marker is hidden and the button goes back to the play overlay.
        play.performClick();
        assertEquals(View.GONE, peek.getVisibility());
        assertEquals(R.drawable.img_playoverlay, shadowOf(play.getDrawable()).getCreatedFromResId());

        drag(row.findViewById(R.id.imgLeftTrim), 100);
        drag(row.findViewById(R.id.imgRightTrim), -100);
        MediaItem chosen = item(list, 0);
        assertTrue(chosen.leftTrim > 0 && chosen.rightTrim > 0);
        // Here the full length is 60000 ms, so with cuts of 3000 and 4000 ms the row would show
        // formatTime(53000).
        assertEquals(MediaUtils.formatTime(60000 - chosen.leftTrim - chosen.rightTrim), text(row, R.id.txtDuration));

        // A tap on the kept part while playing seeks there and plays on, also at a time short of
        // the length of the end cut
        drag(row.findViewById(R.id.imgRightTrim), -60);
        View kept = row.findViewById(R.id.lytClipTrimmer);
        int[] at = new int[2];
        kept.getLocationOnScreen(at);
        // The tap lands 10 px inside the kept part, just past the left handle's width, and at the
        // part's vertical middle.
        float x = at[0] + row.findViewById(R.id.imgLeftTrim).getWidth() + 10, y = at[1] + kept.getHeight() / 2f;
        play.performClick();
        touch(row.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(row.getRootView(), MotionEvent.ACTION_UP, x, y);
        // The tap seeks and keeps playing, so the pause overlay is shown.
        assertEquals(R.drawable.img_pauseoverlay, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Pauses again before importing.
        play.performClick();

        importButton.performClick();
        deliver(window);
        AudioClip clip = editor.project.audioClips.get(0);
        assertEquals(SONG, clip.path);
        assertEquals(chosen.leftTrim, clip.marginLeft);
        assertEquals(chosen.rightTrim, clip.marginRight);
    }

    @Test
    public void audioIsNotAddedToAProjectWithoutPictures() throws Exception {
        TestSupport.addAudioFile(SONG, 60000);
        TestSupport.addToMediaStore(MediaUtils.MediaType.AUDIO, SONG);
        openEditor();
        ImportAudioWindow window = openImport(2, ImportAudioWindow.class);
        AbsListView list = (AbsListView) window.findViewById(R.id.lstSelectAudios);
        list.performItemClick(list.getChildAt(0), 0, 0);
        window.findViewById(R.id.btnImportAudio).performClick();
        deliver(window);
        assertEquals(0, editor.project.audioClips.size());
    }

    @Test
    public void trimHandlesStopAtTheirLimits() throws Exception {
        openEditor();
        View row = ((AbsListView) openTrimList().findViewById(R.id.lstTrimVideos)).getChildAt(0);
        MediaItem chosen = (MediaItem) ((AbsListView) row.getParent()).getItemAtPosition(0);
        View left = row.findViewById(R.id.imgLeftTrim);
        View right = row.findViewById(R.id.imgRightTrim);
        RelativeLayout.LayoutParams cut = (RelativeLayout.LayoutParams) row.findViewById(R.id.lytClipTrimmer).getLayoutParams();
        // The pinned cut width: trimmer width minus three handle widths minus 3 dp. At xhdpi 3 dp
        // is 6 px, so a 600 px trimmer with 30 px handles gives 600 - 90 - 6 = 504 px.
        int limit = row.findViewById(R.id.frmTrimmer).getMeasuredWidth() - 3 * left.getWidth() - (int) MediaUtils.dpToPx(3, editor);

        // Past the right end the left handle is pinned short of the right one, and the drag ends
        drag(left, 2000, 2000, 0);
        assertTrue(chosen.leftTrimPinned);
        assertEquals(limit, cut.leftMargin);
        assertEquals(10000, chosen.leftTrim);

        // Past the left end it goes back to no cut
        drag(left, -2000, -2000, 500);
        assertEquals(0, cut.leftMargin);
        assertEquals(0, chosen.leftTrim);

        // The right handle mirrors it
        drag(right, -2000, -2000, 0);
        assertTrue(chosen.rightTrimPinned);
        assertEquals(limit, cut.rightMargin);
    }

    @Test
    public void rightHandleShowsWhereTheKeptPartEnds() throws Exception {
        openEditor();
        ImportVideoWindow window = openTrimList();
        AbsListView trimList = (AbsListView) window.findViewById(R.id.lstTrimVideos);
        View right = trimList.getChildAt(0).findViewById(R.id.imgRightTrim);
        drag(right, -100);
        MediaItem chosen = item(trimList, 0);
        assertTrue(chosen.rightTrim > 0);

        // The clip was chosen by this handle: the loaded preview goes to the end cut
        shadowOf(window.videoPreview).getOnPreparedListener().onPrepared(null);
        assertEquals(10000 - chosen.rightTrim, window.videoPreview.getCurrentPosition());
        // So does a press on the handle
        window.videoPreview.seekTo(0);
        int[] at = new int[2];
        right.getLocationOnScreen(at);
        touch(right.getRootView(), MotionEvent.ACTION_DOWN, at[0], at[1] + right.getHeight() / 2f);
        assertEquals(10000 - chosen.rightTrim, window.videoPreview.getCurrentPosition());
    }

    /** A grid clip of any kind, as the media query gives it. */
    private static MediaItem clip(boolean selected, Bitmap thumbnail) {
        MediaItem clip = new MediaItem();
        clip.selected = selected;
        clip.thumbnail = thumbnail;
        clip.fileInfo = new MediaFileInfo();
        return clip;
    }

    /** Gives the grid new clips in place of its own, and checks that each cell shows its position's clip. */
    private static void replaceClips(AbsListView grid, ArrayList<MediaItem> list, MediaItem... clips) {
        // The adapter's own list is changed in place, and the adapter is told about it, instead of
        // a new adapter being set.
        list.clear();
        list.addAll(Arrays.asList(clips));
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        idle();
        for (int i = 0; i < clips.length; i++) {
            // The selection overlay must be visible exactly for chosen clips, and a cell must have
            // a drawable exactly when its clip has a thumbnail.
            assertEquals(clips[i].selected ? View.VISIBLE : View.GONE, grid.getChildAt(i).findViewById(R.id.lytSelected).getVisibility());
            assertEquals(clips[i].thumbnail == null, ((ImageView) grid.getChildAt(i).findViewById(R.id.imgPhotoThumb)).getDrawable() == null);
        }
    }

    @Test
    public void windowsOpenOnAnEmptyMediaStoreAndGridsShowTheClipsGiven() throws Exception {
        openEditor();
        // With nothing in the media store the audio list has no rows.
        assertEquals(0, ((AbsListView) openImport(2, ImportAudioWindow.class).findViewById(R.id.lstSelectAudios)).getCount());
        ImportVideoWindow videoWindow = openImport(0, ImportVideoWindow.class);
        ((AbsListView) videoWindow.findViewById(R.id.lstTrimVideos)).setAdapter(new VideoTrimAdapter(videoWindow));
        AbsListView videoGrid = (AbsListView) videoWindow.findViewById(R.id.grdSelectVideos);
        AbsListView photoGrid = (AbsListView) openImport(1, ImportPhotoWindow.class).findViewById(R.id.grdSelectPhotos);
        assertEquals(0, videoGrid.getCount() + photoGrid.getCount());

        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (AbsListView grid : new AbsListView[]{videoGrid, photoGrid}) {
            // Each grid's adapter exposes its clips list, which replaceClips fills.
            ArrayList<MediaItem> list = grid == videoGrid ? ((VideoGridAdapter) grid.getAdapter()).clips : ((PhotoGridAdapter) grid.getAdapter()).clips;
            replaceClips(grid, list, clip(true, thumbnail), clip(false, thumbnail));
            // The second set starts with a clip without a thumbnail in a cell that first showed
            // one, so the cell must drop the old image.
            replaceClips(grid, list, clip(false, null), clip(true, thumbnail), clip(false, thumbnail));
        }
    }

    @Test
    public void unreadableFilesGiveNullAndAreNotOffered() throws Exception {
        String broken = "/sdcard/Movies/broken.mp4";
        // A path that was never registered gives null from both native calls.
        assertNull(jniAccess.nativeGetMediaFileInfo(broken, 4));
        assertNull(jniAccess.nativeGetVideoFileThumbs(broken));

        // Four thumbnails are requested. For 10 s the counts work out to 30 video frames and 44100
        // audio frames per second.
        MediaFileInfo info = jniAccess.nativeGetMediaFileInfo(VIDEO, 4);
        assertEquals(10000, info.duration);
        assertEquals(300, info.videoFrameCount);
        assertEquals(441000, info.audioFrameCount);
        assertEquals(4, info.thumbnails.length);
        assertNotNull(info.thumbnails[3]);
        VideoClipThumbInfo thumbs = jniAccess.nativeGetVideoFileThumbs(VIDEO);
        // The strip has 11 thumbs, and the timestamp of the last one equals the 10000 ms length.
        assertEquals(11, thumbs.thumbs.length);
        assertEquals(10000, thumbs.timeStamps[10]);

        // The broken path is in the media store but is not offered: the grid shows only VIDEO.
        TestSupport.addToMediaStore(MediaUtils.MediaType.VIDEO, broken);
        TestSupport.addToMediaStore(MediaUtils.MediaType.VIDEO, VIDEO);
        openEditor();
        AbsListView grid = (AbsListView) openImport(0, ImportVideoWindow.class).findViewById(R.id.grdSelectVideos);
        assertEquals(1, grid.getCount());
        assertEquals(VIDEO, item(grid, 0).dataPath);
    }
}
