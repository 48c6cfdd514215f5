/*
 * Checks that Utils.imageRedimensiona cuts the centre of a bitmap to the target ratio and then
 * scales it to the target size. It does this by reading the crop rectangle that ShadowBitmap
 * records.
 */
package com.evrano.oneapp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmap;

/**
 * LEGACY mode makes ShadowBitmap record which bitmap and rectangle each result was made from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class UtilsTest {

    @Test
    public void imageRedimensionaCropsTheCentreToTheRatioThenScales() {
        // For 400x100 to a 2:1 ratio, the crop width is 100×2=200 and x=(400-200)/2=100.
        assertCrop(Utils.imageRedimensiona(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 50, 25), 100, 0, 200, 100);
        // For 100x400, the crop height is 100/2=50 and y=(400-50)/2=175.
        assertCrop(Utils.imageRedimensiona(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888), 50, 25), 0, 175, 100, 50);
    }

    private static void assertCrop(Bitmap result, int x, int y, int w, int h) {
        assertEquals(50, result.getWidth());
        assertEquals(25, result.getHeight());
        ShadowBitmap crop = shadowOf(shadowOf(result).getCreatedFromBitmap());
        assertEquals(x, crop.getCreatedFromX());
        assertEquals(y, crop.getCreatedFromY());
        assertEquals(w, crop.getCreatedFromWidth());
        assertEquals(h, crop.getCreatedFromHeight());
    }
}
