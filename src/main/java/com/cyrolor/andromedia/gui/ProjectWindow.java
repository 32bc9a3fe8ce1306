/*
 * Creates a new project file or renames an existing one, depending on the "mode" extra, and
 * reports back to the caller through setResult. In "new" mode the create button builds a Project
 * with a random id, writes its JSON into the projects directory and returns the file path. In any
 * other mode the window reads the file named by "projectPath" and shows its name, and the update
 * button writes the edited name back into that same JSON. Both paths return RESULT_OK with the
 * mode and close the window.
 */
package com.cyrolor.andromedia.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.clip.Project;
import com.cyrolor.andromedia.common.AnalyticsHelper;
import com.cyrolor.andromedia.common.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

public class ProjectWindow extends AppCompatActivity {

    private TextView nameText;
    private Button createButton;
    /**
     * mode is read once in onCreate and checked again in the click handler; projectPath is set
     * only when mode is not "new".
     */
    private String mode, projectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_project);

        nameText = (TextView)findViewById(R.id.txtProjectName);
        createButton = (Button)findViewById(R.id.btnCreateProject);

        AnalyticsHelper.logEvent("New Project Window");

        // Get the intent arg
        Intent selfIntent = getIntent();
        mode = selfIntent.getStringExtra("mode");

        // Only the exact string "new" creates a project; any other value, including "edit" from
        // MainActivity, takes the rename path.
        if(mode.equals("new")) {
            // In new mode the field starts as "New Project", which becomes the saved name unless
            // the user edits it.
            nameText.setText("New Project");
            createButton.setText("CREATE");
        } else {
            projectPath = selfIntent.getStringExtra("projectPath");
            // This text is a fallback: it is replaced by the stored name below when the file reads
            // and parses, and stays otherwise.
            nameText.setText("Edit Project");
            createButton.setText("UPDATE");

            // Read the data from the project file
            try {
                String projectData = MediaUtils.readTextFile(this, projectPath);

                if(projectData != null && projectData != "") {
                    JSONObject jObj = new JSONObject(projectData);

                    if(jObj != null) {
                        nameText.setText(jObj.getString("projectName").toString());
                    }
                }
            } catch (Exception e) {
                Log.e("AndroMediaLog", "READ PROJECT ERROR: " + e.toString());
            }
        }

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mode.equals("new")) {
                    Project newProject = new Project(ProjectWindow.this);
                    // The id is "PRJ-" plus a random UUID and also names the file, so each create
                    // writes a new file rather than overwriting one.
                    newProject.projectId = "PRJ-" + UUID.randomUUID().toString();
                    newProject.projectName = nameText.getText().toString();
                    // dd-MM-yyyy gives a two-digit day, a two-digit month and a four-digit year
                    // joined by hyphens, taken from the current device time.
                    newProject.projectDate = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
                    newProject.timelineZoom = 8f;

                    // Create directory for projects
                    File d = new File(MediaUtils.projectsDir +"/");
                    // mkdirs also creates any missing parent folders, so the write below has a
                    // directory on first use.
                    if(!d.exists()) {
                        Log.d("AndroMediaLog", "NO DIR");
                        d.mkdirs();
                    }

                    // Write the project file
                    String projectFile = MediaUtils.projectsDir +"/" + newProject.projectId + ".ppa";
                    MediaUtils.writeTextFile(ProjectWindow.this, projectFile, newProject.toJson().toString());

                    // Send the result back to main activity to open the editor
                    Intent returnIntent = new Intent();
                    // MainActivity checks this mode to reload its list and then open the editor on
                    // projectPath.
                    returnIntent.putExtra("mode", "new");
                    returnIntent.putExtra("projectPath", projectFile);
                    setResult(RESULT_OK, returnIntent);

                    // Close the current window
                    finish();
                } else {
                    // Read the data from the project file
                    try {
                        String projectData = MediaUtils.readTextFile(ProjectWindow.this, projectPath);

                        if(projectData != null && projectData != "") {
                            JSONObject jObj = new JSONObject(projectData);

                            if(jObj != null) {
                                // Only projectName is replaced; every other key read from the file
                                // is written back unchanged, and MainActivity shows this value as
                                // the tile title.
                                jObj.put("projectName", nameText.getText().toString());
                                MediaUtils.writeTextFile(ProjectWindow.this, projectPath, jObj.toString());
                            }
                        }
                    } catch (Exception e) {
                        // A read or parse failure is only logged, and the window still returns
                        // RESULT_OK below, so MainActivity reloads its list either way.
                        Log.e("AndroMediaLog", "READ PROJECT ERROR: " + e.toString());
                    }

                    // Send the result back to main activity to reload the project list
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("mode", "edit");
                    setResult(RESULT_OK, returnIntent);

                    // Close the current window
                    finish();
                }
            }
        });
    }
}
