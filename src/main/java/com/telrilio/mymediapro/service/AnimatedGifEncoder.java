/*
 * start writes the signature, and the first addFrame then writes the logical screen descriptor
 * and, when repeat >= 0, the loop extension. Each addFrame reads the bitmap's pixels, has quantize
 * build a palette and per-pixel indices, then writes a control extension, an image descriptor, the
 * local table and the LZW data. writeLzw sends codes through writeCode, which packs bits into
 * writeByte, which in turn fills 255-byte sub-blocks. The histogram, hash and block arrays are
 * reused by every frame, so calls on one encoder must not overlap.
 */
package com.telrilio.mymediapro.service;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a into a stream: start(), one addFrame() per bitmap, then finish().
 * Each frame gets its own colour table of at most 256 colours (median cut) and LZW-packed data.
 * One encoder can be reused: finish() ends the job and resets the per-job settings.
 */
public class AnimatedGifEncoder {

    /** Logical screen size. Written by the services before start(); 0 takes the first frame's size. */
    int width;
    int height;

    /**
     * Converted from ms by setDelay or setFrameRate; finish resets it to 0.
     */
    private int delay; // hundredths of a second
    private int repeat = -1; // -1 writes no loop extension, 0 loops forever
    private boolean started;
    /**
     * Makes the screen descriptor and loop block come exactly once, ahead of the first image,
     * which is why repeat may still be set after start.
     */
    private boolean firstFrame;
    private OutputStream out;

    /**
     * 32768 cells, 5 bits each of red, green and blue.
     */
    private final int[] hist = new int[32768];
    private final long[] sums = new long[32768 * 3];
    private final int[] boxOf = new int[32768];

    // LZW state
    private final int[] hashKeys = new int[8191];
    private final int[] hashCodes = new int[8191];
    private final byte[] block = new byte[255];
    /**
     * Between codes, bitBuf holds fewer than 8 pending bits.
     */
    private int blockLen, bitBuf, bitCount, codeSize;

    /** Number of times the animation plays again; 0 means forever. */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /** Delay after each following frame, in milliseconds. */
    public void setDelay(int ms) {
        // For example, 125 ms becomes 12.5 and rounds to 13 hundredths.
        delay = Math.round(ms / 10f);
    }

    public void setFrameRate(float fps) {
        // 0 fps is ignored; 15 fps gives 100 / 15 = 6.67, which rounds to 7 hundredths.
        if (fps != 0f)
            delay = Math.round(100f / fps);
    }

    /** Writes the GIF header into os, which is left open. */
    public boolean start(OutputStream os) {
        if (os == null)
            return false;
        out = os;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        started = true;
        firstFrame = true;
        return true;
    }

    public boolean addFrame(Bitmap im) {
        if (im == null || !started)
            return false;
        try {
            if (firstFrame) {
                if (width <= 0 || height <= 0) {
                    width = im.getWidth();
                    height = im.getHeight();
                }
                // logical screen descriptor without a global colour table
                writeShort(width);
                writeShort(height);
                // 0x70 sets no global table and a colour resolution of 8 bits; the two zeros are
                // the background index and the aspect ratio.
                out.write(0x70);
                out.write(0);
                out.write(0);
                if (repeat >= 0) {
                    // NETSCAPE2.0 application block: 11 bytes of id, a 3-byte sub-block holding 1
                    // and the little-endian loop count, then a terminator.
                    out.write(0x21);
                    out.write(0xff);
                    out.write(11);
                    writeString("NETSCAPE2.0");
                    out.write(3);
                    out.write(1);
                    writeShort(repeat);
                    out.write(0);
                }
                firstFrame = false;
            }
            // A frame larger than the screen is cropped from the top-left corner, e.g. 400x300 on
            // a 320x240 screen keeps 320x240; a smaller frame keeps its own size at 0,0.
            int w = Math.min(im.getWidth(), width);
            int h = Math.min(im.getHeight(), height);
            int[] pixels = new int[w * h];
            im.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] palette = new int[256];
            byte[] indices = quantize(pixels, palette);

            // graphic control extension: no disposal, no transparency
            out.write(0x21);
            out.write(0xf9);
            out.write(4);
            out.write(0);
            writeShort(delay);
            out.write(0);
            out.write(0);
            // image descriptor with a local colour table of 256 entries
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            // 0x87 sets the local-table flag with size field 7, giving 2^(7+1) = 256 entries, not
            // interlaced; all 256 are written, and unused entries stay black.
            out.write(0x87);
            for (int c : palette) {
                out.write(c >> 16 & 0xff);
                out.write(c >> 8 & 0xff);
                out.write(c & 0xff);
            }
            writeLzw(indices);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Writes the trailer and flushes. Does nothing when no job is started, so a second call is harmless. */
    public boolean finish() {
        if (!started)
            return false;
        boolean ok = true;
        try {
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        // Resets the per-job settings, so width, height, delay and repeat must be set again before
        // the next job.
        started = false;
        out = null;
        width = 0;
        height = 0;
        delay = 0;
        repeat = -1;
        return ok;
    }

    /**
     * Median cut on a 5-bit-per-channel histogram. Each box's colour is the mean of the real
     * colours in it, so an image of 256 colours or fewer (one per histogram cell) keeps them exactly.
     */
    private byte[] quantize(int[] pixels, int[] palette) {
        Arrays.fill(hist, 0);
        Arrays.fill(sums, 0);
        for (int p : pixels) {
            // Keeps the top 5 bits of each channel, e.g. 0xFF8040 gives 31 << 10 | 16 << 5 | 8 =
            // 32264.
            int bin = (p >> 9 & 0x7c00) | (p >> 6 & 0x3e0) | (p >> 3 & 0x1f);
            hist[bin]++;
            sums[bin * 3] += p >> 16 & 0xff;
            sums[bin * 3 + 1] += p >> 8 & 0xff;
            sums[bin * 3 + 2] += p & 0xff;
        }
        int n = 0;
        int[] bins = new int[32768];
        // bins lists the occupied cells in ascending order, and n counts them.
        for (int i = 0; i < 32768; i++)
            if (hist[i] > 0)
                bins[n++] = i;
        // boxes are ranges of bins: [start[b], start[b + 1])
        int[] start = new int[257];
        int[] count = new int[256];
        int boxes = 1;
        start[1] = n;
        count[0] = pixels.length;
        int[] keys = new int[n];
        // Each pass splits one box, and the loop ends at 256 boxes or when every box is a single
        // cell.
        while (boxes < 256) {
            int b = -1;
            for (int i = 0; i < boxes; i++)
                if (start[i + 1] - start[i] > 1 && (b < 0 || count[i] > count[b]))
                    b = i;
            if (b < 0)
                break;
            int lo = start[b], hi = start[b + 1];
            // split along the channel with the widest range
            int shift = 0, range = -1;
            // s = 0, 5 and 10 select blue, green and red; strict > keeps the first on a tie, so
            // blue wins ties.
            for (int s = 0; s <= 10; s += 5) {
                int min = 31, max = 0;
                for (int i = lo; i < hi; i++) {
                    int v = bins[i] >> s & 0x1f;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
                if (max - min > range) {
                    range = max - min;
                    shift = s;
                }
            }
            for (int i = lo; i < hi; i++)
                keys[i] = (bins[i] >> shift & 0x1f) << 15 | bins[i];
            Arrays.sort(keys, lo, hi);
            int acc = 0, mid = lo;
            for (int i = lo; i < hi; i++) {
                bins[i] = keys[i] & 0x7fff;
                // Adds cells to the lower half until it holds half the pixels. The first step is
                // always taken, and i < hi - 1 keeps at least one cell for the upper half. For
                // example, counts 5,1,1,1 (8 pixels) split as 5 | 3.
                if (acc * 2 < count[b] && i < hi - 1) {
                    acc += hist[bins[i]];
                    mid = i + 1;
                }
            }
            // Shifts the start entries b+1 to boxes (including the end marker) and the counts b+1
            // to boxes-1 one slot right, to open slot b+1.
            System.arraycopy(start, b + 1, start, b + 2, boxes - b);
            System.arraycopy(count, b + 1, count, b + 2, boxes - b - 1);
            start[b + 1] = mid;
            count[b + 1] = count[b] - acc;
            count[b] = acc;
            boxes++;
        }
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0, c = 0;
            for (int i = start[b]; i < start[b + 1]; i++) {
                int bin = bins[i];
                // boxOf is shared across frames, but only this frame's cells are rewritten and
                // only those are looked up below.
                boxOf[bin] = b;
                r += sums[bin * 3];
                g += sums[bin * 3 + 1];
                bl += sums[bin * 3 + 2];
                c += hist[bin];
            }
            if (c > 0)
                palette[b] = (int) ((r + c / 2) / c) << 16 | (int) ((g + c / 2) / c) << 8 | (int) ((bl + c / 2) / c);
        }
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            indices[i] = (byte) boxOf[(p >> 9 & 0x7c00) | (p >> 6 & 0x3e0) | (p >> 3 & 0x1f)];
        }
        return indices;
    }

    /** LZW with 8-bit roots, codes of 9 to 12 bits, packed into data sub-blocks. */
    private void writeLzw(byte[] indices) throws IOException {
        final int clear = 256, eoi = 257;
        // The minimum code size is 8, so clear is 256, EOI is 257 and the first free code is 258.
        out.write(8);
        blockLen = 0;
        bitBuf = 0;
        bitCount = 0;
        codeSize = 9;
        Arrays.fill(hashKeys, -1);
        int next = eoi + 1;
        writeCode(clear);
        int prefix = indices.length > 0 ? indices[0] & 0xff : 0;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xff;
            // The prefix has at most 12 bits, so the key stays below 2^20 and non-negative, and %
            // gives a valid slot.
            int key = prefix << 8 | k;
            int h = key % hashKeys.length;
            while (hashKeys[h] != -1 && hashKeys[h] != key)
                h = (h + 1) % hashKeys.length;
            // The string prefix+k is already known, so it is extended without emitting anything.
            if (hashKeys[h] == key) {
                prefix = hashCodes[h];
                continue;
            }
            writeCode(prefix);
            // The width grows when the code about to be assigned no longer fits, e.g. at next =
            // 512 the codes written afterwards use 10 bits; the cap is 12.
            if (next == 1 << codeSize && codeSize < 12)
                codeSize++;
            if (next < 4096) {
                hashKeys[h] = key;
                hashCodes[h] = next++;
            } else {
                // With codes up to 4095 used, a clear is sent at 12 bits and the table restarts
                // empty at 9 bits; prefix+k is not added.
                writeCode(clear);
                Arrays.fill(hashKeys, -1);
                next = eoi + 1;
                codeSize = 9;
            }
            prefix = k;
        }
        writeCode(prefix);
        // The decoder also makes an entry after the last data code, so the same width check runs
        // before EOI is written.
        if (next == 1 << codeSize && codeSize < 12)
            codeSize++;
        writeCode(eoi);
        if (bitCount > 0)
            writeByte(bitBuf & 0xff);
        if (blockLen > 0) {
            // The partial sub-block goes out with its length, then a zero-length block ends the
            // image data.
            out.write(blockLen);
            out.write(block, 0, blockLen);
        }
        out.write(0);
    }

    private void writeCode(int code) throws IOException {
        // Codes are packed least-significant bit first; at most 7 pending bits plus 12 new ones
        // fit easily in an int.
        bitBuf |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuf & 0xff);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLen++] = (byte) b;
        if (blockLen == 255) {
            // A full sub-block is written with its length byte, 255, in front.
            out.write(255);
            out.write(block, 0, 255);
            blockLen = 0;
        }
    }

    private void writeShort(int v) throws IOException {
        // Little-endian, e.g. 300 becomes 0x2C then 0x01.
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            out.write((byte) s.charAt(i));
    }
}
