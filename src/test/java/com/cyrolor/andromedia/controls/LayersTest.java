package com.cyrolor.andromedia.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
//@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {

    private File projectFile;
    private EditorWindow editor;
    private ClipItem clip;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MediaUtils.init(RuntimeEnvironment.getApplication());
        File image = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
        TestSupport.writeImageFile(image, 64, 36);
        JSONObject project = TestSupport.projectJson("P1", "Layers", "d", 3000);
        project.getJSONArray("video_clips").put(TestSupport.clipJson(image.getPath(), "IMAGE", 0, 0, 3000));
        projectFile = TestSupport.writeProject(project);
        editor = Robolectric.buildActivity(EditorWindow.class, new Intent().putExtra("projectPath", projectFile.getPath())).setup().get();
        clip = editor.project.videoClips.get(0);
    }

    @Test
    public void probe() {
        clip.view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btnMenuLayers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = editor.findViewById(R.id.grdLayers);
        System.out.println("grid count " + grid.getAdapter().getCount() + " vis " + clip.stickerLayer.getVisibility() + " size " + clip.stickerLayer.getWidth() + "x" + clip.stickerLayer.getHeight());
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Sticker s = clip.stickerLayer.items.get(0);
        System.out.println("matrix " + Arrays.toString(clip.stickers.get(0).matrixValues) + " " + s.getWidth() + "x" + s.getHeight() + " text " + ((TextLayer) s).getText());
        int[] loc = new int[2];
        clip.stickerLayer.getLocationInWindow(loc);
        System.out.println("loc " + Arrays.toString(loc));
    }
}
