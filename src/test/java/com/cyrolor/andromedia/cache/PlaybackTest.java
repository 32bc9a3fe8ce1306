package com.cyrolor.andromedia.cache;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.clip.TimelineEditor;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

/**
 * The editor's preview playback, drawn by the editor's render thread on its surface. Each frame
 * moves the host's clock and real time on by FRAME ms: the players' end-cut threads poll in real
 * time and image clips count it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final int FRAME = 16;

    private String dir;
    private EditorWindow editor;
    private Looper render;

    @Before
    public void setUp() {
        MediaUtils.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        // A static, which a test that fails while playing would leave set
        PlaybackRenderer.playing = false;
    }

    @After
    public void tearDown() {
        TestSupport.destroySurface(editor);
    }

    private JSONObject video(String name, int length, int leftTrim, int rightTrim) throws Exception {
        TestSupport.addVideoFile(dir + "/" + name, length);
        return TestSupport.clipJson(dir + "/" + name, "VIDEO", leftTrim, rightTrim, length);
    }

    private JSONObject image(String name, int length, int leftTrim) throws Exception {
        TestSupport.writeImageFile(new File(dir, name), 64, 36);
        return TestSupport.clipJson(dir + "/" + name, "IMAGE", leftTrim, 0, length);
    }

    private JSONObject audio(String name, int length, int leftTrim, int rightTrim) throws Exception {
        TestSupport.addAudioFile(dir + "/" + name, length);
        return TestSupport.audioClipJson(dir + "/" + name, leftTrim, rightTrim, length);
    }

    // Opens the editor on a project of these clips (audio clips go to the audio track) and gives
    // it its surface, on which it shows its first frame
    private void open(JSONObject... clips) throws Exception {
        JSONObject project = TestSupport.projectJson("P" + clips.length, "Playback", "2024", 0);
        for (JSONObject clip : clips) {
            project.getJSONArray(clip.has("clipType") ? "video_clips" : "audio_clips").put(clip);
        }
        editor = TestSupport.openEditor(project);
        render = TestSupport.createSurface(editor, 320, 180);
        frame();
    }

    private void clickPlay() {
        editor.findViewById(R.id.btnPlay).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void frame() throws InterruptedException {
        TestSupport.frame(render);
        Thread.sleep(FRAME);
    }

    private void frames(int ms) throws InterruptedException {
        for (int i = 0; i < ms / FRAME; i++) {
            frame();
        }
    }

    private void playToEnd() throws InterruptedException {
        for (int i = 0; i < 500 && PlaybackRenderer.playing; i++) {
            frame();
        }
        assertFalse("playback ends by itself", PlaybackRenderer.playing);
    }

    private float volume(AudioClip clip) {
        return shadowOf(clip.renderer.mediaPlayer).getLeftVolume();
    }

    // The clips play in order from the playhead, the timeline follows, pause stops all,
    // and at the end the playhead returns to where play was pressed
    @Test
    public void playRunsTheClipsInOrderAndReturnsThePlayhead() throws Exception {
        open(video("v.mp4", 2000, 0, 0), image("i.png", 1000, 0), audio("a.mp3", 2500, 0, 0));
        ClipItem video = editor.project.videoClips.get(0);
        ClipItem image = editor.project.videoClips.get(1);
        AudioClip audio = editor.project.audioClips.get(0);

        clickPlay();
        frames(10 * FRAME);
        assertSame(video, PlaybackRenderer.currentVideo);
        assertTrue(video.videoLoader.mediaPlayer.isPlaying());
        assertTrue(audio.renderer.mediaPlayer.isPlaying());
        assertTrue("the timeline follows", TimelineEditor.playheadTime > 0);

        clickPlay();
        assertFalse(PlaybackRenderer.playing);
        assertFalse(video.videoLoader.mediaPlayer.isPlaying());
        assertFalse(audio.renderer.mediaPlayer.isPlaying());

        frame();
        float playhead = TimelineEditor.playheadTime;
        clickPlay();
        for (int i = 0; i < 200 && !image.imageLoader.running; i++) {
            frame();
        }
        assertNull("an image clip plays after the video", PlaybackRenderer.currentVideo);
        assertTrue(TimelineEditor.playheadTime >= 2000);
        assertTrue(audio.renderer.mediaPlayer.isPlaying());

        playToEnd();
        frame();
        assertEquals(playhead, TimelineEditor.playheadTime, 0);
        assertEquals("the preview returns too", (int) playhead, video.videoLoader.mediaPlayer.getCurrentPosition());
        assertFalse(audio.renderer.mediaPlayer.isPlaying());
    }

    // Dragging the timeline moves the playhead and the paused preview, within 0 and the
    // project's duration
    @Test
    public void scrollingMovesThePlayheadAndThePreview() throws Exception {
        open(video("a.mp4", 2500, 500, 0), video("b.mp4", 3000, 500, 500));
        ClipItem first = editor.project.videoClips.get(0);
        ClipItem second = editor.project.videoClips.get(1);
        HorizontalScrollView timeline = (HorizontalScrollView) editor.findViewById(R.id.scrSeekContainer);

        drag(timeline, 300, 260);
        // At 1 px a dp
        float time = timeline.getScrollX() / TimelineEditor.zoomFactor * 1000;
        assertTrue(time > 2000);
        assertEquals(time, TimelineEditor.playheadTime, 0);
        assertTrue(first.videoLoader.finished);
        assertEquals(500 + (int) time - 2000, second.videoLoader.mediaPlayer.getCurrentPosition());

        drag(timeline, 300, 0);
        assertEquals(4000, TimelineEditor.playheadTime, 0);
        assertTrue(second.videoLoader.finished);

        drag(timeline, 0, 300);
        assertEquals(0, TimelineEditor.playheadTime, 0);
        assertFalse(first.videoLoader.finished);
        assertEquals(500, first.videoLoader.mediaPlayer.getCurrentPosition());
    }

    // A finger down, moved to toX, and held there, so the timeline's touch listener sees the
    // scroll that the move made
    private void drag(View view, int fromX, int toX) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, 10, 0));
        frame();
    }

    // From the playhead at 0, a video and an audio clip start at their start cuts, stop at
    // their end cuts (the next clip plays on), and the audio keeps its volume and fades
    @Test
    public void playerRespectsCutsVolumeAndFades() throws Exception {
        JSONObject audioJson = audio("m.mp3", 5200, 500, 500).put("volume", 50)
                .put("volumeFadeIn", true).put("volumeFadeOut", true);
        open(video("c.mp4", 5700, 500, 500), video("d.mp4", 1000, 0, 0), audioJson);
        ClipItem video = editor.project.videoClips.get(0);
        AudioClip audio = editor.project.audioClips.get(0);

        clickPlay();
        frame();
        assertTrue(audio.renderer.mediaPlayer.isPlaying());
        assertBetween(500, video.videoLoader.mediaPlayer.getCurrentPosition(), 500 + FRAME);
        assertBetween(500, audio.renderer.mediaPlayer.getCurrentPosition(), 500 + FRAME);

        // The audio (4200 ms) fading in 496 ms into the clip at volume 50, full in the middle,
        // fading out 504 ms before its end cut
        frames(496);
        assertEquals(0.5f * 496 / 2000, volume(audio), 0.005);
        frames(1600);
        assertEquals(0.5f, volume(audio), 0.005);
        frames(1600);
        assertEquals(0.5f * 504 / 2000, volume(audio), 0.005);

        for (int i = 0; i < 60 && !audio.renderer.finished; i++) {
            frame();
        }
        assertBetween(4690, audio.renderer.mediaPlayer.getCurrentPosition(), 4700 + FRAME);
        assertFalse(audio.renderer.mediaPlayer.isPlaying());
        // The player thread may see the end cut up to a frame late
        for (int i = 0; i < 60 && PlaybackRenderer.currentVideo == video; i++) {
            frame();
        }
        assertBetween(5190, video.videoLoader.mediaPlayer.getCurrentPosition(), 5200 + 2 * FRAME);
        assertFalse(video.videoLoader.mediaPlayer.isPlaying());
        playToEnd();
    }

    private static void assertBetween(int min, int value, int max) {
        assertTrue(value + " not in " + min + ".." + max, value >= min && value <= max);
    }

    // An image clip cut at its start ends after its width on the timeline (here in about 100 ms
    // of real time, not 600), and the next clip follows
    @Test
    public void imageClipEndsAtItsClipWidth() throws Exception {
        open(image("s.png", 2000, 500), video("n.mp4", 2000, 0, 0));
        ClipItem image = editor.project.videoClips.get(0);
        ClipItem next = editor.project.videoClips.get(1);
        assertNotNull(image.imageLoader.sourceBitmap);

        editor.timeline.scrollToTime(1400, false);
        clickPlay();
        long start = System.currentTimeMillis();
        while (!image.imageLoader.finished && System.currentTimeMillis() - start < 400) {
            frame();
        }
        assertTrue(image.imageLoader.finished);
        frame();
        assertSame(next, PlaybackRenderer.currentVideo);
        clickPlay();
    }

    // At 60 fps (frames 16.7 ms apart) a playing image clip counts all the time that passes, not
    // 16 ms a frame: 1503 ms over 90 frames
    @Test
    public void imageClipCountsTheWholeFrameTime() throws Exception {
        open(image("t.png", 2000, 0));
        ClipItem image = editor.project.videoClips.get(0);

        clickPlay();
        frames(5 * FRAME);
        TestSupport.frame(render);
        int counted = image.imageLoader.getElapsedMillis();
        long from = System.nanoTime();
        for (int i = 1; i <= 90; i++) {
            for (long left; (left = from + i * 16700000L - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(left);
            }
            TestSupport.frame(render);
        }
        counted = image.imageLoader.getElapsedMillis() - counted;
        assertTrue(counted + " ms", counted >= 1503);
        clickPlay();
    }

    // Seeking shows only the layers of the clip under the playhead, and each clip takes the
    // rotation it was saved with
    @Test
    public void seekShowsTheClipAtThePlayheadWithItsRotation() throws Exception {
        open(video("x.mp4", 2000, 0, 0), image("y.png", 1000, 0).put("rotation", 90.0),
                video("z.mp4", 2000, 0, 0).put("rotation", 180.0));
        ClipItem image = editor.project.videoClips.get(1);
        ClipItem last = editor.project.videoClips.get(2);

        // From the clip's first millisecond
        editor.previewPlayer.seek(2000);
        assertEquals(View.VISIBLE, image.stickerLayer.getVisibility());
        assertEquals(View.GONE, editor.project.videoClips.get(0).stickerLayer.getVisibility());
        assertEquals(90, image.imageLoader.rotation, 0);

        editor.previewPlayer.seek(3500);
        assertEquals(View.GONE, image.stickerLayer.getVisibility());
        assertEquals(View.VISIBLE, last.stickerLayer.getVisibility());
        assertEquals(180, last.videoLoader.rotation, 0);
    }
}
