/*
 * Encodes three 120 by 90 frames with AnimatedGifEncoder and reads them back with GifDecoder to
 * check the frame count, each frame's delay and the pixels, then checks that a non-GIF stream is
 * refused with no frames. frame() builds each test image the same way every time, so calling it
 * again gives the expected pixels to compare with the decoded ones.
 */
package com.telrilio.mymediapro.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.telrilio.mymediapro.service.AnimatedGifEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifCodecTest {

    private static final int W = 120, H = 90;

    /**
     * Kind 0 is one flat colour, kind 1 is noise in which each channel takes one of four levels,
     * and kind 2 is a gradient; the Random has a fixed seed, so repeated calls give equal bitmaps.
     */
    private static Bitmap frame(int kind) {
        int[] px = new int[W * H];
        Random noise = new Random(1);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // noise of 64 colours: enough LZW codes to fill the table and clear it
                int c = noise.nextInt(64);
                // For kind 1, two bits of c go to each channel and 0x55 scales them without a
                // carry: c = 39 gives fields 2, 1 and 3, so the channels are 0xaa, 0x55 and 0xff.
                px[y * W + x] = kind == 0 ? 0xffc81e32
                        : kind == 1 ? 0xff000000 | 0x55 * ((c >> 4) << 16 | (c >> 2 & 3) << 8 | c & 3)
                        // more than 256 colours: the palette must be reduced
                        : 0xff000000 | (x * 2) << 16 | (y * 2) << 8 | x + y;
            }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void encodedFramesDecodeWithSizeDelaysAndColours() {
        // the services reuse one encoder for every job: a smaller earlier job must not shape this one
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(new ByteArrayOutputStream());
        encoder.addFrame(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        encoder.finish();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.setRepeat(0);
        // A frame rate of 5 sets a delay of 200 ms, which frames 0 and 1 decode with;
        // setDelay(120) before frame 2 sets 120 for that frame.
        encoder.setFrameRate(5);
        assertTrue(encoder.start(out));
        for (int i = 0; i < 3; i++) {
            if (i == 2)
                encoder.setDelay(120);
            encoder.addFrame(frame(i));
        }
        encoder.finish();
        encoder.finish(); // the services' abort paths call it twice
        byte[] gif = out.toByteArray();

        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif)));
        assertTrue(decoder.complete());
        assertEquals(3, decoder.getFrameCount());
        assertEquals(200, decoder.getDelay(0));
        assertEquals(200, decoder.getDelay(1));
        assertEquals(120, decoder.getDelay(2));
        for (int i = 0; i < 3; i++) {
            Bitmap expected = frame(i), actual = decoder.getFrame(i);
            assertEquals(W, actual.getWidth());
            assertEquals(H, actual.getHeight());
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    int e = expected.getPixel(x, y), a = actual.getPixel(x, y);
                    for (int s = 0; s <= 24; s += 8)
                        assertTrue("frame " + i + " at " + x + "," + y,
                                Math.abs((e >> s & 0xff) - (a >> s & 0xff)) <= (i < 2 ? 0 : 24));
                }
        }
    }

    @Test
    public void nonGifStreamGivesFormatError() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR,
                decoder.read(new ByteArrayInputStream("PK\3\4 not a gif".getBytes())));
        assertEquals(0, decoder.getFrameCount());
    }
}
