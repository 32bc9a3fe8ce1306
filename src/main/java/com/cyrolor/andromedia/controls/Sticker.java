package com.cyrolor.andromedia.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * One layer on a LayerContainer: a picture placed by its own matrix.
 */
public class Sticker {

    // The id of the sticker's LayerData
    public String id;

    protected Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private int resizeState;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public Sticker(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public int getResizeState() {
        return resizeState;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * The corners on the container as x, y pairs: top left, top right, bottom right, bottom left.
     */
    public float[] getCorners() {
        float[] corners = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(corners);
        return corners;
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
