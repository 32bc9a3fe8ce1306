/*
 * Shows one clip as a row in a timeline editor. initViews inflates the layout, finds its child
 * views and adds a ClipFrameView under the trimmer overlay. bind must run before anything is
 * drawn: it stores the project and clip and sets the paints, the corner radius and the shared
 * static clipWidth. ClipFrameView.onDraw tiles thumbnails across the row in clipWidth steps: an
 * image clip repeats its single thumbnail, and a video clip picks each tile's frame through
 * getThumbnailAt. getThumbnailAt converts pixels to time with TimelineEditor's zoomFactor,
 * pixelsPerDp and timeScale. The frame is then drawn with its sides depending on whether the clip
 * is first, last or in the middle of the project's videoClips list, and the info layout is moved
 * to match.
 */
package com.cyrolor.andromedia.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.clip.ClipItem;
import com.cyrolor.andromedia.clip.Project;
import com.cyrolor.andromedia.clip.TimelineEditor;
import com.cyrolor.andromedia.common.MediaUtils;

import java.util.Random;

public class VideoClipControl extends LinearLayout {

    //region Classes
    public class ClipFrameView extends LinearLayout {
        Random random = new Random();
        int randomColor = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        private Context context;

        public ClipFrameView(Context context) {
            super(context);
            this.context = context;

            // ViewGroups skip onDraw by default; without this call no thumbnails or frame would be
            // painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until bind has supplied the project and clip.
            if(timeline == null || clip == null) return;

            // Width in pixels of the filled strip on each side that borders a neighbouring clip:
            // half the handle size plus 10.
            float borderWidth = TimelineEditor.handleSize / 2.0F + 10.0F;

            // Converts the clip's marginLeft from time units to pixels: marginLeft 2000, timeScale
            // 1000, pixelsPerDp 3 and zoomFactor 2 give 2 * 3 * 2 = 12 px.
            float trimmedX = TimelineEditor.zoomFactor * TimelineEditor.pixelsPerDp * ((float) clip.marginLeft / (float) TimelineEditor.timeScale);

            // Reset on each draw; ends up holding the first video thumbnail found, and stays null
            // for image clips.
            currentThumb = null;
            if (clip.thumbInfo != null && clip.thumbInfo.thumbs.length > 0) {
                // The "Generating Thumbnails..." text is cleared once any thumbnail exists.
                statusText.setText("");

                switch (clip.clipType) {
                    case IMAGE:
                        Bitmap b = clip.thumbInfo.thumbs[0];
                        // Tiles repeat every clipWidth pixels until they cover the whole control's
                        // width.
                        for (int x = 0; x < rootView.getWidth(); x += clipWidth) {
                            // get thumb
                            if (b != null) {
                                // The source rectangle drops the last 2 pixels on the right and
                                // bottom edges of the thumbnail.
                                Rect thumbRect = new Rect(0, 0, b.getWidth() - 2, b.getHeight() - 2);
                                Rect dest = new Rect(x, 0
                                        , (int) clipWidth + x, (int) TimelineEditor.clipHeight);
                                canvas.drawBitmap(b, thumbRect, dest, bitmapPaint);
                            }
                        }
                        break;
                    case VIDEO:
                        for (int x = 0; x < rootView.getWidth(); x += clipWidth) {
                            // get thumb
                            Bitmap bitmap = getThumbnailAt((int) trimmedX + x);
                            if (bitmap != null) {
                                if (currentThumb == null) {
                                    currentThumb = bitmap;
                                }

                                Rect thumbRect = new Rect(0, 0, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
                                Rect dest = new Rect(x, 0, (int) clipWidth + x, (int) TimelineEditor.clipHeight);
                                canvas.drawBitmap(bitmap, thumbRect, dest, bitmapPaint);
                            }
                        }
                        break;
                }
            }

            // The clip's place in the project is found by matching tags, which decides which sides
            // are drawn as joins.
            for (int i = 0; i < timeline.videoClips.size(); i++) {
                if (timeline.videoClips.get(i).tag.equals(clip.tag)) {
                    if (i == 0) {
                        // A lone first clip uses the full width; when others follow, a right-hand
                        // strip is filled and the outline stops short of it.
                        float rightOffset = 0;

                        if (timeline.videoClips.size() > 1)
                            rightOffset = borderWidth;

                        canvas.drawRect(getWidth() - rightOffset, 0, getWidth(), getHeight(), fillPaint);
                        canvas.drawRect(new RectF(0, 0, getWidth() - rightOffset, getHeight()), strokePaint);
                        canvas.drawRoundRect(new RectF(0, 0, getWidth() - rightOffset, getHeight()), cornerRadius, cornerRadius, strokePaint);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
                        params.leftMargin = (int) MediaUtils.dpToPx(15, context);
                        params.topMargin = (int) MediaUtils.dpToPx(5, context);
                        infoLayout.setLayoutParams(params);
                    } else if (i == timeline.videoClips.size() - 1) {
                        // The last clip fills a left-hand strip and outlines the rest, with the
                        // info layout shifted further right.
                        canvas.drawRect(0, 0, borderWidth, getHeight(), fillPaint);
                        canvas.drawRect(new RectF(borderWidth, 0, getWidth(), getHeight()), strokePaint);
                        canvas.drawRoundRect(new RectF(borderWidth, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, strokePaint);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
                        params.leftMargin = (int) MediaUtils.dpToPx(35, context);
                        params.topMargin = (int) MediaUtils.dpToPx(5, context);
                        infoLayout.setLayoutParams(params);
                    } else {
                        // A middle clip fills strips on both sides and outlines only the area
                        // between them.
                        canvas.drawRect(0, 0, borderWidth, getHeight(), fillPaint);
                        canvas.drawRect(getWidth() - borderWidth, 0, getWidth(), getHeight(), fillPaint);
                        canvas.drawRect(new RectF(borderWidth, 0, getWidth() - borderWidth, getHeight()), strokePaint);
                        canvas.drawRoundRect(new RectF(borderWidth, 0, getWidth() - borderWidth, getHeight()), cornerRadius, cornerRadius, strokePaint);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
                        params.leftMargin = (int) MediaUtils.dpToPx(35, context);
                        params.topMargin = (int) MediaUtils.dpToPx(5, context);
                        infoLayout.setLayoutParams(params);
                    }
                }
            }
        }
    }
    //endregion

    //region Properties
    private Context context;
    private Project timeline;
    private ClipItem clip;

    private View rootView;
    public ClipFrameView clipFrameView;
    public RelativeLayout clipContainer;
    public FrameLayout trimmerLayout;
    public ImageView leftTrimView, rightTrimView;
    public TextView statusText;
    public Button clipButton;
    private LinearLayout infoLayout;
    public ImageView volumeIcon;

    Paint bitmapPaint = new Paint();
    Paint fillPaint = new Paint();
    Paint strokePaint = new Paint();

    /**
     * Set during drawing, so it reflects the most recent onDraw and is null before the first draw
     * or for image clips.
     */
    public Bitmap currentThumb;

    /**
     * Static, so every instance shares one tile width, and each bind overwrites it; the int cast
     * drops any fractional pixels.
     */
    public static float clipWidth;

    /**
     * Stays 0 until bind sets it.
     */
    private int cornerRadius;
    //endregion

    //region Constructor
    public VideoClipControl(Context context) {
        super(context);

        this.context = context;
        initViews(context);
    }
    //endregion

    //region Methods
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this control as the root attaches the layout to it and returns the
        // control itself, so rootView.getWidth() is this row's width.
        rootView = inflater.inflate(
                R.layout.lyt_editor_videoclipcontrol, this);

        clipContainer = (RelativeLayout) rootView.findViewById(R.id.lytClipContainer);

        trimmerLayout = (FrameLayout) rootView.findViewById(R.id.lytClipTrimmer);

        leftTrimView = (ImageView) rootView.findViewById(R.id.imgLeftTrim);
        rightTrimView = (ImageView) rootView.findViewById(R.id.imgRightTrim);

        infoLayout = (LinearLayout) rootView.findViewById(R.id.lytVideoInfo);
        statusText = (TextView) rootView.findViewById(R.id.txtVideoClipProccess);
        statusText.setText("Generating Thumbnails...");

        volumeIcon = (ImageView) rootView.findViewById(R.id.imgClipVolume);

        clipFrameView = new ClipFrameView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clipFrameView.setLayoutParams(params);
        clipContainer.addView(clipFrameView);

        // The frame view was added last and would cover the trimmer, so the trimmer is raised back
        // on top and then hidden until needed.
        trimmerLayout.bringToFront();
        clipContainer.bringChildToFront(trimmerLayout);
        clipContainer.invalidate();

        trimmerLayout.setVisibility(INVISIBLE);
    }

    public void bind (Project timeline, ClipItem clip) {
        this.timeline = timeline;
        this.clip = clip;
        cornerRadius = 10;

        clipWidth = (int) MediaUtils.dpToPx(90, context);

        bitmapPaint.setColor(Color.WHITE);

        // Fill and stroke share one grey, so the joining strips and the outline read as one frame.
        int bgColor = Color.rgb(66, 66, 66);

        fillPaint.setColor(bgColor);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(bgColor);
        strokePaint.setStrokeWidth(4);
    }

    private Bitmap getThumbnailAt(int position) {
        // Pixels become dp and then time: position 360 with zoomFactor 2 and pixelsPerDp 3 gives
        // 60 dp, and a timeScale of 1000 gives 60000.
        float positionDp = (float)position / (TimelineEditor.zoomFactor * TimelineEditor.pixelsPerDp);
        float timeStamp = TimelineEditor.timeScale * positionDp;

        Bitmap bitmap = null;

        //TODO: Use mathematical equation to skip unnecessary loops
        for (int i = 0; i < clip.thumbInfo.thumbs.length; i++) {
            // The first thumbnail in array order whose timestamp is at or after the target time is
            // returned.
            if (clip.thumbInfo.timeStamps[i] >= timeStamp) {
                bitmap = clip.thumbInfo.thumbs[i];
                return bitmap;
            }
        }

        if (bitmap == null) {
            // No timestamp reached the target, so a time past the last timestamp falls back to the
            // last thumbnail.
            if (timeStamp >= clip.thumbInfo.timeStamps[clip.thumbInfo.timeStamps.length - 1]) {
                bitmap = clip.thumbInfo.thumbs[clip.thumbInfo.thumbs.length - 1];
            }
        }

        return bitmap;
    }
    //endregion
}
