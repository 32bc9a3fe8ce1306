/*
 * Draws the view's drawable as a circular image over a disc painted with borderPaint, with an
 * optional drop shadow. init reads styled attributes into the border and shadow settings. On each
 * draw, updateBitmap turns a changed drawable into a bitmap, and updateShader crops it to a
 * centred square and wraps it in a BitmapShader scaled to viewSize. viewSize is the smaller side
 * of the view, set in onSizeChanged and again in onDraw outside edit mode; because the shader
 * scale depends on it, onSizeChanged rebuilds the shader. onDraw paints the borderPaint disc first
 * and then the image disc on top, inset by borderWidth.
 */
package com.cyrolor.andromedia.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cyrolor.andromedia.R;

public class CircularImageView extends ImageView {

    /**
     * getScaleType always returns this value and setScaleType throws for any other, so CENTER_CROP
     * is the only scale type the view accepts.
     */
    private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;

    /**
     * Stays 0 unless the shadow is enabled; onDraw shrinks both circles by 1.5 times this value to
     * leave room for the blurred, downward-offset shadow.
     */
    private float shadowRadius;
    /**
     * Smaller of the view's width and height in pixels; 0 until the first onSizeChanged, which
     * matters for UNSPECIFIED measure specs.
     */
    private int viewSize;
    private int shadowColor = Color.BLACK;
    private float borderWidth;
    /**
     * Compared by reference in updateBitmap, so the bitmap and shader are rebuilt only when a
     * different drawable object is set.
     */
    private Drawable lastDrawable;
    private Paint imagePaint, borderPaint;
    /**
     * Centred square crop of the drawable; null when there is no drawable or it could not be
     * rendered, and then onDraw paints nothing.
     */
    private Bitmap circleBitmap;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // attribute indices: 0 border, 1 border width, 2 border color, 3 shadow, 4 shadow color, 5 shadow radius
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);
        // Border defaults to on, with a 4 dp width converted to pixels (density 2.0 gives 8 px)
        // and a white colour.
        if (a.getBoolean(R.styleable.CircularImageView_border, true)) {
            float defaultBorderSize = 4 * getContext().getResources().getDisplayMetrics().density;
            setBorderWidth(a.getDimension(R.styleable.CircularImageView_border_width, defaultBorderSize));
            setBorderColor(a.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
        }
        // Shadow defaults to off; when on, the radius defaults to 8.0 and the colour to the
        // field's initial black.
        if (a.getBoolean(R.styleable.CircularImageView_shadow, false)) {
            shadowRadius = 8.0f;
            setShadow(a.getFloat(R.styleable.CircularImageView_shadow_radius, shadowRadius), a.getColor(R.styleable.CircularImageView_shadow_color, shadowColor));
        }
        a.recycle();
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY and AT_MOST both take the spec size; only UNSPECIFIED falls back to viewSize.
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = viewSize;
        }

        return result;
    }

    private int measureHeight(int measureSpecHeight) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = viewSize;
        }

        // The measured height is always 2 px more than the chosen size.
        return (result + 2);
    }

    /**
     * Keeps a centred square whose side is the shorter dimension: a 400x300 bitmap gives the
     * 300x300 region starting at x = 200 - 150 = 50.
     */
    private Bitmap cropToSquare(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );
        } else {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is rendered at its intrinsic
     * size into a new ARGB_8888 bitmap. A null drawable, a non-positive intrinsic size or an
     * OutOfMemoryError all yield null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    try {
                        Bitmap rendered = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(rendered);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        bitmap = rendered;
                    } catch (OutOfMemoryError outOfMemoryError) {
                    }
                }
            }
        }
        return bitmap;
    }

    private void updateBitmap() {
        if (lastDrawable != getDrawable()) {
            lastDrawable = getDrawable();
            circleBitmap = drawableToBitmap(lastDrawable);
            updateShader();
        }
    }

    /**
     * Replaces circleBitmap with its square crop, so a later call crops an already square bitmap
     * and keeps its size. The matrix maps the square's side onto viewSize: a 300 px square with
     * viewSize 150 gives scale 0.5.
     */
    private void updateShader() {
        if (circleBitmap != null) {
            circleBitmap = cropToSquare(circleBitmap);
            BitmapShader shader = new BitmapShader(circleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            float scale = viewSize / (float) circleBitmap.getWidth();
            matrix.setScale(scale, (viewSize / (float) circleBitmap.getHeight()));
            shader.setLocalMatrix(matrix);
            imagePaint.setShader(shader);
        }
    }

    private void setShadow(float shadowRadius, int shadowColor) {
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;

        // setShadowLayer on shapes needs software rendering under hardware acceleration, so the
        // view switches to a software layer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
        }

        // The shadow is cast straight down by half its radius.
        borderPaint.setShadowLayer(shadowRadius, 0, shadowRadius / 2.0f, shadowColor);
    }

    @Override
    public ScaleType getScaleType() {
        return defaultScaleType;
    }

    @Override
    public void onDraw(Canvas canvas) {
        updateBitmap();

        if (circleBitmap != null) {
            if (!(isInEditMode())) {
                // Outside edit mode viewSize is recomputed from the canvas on every draw; in edit
                // mode it keeps the value from onSizeChanged.
                viewSize = canvas.getWidth();
                if (canvas.getHeight() < viewSize) {
                    viewSize = canvas.getHeight();
                }
            }

            // With viewSize 200, border 8 and shadow 8: actualRadius = (200 - 16) / 2 = 92, centre
            // 100, border disc radius 100 - 12 = 88, image disc radius 92 - 12 = 80, leaving a
            // ring as wide as borderWidth.
            int actualRadius = (int) (viewSize - (2 * borderWidth)) / 2;
            canvas.drawCircle(actualRadius + borderWidth, actualRadius + borderWidth, (actualRadius + borderWidth) - (shadowRadius + (shadowRadius / 2)), borderPaint);
            canvas.drawCircle(borderWidth + actualRadius, borderWidth + actualRadius, actualRadius - (shadowRadius + (shadowRadius / 2)), imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewSize = w;
        if (h < viewSize) {
            viewSize = h;
        }
        if (circleBitmap != null) {
            // The shader scale depends on viewSize, so it must be rebuilt for the new size.
            updateShader();
        }
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        requestLayout();
        invalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // CENTER_CROP passes silently without reaching super; any other value throws.
        if (scaleType != defaultScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported. " +
                    "ScaleType.CENTER_CROP is used by default. So you don't need to use " +
                    "ScaleType.", scaleType));
        }
    }

    public void setShadowColor(int shadowColor) {
        // Keeps the current shadow radius and replaces only the colour.
        setShadow(shadowRadius, shadowColor);
        invalidate();
    }

    public void setShadowRadius(float shadowRadius) {
        // Keeps the current shadow colour and replaces only the radius.
        setShadow(shadowRadius, shadowColor);
        invalidate();
    }
}
