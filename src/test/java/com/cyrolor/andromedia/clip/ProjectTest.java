/*
 * Tests that a project survives a save and reload, that a clip with a missing file is skipped, and
 * that clips of one file share thumbnail data, all driven through the editor under Robolectric.
 * Each test registers fake media files with TestSupport and builds the project JSON from them. It
 * then opens an EditorWindow on that JSON and checks the Project the editor built. The reload test
 * goes through a real save to projectPath and a second EditorWindow started on that path. It
 * compares the text that was saved with the reloaded project's JSON.
 */
package com.cyrolor.andromedia.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    private String dir;

    @Before
    public void setUp() {
        MediaUtils.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
    }

    /**
     * Each field gets a value that depends on step, so the three clips (steps 1 to 3) differ from
     * one another and from how they were loaded; for example, step 2 gives margins 200 and 400,
     * cropScale 2.5 and cropXPos 0.2.
     */
    private static void change(ClipItem clip, int step) {
        clip.marginLeft = 100 * step;
        clip.marginRight = 200 * step;
        clip.colorFilterFx = step;
        clip.vignetteMask = true;
        clip.cropScale = 1.25f * step;
        clip.cropXPos = 0.1f * step;
        clip.cropYPos = -0.2f;
        clip.rotation = -90;
        // Odd steps turn Ken Burns on, so clips 1 and 3 save true and clip 2 saves false, and both
        // values go through the round trip.
        clip.kenburns = step % 2 == 1;
        clip.kenburnsStartScale = 1.5f;
        clip.kenburnsStartX = 0.3f;
        clip.kenburnsStartY = -0.1f * step;
        clip.kenburnsEndScale = 2.5f;
        clip.kenburnsEndX = -0.4f;
        clip.kenburnsEndY = 0.05f * step;
    }

    // Two video clips, an image clip and an audio clip, every property changed
    @Test
    public void aReloadedProjectEqualsTheSavedOne() throws Exception {
        TestSupport.addVideoFile(dir + "/a.mp4", 6000);
        TestSupport.addVideoFile(dir + "/b.mp4", 5000);
        TestSupport.writeImageFile(new File(dir, "i.png"), 64, 36);
        TestSupport.addAudioFile(dir + "/s.mp3", 7000);
        JSONObject json = TestSupport.projectJson("R", "Reload", "2024", 0);
        json.getJSONArray("video_clips").put(TestSupport.clipJson(dir + "/a.mp4", "VIDEO", 0, 0, 6000))
                .put(TestSupport.clipJson(dir + "/i.png", "IMAGE", 0, 0, 4000))
                .put(TestSupport.clipJson(dir + "/b.mp4", "VIDEO", 0, 0, 5000));
        json.getJSONArray("audio_clips").put(TestSupport.audioClipJson(dir + "/s.mp3", 0, 0, 7000));
        EditorWindow editor = TestSupport.openEditor(json);
        Project project = editor.project;

        // Steps start at 1 because step 0 would leave the zero margins the clips were loaded with,
        // so nothing would change.
        for (int i = 0; i < 3; i++) {
            change(project.videoClips.get(i), i + 1);
        }
        // Sound and speed are a video clip's only
        for (int i = 0; i < 3; i += 2) {
            ClipItem video = project.videoClips.get(i);
            // The volumes 30.5 and 32.5 are not whole numbers, so the text comparison also covers
            // the fraction.
            video.volume = 30.5f + i;
            video.volumeFadeIn = true;
            // Fade-out is set only on the first video, so the two videos save different values.
            video.volumeFadeOut = i == 0;
            video.speed = 1.5f;
        }
        project.videoClips.get(1).width = 9000;
        AudioClip audio = project.audioClips.get(0);
        audio.marginLeft = 700;
        audio.marginRight = 1100;
        audio.width = 6500;
        audio.frameCount = 12345;
        audio.volume = 45;
        audio.volumeFadeIn = true;
        audio.volumeFadeOut = true;
        // These are static fields of TimelineEditor, so they are set directly and not through the
        // editor instance.
        TimelineEditor.zoomFactor = 12.5f;
        TimelineEditor.playheadTime = 2500;
        // saveProject writes to projectPath, and the file's text becomes the reference that the
        // reload must reproduce exactly.
        editor.saveProject();
        String saved = MediaUtils.readTextFile(null, editor.projectPath);

        // The second editor gets only the path, so its project is read from disk and not from the
        // JSON built above.
        EditorWindow reopened = Robolectric.buildActivity(EditorWindow.class,
                new Intent().putExtra("projectPath", editor.projectPath)).setup().get();

        // The count check makes a dropped clip fail here with a clear message, before the longer
        // string comparison.
        assertEquals(4, reopened.project.videoClips.size() + reopened.project.audioClips.size());
        // Comparing whole strings needs toJson to give the same key order and number formatting as
        // the file that saveProject wrote.
        assertEquals(saved, reopened.project.toJson().toString());
    }

    // A clip whose file is gone is left out; the clips after it still load
    @Test
    public void aClipWhoseFileIsGoneIsSkipped() throws Exception {
        TestSupport.addVideoFile(dir + "/a.mp4", 6000);
        TestSupport.addAudioFile(dir + "/s.mp3", 7000);
        JSONObject json = TestSupport.projectJson("G", "Gone", "2024", 0);
        // The missing file comes first, so the test shows that skipping it does not stop the clips
        // after it from loading.
        json.getJSONArray("video_clips").put(TestSupport.clipJson(dir + "/gone.mp4", "VIDEO", 0, 0, 5000))
                .put(TestSupport.clipJson(dir + "/a.mp4", "VIDEO", 0, 0, 6000));
        json.getJSONArray("audio_clips").put(TestSupport.audioClipJson(dir + "/s.mp3", 0, 0, 7000));

        Project project = TestSupport.openEditor(json).project;

        assertEquals(1, project.videoClips.size());
        assertEquals(dir + "/a.mp4", project.videoClips.get(0).path);
        assertEquals(1, project.audioClips.size());
    }

    // Two clips of one file, neither with thumbnails yet when its thread looks at the other
    @Test
    public void twoClipsOfOneFileBothGetThumbnails() throws Exception {
        TestSupport.addVideoFile(dir + "/a.mp4", 3000);
        JSONObject json = TestSupport.projectJson("S", "Same", "2024", 0);
        json.getJSONArray("video_clips").put(TestSupport.clipJson(dir + "/a.mp4", "VIDEO", 0, 0, 3000))
                .put(TestSupport.clipJson(dir + "/a.mp4", "VIDEO", 1000, 0, 3000));
        Project project = TestSupport.openEditor(json).project;
        ClipItem first = project.videoClips.get(0);
        ClipItem second = project.videoClips.get(1);
        // The joins let both background thumbnail threads finish before their results are cleared
        // below.
        first.thumbsThread.join();
        second.thumbsThread.join();

        // Both threads' work again, each with the other clip already in the list
        first.thumbInfo = null;
        second.thumbInfo = null;
        // Calling run directly does the thread's work on the test thread, one clip after the
        // other: the first clip finds no thumbnails on the second, and then the second can find
        // the first clip's.
        first.thumbsThread.run();
        second.thumbsThread.run();

        assertNotNull(first.thumbInfo);
        // assertSame requires the second clip to reuse the first clip's object rather than build
        // its own.
        assertSame(first.thumbInfo, second.thumbInfo);
    }
}
