package com.cyrolor.andromedia.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyrolor.andromedia.common.MediaUtils;

/**
 * A sticker showing a line of text, drawn into its bitmap.
 */
public class TextLayer extends Sticker {

    private String text;
    private Paint textPaint;
    private LayerContainer container;

    public TextLayer(LayerContainer container, String text) {
        super(null);
        this.container = container;
        this.text = text;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(MediaUtils.dpToPx(32, container.getContext()));
        refreshText();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Draws the text again, in a bitmap sized to it, and redraws the container.
     */
    public void refreshText() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // One pixel at least, so an empty text still has a bitmap
        int width = (int) Math.ceil(textPaint.measureText(text)) + 1;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, textPaint);
        container.invalidate();
    }
}
