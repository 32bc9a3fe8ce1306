package com.cyrolor.andromedia.gui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.TestSupport;
import com.cyrolor.andromedia.common.MediaUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RenderProbeTest {
    @Test
    public void probe() throws Exception {
        final MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) { configured[0] = format; }
        }));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Thread wd = new Thread(() -> { try { Thread.sleep(90000); } catch (InterruptedException ie) { return; }
            for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + en.getKey().getName()); for (StackTraceElement el : en.getValue()) System.out.println("    " + el); }
            System.exit(3); });
        wd.setDaemon(true); wd.start();
        MediaUtils.init(RuntimeEnvironment.getApplication());
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        TestSupport.addVideoFile(dir + "/a.mp4", 500);
        JSONObject p = TestSupport.projectJson("P1", "p", "d", 0);
        JSONObject c = new JSONObject().put("filePath", dir + "/a.mp4").put("clipType", "VIDEO").put("leftTrim", 0).put("rightTrim", 0)
            .put("duration", 500).put("volume", 80).put("volumeFadeIn", false).put("volumeFadeOut", false).put("speed", 1)
            .put("colorFilterFx", 0).put("vignetteMask", false).put("cropScale", 1).put("cropXPos", 0).put("cropYPos", 0).put("rotation", 0)
            .put("kenburns", false).put("kenburnsStartScale", 1).put("kenburnsStartX", 0).put("kenburnsStartY", 0)
            .put("kenburnsEndScale", 1).put("kenburnsEndX", 0).put("kenburnsEndY", 0).put("layers", new JSONArray());
        p.getJSONArray("video_clips").put(c);
        File f = TestSupport.writeProject(p);
        EditorWindow e = Robolectric.buildActivity(EditorWindow.class, new Intent().putExtra("projectPath", f.getPath())).setup().get();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofNanos(System.nanoTime()).plusHours(1));
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(e.surfaceView)).getFakeSurfaceHolder();
        System.out.println("callbacks " + holder.getCallbacks().size());
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) { cb.surfaceCreated(holder); cb.surfaceChanged(holder, 1, 1280, 720); }
        e.findViewById(R.id.btnRender).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 1, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Looper rl = null;
        for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread().getName().equals("AndromediaRenderThread")) rl = l;
        System.out.println("render looper " + rl + " clip dur " + e.project.getDuration());
        View result = e.findViewById(R.id.lytRenderResult);
        ProgressBar prg = e.findViewById(R.id.prgRender);
        long t0 = System.nanoTime();
        for (int i = 0; i < 100 && result.getVisibility() != View.VISIBLE; i++) {
            main.idleFor(java.time.Duration.ofMillis(16));
            shadowOf(rl).idle();
            System.out.println(i + " progress " + prg.getProgress() + " up " + android.os.SystemClock.uptimeMillis() + " next " + main.getNextScheduledTaskTime() + " el " + com.cyrolor.andromedia.cache.PlaybackRenderer.videoElapsed + " playing " + com.cyrolor.andromedia.cache.PlaybackRenderer.playing + " mp " + e.project.videoClips.get(0).videoLoader.mediaPlayer.getCurrentPosition());
        }
        System.out.println("loop done"); shadowOf(rl).idle(); main.idle(); System.out.println("after idle");
        System.out.println("result visible " + (result.getVisibility() == View.VISIBLE) + " info " + ((TextView) e.findViewById(R.id.txtRenderResultInfo)).getText());
        System.out.println("configured " + configured[0]);
        File out = new File(MediaUtils.renderedDir, "P1.mp4");
        System.out.println("exists " + out.exists() + " len " + out.length() + " took ms " + (System.nanoTime() - t0) / 1e6);
    }
}
