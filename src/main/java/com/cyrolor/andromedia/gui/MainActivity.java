/*
 * Shows the start screen: a grid of saved projects with a fixed first tile for starting a new one,
 * plus settings, rate and help buttons and a banner and interstitial ad. onCreate runs setupUi,
 * which initialises the media and native libraries the first time in the process, wires the
 * listeners and fills the grid through loadProjects. Tapping or long-pressing a tile starts
 * ProjectWindow under request code 0 or EditorWindow under request code 1. onActivityResult then
 * reloads the grid from the projects directory, and opens the editor right after a new project is
 * created.
 */
package com.cyrolor.andromedia.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.adapter.ProjectItem;
import com.cyrolor.andromedia.adapter.ProjectListAdapter;
import com.cyrolor.andromedia.common.AnalyticsHelper;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.common.jniAccess;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @MainActivity class is the main window which will be shown as soon as app starts
 * It shows the project list and settings, modify, create, help functionalities etc.
 */

public class MainActivity extends AppCompatActivity {

    /**
     * Bound in setupUi; loadProjects sets a fresh adapter on it, and the item listeners read tiles
     * back from it by position.
     */
    private GridView projectGrid;
    private AdView adView;

    /**
     * Replaced with a new instance on every loadProjects call; the tap listener checks it for null
     * before acting on a position.
     */
    private ProjectListAdapter projectAdapter;
    /**
     * Created in setupAds; loadInterstitialAd loads it and shows it from its listener once loading
     * finishes.
     */
    private InterstitialAd interstitialAd;

    /**
     * Static, so it outlives this activity instance and the one-time library setup in setupUi is
     * skipped when the activity is created again in the same process.
     */
    public static boolean librariesInitialized = false;

    // Main setup UI for the window
    private void setupUi() {

        // MediaUtils.init runs before the native init, and the flag is set only after both return,
        // so an exception in either leaves it false and the next setupUi tries again.
        if (!librariesInitialized) {
            MediaUtils.init(this);
            jniAccess.nativeInitLibs();
            librariesInitialized = true;
        }

        // Unlike the libraries above, analytics is initialised on every setup, and the main window
        // view is logged each time.
        AnalyticsHelper.init(this);
        AnalyticsHelper.logEvent("Main Window");

        // Set the theme to disble action bar
        setTheme(R.style.AppTheme_NoActionBar);

        // Set the content view
        setContentView(R.layout.lyt_main);

        // Setup New Project button
        LinearLayout newProject = (LinearLayout) findViewById(R.id.btnNewProject);
        // Same action as tapping the first grid tile: ProjectWindow in "new" mode under request
        // code 0, so onActivityResult handles its reply in the project-window case.
        newProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the new project window
                Intent projectActivity = new Intent(MainActivity.this, ProjectWindow.class);
                projectActivity.putExtra("mode", "new");
                startActivityForResult(projectActivity, 0);
            }
        });

        // Settings button
        ImageButton settings = (ImageButton)findViewById(R.id.btnSettings);
        // Only logs an analytics event; nothing else is opened from here.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
				AnalyticsHelper.logEvent("Settings Screen");
            }
        });

        // Rate Button
        ImageButton rate = (ImageButton)findViewById(R.id.btnRate);
        // Logs the event, then asks in a dialog before leaving the app for the store.
        rate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AnalyticsHelper.logEvent("Rate Screen");
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so the button id decides the
                        // action, and only the positive button does anything.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                final String appPackageName = getPackageName();
                                // The market scheme with this app's package name as the id opens
                                // the app's own store listing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //Cancel button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Love AndroMedia ?\nPlease write a review and rate us on the Google Play Store").setPositiveButton("Go", dialogListener).setNegativeButton("Cancel", dialogListener).show();
            }
        });

        // Help button
        ImageButton help = (ImageButton)findViewById(R.id.btnHelp);
        help.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AnalyticsHelper.logEvent("Help Screen Main");
                // Help is started without a request code, so returning from it causes no reload.
                Intent helpWindow = new Intent(MainActivity.this, HelpWindow.class);
                startActivity(helpWindow);
            }
        });

        // Get the grid view which shows projects in a grid style
        projectGrid = (GridView)findViewById(R.id.grdProjects);
        // Tile 0 is the new-project placeholder that loadProjects inserts first, so position 0
        // means create and every other position maps to a saved project file.
        projectGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Make sure our project adapter is created
                if(projectAdapter != null) {
                    if(position == 0) {
                        Intent projectActivity = new Intent(MainActivity.this, ProjectWindow.class);
                        projectActivity.putExtra("mode", "new");

                        // Start the new project window by passing 0 as new window
                        startActivityForResult(projectActivity, 0);

                    } else {
                        // The adapter returns the ProjectItem built in loadProjects, whose
                        // projectPath is the absolute path of its file.
                        ProjectItem item = (ProjectItem)projectGrid.getItemAtPosition(position);

                        Intent editorActivity = new Intent(MainActivity.this, EditorWindow.class);
                        // Request code 1 makes onActivityResult reload the grid when the editor
                        // returns, whatever its result code.
                        editorActivity.putExtra("projectPath", item.projectPath);

                        // Start the editor window and pass 1 for req code
                        startActivityForResult(editorActivity, 1);
                    }
                }
            }
        });

        // Handle long clicks
        projectGrid.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The placeholder at position 0 has no project file to edit, modify or delete.
                if (position == 0) return false;
                // From here on position is at least 1, so the item was built from a project file
                // and carries a path.
                final ProjectItem item = (ProjectItem) projectGrid.getItemAtPosition(position);

                // The order matters: the switch below maps dialog index 0 to Edit, 1 to Modify and
                // 2 to Delete.
                final CharSequence[] items = {"Edit", "Modify", "Delete"};

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Select An Action");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int action) {
                        switch (action) {
                            // Edit
                            case 0:
                                Intent editorActivity = new Intent(MainActivity.this, EditorWindow.class);
                                editorActivity.putExtra("projectPath", item.projectPath);

                                // Start the editor window and pass 1 for req code
                                startActivityForResult(editorActivity, 1);
                                break;

                            // Modify
                            case 1:
                                // Modify reopens ProjectWindow in "edit" mode with the file path,
                                // so only the name changes and onActivityResult just reloads the
                                // grid.
                                Intent projectActivity = new Intent(MainActivity.this, ProjectWindow.class);
                                projectActivity.putExtra("mode", "edit");
                                projectActivity.putExtra("projectPath", item.projectPath);

                                // Start the new project window by passing 0 as new window
                                startActivityForResult(projectActivity, 0);
                                break;

                            // Delete
                            case 2:
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        switch(which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Deletes only if the file still exists, then
                                                // rebuilds the whole grid from disk so the removed
                                                // tile disappears.
                                                File f = new File(item.projectPath);
                                                if(f.exists())
                                                    f.delete();
                                                loadProjects();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("Are you sure to delete this project ?").setPositiveButton("Yes", dialogListener).setNegativeButton("No", dialogListener).show();
                                break;
                        }
                    }
                });
                builder.show();

                // Returning true consumes the long press, so it does not also count as a tap that
                // would open the editor.
                return true;
            }
        });

        // Load projects for the first time
        loadProjects();

        // Setup ad view
        setupAds();
    }

    // Settup Ads
    private void setupAds() {
        // The banner view comes from the layout, so this must run after setContentView; the banner
        // and the interstitial each get their own request.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Create the interstital (full screen ad)
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Now load the interstitial ad
        loadInterstitialAd();
    }

    // Load interstitial ad
    private void loadInterstitialAd() {
        // Create a ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load the ad
        interstitialAd.loadAd(adRequest);

        // Set the ad listener
        interstitialAd.setAdListener(new AdListener() {
            // Shows the full-screen ad as soon as it has loaded, so it appears once per setupAds
            // call when loading succeeds.
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    /**
     * Rebuilds the grid from scratch: a new adapter gets the placeholder tile first, then one tile
     * per readable file in MediaUtils.projectsDir, and is set on the grid at the end. It runs on
     * first setup, after a delete and on each return from the project or editor window, so no tile
     * state carries over between calls.
     */
    private void loadProjects() {
        // Create a new project adapter
        projectAdapter = new ProjectListAdapter(this);

        // Add new project item at first
        ProjectItem newItem = new ProjectItem();
        // The placeholder has empty texts, zero duration, the import image and no projectPath,
        // which is why both item listeners treat position 0 on its own.
        newItem.projectName = "";
        newItem.title = "";
        newItem.date = "";
        newItem.duration = 0f;
        newItem.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.img_import);
        projectAdapter.items.add(newItem);

        // Get the list of files in the directory
        File root = new File(MediaUtils.projectsDir);
        // listFiles returns null when the directory is missing or unreadable, leaving only the
        // placeholder; otherwise tiles follow the file system's order, which is not sorted here.
        File[] files = root.listFiles();

        if (files != null) {
            for (File f : files) {
                // Each file gets its own try, so a file that fails to read or parse is logged and
                // skipped while the rest still load.
                try {

                    // Read the project file
                    String projectData = MediaUtils.readTextFile(this, f.getAbsolutePath());

                    // Create a JSON object
                    if(projectData != null && projectData != "") {
                        JSONObject jObj = new JSONObject(projectData);

                        // Create a item
                        if(jObj == null) continue;
                        // The tile is added before the clip array is read, so a project whose
                        // video_clips key is missing or whose first clip fails still appears, only
                        // without a thumbnail.
                        ProjectItem item = new ProjectItem();
                        item.projectPath = f.getAbsolutePath();
                        // The JSON key projectID feeds projectName and projectName feeds title; a
                        // missing key throws here, before the item is added, so that file gets no
                        // tile.
                        item.projectName = jObj.get("projectID").toString();
                        item.title = jObj.get("projectName").toString();
                        item.date = jObj.get("projectDate").toString();
                        // Converted through its string form, so both a JSON number and a numeric
                        // string parse, e.g. "12.5" gives 12.5f.
                        item.duration = Float.parseFloat(jObj.get("duration").toString());

                        // Add the item
                        projectAdapter.items.add(item);

                        // Get the array of clips
                        JSONArray videoClips = jObj.getJSONArray("video_clips");
                        if(videoClips != null && videoClips.length() > 0) {

                            // Only the first clip gives the thumbnail. A VIDEO clip grabs a frame
                            // at its leftTrim offset, and an IMAGE clip decodes the file itself,
                            // both sized toward 250 by 250. Other clip types leave the thumbnail
                            // unset.
                            JSONObject firstClip = videoClips.getJSONObject(0);
                            if (firstClip.getString("clipType").toString().equals("VIDEO")) {
                                item.thumbnail = MediaUtils.getVideoThumbnail(firstClip.getString("filePath").toString(),
                                        Integer.parseInt(firstClip.getString("leftTrim").toString()), 250, 250);
                            } else if (firstClip.getString("clipType").toString().equals("IMAGE")) {
                                item.thumbnail = MediaUtils.decodeSampledBitmap(firstClip.getString("filePath").toString(), 250, 250, true);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("AndroMediaLog", "READ PROJECT ERROR: " + ex.toString());
                }
            }
        }
        // Setting the new adapter replaces the previous list in one step.
        projectGrid.setAdapter(projectAdapter);
    }

    /**
     * Request code 0 is the project window and 1 is the editor, matching the codes used when they
     * are started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // Project Window
            case 0:

                // A cancelled project window returns without RESULT_OK and changes nothing; on
                // success ProjectWindow sets mode to "new" or "edit".
                if (resultCode == RESULT_OK) {
                    // Check if the new project was created
                    if (data.getStringExtra("mode").equals("new")) {
                        // Reload the project list
                        loadProjects();

                        // Open the editor as it is a new project
                        Intent editorActivity = new Intent(MainActivity.this, EditorWindow.class);
                        // The editor receives the new file path and the "new" mode from
                        // ProjectWindow's reply, under request code 1, so its return reloads the
                        // grid again.
                        editorActivity.putExtra("projectPath", data.getStringExtra("projectPath"));
                        editorActivity.putExtra("mode", data.getStringExtra("mode"));

                        // Start the editor window and pass 1 for req code
                        startActivityForResult(editorActivity, 1);

                    // The new project was updated
                    } else if (data.getStringExtra("mode").equals("edit")) {
                        // Reload the project list
                        loadProjects();
                    }
                }
                break;

            // Editor Window
            case 1:
                // Reloaded whatever result the editor returns, so names, durations and thumbnails
                // match the files on disk.
                loadProjects();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All UI setup happens here, so a recreated activity rebuilds listeners, ads and the grid,
        // while the static flag keeps the libraries from initialising twice.
        setupUi();
    }
}
