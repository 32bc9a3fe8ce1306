/*
 * Exercises the project list screen. Startup scans the projects folder: grid position 0 is the
 * new-project tile, which has no path, and each readable project file follows it. Tests write
 * project JSON files, start MainActivity, and drive the tile tap and the long-press menu. They
 * build the ProjectWindow or EditorWindow that main starts from its intent and feed the window's
 * result back through receiveResult. The rate, help and settings buttons and the adapter's redraw
 * after its list changes are checked too.
 */
package com.cyrolor.andromedia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.adapter.ProjectItem;
import com.cyrolor.andromedia.adapter.ProjectListAdapter;
import com.cyrolor.andromedia.common.MediaUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Collections;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Positions in the long-press menu's list, passed to it as the clicked item index.
     */
    private static final int EDIT = 0, MODIFY = 1, DELETE = 2;

    private MainActivity main;
    private GridView grid;

    @Before
    public void setUp() {
        // Each test has its own files folder, so the one-time setup runs again
        MainActivity.librariesInitialized = false;
        MediaUtils.init(RuntimeEnvironment.getApplication());
    }

    private void startMain() {
        // setup() runs the create, start and resume steps, during which the grid is filled from
        // the projects folder.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = (GridView) main.findViewById(R.id.grdProjects);
    }

    private ProjectItem item(int position) {
        return (ProjectItem) grid.getItemAtPosition(position);
    }

    private String tileText(int position, int id) {
        // A null convert view makes the adapter inflate a new tile, so the texts can be read
        // without the grid being laid out.
        View tile = grid.getAdapter().getView(position, null, grid);
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    private void longPress(int position, int action) {
        // The listener is called directly with no view; the menu it opens is then the latest
        // dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, action, action);
    }

    private void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the ProjectWindow that main started: types the name, presses its button and hands the
     * result back to main. Returns the name the window showed first.
     */
    private String runProjectWindow(String typedName) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // ProjectWindow is started with request code 0, both for a new project and for Modify.
        assertEquals(0, request.requestCode);
        ProjectWindow window = Robolectric.buildActivity(ProjectWindow.class, request.intent).setup().get();
        TextView name = (TextView) window.findViewById(R.id.txtProjectName);
        String shown = name.getText().toString();
        // The typed name replaces whatever the window showed; shown keeps the first value for the
        // caller to check.
        name.setText(typedName);
        window.findViewById(R.id.btnCreateProject).performClick();
        assertTrue(window.isFinishing());
        // Main receives the window's result with the original request intent, then creates or
        // renames the project.
        shadowOf(main).receiveResult(request.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        return shown;
    }

    private static String read(File file) {
        return MediaUtils.readTextFile(RuntimeEnvironment.getApplication(), file.getPath());
    }

    @Test
    public void startsWithTheNewProjectTileFirst() {
        // No projects folder yet: the grid holds only the new-project tile, without info texts
        startMain();
        assertEquals(1, grid.getCount());
        assertNull(item(0).projectPath);
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.GONE, tile.findViewById(R.id.lytInfoContainer).getVisibility());
    }

    @Test
    public void listsEachReadableProjectWithNameDateDurationAndThumbnail() throws Exception {
        JSONObject trip = TestSupport.projectJson("PRJ-trip", "Trip", "01-02-2024", 75000f);
        // One VIDEO clip with a 2000 ms left trim, used for the tile's thumbnail.
        trip.put("video_clips", new JSONArray().put(new JSONObject()
                .put("clipType", "VIDEO").put("filePath", "/sdcard/trip.mp4").put("leftTrim", 2000)));
        // The frame time is in microseconds: 2000 ms times 1000, matching the clip's left trim.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/trip.mp4", 2000 * 1000L,
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        File tripFile = TestSupport.writeProject(trip);
        // A truncated JSON file and an empty file; the count of 2 below shows both are skipped.
        MediaUtils.writeTextFile(null, MediaUtils.projectsDir + "/broken.ppa", "{\"projectID\": ");
        MediaUtils.writeTextFile(null, MediaUtils.projectsDir + "/empty.ppa", "");

        startMain();

        assertEquals(2, grid.getCount());
        assertNull(item(0).projectPath);
        assertEquals(tripFile.getAbsolutePath(), item(1).projectPath);
        assertEquals("Trip", tileText(1, R.id.txtProjectInfo));
        assertEquals("01-02-2024", tileText(1, R.id.txtProjectDate));
        // The project's 75000 ms shows as 01:15.
        assertEquals("01:15", tileText(1, R.id.txtProjectDuration));
        // The frame at the first clip's left trim, sized for the tile
        assertNotNull(item(1).thumbnail);
        // The 640 px frame is scaled to 250 px wide for the tile.
        assertEquals(250, item(1).thumbnail.getWidth());
    }

    @Test
    public void newProjectTileCreatesTheFileAndOpensTheEditor() throws Exception {
        startMain();
        // Tapping position 0, the new-project tile, starts ProjectWindow.
        grid.performItemClick(null, 0, 0);
        runProjectWindow("Holiday");

        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditorWindow.class.getName(), editor.intent.getComponent().getClassName());
        // The editor is started with request code 1, unlike ProjectWindow's 0.
        assertEquals(1, editor.requestCode);
        File file = new File(editor.intent.getStringExtra("projectPath"));
        assertEquals(new File(MediaUtils.projectsDir), file.getParentFile());
        // The file name is "PRJ-" followed by a UUID in its 8-4-4-4-12 hex form and ".ppa", and
        // projectID is that name without the extension.
        assertTrue(file.getName().matches("PRJ-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.ppa"));
        JSONObject json = new JSONObject(read(file));
        assertEquals(file.getName(), json.getString("projectID") + ".ppa");
        assertEquals("Holiday", json.getString("projectName"));
        // The date is today's, in dd-MM-yyyy form.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), json.getString("projectDate"));
        // The new project's tile is at position 1, right after the new-project tile.
        assertEquals("Holiday", tileText(1, R.id.txtProjectInfo));
    }

    @Test
    public void modifyRenamesOnlyTheName() throws Exception {
        File file = TestSupport.writeProject(TestSupport.projectJson("PRJ-trip", "Trip", "01-02-2024", 75000f));
        String before = read(file);
        startMain();

        longPress(1, MODIFY);
        // The window first showed the old name.
        assertEquals("Trip", runProjectWindow("Beach"));

        JSONObject json = new JSONObject(read(file));
        assertEquals("Beach", json.getString("projectName"));
        // Putting the old name back must give the original JSON, so only projectName changed.
        assertEquals(new JSONObject(before).toString(), json.put("projectName", "Trip").toString());
        assertEquals("Beach", tileText(1, R.id.txtProjectInfo));
        // Renaming does not open the editor.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void deleteAsksFirstAndYesRemovesFileAndTile() throws Exception {
        File file = TestSupport.writeProject(TestSupport.projectJson("PRJ-trip", "Trip", "01-02-2024", 75000f));
        startMain();

        // The new-project tile has no file: a long press offers nothing to delete
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());

        longPress(1, DELETE);
        // The negative button keeps the file and the tile.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());
        assertEquals(2, grid.getCount());

        longPress(1, DELETE);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(1, grid.getCount());
    }

    @Test
    public void tapOpensTheEditorAndBackSavesAndReloads() throws Exception {
        TestSupport.writeProject(TestSupport.projectJson("PRJ-trip", "Trip", "01-02-2024", 75000f));
        startMain();

        grid.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // An existing project opens the editor with request code 1 and its project path.
        assertEquals(1, request.requestCode);
        EditorWindow editor = Robolectric.buildActivity(EditorWindow.class, request.intent).setup().get();
        assertEquals("Trip", ((TextView) editor.findViewById(R.id.txtProjectName)).getText().toString());

        editor.findViewById(R.id.btnBack).performClick();
        assertTrue(editor.isFinishing());
        // The editor sets no result intent, so null is passed back.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
        // The editor saved the clip-less project with its real duration; the reloaded tile shows it
        assertEquals("00:00", tileText(1, R.id.txtProjectDuration));
    }

    @Test
    public void rateHelpAndSettingsButtons() {
        startMain();

        main.findViewById(R.id.btnRate).performClick();
        // Rate asks first; the positive button opens the store page for the app's package.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyrolor.andromedia", store.getDataString());

        main.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpWindow.class.getName(), help.getComponent().getClassName());
        HelpWindow helpWindow = Robolectric.buildActivity(HelpWindow.class, help).setup().get();
        // texts() collects every text under the help window so the check finds "Render" wherever
        // it sits.
        assertTrue(texts(helpWindow.getWindow().getDecorView()).contains("Render"));

        // The log is cleared so that the first entry under the tag comes from this click.
        ShadowLog.clear();
        main.findViewById(R.id.btnSettings).performClick();
        // Settings starts no activity; it only writes a log entry.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("AndroMediaLog").get(0).msg.contains("Settings Screen"));
    }

    @Test
    public void tilesShowTheProjectsNowInTheList() throws Exception {
        TestSupport.writeProject(TestSupport.projectJson("PRJ-a", "Trip", "01-02-2024", 75000f));
        TestSupport.writeProject(TestSupport.projectJson("PRJ-b", "Beach", "01-02-2024", 75000f));
        startMain();
        ProjectListAdapter adapter = (ProjectListAdapter) grid.getAdapter();
        // subList(1, 3) leaves the new-project tile at 0 and swaps the two project items in the
        // adapter's own list.
        Collections.reverse(adapter.items.subList(1, 3));
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i < 3; i++) {
            // After the redraw each tile must show the title of the item now at its position.
            assertEquals(item(i).title, ((TextView) grid.getChildAt(i).findViewById(R.id.txtProjectInfo)).getText().toString());
        }
        // A list with no tiles yet is taken too
        grid.setAdapter(new ProjectListAdapter(main));
        assertEquals(0, grid.getCount());
    }

    // PlayerWindow has no caller: it only has to open with its surface, buttons and seek bar
    @Test
    public void playerWindowOpens() {
        // Built with no intent; the surface must exist and the play button must read "Play".
        PlayerWindow player = Robolectric.buildActivity(PlayerWindow.class).setup().get();
        assertNotNull(player.findViewById(R.id.srfPlayer));
        assertEquals("Play", ((TextView) player.findViewById(R.id.btnPlay)).getText().toString());
    }

    /**
     * Depth-first concatenation of all texts under the view. A TextView returns its own text
     * without looking at children, and any other view that is not a group gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
