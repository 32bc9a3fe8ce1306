package com.cyrolor.andromedia.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.EditorWindow;

import java.util.ArrayList;

/**
 * The layers of one clip, over the preview. A tap selects a layer, a drag moves it and a pinch
 * zooms it; the selected layer has a remove corner, and a text layer tapped again opens its text.
 */
public class LayerContainer extends View {

    public interface OnStickerOperationListener {
        void onStickerSelected(Sticker sticker);
        void onStickerRemoved(Sticker sticker);
        void onStickerMoved(Sticker sticker);
        void onStickerZoomed(Sticker sticker);
        void onStickerResized(Sticker sticker);
        void onTextEdit(Sticker sticker);
    }

    // The stickers in the order of the clip's LayerData; the last one is drawn on top
    public ArrayList<Sticker> items = new ArrayList<>();

    private OnStickerOperationListener listener;
    private Sticker selected;
    private boolean locked, constrained;

    private Paint framePaint, removePaint;
    private float removeRadius;
    private int touchSlop;

    // The last finger position, or the last distance between two fingers
    private float lastX, lastY, lastDistance;
    private boolean moved, tappedAgain;

    public LayerContainer(Context context) {
        super(context);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(MediaUtils.dpToPx(2, context));
        removePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        removePaint.setColor(Color.RED);
        removeRadius = MediaUtils.dpToPx(12, context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // A locked container takes no touches
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    // A constrained container keeps the middle of a dragged layer inside it
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    public void deselect() {
        selected = null;
        invalidate();
    }

    /**
     * The layers as they stand, without the selection, at the size of the preview.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(EditorWindow.surfaceWidth, EditorWindow.surfaceHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).draw(canvas);
        }
        return bitmap;
    }

    // Layers are still pictures (a gif shows its first frame), so showing them only redraws them
    public void startAnimation() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).draw(canvas);
        }
        if (selected != null) {
            float[] c = selected.getCorners();
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], framePaint);
            }
            // The remove corner, a cross on the top left corner
            float r = removeRadius / 2;
            canvas.drawCircle(c[0], c[1], removeRadius, removePaint);
            canvas.drawLine(c[0] - r, c[1] - r, c[0] + r, c[1] + r, framePaint);
            canvas.drawLine(c[0] - r, c[1] + r, c[0] + r, c[1] - r, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (selected != null) {
                float[] c = selected.getCorners();
                if (Math.hypot(event.getX() - c[0], event.getY() - c[1]) <= removeRadius) {
                    Sticker removed = selected;
                    items.remove(removed);
                    deselect();
                    listener.onStickerRemoved(removed);
                    return true;
                }
            }

            // The topmost layer under the finger, else the touch goes to the views below
            Sticker touched = null;
            for (int i = items.size() - 1; i >= 0 && touched == null; i--) {
                if (items.get(i).contains(event.getX(), event.getY())) {
                    touched = items.get(i);
                }
            }
            if (touched == null) {
                deselect();
                return false;
            }

            tappedAgain = touched == selected;
            selected = touched;
            moved = false;
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
            listener.onStickerSelected(touched);
            return true;
        }

        // The rest of a gesture acts on the layer its down selected
        if (selected == null) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = distance(event);
                moved = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float distance = distance(event);
                    float scale = distance / lastDistance;
                    selected.getMatrix().postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    lastDistance = distance;
                    invalidate();
                    listener.onStickerZoomed(selected);
                } else if (moved || Math.hypot(event.getX() - lastX, event.getY() - lastY) > touchSlop) {
                    selected.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                    if (constrained) {
                        float[] c = selected.getCorners();
                        float middleX = (c[0] + c[4]) / 2;
                        float middleY = (c[1] + c[5]) / 2;
                        selected.getMatrix().postTranslate(Math.max(0, Math.min(getWidth(), middleX)) - middleX,
                                Math.max(0, Math.min(getHeight(), middleY)) - middleY);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    moved = true;
                    invalidate();
                    listener.onStickerMoved(selected);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the layer carries on the drag from where it is
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;

            case MotionEvent.ACTION_UP:
                if (!moved && tappedAgain && selected instanceof TextLayer) {
                    listener.onTextEdit(selected);
                }
                break;
        }
        return true;
    }

    private float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
