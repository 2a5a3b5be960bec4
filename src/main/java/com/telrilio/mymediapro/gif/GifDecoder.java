/*
 * Decodes a GIF stream in one pass into a list of bitmaps plus a parallel list of delays. read()
 * checks the header, reads the screen size and optional global colour table, then loops over
 * blocks until the end marker. Control-extension blocks set dispose, delay and transIndex.
 * readImage consumes those values for the next image, decodes its pixels with decodeLzw, paints
 * them onto a canvas shared by all frames, snapshots the canvas and applies the disposal. The
 * getters only return meaningful data after read().
 */
package com.telrilio.mymediapro.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a GIF (87a or 89a) from a stream and decodes every frame at once into full-screen
 * ARGB_8888 bitmaps, composed with the frames' disposal methods. Each frame is its own bitmap, so
 * a caller may recycle one without touching the others.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    /** The stream is not a GIF, or it ends or breaks before the trailer. */
    public static final int STATUS_FORMAT_ERROR = 1;
    /**
     * This is returned for a null stream, and it is also the value status holds before read()
     * runs.
     */
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * Starting at the open error keeps complete() false until a read succeeds.
     */
    private int status = STATUS_OPEN_ERROR;
    /**
     * frames and delays are filled together, so index n in one matches index n in the other.
     */
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final ArrayList<Integer> delays = new ArrayList<>();

    private InputStream in;
    private int width, height;
    private int[] globalTable;
    // from the last graphic control extension; they apply to the next image only
    private int dispose, delay, transIndex = -1;

    /** Decodes the whole GIF; the stream is not closed. Frames read before an error are kept. */
    public int read(InputStream is) {
        // Clearing lets one decoder read several streams. The earlier bitmaps are only dropped
        // from the list; they are not recycled here.
        frames.clear();
        delays.clear();
        if (is == null)
            return status = STATUS_OPEN_ERROR;
        in = is;
        try {
            StringBuilder id = new StringBuilder();
            // Six signature bytes are consumed, but only the first three are checked, so the
            // version is not validated.
            for (int i = 0; i < 6; i++)
                id.append((char) readByte());
            if (!id.toString().startsWith("GIF"))
                return status = STATUS_FORMAT_ERROR;
            width = readShort();
            height = readShort();
            int packed = readByte();
            readByte(); // background colour index: cleared areas are left transparent
            readByte(); // pixel aspect ratio
            // The low three bits give the table size as 2 << bits entries; for example, 7 gives
            // 256 colours.
            globalTable = (packed & 0x80) != 0 ? readColorTable(packed & 7) : null;
            // The canvas starts all zero, which means fully transparent. It carries pixels from
            // one frame into the next.
            int[] canvas = new int[width * height];
            while (true) {
                int code = readByte();
                if (code == 0x3b)
                    break;
                if (code == 0x21) {
                    // Packed bits 2 to 4 give the disposal and bit 0 marks the transparent index.
                    // Delay is in hundredths of a second, so 5 becomes 50 ms. skipBlocks then
                    // reads the terminator, or skips the body of any other extension.
                    if (readByte() == 0xf9) {
                        readByte(); // block size
                        packed = readByte();
                        dispose = packed >> 2 & 7;
                        delay = readShort() * 10;
                        int index = readByte();
                        transIndex = (packed & 1) != 0 ? index : -1;
                    }
                    skipBlocks();
                } else if (code == 0x2c) {
                    readImage(canvas);
                } else {
                    // Any byte other than the end, extension or image marker aborts the read with
                    // a format error.
                    return status = STATUS_FORMAT_ERROR;
                }
            }
        } catch (IOException e) {
            return status = STATUS_FORMAT_ERROR;
        } catch (RuntimeException e) {
            return status = STATUS_FORMAT_ERROR;
        }
        return status = STATUS_OK;
    }

    /** All frames are decoded by read(); this tells whether it reached the end without error. */
    public boolean complete() {
        return status == STATUS_OK;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** The frame's delay in milliseconds, or -1 for no such frame. */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    public Bitmap getFrame(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    private void readImage(int[] canvas) throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A local table applies to this image only. With neither a local nor a global table, the
        // IOException makes read() report a format error.
        int[] table = (packed & 0x80) != 0 ? readColorTable(packed & 7) : globalTable;
        if (table == null)
            throw new IOException("no colour table");
        // decodeLzw may fill fewer than iw * ih indices. count limits painting, so a short stream
        // leaves the rest of the area unchanged.
        byte[] pixels = new byte[iw * ih];
        int count = decodeLzw(pixels);

        // For dispose 3, the canvas is copied before painting so it can be put back once the frame
        // is snapshotted.
        int[] saved = dispose == 3 ? canvas.clone() : null;
        int pass = 0, step = interlace ? 8 : 1, row = 0;
        // y counts decoded rows and row is where each one goes. For ih = 10 interlaced, the order
        // is rows 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
        for (int y = 0, k = 0; y < ih && k < count; y++) {
            int sy = iy + row;
            for (int x = 0; x < iw && k < count; x++, k++) {
                int index = pixels[k] & 0xff;
                int sx = ix + x;
                // Transparent pixels keep what the canvas already shows, and pixels past the
                // screen edge are dropped.
                if (index != transIndex && sx < width && sy < height)
                    canvas[sy * width + sx] = table[index];
            }
            row += step;
            // interlaced rows come in 4 passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1
            while (interlace && row >= ih && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
        // createBitmap copies the pixel array, so later changes to the canvas do not alter this
        // frame.
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        // The cleared rectangle is clipped to the screen, the same way painting is.
        if (dispose == 2) {
            // restore to background: the image's area becomes transparent
            for (int y = iy; y < Math.min(iy + ih, height); y++)
                Arrays.fill(canvas, y * width + Math.min(ix, width), y * width + Math.min(ix + iw, width), 0);
        } else if (saved != null) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        // Resetting means an image with no control extension before it gets no delay, no disposal
        // and no transparency.
        dispose = 0;
        delay = 0;
        transIndex = -1;
    }

    /** Decodes the image's LZW data sub-blocks into colour indices; returns how many were filled. */
    private int decodeLzw(byte[] pixels) throws IOException {
        // The minimum code size sets the special codes. For example, 2 gives clear = 4, eoi = 5,
        // the first free code 6, and codes starting 3 bits wide.
        int minSize = readByte();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int n;
        // All data sub-blocks are joined before decoding. A zero-length block ends the data.
        while ((n = readByte()) > 0) {
            byte[] b = new byte[n];
            readFully(b);
            data.write(b, 0, n);
        }
        int clear = 1 << minSize, eoi = clear + 1;
        int avail = clear + 2, size = minSize + 1, old = -1, first = 0;
        // 4096 entries cover 12-bit codes. The stack has room for the longest string plus the
        // extra first index.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        int bits = 0, datum = 0, out = 0;
        for (byte b : data.toByteArray()) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // already waiting.
            datum |= (b & 0xff) << bits;
            bits += 8;
            while (bits >= size) {
                int code = datum & ((1 << size) - 1);
                datum >>>= size;
                bits -= size;
                if (code == clear) {
                    size = minSize + 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }
                // The read stops at end-of-information, at a code beyond the next free one, or at
                // a non-literal code right after a clear. Indices filled so far are returned.
                if (code == eoi || code > avail || (old == -1 && code >= clear))
                    return out;
                if (old == -1) {
                    if (out < pixels.length)
                        pixels[out++] = suffix[code];
                    old = first = code;
                    continue;
                }
                int inCode = code, sp = 0;
                // A code equal to avail is not in the table yet, so its string is old's string
                // followed by old's first index.
                if (code == avail) {
                    // the code being defined: old's string plus its own first index
                    stack[sp++] = (byte) first;
                    code = old;
                }
                // Following the prefix chain pushes the string's indices in reverse order; they
                // are popped off below.
                while (code >= clear) {
                    stack[sp++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[sp++] = (byte) first;
                // Once 4096 entries exist, no more are added and the code width stays at 12 bits.
                if (avail < 4096) {
                    prefix[avail] = (short) old;
                    suffix[avail] = (byte) first;
                    avail++;
                    // The width grows when the next free code no longer fits; for example, with
                    // size 3, avail reaching 8 makes codes 4 bits.
                    if (avail == 1 << size && size < 12)
                        size++;
                }
                old = inCode;
                // Output stops at the buffer's length, and any extra indices are discarded.
                while (sp > 0 && out < pixels.length)
                    pixels[out++] = stack[--sp];
            }
        }
        return out;
    }

    private int[] readColorTable(int sizeBits) throws IOException {
        // The table always has 256 slots, so every byte index is in range. Slots beyond n stay 0,
        // which is transparent.
        int n = 2 << sizeBits;
        byte[] rgb = new byte[n * 3];
        readFully(rgb);
        int[] table = new int[256];
        for (int i = 0; i < n; i++)
            table[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        return table;
    }

    private void skipBlocks() throws IOException {
        int n;
        while ((n = readByte()) > 0)
            readFully(new byte[n]);
    }

    private void readFully(byte[] b) throws IOException {
        // in.read may return fewer bytes than asked, so the loop keeps reading until the array is
        // full or the stream ends.
        for (int off = 0, r; off < b.length; off += r)
            if ((r = in.read(b, off, b.length - off)) < 0)
                throw new EOFException();
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    private int readShort() throws IOException {
        // The two bytes are combined low byte first.
        return readByte() | readByte() << 8;
    }
}
