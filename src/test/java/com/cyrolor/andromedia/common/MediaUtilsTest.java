/*
 * Checks two MediaUtils helpers under Robolectric: scaleValue, which moves a value linearly from a
 * start to an end across a duration, and decodeSampledBitmap, which samples an image file down
 * differently for previews and for thumbnails.
 */
package com.cyrolor.andromedia.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.cyrolor.andromedia.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MediaUtilsTest {

    @Test
    public void scaleValueMovesLinearlyFromStartToEnd() {
        assertEquals(1f, MediaUtils.scaleValue(1f, 2f, 4000f, 0), 1e-6);
        // The arguments are start, end, duration and time. At time 2000 of 4000 the result is
        // halfway: 1 + (2 − 1) × 2000 / 4000 = 1.5. The next line shows that a falling range works
        // the same way: 0 + (−100) × 0.5 = −50.
        assertEquals(1.5f, MediaUtils.scaleValue(1f, 2f, 4000f, 2000), 1e-6);
        assertEquals(2f, MediaUtils.scaleValue(1f, 2f, 4000f, 4000), 1e-6);
        assertEquals(-50f, MediaUtils.scaleValue(0f, -100f, 4000f, 2000), 1e-6);
    }

    @Test
    public void decodeSampledBitmapBoundsPreviewsAndCoversThumbnails() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        TestSupport.writeImageFile(png, 1600, 1200);

        // A preview fits within the size asked for
        Bitmap preview = MediaUtils.decodeSampledBitmap(png.getPath(), 1280, 720, true);
        assertEquals(800, preview.getWidth());
        assertEquals(600, preview.getHeight());
        // A thumbnail is sampled down only as far as it still covers the size asked for
        Bitmap thumb = MediaUtils.decodeSampledBitmap(png.getPath(), 150, 150, false);
        // The 1600x1200 source is divided by 8 to give 200x150, which still covers 150x150.
        // Dividing by 16 would give 100x75, which is too small.
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }
}
