/*
 * Checks MyImageUtil's filter table under Robolectric with native graphics, so bitmaps hold real
 * pixels. getFilter maps a list position to a filter and applyFilter runs it on a bitmap. The
 * tests hold applyFilter to three rules: it returns a new bitmap of the same size, it copies when
 * given no filter, and it hands back its very input when the filter throws. Positions 0 to 49 form
 * the list.
 */
package com.telrilio.mymediapro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyImageUtilFilterTest {

    /**
     * Solid ARGB_8888 bitmap: eraseColor fills every pixel, so any pixel can be sampled.
     */
    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static Bitmap apply(int position, Bitmap in) {
        return MyImageUtil.applyFilter(MyImageUtil.getFilter(position), in);
    }

    @Test
    public void invertTurnsRedIntoCyanAndKeepsTheSize() {
        assertEquals("invert", MyImageUtil.getFilterName(4));
        // Red 0xFFFF0000 inverted channel by channel gives 0xFF00FFFF, which is Color.CYAN. The
        // odd 7x5 size makes a swapped or rounded width or height show up in the asserts below.
        Bitmap out = apply(4, filled(7, 5, Color.RED));
        assertEquals(7, out.getWidth());
        assertEquals(5, out.getHeight());
        assertEquals(Color.CYAN, out.getPixel(3, 2));
    }

    @Test
    public void everyListedFilterChangesAFrameAndKeepsItsSize() {
        Bitmap in = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        // A gradient rather than a solid colour, so filters that only move or average neighbouring
        // pixels still change something. Every channel stays in 0..255: red runs 60..154, green
        // 70..175 and blue 160..113.
        for (int y = 0; y < 36; y++)
            for (int x = 0; x < 48; x++)
                in.setPixel(x, y, Color.rgb(60 + 2 * x, 70 + 3 * y, 160 - x));
        int[] before = new int[48 * 36];
        in.getPixels(before, 0, 48, 0, 0, 48, 36);
        // 0 to 49 is taken as the whole list, and 50 must throw in
        // positionsOutsideTheListGiveNullOrThrow, so adding a filter means raising both bounds.
        for (int i = 0; i < 50; i++) {
            Bitmap out = apply(i, in);
            // An identity check: applyFilter gives its own input back on failure, so the same
            // object means the filter threw.
            assertFalse("position " + i + " failed and gave its input back", out == in);
            assertEquals(48, out.getWidth());
            assertEquals(36, out.getHeight());
            int[] after = new int[48 * 36];
            out.getPixels(after, 0, 48, 0, 0, 48, 36);
            assertFalse("position " + i + " (" + MyImageUtil.getFilterName(i) + ") changed nothing",
                    Arrays.equals(before, after));
        }
    }

    @Test
    public void noFilterCopiesAndAFailingFilterGivesTheInputBack() {
        Bitmap in = filled(3, 3, Color.MAGENTA);
        Bitmap copy = MyImageUtil.applyFilter(null, in);
        assertFalse(copy == in);
        assertEquals(Color.MAGENTA, copy.getPixel(2, 2));
        // The filter is a lambda, so applyFilter takes a functional type. The throw must be
        // swallowed and the same object returned, not a copy.
        assertSame(in, MyImageUtil.applyFilter(img -> {
            throw new IllegalStateException("broken filter");
        }, in));
    }

    @Test
    public void positionsOutsideTheListGiveNullOrThrow() {
        // -1 gives null and an empty name, while 50 throws IndexOutOfBoundsException, so the two
        // ends of the range fail differently.
        assertNull(MyImageUtil.getFilter(-1));
        assertEquals("", MyImageUtil.getFilterName(-1));
        try {
            MyImageUtil.getFilter(50);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
