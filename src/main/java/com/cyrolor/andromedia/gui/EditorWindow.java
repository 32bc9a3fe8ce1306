/*
 * Runs the video editor screen. It loads a project from JSON, shows its timeline and a live
 * preview, adds clips returned by the import screens, and renders the whole project to an MP4
 * file. A dedicated thread with its own Looper owns the EGL context and does all drawing. The UI
 * thread drives it by posting start, size, frame, record-state and quit messages through
 * RenderHandler, paced by Choreographer frame callbacks, and it reports FPS back through
 * WindowHandler. onCreate must build the project before the preview player and the timeline.
 * surfaceCreated starts the thread and blocks until its handler exists. surfaceDestroyed posts
 * quit and joins the thread.
 */
package com.cyrolor.andromedia.gui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.common.AnalyticsHelper;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gl.EglCore;
import com.cyrolor.andromedia.cache.GlUtils;
import com.cyrolor.andromedia.gl.MediaRecorderEngine;
import com.cyrolor.andromedia.gl.OutputSurfaceRecorder;
import com.cyrolor.andromedia.gl.Shape2d;
import com.cyrolor.andromedia.gl.ShapeDrawer;
import com.cyrolor.andromedia.gl.TextureRenderer;
import com.cyrolor.andromedia.gl.TextureTarget;
import com.cyrolor.andromedia.gl.VideoEncoder;
import com.cyrolor.andromedia.clip.AudioClip;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.clip.Project;
import com.cyrolor.andromedia.clip.TimelineEditor;
import com.cyrolor.andromedia.cache.PlaybackRenderer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import static android.opengl.GLES20.*;
import static com.cyrolor.andromedia.cache.GlUtils.checkGlError;

public class EditorWindow extends AppCompatActivity implements Choreographer.FrameCallback, SurfaceHolder.Callback {

    private static final String TAG = "AndroMediaLog";
    private static final String RECORDER_TAG = "AndroMediaRecorder";

    /**
     * Set in onCreate and returned by getInstance, so other classes can reach the most recently
     * created editor.
     */
    private static EditorWindow instance;
    /**
     * Last surface size reported to surfaceChanged. These are static so other classes can read
     * them without an editor reference.
     */
    public static int surfaceWidth;
    public static int surfaceHeight;

    private ImageButton backButton;
    private ImageButton helpButton;
    private ImageView renderHelpView;
    public SurfaceView surfaceView;
    private RelativeLayout editorLayout;
    private RelativeLayout renderLayout;
    private RelativeLayout renderResultLayout;
    private LinearLayout addMediaButton;
    private ImageButton playButton;
    private ImageButton renderButton;
    private Button cancelRenderButton;
    private LinearLayout addMediaInfoLayout;
    /**
     * These views are assigned in bindViews and are static so code outside this activity can
     * change them; they refer to the views of the last editor that called bindViews.
     */
    public static FrameLayout trimBorderLayout;
    public static FrameLayout projectDurationLayout;
    public static TextView projectNameView;
    public static TextView projectDurationView;
    public static TextView frameRateView;
    /**
     * True from startRender until updateRenderView runs. While it is set, messageHandler turns
     * playhead messages into render progress instead of timeline scrolling, and message 2 opens
     * the result screen.
     */
    public static boolean isRendering;
    /**
     * Created in surfaceCreated and set to null in surfaceDestroyed; updateRenderView,
     * startRender, doFrame and surfaceChanged dereference it, so they rely on the surface
     * existing.
     */
    private RenderThread renderThread;
    private ImageView renderResultThumb;
    private ImageView renderResultPlayButton;
    private TextView renderResultInfoView;
    private Button saveToGalleryButton;
    private Button shareButton;
    private Button backToProjectButton;
    private ImageButton actionButton;
    public String projectPath;
    /**
     * Set in surfaceCreated to "<renderedDir>/<projectId>.mp4". The encoder writes there, so a new
     * render of the same project overwrites the previous file.
     */
    private String outputPath;
    /**
     * Not assigned in this class, so it stays 0 and the render thread uses its
     * RECMETHOD_DRAW_TWICE path.
     */
    private int recordMethod;
    private boolean surfaceReady = false;
    private boolean pendingRender = false;
    public Project project;
    public TimelineEditor timeline;
    public PlaybackRenderer previewPlayer;
    private ProgressBar renderProgress;

    /**
     * The request codes match the media-type dialog: 0 is a video import, 1 photos, 2 audio, and
     * 10 is the share chooser started by shareButton.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0: {
                if (resultCode == RESULT_OK && data != null) {
                    // Each item has the form "path:leftTrim:rightTrim:duration:audioFrameRate:audioFrameCount".
                    // A path containing ':' shifts the fields, and fewer than six fields throws.
                    ArrayList<String> result = data.getStringArrayListExtra("items");
                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            String[] values = result.get(i).split(":");
                            String videoPath = values[0];
                            int leftTrim = Integer.parseInt(values[1]);
                            int rightTrim = Integer.parseInt(values[2]);
                            int duration = Integer.parseInt(values[3]);
                            int audioFrameRate = Integer.parseInt(values[4]);
                            int audioFrameCount = Integer.parseInt(values[5]);
                            // The clip's frame count and frame rate are the file's audio ones.
                            ClipItem clip = project.addVideoClip(videoPath, leftTrim, rightTrim, audioFrameCount, audioFrameRate, duration, -1);
                            timeline.addVideoClipView(clip, -1);
                            saveProject();
                            updateEmptyHint();
                        }
                    }
                }
            }
            break;
            case 1: {
                if (resultCode == RESULT_OK) {
                    ArrayList<String> result = data.getStringArrayListExtra("items");
                    // This trim end is used only when the result has no "rightTrim" extra.
                    int defaultRightTrim = 50000;
                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            String photoPath = result.get(i);
                            // The trims and duration come from the result extras, not from each
                            // item, so every photo in one batch gets the same values.
                            int leftTrim = data.getIntExtra("leftTrim", 0);
                            int rightTrim = data.getIntExtra("rightTrim", defaultRightTrim);
                            int length = data.getIntExtra("duration", 60000);
                            Bitmap bmpPreview = MediaUtils.decodeSampledBitmap(photoPath, 1280, 720, true);
                            // A photo whose preview bitmap cannot be decoded is skipped without
                            // notice.
                            if (bmpPreview != null) {
                                ClipItem clip = project.addImageClip(photoPath, leftTrim, rightTrim, length, bmpPreview, -1);
                                timeline.addVideoClipView(clip, -1);
                                saveProject();
                                updateEmptyHint();
                            }
                        }
                    }
                }
            }
            break;
            case 2: {
                // An audio clip is added only when the project already holds at least one video
                // clip; otherwise the chosen file is dropped.
                if (resultCode == RESULT_OK && data != null && project.videoClips.size() > 0) {
                    String filePath = data.getStringExtra("filepath");
                    int leftTrim = data.getIntExtra("leftTrim", 0);
                    int rightTrim = data.getIntExtra("rightTrim", 0);
                    int length = data.getIntExtra("duration", 0);
                    AudioClip clip = project.addAudioClip(filePath, leftTrim, rightTrim, 0, 0, length, -1);
                    timeline.addAudioClipView(clip, -1);
                    saveProject();
                    updateEmptyHint();
                }
            }
            break;
            case 10: {
                File file = new File(outputPath.substring(0, outputPath.length() - 4) + ".mp4");

                if (file.exists()) {
                    file.renameTo(new File(outputPath.substring(0, outputPath.length() - 4) + ".mp4"));
                }
            }
            break;
        }
    }

    /**
     * Created on the UI thread during construction, so every message it receives runs there. It is
     * passed to the preview player and the timeline in initEngines. Codes: 0 seeks the preview to
     * arg1, 1 resets the play icon after playback stops, 2 ends a render or restores scrolling, 3
     * reports the playhead time in arg1, 4 stops the preview.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    int newTime = msg.arg1;

                    previewPlayer.seek(newTime);
                }
                break;
                case 1: {
                    playButton.setImageResource(R.drawable.img_play);
                    timeline.scrollToTime(TimelineEditor.playheadTime, false);
                }
                break;
                case 2: {
                    // When this message arrives during a render, the result screen replaces the
                    // render screen; updateRenderView also clears isRendering and stops the
                    // encoder.
                    if (isRendering) {
                        updateRenderView(true);
                    }

                    timeline.restoreScrollPosition();
                }
                break;
                case 3: {
                    if (!isRendering) {
                        timeline.scrollToTime(msg.arg1, false);
                    }

                    // Worked example: with a project duration of 20000 and arg1 = 5000, progress
                    // is (100 / 20000) * 5000 = 25. The clamp keeps a time past the end at 100,
                    // and it also caps an infinite value from a zero duration.
                    if (isRendering) {
                        float progressValue = (100.0f / project.getDuration()) * msg.arg1;

                        if (progressValue > 100.0f) {
                            progressValue = 100.0f;
                        }

                        renderProgress.setProgress((int)(progressValue));
                    }
                }
                break;
                case 4: {
                    previewPlayer.stop();
                }
                break;
            }
        }
    };

    public synchronized static EditorWindow getInstance() {
        return instance;
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * bindViews must run before loadProject, which writes projectNameView and calls
     * updateEmptyHint. loadProject must run before initEngines, which reads the project's zoom and
     * last position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_editor);

        instance = this;
        AnalyticsHelper.logEvent("Editor Window");
        projectPath = getIntent().getStringExtra("projectPath");

        bindViews();
        setupListeners();
        loadProject();
        initEngines();
    }

    /**
     * Removing the frame callback stops the frame messages to the render thread while the activity
     * is hidden. A render in progress is not carried on in the background: it is ended and the
     * editor view returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause unhooking choreographer");
        Choreographer.getInstance().removeFrameCallback(this);

        if (isRendering) {
            updateRenderView(false);
        }
    }

    /**
     * The callback is re-posted only when a render thread exists. On first start, surfaceCreated
     * posts it instead, after the thread is ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (renderThread != null) {
            Log.d(TAG, "onResume re-hooking choreographer");
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * The three layouts are the editor, render-progress and render-result modes; exactly one is
     * shown, starting with the editor.
     */
    private void bindViews() {
        addMediaInfoLayout = (LinearLayout) findViewById(R.id.lytAddMediaInfo);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        helpButton = (ImageButton) findViewById(R.id.btnHelp);
        renderHelpView = (ImageView) findViewById(R.id.btnRenderHelp);
        editorLayout = (RelativeLayout) findViewById(R.id.lytEditor);
        renderLayout = (RelativeLayout) findViewById(R.id.lytRender);
        renderResultLayout = (RelativeLayout) findViewById(R.id.lytRenderResult);
        surfaceView = (SurfaceView) findViewById(R.id.srfDisplay);
        addMediaButton = (LinearLayout) findViewById(R.id.btnAddMediaFile);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        renderButton = (ImageButton) findViewById(R.id.btnRender);
        cancelRenderButton = (Button) findViewById(R.id.btnCancelRender);
        actionButton = (ImageButton) findViewById(R.id.btnActionButton);
        trimBorderLayout = (FrameLayout) findViewById(R.id.imgDisplayTrimBorder);
        projectDurationLayout = (FrameLayout) findViewById(R.id.frmProjectDuration);
        projectNameView = (TextView) findViewById(R.id.txtProjectName);
        projectDurationView = (TextView) findViewById(R.id.txtProjectDuration);
        frameRateView = (TextView) findViewById(R.id.txtFrameRate);
        renderProgress = (ProgressBar) findViewById(R.id.prgRender);
        renderResultThumb = (ImageView) findViewById(R.id.imgRenderResultThumb);
        renderResultPlayButton = (ImageView) findViewById(R.id.btnRenderResultPlay);
        renderResultInfoView = (TextView) findViewById(R.id.txtRenderResultInfo);
        saveToGalleryButton = (Button) findViewById(R.id.btnSaveToGallery);
        shareButton = (Button) findViewById(R.id.btnShare);
        backToProjectButton = (Button) findViewById(R.id.btnBackToProject);

        trimBorderLayout.setVisibility(View.INVISIBLE);
        projectDurationLayout.setVisibility(View.INVISIBLE);
        // Registering here makes surfaceCreated, surfaceChanged and surfaceDestroyed drive the
        // render thread's lifetime.
        surfaceView.getHolder().addCallback(this);

        editorLayout.setVisibility(View.VISIBLE);
        renderLayout.setVisibility(View.GONE);
        renderResultLayout.setVisibility(View.GONE);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAction();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("Help Screen Editor");
                Intent helpIntent = new Intent(EditorWindow.this, HelpWindow.class);
                startActivity(helpIntent);
            }
        });
        renderHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("Help Screen Editor");
                Intent helpIntent = new Intent(EditorWindow.this, HelpWindow.class);
                startActivity(helpIntent);
            }
        });
        addMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media dialog opens only when both storage permissions are already granted.
                // If either is missing, both are requested, and the user has to tap again
                // afterwards.
                if (ContextCompat.checkSelfPermission(EditorWindow.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditorWindow.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);
                } else if (ContextCompat.checkSelfPermission(EditorWindow.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditorWindow.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                } else {
                    // The item order must match the request codes handled in onActivityResult: 0
                    // video, 1 image, 2 audio.
                    CharSequence[] items = { "Video Clip", "Image Clip", "Audio Clip"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(EditorWindow.this);
                    builder.setTitle("Select Media Type");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            switch (index) {
                                case 0: {
                                    Intent intent = new Intent(EditorWindow.this, ImportVideoWindow.class);

                                    startActivityForResult(intent, 0);
                                }
                                break;
                                case 1: {
                                    Intent intent = new Intent(EditorWindow.this, ImportPhotoWindow.class);

                                    startActivityForResult(intent, 1);
                                }
                                break;
                                case 2: {
                                    Intent intent = new Intent(EditorWindow.this, ImportAudioWindow.class);

                                    startActivityForResult(intent, 2);
                                }
                                break;
                            }

                        }
                    });

                    builder.show();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play needs at least one video clip. The scroll position is saved before starting
                // so that message 2 or updateRenderView can put the timeline back afterwards.
                if (previewPlayer != null && project.videoClips.size() > 0) {
                    if (!previewPlayer.playing) {
                        playButton.setImageResource(R.drawable.img_pause);
                        timeline.clearSelection();
                        timeline.saveScrollPosition();
                        previewPlayer.start();
                    } else {
                        playButton.setImageResource(R.drawable.img_play);
                        timeline.clearSelection();
                        previewPlayer.stop();
                    }
                }
            }
        });
        renderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (project != null) {
                    // Saving first makes the project file match what is about to be rendered.
                    saveProject();

                    if (project.videoClips.size() <= 0) {
                        new AlertDialog.Builder(EditorWindow.this).setMessage("Your project seems empty, let's be more creative !").setPositiveButton("OK", null).show();
                    } else {
                        CharSequence[] items = { "1080p", "720p", "480p", "360p"};

                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorWindow.this);
                        builder.setTitle("Select Render Resolution");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                // Each choice sets the static output size that startEncoder reads
                                // on the render thread. startRender then begins playback and
                                // recording.
                                switch (index) {
                                    case 0: {
                                        RenderThread.videoWidth = 1920;
                                        RenderThread.videoHeight = 1080;

                                        startRender();
                                    }
                                    break;
                                    case 1: {
                                        RenderThread.videoWidth = 1280;
                                        RenderThread.videoHeight = 720;

                                        startRender();
                                    }
                                    break;
                                    case 2: {
                                        RenderThread.videoWidth = 858;
                                        RenderThread.videoHeight = 480;

                                        startRender();
                                    }
                                    break;
                                    case 3: {
                                        RenderThread.videoWidth = 480;
                                        RenderThread.videoHeight = 360;

                                        startRender();
                                    }
                                    break;
                                }

                            }
                        });

                        builder.show();
                    }
                }
            }
        });
        cancelRenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Confirming runs updateRenderView(false), which stops the preview
                                // and posts a record state of false so the render thread stops the
                                // encoder.
                                updateRenderView(false);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(EditorWindow.this).setMessage("Do you want to cancel rendering process ?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });
        renderResultPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(outputPath);

                // The rendered file is handed to an external viewer as "video/mp4" only if it
                // exists.
                if (file.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(outputPath));
                    intent.setDataAndType(Uri.parse(outputPath), "video/mp4");
                    startActivity(intent);
                }
            }
        });
        saveToGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(outputPath);

                if (file.exists()) {
                    // The copy goes to DCIM named after the project ID. A failure is logged and
                    // reported in a dialog, and the editor is shown either way.
                    String galleryPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/" + project.projectId + ".mp4";
                    try {
                        MediaUtils.copyFile(new File(outputPath), new File(galleryPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(EditorWindow.this).setMessage("The video could not be saved to the gallery").setPositiveButton("OK", null).show();
                    }
                }

                editorLayout.setVisibility(View.VISIBLE);
                renderLayout.setVisibility(View.GONE);
                renderResultLayout.setVisibility(View.GONE);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag here means a later message 2 will not reopen the result
                // screen.
                isRendering = false;

                final File file = new File(outputPath);

                if (file.exists()) {
                    file.renameTo(new File(outputPath.substring(0, outputPath.length() - 4) + ".mp4"));

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/mp4");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(outputPath.substring(0, outputPath.length() - 4) + ".mp4"));

                    // The chooser is started for a result, so returning from it arrives as request
                    // 10 in onActivityResult.
                    startActivityForResult(Intent.createChooser(share,
                            "Share Video File"), 10);
                }
            }
        });
        backToProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.setVisibility(View.VISIBLE);
                renderLayout.setVisibility(View.GONE);
                renderResultLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The checks run in priority order. A running render asks for confirmation and then cancels,
     * saves and exits. The result screen goes back to the editor. Crop mode and then tool editing
     * are closed. Otherwise playback stops and the project is saved before the activity finishes.
     */
    private void handleBackAction() {
        if (isRendering) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            updateRenderView(false);
                            saveProject();
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(EditorWindow.this).setMessage("Do you want to cancel rendering process ?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        } else if (renderResultLayout.getVisibility() == View.VISIBLE) {
            renderResultLayout.setVisibility(View.GONE);
            renderLayout.setVisibility(View.GONE);
            editorLayout.setVisibility(View.VISIBLE);
        } else if (timeline.isCropping) {
            timeline.hideCropMode();
        } else if (timeline.isEditing) {
            timeline.clearSelection();
            timeline.hideToolsPanel();
        } else {
            if (previewPlayer.playing) {
                previewPlayer.stop();
            }

            saveProject();
            finish();
        }
    }

    /**
     * A file that cannot be read leaves an empty Project. An error out of the parse closes the
     * editor, so the part-built Project is never saved over the file; a JSONException inside
     * fromJson is caught there. The timeline zoom and playhead statics are restored only on success.
     */
    private void loadProject() {
        if (projectPath != null && !projectPath.equals("")) {
            // The project is created before reading so that a missing or empty file still leaves
            // an empty project for the rest of onCreate.
            project = new Project(this);

            try {
                String jsonData = MediaUtils.readTextFile(EditorWindow.this, projectPath);

                if (jsonData != null && !jsonData.isEmpty()) {
                    JSONObject obj = new JSONObject(jsonData);
                    if (obj != null) {
                        project.fromJson(this, obj);
                        projectNameView.setText(project.projectName);
                        TimelineEditor.zoomFactor = project.timelineZoom;
                        TimelineEditor.playheadTime = project.timelineLastPosition;
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "READ PROJECT ERROR: " + e.toString());
                Toast.makeText(this, "This project can't be opened", Toast.LENGTH_LONG).show();
                finish();
            }

            updateEmptyHint();
        }
    }

    /**
     * Only the first video-track clip is used. A video clip gives a 250x250 frame taken at its
     * left trim, and an image clip gives its first cached thumbnail. Any other case returns null,
     * which clears the result image view.
     */
    private Bitmap createThumbnail() {
        if (project.videoClips.size() > 0) {
            if (project.videoClips.get(0).clipType == MediaUtils.MediaType.VIDEO) {
                return MediaUtils.getVideoThumbnail(project.videoClips.get(0).path, project.videoClips.get(0).marginLeft, 250, 250);
            } else if (project.videoClips.get(0).clipType == MediaUtils.MediaType.IMAGE) {
                if (project.videoClips.get(0).thumbInfo != null) {
                    if (project.videoClips.get(0).thumbInfo.thumbs.length > 0) {
                        return project.videoClips.get(0).thumbInfo.thumbs[0];
                    }
                }
            }
        }

        return null;
    }

    /**
     * The preview player is built first because timeline.init receives it. Both share
     * messageHandler and the same Project, so edits in the timeline appear in the preview.
     */
    private void initEngines() {
        previewPlayer = new PlaybackRenderer();
        previewPlayer.init(EditorWindow.this, project, messageHandler);
        timeline = new TimelineEditor();
        timeline.init(this, project, messageHandler, previewPlayer, project.timelineZoom, project.timelineLastPosition);
    }

    /**
     * Ends a render in both cases. true shows the result screen with a thumbnail and file details,
     * false returns to the editor. Then the render flag is cleared, the preview is stopped and
     * sent back to the saved playhead, and recording is turned off on the render thread.
     */
    private void updateRenderView(boolean visible) {
        if (!visible) {
            renderLayout.setVisibility(View.GONE);
            renderResultLayout.setVisibility(View.GONE);
            editorLayout.setVisibility(View.VISIBLE);
        } else if (visible) {
            renderLayout.setVisibility(View.GONE);
            renderResultLayout.setVisibility(View.VISIBLE);
            editorLayout.setVisibility(View.INVISIBLE);

            File file = new File(outputPath);

            // The details are filled in only when the output file exists. The frame rate shown is
            // the fixed value 30, not a measured one.
            if (file.exists()) {
                renderResultThumb.setImageBitmap(createThumbnail());
                renderResultInfoView.setText("Fame Size : " + Integer.toString(RenderThread.videoWidth) + "X" + Integer.toString(RenderThread.videoHeight) + " File Size : " + MediaUtils.formatFileSize(file.length()) + System.getProperty("line.separator") + "Duration : " + MediaUtils.formatTime(project.getDuration()) + " @ " + Integer.toString(30) + " FPS");
            }
        }

        isRendering = false;
        previewPlayer.stop();
        timeline.restoreScrollPosition();
        previewPlayer.seek((int)TimelineEditor.playheadTime);

        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            rh.postRecordState(false);
        }
    }

    private void startRender() {
        editorLayout.setVisibility(View.INVISIBLE);
        renderLayout.setVisibility(View.VISIBLE);
        renderProgress.setProgress(0);

        // Each video clip's loader is sent back to its first video and seeked to its left trim, so
        // the render plays every clip from its trimmed start.
        for (int i = 0; i < project.videoClips.size(); i++) {
            ClipItem clipItem = project.videoClips.get(i);
            if (clipItem.clipType == MediaUtils.MediaType.VIDEO) {
                clipItem.videoLoader.playbackMonitor.currentVideo = 0;
                clipItem.videoLoader.playbackMonitor.seek(clipItem.marginLeft);
            }
        }

        // The flag is set before playback starts, so the first playhead messages already update
        // the progress bar instead of scrolling the timeline.
        isRendering = true;

        timeline.saveScrollPosition();
        timeline.scrollToTime(0.0f, false);
        previewPlayer.seek(0);
        previewPlayer.start();

        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            // Recording is switched on by a message, so the encoder starts on the render thread
            // the next time it handles its queue, after playback has been started here.
            rh.postRecordState(true);
        }
    }

    /**
     * Updates the on-screen FPS field.
     *
     * @param fps frame rate, in thousandths of a frame per second
     */
    public void onFpsChanged(final int fps, final int droppedFrames) {
        frameRateView.setText("FPS:" + Float.toString(fps / 1000f));
    }

    public void onRenderProgress(final int percent) {
    }

    /**
     * Each vsync re-posts this callback and forwards the timestamp to the render thread. When the
     * handler is null, the chain stops until onResume or surfaceCreated posts it again.
     */
    @Override
    public void doFrame(long timeStampNanos) {
        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            Choreographer.getInstance().postFrameCallback(this);
            rh.postFrame(timeStampNanos);
        }
    }

    public void updateEmptyHint() {
        // The hint is shown by default and hidden only when the project has at least one video
        // clip; a null project keeps it visible.
        addMediaInfoLayout.setVisibility(View.VISIBLE);

        if (project != null) {
            if (project.videoClips.size() > 0) {
                addMediaInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    public void saveProject() {
        // The timeline's static zoom and playhead are copied into the project first, so the saved
        // JSON reopens at the same view. loadProject restores them.
        project.timelineZoom = TimelineEditor.zoomFactor;
        project.timelineLastPosition = TimelineEditor.playheadTime;

        String projectData = project.toJson().toString();
        MediaUtils.writeTextFile(this, projectPath, projectData);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The static size is updated before the message is posted. The render thread then rebuilds
        // its offscreen framebuffer and projection at this size.
        surfaceWidth = width;
        surfaceHeight = height;

        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            rh.postSize(format, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Rendered files go to MediaUtils.renderedDir, which is created on first use.
        File dirFile = new File(MediaUtils.renderedDir);

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        outputPath = MediaUtils.renderedDir + "/" + project.projectId + ".mp4";

        File outputFile = new File(outputPath);

        renderThread = new RenderThread(holder, new WindowHandler(this), outputFile, GlUtils.getFrameIntervalNs(this), previewPlayer);
        renderThread.setName("AndromediaRenderThread");
        renderThread.start();
        // Blocks until run has created the RenderHandler, so getHandler is not null afterwards
        // unless the thread has already exited.
        renderThread.waitReady();
        renderThread.setRecordMethod(recordMethod);

        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            // MSG_START makes the render thread create its window surface and prepare the preview
            // engine, which must happen before the first frame message.
            rh.postStart();
        }

        Choreographer.getInstance().postFrameCallback(this);

        // Scrolls the timeline to the position saved in the project and then sets the playhead
        // from that scroll.
        timeline.scrollToTime(project.timelineLastPosition, false);
        timeline.updatePlayheadFromScroll();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Quit is posted and the thread joined before returning, so GL objects and EGL surfaces
        // are released while the surface is still valid. An interrupted join is rethrown as a
        // RuntimeException.
        RenderHandler rh = renderThread.getHandler();

        if (rh != null) {
            rh.postQuit();

            try {
                renderThread.join();
            } catch (InterruptedException ie) {
                throw new RuntimeException("join was interrupted", ie);
            }
        }

        renderThread = null;
        surfaceReady = false;

        Choreographer.getInstance().removeFrameCallback(this);
    }

    /**
     * Carries messages from the render thread to the UI thread; it is created in surfaceCreated,
     * so it is bound to the UI looper. The weak reference lets the activity be collected even
     * while messages are queued. A message that arrives after that is logged and dropped.
     */
    private static class WindowHandler extends Handler {

        private static final int MSG_PROGRESS = 0;
        private static final int MSG_FPS = 1;

        private WeakReference<EditorWindow> windowRef;

        public WindowHandler(EditorWindow window) {
            windowRef = new WeakReference<EditorWindow>(window);
        }

        public void postProgress(int percent) {
            sendMessage(obtainMessage(MSG_PROGRESS, percent, 0));
        }

        public void postFps(int fps, int droppedFrames) {
            sendMessage(obtainMessage(MSG_FPS, fps, droppedFrames));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            EditorWindow window = windowRef.get();

            if (window == null) {
                Log.w(RECORDER_TAG, "ActivityHandler.handleMessage: activity is null");
            } else {
                switch (what) {
                    case MSG_PROGRESS:
                        window.onRenderProgress(msg.arg1);
                        break;
                    case MSG_FPS:
                        window.onFpsChanged(msg.arg1, msg.arg2);
                        break;
                    default:
                        throw new RuntimeException("unknown msg " + what);
                }
            }
        }
    }

    /**
     * Bound to the render thread's looper because run creates it after Looper.prepare, so every
     * handleMessage call below runs on that thread with its EGL context. The post methods may be
     * called from any thread.
     */
    private static class RenderHandler extends Handler {

        private static final int MSG_START = 0;
        private static final int MSG_SIZE = 1;
        private static final int MSG_FRAME = 2;
        private static final int MSG_RECORD_STATE = 3;
        private static final int MSG_SET_RECORD_METHOD = 4;
        private static final int MSG_QUIT = 5;

        private WeakReference<RenderThread> renderThreadRef;

        public RenderHandler(RenderThread rt) {
            renderThreadRef = new WeakReference<RenderThread>(rt);
        }

        public void postStart() {
            sendMessage(obtainMessage(MSG_START));
        }

        public void postSize(int format, int width, int height) {
            // The surface format is accepted but not sent; only width and height reach
            // setupViewport.
            sendMessage(obtainMessage(MSG_SIZE, width, height));
        }

        public void postFrame(long timeStampNanos) {
            // A Message holds two ints, so the 64-bit timestamp is split into its high word in
            // arg1 and its low word in arg2.
            sendMessage(obtainMessage(MSG_FRAME, (int)(timeStampNanos >> 32), (int)timeStampNanos));
        }

        public void postRecordState(boolean recording) {
            sendMessage(obtainMessage(MSG_RECORD_STATE, recording ? 1 : 0, 0));
        }

        public void postQuit() {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread renderThread = renderThreadRef.get();

            if (renderThread == null) {
                Log.w(RECORDER_TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_START:
                    renderThread.onSurfaceReady();
                    break;
                case MSG_SIZE:
                    renderThread.setupViewport(msg.arg1, msg.arg2);
                    break;
                case MSG_FRAME:
                    // The low word must be masked. For example, a low word of 0x80000000 is a
                    // negative int, and without the mask sign extension would set all 32 high bits
                    // and corrupt the timestamp.
                    long timeStampNanos = (((long)msg.arg1) << 32) | (((long)msg.arg2) & 0xffffffffL);
                    renderThread.drawFrame(timeStampNanos);
                    break;
                case MSG_RECORD_STATE:
                    renderThread.setRecording(msg.arg1 != 0);
                    break;
                case MSG_SET_RECORD_METHOD:
                    renderThread.setRecordMethod(msg.arg1);
                    break;
                case MSG_QUIT:
                    renderThread.shutdown();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    /**
     * Owns the EglCore, the window and encoder surfaces, and an offscreen framebuffer. Everything
     * after construction runs inside its Looper through RenderHandler. Drawing is delegated to the
     * preview engine, so the screen and the encoded video show the same content.
     */
    public static class RenderThread extends Thread {

        /**
         * Draws the scene twice, once to the window and once to the encoder. Any other value
         * renders once into the offscreen texture and copies that texture to both.
         */
        private static final int RECMETHOD_DRAW_TWICE = 0;

        /**
         * Toggles while recording, so only every other drawn frame is sent to the encoder. With a
         * frame callback at 60 Hz, about 30 frames per second are encoded. A skipped frame resets
         * it, so the next drawn frame is encoded.
         */
        private boolean frameDrawn;
        private int frameCount;
        /**
         * Guards ready for the handshake between run and waitReady.
         */
        private Object lock = new Object();
        private EglCore eglCore;
        private ShapeDrawer drawer;
        private PlaybackRenderer previewEngine;
        private boolean frameSkipped;
        private Rect viewport;
        private final float[] identityMatrix;
        private WindowHandler mainHandler;
        private int droppedFrames;
        // Orthographic projection matrix.
        private float[] projectionMatrix = new float[16];
        private final Shape2d triangleShape = new Shape2d(Shape2d.Kind.TRIANGLE);
        private final Shape2d rectangleShape = new Shape2d(Shape2d.Kind.RECTANGLE);
        private long frameIntervalNs;
        /**
         * Volatile because run writes it on the render thread and the UI thread reads it through
         * getHandler.
         */
        private volatile RenderHandler handler;
        private boolean ready = false;
        private long fpsStartTime;
        private int recordMethod;
        private int textureId;
        private int framebufferId;
        private int renderbufferId;
        private TextureRenderer textureRenderer;
        private OutputSurfaceRecorder windowSurface;
        /**
         * Static and set from the UI thread's resolution dialog; read only in startEncoder.
         */
        private static int videoWidth;
        private static int videoHeight;
        private OutputSurfaceRecorder encoderSurface;
        private boolean recording;
        private VideoEncoder videoEncoder;
        private File outputFile;
        private volatile SurfaceHolder surfaceHolder;

        public RenderThread(SurfaceHolder holder, WindowHandler handler, File outputFile, long frameInterval, PlaybackRenderer playbackRenderer) {
            previewEngine = playbackRenderer;
            surfaceHolder = holder;
            mainHandler = handler;
            this.outputFile = outputFile;
            frameIntervalNs = frameInterval;
            viewport = new Rect();
            identityMatrix = new float[16];
            Matrix.setIdentityM(identityMatrix, 0);
        }

        /**
         * The loop repeats the wait after spurious wakeups, and an interrupt is ignored, so this
         * returns only once ready is true.
         */
        public void waitReady() {
            synchronized (lock) {
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) { }
                }
            }
        }

        public RenderHandler getHandler() {
            return handler;
        }

        @Override
        public void run() {
            // The Looper must exist before the handler is created, and the handler must exist
            // before ready is signalled. Otherwise getHandler would return null to the UI thread.
            Looper.prepare();
            handler = new RenderHandler(this);
            eglCore = new EglCore(null, 3);

            synchronized (lock) {
                ready = true;
                lock.notify();
            }
            // Blocks until shutdown quits the looper. GL resources are then released on this same
            // thread, where their context lives.
            Looper.loop();

            Log.d(RECORDER_TAG, "looper quit");
            releaseGl();
            eglCore.release();

            synchronized (lock) {
                ready = false;
            }
        }

        private void setupViewport(int width, int height) {
            // A new color texture and depth buffer are built at the surface size for each size
            // message.
            prepareFramebuffer(width, height);

            // Set the OpenGL viewport to the same size as the surface.
            glViewport(0, 0, width, height);

            // Project the world space coordinates onto the screen space.
            // The screen matrix has (0, 0) at bottom left and (width, height) at top right.
            Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1.0f, 1.0f);
        }

        private void drawFrame(long timeStampNanos) {
            // Drops a frame when it is handled too late to display in time. With frameIntervalNs =
            // 16,666,667, max is 14,666,667 ns, so a frame message handled 15 ms after its vsync
            // is skipped and counted in droppedFrames.
            long diff = System.nanoTime() - timeStampNanos;
            long max = frameIntervalNs - 2000000;

            if (diff > max) {
                Log.d(RECORDER_TAG, "diff is " + (diff / 1000000.0) + " ms, max " + (max / 1000000.0) + ", skipping render");
                frameDrawn = false;
                frameSkipped = true;
                droppedFrames++;
                return;
            }

            final boolean swapResult;
            if (recording && !frameDrawn) {
                frameDrawn = true;
                if (recordMethod == RECMETHOD_DRAW_TWICE) {
                    drawScene();
                    // The window is drawn and swapped first, then the encoder's pending output is
                    // drained before the next frame is submitted.
                    swapResult = windowSurface.swapBuffers();
                    videoEncoder.drain();
                    encoderSurface.makeCurrent();
                    glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    glClear(GL_COLOR_BUFFER_BIT);
                    // The encoder surface was cleared to black. The viewport and scissor restrict
                    // the second draw to the letterboxed rectangle from startEncoder, so
                    // drawScene's gray clear cannot cover the black bars.
                    glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    glEnable(GL_SCISSOR_TEST);
                    glScissor(viewport.left, viewport.top, viewport.width(), viewport.height());
                    drawScene();
                    glDisable(GL_SCISSOR_TEST);
                    // The encoded frame is stamped with the Choreographer vsync time, so frame
                    // spacing follows the display timing.
                    encoderSurface.setPresentationTime(timeStampNanos);
                    encoderSurface.swapBuffers();
                    // The window's full viewport and context are restored so the next frame draws
                    // to the screen again.
                    glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());
                    windowSurface.makeCurrent();
                } else {
                    // The scene is drawn once into the offscreen texture. That texture is then
                    // drawn to the window and into the letterboxed viewport of the encoder
                    // surface.
                    glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
                    checkGlError("glBindFramebuffer");
                    drawScene();
                    glBindFramebuffer(GL_FRAMEBUFFER, 0);
                    checkGlError("glBindFramebuffer");
                    textureRenderer.draw(textureId, identityMatrix);
                    swapResult = windowSurface.swapBuffers();
                    videoEncoder.drain();
                    encoderSurface.makeCurrent();
                    glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    glClear(GL_COLOR_BUFFER_BIT);
                    glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    textureRenderer.draw(textureId, identityMatrix);
                    encoderSurface.setPresentationTime(timeStampNanos);
                    encoderSurface.swapBuffers();
                    glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());
                    windowSurface.makeCurrent();
                }
            } else {
                frameDrawn = false;
                drawScene();
                swapResult = windowSurface.swapBuffers();
            }

            frameSkipped = false;

            // A failed swap quits the looper, and run then releases GL and EGL.
            if (!swapResult) {
                Log.w(RECORDER_TAG, "swapBuffers failed, killing renderer thread");
                shutdown();
                return;
            }

            // The first successful frame only starts the timing window, so the FPS figure measures
            // whole frame intervals.
            if (fpsStartTime == 0) {
                fpsStartTime = timeStampNanos;
                frameCount = 0;
                return;
            }

            frameCount++;

            if (frameCount == 120) {
                long diffNanos = timeStampNanos - fpsStartTime;
                // The result is in thousandths of a frame per second. For example, 120 frames over
                // 2,000,000,000 ns gives 120,000,000,000,000 / 2,000,000,000 = 60000, shown as
                // 60.0.
                int fps = (int)(120 * 1000000000000L / diffNanos);

                mainHandler.postFps(fps, droppedFrames);
                fpsStartTime = timeStampNanos;
                frameCount = 0;
            }
        }

        private void prepareGl(Surface surface) {
            Log.d(RECORDER_TAG, "prepareGl");

            // The window surface is made current before the texture renderer and shape drawer are
            // created, because creating their GL objects needs a current context.
            windowSurface = new OutputSurfaceRecorder(eglCore, surface, false);
            windowSurface.makeCurrent();
            textureRenderer = new TextureRenderer(new TextureTarget(TextureTarget.Target.TEXTURE_2D));
            drawer = new ShapeDrawer();
            glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // Depth testing and culling are turned off because everything drawn is 2D.
            glDisable(GL_DEPTH_TEST);
            glDisable(GL_CULL_FACE);
            mainHandler.postProgress(eglCore.getProgress());
        }

        private void setRecording(boolean recording) {
            // Acts only on a change, so repeated messages with the same state do not start or stop
            // the encoder twice.
            if (recording != this.recording) {
                if (recording) {
                    startEncoder();
                } else {
                    stopEncoder();
                }

                this.recording = recording;
            }
        }

        /**
         * Builds an RGBA texture with a 16-bit depth renderbuffer at the given size and attaches
         * both to a framebuffer. An incomplete framebuffer throws. The default framebuffer is
         * bound again at the end so later draws go to the window.
         */
        private void prepareFramebuffer(int width, int height) {
            checkGlError("prepareFramebuffer start");
            int[] values = new int[1];
            glGenTextures(1, values, 0);
            checkGlError("glGenTextures");
            textureId = values[0];
            glBindTexture(GL_TEXTURE_2D, textureId);
            checkGlError("glBindTexture " + textureId);
            // Passing null allocates texture storage without initial pixel data.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE,
                    null);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameter");
            glGenFramebuffers(1, values, 0);
            checkGlError("glGenFramebuffers");
            framebufferId = values[0];
            glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
            checkGlError("glBindFramebuffer " + framebufferId);
            glGenRenderbuffers(1, values, 0);
            checkGlError("glGenRenderbuffers");
            renderbufferId = values[0];
            glBindRenderbuffer(GL_RENDERBUFFER, renderbufferId);
            checkGlError("glBindRenderbuffer " + renderbufferId);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
            checkGlError("glRenderbufferStorage");
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER,
                    renderbufferId);
            checkGlError("glFramebufferRenderbuffer");
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
            checkGlError("glFramebufferTexture2D");
            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer not complete, status=" + status);
            }
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
            checkGlError("prepareFramebuffer done");
        }

        private void setRecordMethod(int recordMethod) {
            Log.d(RECORDER_TAG, "RT: setRecordMethod " + recordMethod);
            this.recordMethod = recordMethod;
        }

        private void shutdown() {
            Log.d(RECORDER_TAG, "shutdown");
            // Quits the Looper of the calling thread, so it has to run on the render thread. Both
            // callers, the quit message and a failed swap, do.
            Looper.myLooper().quit();
        }

        private void onSurfaceReady() {
            // The window surface is made current on this thread before the preview engine is
            // prepared.
            prepareGl(surfaceHolder.getSurface());
            previewEngine.prepare();
        }

        private void releaseGl() {
            checkGlError("releaseGl start");
            int[] values = new int[1];
            // Each resource is released only if it exists, and the ids are reset to -1 so a second
            // call does not delete them again.
            if (windowSurface != null) {
                windowSurface.releaseAll();
                windowSurface = null;
            }
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
            if (textureId > 0) {
                values[0] = textureId;
                glDeleteTextures(1, values, 0);
                textureId = -1;
            }
            if (framebufferId > 0) {
                values[0] = framebufferId;
                glDeleteFramebuffers(1, values, 0);
                framebufferId = -1;
            }
            if (renderbufferId > 0) {
                values[0] = renderbufferId;
                glDeleteRenderbuffers(1, values, 0);
                renderbufferId = -1;
            }
            if (textureRenderer != null) {
                textureRenderer.release(false);
                textureRenderer = null;
            }
            checkGlError("releaseGl done");

            eglCore.releaseContext();
        }

        private void startEncoder() {
            Log.d(RECORDER_TAG, "starting to record");
            // Record at the selected render size regardless of the window dimensions; black bars
            // keep the window's aspect ratio for drawn objects.
            int videoWidth = RenderThread.videoWidth;
            int videoHeight = RenderThread.videoHeight;

            int windowWidth = windowSurface.getWidth();
            int windowHeight = windowSurface.getHeight();
            // Worked example: a 1080x1920 window has aspect 1.778. For 1280x720 output, 1280 *
            // 1.778 = 2276 is not below 720, so the else branch gives outHeight 720 and outWidth
            // 720 / 1.778 = 405. That is centered at x offset (1280 - 405) / 2 = 437, which
            // pillarboxes the picture.
            float windowAspect = windowHeight / (float) windowWidth;

            int outWidth, outHeight;

            if (videoHeight > videoWidth * windowAspect) {
                outHeight = (int) (videoWidth * windowAspect);
                outWidth = videoWidth;
            } else {
                outHeight = videoHeight;
                outWidth = (int) (videoHeight / windowAspect);
            }

            int xOffset = (videoWidth - outWidth) / 2;
            int yOffset = (videoHeight - outHeight) / 2;
            viewport.set(xOffset, yOffset, xOffset + outWidth, yOffset + outHeight);

            Log.d(RECORDER_TAG, "<-------------------- CREATING ENCODER Adjusting window " + windowWidth + "x" + windowHeight +
                    " to +" + xOffset + ",+" + yOffset + " " + viewport.width() + "x" + viewport.height());

            MediaRecorderEngine videoEngine = null;

            // A failure to create the recorder engine is rethrown as a RuntimeException on the
            // render thread.
            try {
                videoEngine = new MediaRecorderEngine(videoWidth, videoHeight, 4000000, outputFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The encoder surface shares eglCore with the window surface, so the same textures and
            // programs can draw into both.
            encoderSurface = new OutputSurfaceRecorder(eglCore, videoEngine.getInputSurface(), true);
            videoEncoder = new VideoEncoder(videoEngine);
        }

        private void stopEncoder() {
            Log.d(RECORDER_TAG, "<--------------------- STOPING ENCODER");

            // The encoder is stopped before its input surface is released.
            if (videoEncoder != null) {
                Log.d(RECORDER_TAG, "stopping recorder, mVideoEncoder=" + videoEncoder);
                videoEncoder.stop();
            }

            if (encoderSurface != null) {
                encoderSurface.releaseAll();
                encoderSurface = null;
            }
        }

        private void drawScene() {
            checkGlError("draw start");

            // Clear to a non-black color to make the content easily differentiable from
            // the pillar/letter-boxing.
            glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
            glClear(GL_COLOR_BUFFER_BIT);

            // All visible content comes from the preview engine. drawScene is called for both the
            // window and the encoder, so the render records exactly what the preview shows.
            previewEngine.draw();

            checkGlError("draw done");
        }
    }
}
