/*
 * Drives the editor activity end to end under Robolectric to test the layers of a video clip. Each
 * test writes a project with one 3000 ms video clip and opens EditorWindow on it. It then works
 * the real views: the layers panel's tabs and grid, MotionEvents dispatched through the window
 * onto the clip's stickerLayer, and dialogs. Assertions compare three records that must stay in
 * step: the LayerData list in clip.stickers, the Sticker views in clip.stickerLayer.items, and the
 * "layers" array of the saved project JSON. Helpers rely on editor and clip being set by open, and
 * call idle so that work posted to the main looper runs before anything is checked.
 */
package com.cyrolor.andromedia.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.clip.TimelineEditor;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The layers of a clip, through the editor's layers panel and its preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {

    /**
     * The project written in setUp. open reads it again and leave reads back what the editor saved
     * to it.
     */
    private File projectFile;
    /**
     * Reassigned by every call to open, along with clip, so references taken before a reopen point
     * at the old activity.
     */
    private EditorWindow editor;
    private ClipItem clip;

    @Before
    public void setUp() throws Exception {
        // Hands MediaUtils the application before any project file is written or the editor is
        // built.
        MediaUtils.init(RuntimeEnvironment.getApplication());
        String video = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/clip.mp4";
        // Registers a 3000 ms video at this path so that the clip added to the project below
        // points at a known media file.
        TestSupport.addVideoFile(video, 3000);
        JSONObject project = TestSupport.projectJson("P1", "Layers", "d", 3000);
        project.getJSONArray("video_clips").put(TestSupport.clipJson(video, "VIDEO", 0, 0, 3000));
        projectFile = TestSupport.writeProject(project);
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume. The projectPath extra names
        // the file to load, and clip is the first video clip of the loaded project.
        editor = Robolectric.buildActivity(EditorWindow.class, new Intent().putExtra("projectPath", projectFile.getPath())).setup().get();
        clip = editor.project.videoClips.get(0);
    }

    private void idle() {
        // Runs everything queued on the main looper, so clicks and touches that post work have
        // taken effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Selects the clip and opens its layers panel
    private GridView openLayersPanel() {
        clip.view.performClick();
        editor.findViewById(R.id.btnMenuLayers).performClick();
        // Drains the looper so the panel opened by the click is in place before the grid is looked
        // up.
        idle();
        return (GridView) editor.findViewById(R.id.grdLayers);
    }

    private LayerData addLayer(int tab, int position) {
        GridView grid = openLayersPanel();
        // The tab button decides which asset folder the grid lists, as the first test checks.
        editor.findViewById(tab).performClick();
        // A null view with the position also used as the row id is enough for the grid's item
        // click listener.
        grid.performItemClick(null, position, position);
        idle();
        // New layers are appended, so the last LayerData is the one this click added.
        return clip.stickers.get(clip.stickers.size() - 1);
    }

    // Fingers on the preview at the given x, y pairs of the layer container, through the window
    private void touch(int action, float... xy) {
        // The layer container's position in the window is added to each pair. This lets callers
        // give coordinates relative to the container while the event still enters at the decor
        // view and passes through the parents' hit testing, as a real touch would.
        int[] at = new int[2];
        clip.stickerLayer.getLocationInWindow(at);
        // xy holds one x, y pair per finger, so the pointer count is half its length. Pointer ids
        // are the indexes 0, 1 and so on.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
        }
        // The obtain arguments after the coords are meta state 0, button state 0, x and y
        // precision 1, device id 0, edge flags 0, source 0 and flags 0. Down time and event time
        // are both 0.
        editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The midpoint of the first and third corner pairs returned by getCorners, used throughout as
     * the layer's centre in container coordinates.
     */
    private float[] middle(Sticker sticker) {
        float[] c = sticker.getCorners();
        return new float[]{(c[0] + c[4]) / 2, (c[1] + c[5]) / 2};
    }

    // Leaves the editor, which saves the project, and gives the clip's saved layers
    private JSONArray leave() throws Exception {
        // Each back press closes one level before the editor itself finishes, so it presses up to
        // five times and stops as soon as the activity is finishing.
        for (int i = 0; i < 5 && !editor.isFinishing(); i++) {
            editor.findViewById(R.id.btnBack).performClick();
            idle();
        }
        assertTrue(editor.isFinishing());
        // Reads the project file as the editor saved it on the way out.
        JSONObject saved = new JSONObject(MediaUtils.readTextFile(editor, projectFile.getPath()));
        return saved.getJSONArray("video_clips").getJSONObject(0).getJSONArray("layers");
    }

    @Test
    public void layersPanelListsEachTabsAssetsAndAddsTheTappedOne() throws Exception {
        GridView grid = openLayersPanel();
        // The tabs and folders are paired by index: the text tab lists layerTexts, the emoji tab
        // lists layerEmojis, and so on.
        int[] tabs = {R.id.btnAddTextClip, R.id.btnAddEmoji, R.id.btnAddSticker, R.id.btnAddGif};
        String[] folders = {"layerTexts", "layerEmojis", "layerStickers", "layerGifs"};
        for (int t = 0; t < tabs.length; t++) {
            editor.findViewById(tabs[t]).performClick();
            ArrayList<String> listed = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Grid items are asset paths of the form folder/name, in the order
                // AssetManager.list returns them.
                listed.add((String) grid.getItemAtPosition(i));
            }
            ArrayList<String> assets = new ArrayList<>();
            for (String name : editor.getAssets().list(folders[t])) {
                assets.add(folders[t] + "/" + name);
            }
            // Guards against an empty folder, where an empty grid would match an empty list and
            // pass without checking anything.
            assertTrue(assets.size() > 0);
            assertEquals(assets, listed);
        }

        // The loop leaves the Gif tab active, so position 1 adds the second entry of layerGifs.
        grid.performItemClick(null, 1, 1);
        LayerData layer = clip.stickers.get(0);
        assertEquals(TimelineEditor.LayerType.Gif, layer.layerType);
        assertEquals("layerGifs/gif2.png", layer.sourcePath);
        // The layer's data and its view share the same id; later tests rely on this pairing.
        assertEquals(layer.id, clip.stickerLayer.items.get(0).id);
        // A new layer starts in the middle of the preview
        float[] m = middle(clip.stickerLayer.items.get(0));
        assertEquals(clip.stickerLayer.getWidth() / 2f, m[0], 0.01f);
        assertEquals(clip.stickerLayer.getHeight() / 2f, m[1], 0.01f);
        // Read without leaving the editor, which shows that adding a layer saves the project
        // straight away.
        JSONObject saved = new JSONObject(MediaUtils.readTextFile(editor, projectFile.getPath()))
                .getJSONArray("video_clips").getJSONObject(0).getJSONArray("layers").getJSONObject(0);
        assertEquals("Gif", saved.getString("layerType"));
        assertEquals("layerGifs/gif2.png", saved.getString("sourcePath"));
    }

    @Test
    public void textLayerShowsSampleTextAndTheDialogEditsIt() throws Exception {
        LayerData layer = addLayer(R.id.btnAddTextClip, 0);
        TextLayer text = (TextLayer) clip.stickerLayer.items.get(0);
        assertEquals("Sample Text", text.getText());
        // Recorded so that the layer can be shown to shrink once it holds shorter text.
        int width = text.getWidth();

        // The first tap selects the layer, the second opens its text
        float[] m = middle(text);
        tap(m[0], m[1]);
        tap(m[0], m[1]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by walking its view tree rather than by id.
        EditText edit = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Sample Text", edit.getText().toString());
        edit.setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Hi", text.getText());
        // "Hi" is shorter than "Sample Text", so the text layer resizes to its new content.
        assertTrue(text.getWidth() < width);
        assertEquals("Hi", layer.layerText);
        assertEquals("Hi", leave().getJSONObject(0).getString("layerText"));
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void movingAndZoomingChangeTheMatrixAndRemovingDropsTheLayer() throws Exception {
        LayerData layer = addLayer(R.id.btnAddEmoji, 0);
        Sticker sticker = clip.stickerLayer.items.get(0);
        // Cloned so the starting values survive if the layer's array is updated in place.
        float[] before = layer.matrixValues.clone();
        float[] m = middle(sticker);

        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        touch(MotionEvent.ACTION_MOVE, m[0] + 40, m[1] + 30);
        touch(MotionEvent.ACTION_UP, m[0] + 40, m[1] + 30);
        // Matrix indexes 2 and 5 are the x and y translation, so the 40, 30 drag adds exactly that
        // much.
        assertEquals(before[2] + 40, layer.matrixValues[2], 0.01f);
        assertEquals(before[5] + 30, layer.matrixValues[5], 0.01f);

        // Two fingers 20 px apart spread to 40 px: twice the size
        m = middle(sticker);
        touch(MotionEvent.ACTION_DOWN, m[0] - 10, m[1]);
        // The pointer index 1, shifted into the action, marks the second finger going down. Both
        // pointers are listed, with the first still at its place.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), m[0] - 10, m[1], m[0] + 10, m[1]);
        // The fingers move from 20 px apart to 40 px apart, a ratio of 2.
        touch(MotionEvent.ACTION_MOVE, m[0] - 20, m[1], m[0] + 20, m[1]);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), m[0] - 20, m[1], m[0] + 20, m[1]);
        touch(MotionEvent.ACTION_UP, m[0] - 20, m[1]);
        // Index 0 is the x scale. The emoji starts at 1, so the ratio-2 spread leaves it at 2.
        assertEquals(2f, layer.matrixValues[0], 0.01f);

        // The selected layer's remove corner
        float[] c = sticker.getCorners();
        // The earlier gestures left this layer selected, so a tap on its first corner removes it
        // from the data, the views and the saved project.
        tap(c[0], c[1]);
        assertEquals(0, clip.stickers.size());
        assertEquals(0, clip.stickerLayer.items.size());
        assertEquals(0, leave().length());
    }

    @Test
    public void reopeningPutsEveryLayerBackWhereItWas() throws Exception {
        // The text layer is moved away from the centre so that its saved place differs from where
        // a new layer starts.
        addLayer(R.id.btnAddTextClip, 0);
        float[] m = middle(clip.stickerLayer.items.get(0));
        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        touch(MotionEvent.ACTION_MOVE, m[0] - 50, m[1] + 20);
        touch(MotionEvent.ACTION_UP, m[0] - 50, m[1] + 20);
        addLayer(R.id.btnAddSticker, 1);
        // Nine values per layer, read from each view's matrix before leaving.
        float[][] placed = new float[2][9];
        for (int j = 0; j < 2; j++) {
            clip.stickerLayer.items.get(j).getMatrix().getValues(placed[j]);
        }
        leave();

        open();
        // Selecting the clip is the step that puts the saved matrices back onto the rebuilt views.
        clip.view.performClick();
        idle();
        assertEquals(2, clip.stickerLayer.items.size());
        // Order is kept across save and reload: index 0 is still the text layer and index 1 the
        // sticker.
        assertEquals("Sample Text", ((TextLayer) clip.stickerLayer.items.get(0)).getText());
        assertEquals("layerStickers/sticker2.png", clip.stickers.get(1).sourcePath);
        for (int j = 0; j < 2; j++) {
            float[] values = new float[9];
            clip.stickerLayer.items.get(j).getMatrix().getValues(values);
            assertArrayEquals(placed[j], values, 0.01f);
        }
    }

    @Test
    public void playbackHidesTheLayerViewsAndTheFrameGetsThemThroughGetBitmap() throws Exception {
        addLayer(R.id.btnAddEmoji, 0);
        Sticker sticker = clip.stickerLayer.items.get(0);
        // The preview's size, as surfaceChanged gives it
        View surface = editor.findViewById(R.id.srfDisplay);
        // getBitmap sizes its frame from these static fields, as the next asserts show.
        EditorWindow.surfaceWidth = surface.getWidth();
        EditorWindow.surfaceHeight = surface.getHeight();

        editor.findViewById(R.id.btnPlay).performClick();
        idle();
        // During playback the layer views are hidden, so the layers can only reach the frame
        // through getBitmap.
        assertEquals(View.GONE, clip.stickerLayer.getVisibility());

        // Drawn even though the view is gone, at the full surface size.
        Bitmap frame = clip.stickerLayer.getBitmap();
        assertEquals(surface.getWidth(), frame.getWidth());
        assertEquals(surface.getHeight(), frame.getHeight());
        Bitmap emoji = BitmapFactory.decodeStream(editor.getAssets().open("layerEmojis/emoji1.png"));
        float[] m = middle(sticker);
        // The frame's pixel at the layer's centre matches the emoji asset's pixel (32, 32), and
        // the corner (0, 0) holds 0, fully transparent, because no layer covers it.
        assertEquals(emoji.getPixel(32, 32), frame.getPixel((int) m[0], (int) m[1]));
        assertEquals(0, frame.getPixel(0, 0));
    }

    @Test
    public void jitterIsATapDragsStayOnThePreviewAndATapOffTheLayersDeselects() {
        LayerData layer = addLayer(R.id.btnAddSticker, 0);
        Sticker sticker = clip.stickerLayer.items.get(0);
        float[] start = layer.matrixValues.clone();
        float[] m = middle(sticker);
        // This first tap selects the layer.
        tap(m[0], m[1]);

        // A jitter under the touch slop is a tap: the layer stays, and a picture opens no dialog
        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        // A move of 2 px by 1 px stays within the touch slop, so the matrix must not change at all
        // (tolerance 0).
        touch(MotionEvent.ACTION_MOVE, m[0] + 2, m[1] + 1);
        touch(MotionEvent.ACTION_UP, m[0] + 2, m[1] + 1);
        assertArrayEquals(start, layer.matrixValues, 0f);
        assertNull(ShadowDialog.getLatestDialog());

        // Dragged far off the preview, the layer's middle stops on its edge
        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        // The drag ends 1000 px to the right, far past the container. The centre is held to the
        // right edge, x = container width.
        touch(MotionEvent.ACTION_MOVE, m[0] + 1000, m[1]);
        touch(MotionEvent.ACTION_UP, m[0] + 1000, m[1]);
        assertEquals(clip.stickerLayer.getWidth(), middle(sticker)[0], 0.01f);

        // After a tap off the layers, the corner selects the layer instead of removing it
        tap(5, 5);
        float[] c = sticker.getCorners();
        // One pixel inside the corner: with the layer deselected by the tap at (5, 5), this only
        // selects it, so one layer remains.
        tap(c[0] + 1, c[1] + 1);
        assertEquals(1, clip.stickers.size());
    }

    @Test
    public void theTopLayerTakesTheTouchAndRemovalKeepsLayersPairedWithTheirData() throws Exception {
        LayerData bottom = addLayer(R.id.btnAddSticker, 0);
        // Added second, the emoji sits above the sticker at index 1. Both start at the centre, so
        // the touch at its middle lands on both.
        LayerData top = addLayer(R.id.btnAddEmoji, 0);
        float[] bottomStart = bottom.matrixValues.clone();
        float topY = top.matrixValues[5];
        float[] m = middle(clip.stickerLayer.items.get(1));
        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        touch(MotionEvent.ACTION_MOVE, m[0], m[1] + 30);
        touch(MotionEvent.ACTION_UP, m[0], m[1] + 30);
        assertEquals(topY + 30, top.matrixValues[5], 0.01f);
        // Only the top layer moves; the bottom one's values stay exactly as they were.
        assertArrayEquals(bottomStart, bottom.matrixValues, 0f);

        float[] c = clip.stickerLayer.items.get(1).getCorners();
        tap(c[0], c[1]);
        assertEquals(1, clip.stickers.size());
        // After the top layer is removed, the remaining view at index 0 carries the bottom layer's
        // id, so views and data are still paired.
        assertEquals(bottom.id, clip.stickerLayer.items.get(0).id);
        assertEquals(bottom.id, leave().getJSONObject(0).getString("ID"));
    }

    @Test
    public void aSavedMatrixComesBackOnTheFirstSeekOnly() throws Exception {
        JSONObject project = new JSONObject(MediaUtils.readTextFile(editor, projectFile.getPath()));
        // A layer written straight into the project JSON. matrixValues holds nine colon-separated
        // floats with translation 30, 40, and positioned is true.
        project.getJSONArray("video_clips").getJSONObject(0).getJSONArray("layers").put(new JSONObject()
                .put("ID", "L1").put("layerType", "Emoji").put("sourcePath", "layerEmojis/emoji1.png")
                .put("layerText", "").put("positioned", true)
                .put("matrixValues", "1.0:0.0:30.0:0.0:1.0:40.0:0.0:0.0:1.0:").put("isFlipped", false));
        TestSupport.writeProject(project);
        open();
        LayerData layer = clip.stickers.get(0);
        Sticker sticker = clip.stickerLayer.items.get(0);

        // Selecting the clip seeks to it
        clip.view.performClick();
        idle();
        float[] values = new float[9];
        sticker.getMatrix().getValues(values);
        assertEquals(30f, values[2], 0f);
        assertEquals(40f, values[5], 0f);
        // The flag marks that the saved matrix has been applied once.
        assertTrue(layer.applied);

        // Moved, it stays where it was moved on later seeks
        float[] m = middle(sticker);
        touch(MotionEvent.ACTION_DOWN, m[0], m[1]);
        touch(MotionEvent.ACTION_MOVE, m[0] + 20, m[1]);
        touch(MotionEvent.ACTION_UP, m[0] + 20, m[1]);
        // Message 0 with arg1 500 sent to the editor's handler; this is the later seek the test
        // checks against.
        editor.messageHandler.obtainMessage(0, 500, 0).sendToTarget();
        idle();
        sticker.getMatrix().getValues(values);
        // The drag's 20 plus the saved 30 gives 50. Had the saved matrix been applied again, x
        // would be back at 30.
        assertEquals(50f, values[2], 0f);
    }
}
