/*
 * Writes an endlessly looping GIF89a animation to a caller-supplied stream, one full-size frame
 * per addFrame call. The first addFrame writes the header, a 256-entry global palette whose first
 * 216 entries form a 6-level cube per channel, and the loop extension. Each frame then gets a
 * delay block, an image descriptor and LZW-compressed palette indices. LzwEncoder turns the index
 * array into variable-width codes, and BitWriter packs them into length-prefixed sub-blocks.
 * finish must be called once after the last frame to write the trailer; the stream itself is not
 * closed here.
 */
package net.dorlevel.replay.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Minimal pure-Java animated GIF89a encoder. Frames are fed as xRGB arrays and quantized to the
 * fixed 6x6x6 web-safe palette (216 colors), indexed, then LZW-encoded. Loops forever via the
 * NETSCAPE2.0 extension. The palette is written once in the header.
 */
public final class GifEncoder {

    private final OutputStream out;
    private final int width, height;
    private final int delayCs;            // centiseconds per frame
    private boolean started;

    // 6x6x6 web-safe palette levels
    private static final int[] LEVELS = {0, 51, 102, 153, 204, 255};

    public GifEncoder(OutputStream out, int width, int height, int fps) {
        this.out = out;
        this.width = width;
        this.height = height;
        // Rounded to whole centiseconds with a floor of 2: 10 fps gives 10, 20 fps gives 5, and
        // 100 fps would give 1 but is raised to 2. An fps of zero or less is treated as 1, giving
        // 100.
        this.delayCs = Math.max(2, Math.round(100f / Math.max(1, fps)));
    }

    public void addFrame(int[] rgb) throws IOException {
        if (!started) { writeHeader(); started = true; }

        // Quantize xRGB pixels to palette indices.
        byte[] idx = new byte[width * height];
        for (int i = 0; i < idx.length; i++) {
            int c = rgb[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The index is base 6 in r, g, b order, matching the palette loop in writeHeader; pure
            // white (5,5,5) maps to 5*36+5*6+5 = 215, the last cube entry.
            idx[i] = (byte) (q(r) * 36 + q(g) * 6 + q(b));
        }

        writeGraphicControl();
        writeImageDescriptor();
        // Minimum code size 8 is needed because indices reach 215, beyond what 7 bits can hold.
        new LzwEncoder(width, height, idx, 8).encode(out);
    }

    public void finish() throws IOException {
        out.write(0x3B); // trailer
        out.flush();
    }

    /**
     * Rounds to the nearest of six levels spaced 51 apart: 128 gives (640+127)/255 = 3 (level
     * 153), 25 gives 0 and 26 gives 1.
     */
    private static int q(int v) { return (v * 5 + 127) / 255; } // nearest of 0..5

    // ---------------- header ----------------

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        le16(width);
        le16(height);
        // Packed: GCT present, color res 7, not sorted, GCT size = 2^(7+1) = 256 entries (code 7)
        out.write(0xF7);
        out.write(0);          // background color index
        out.write(0);          // pixel aspect
        // Global color table: 256 entries, first 216 are the web-safe cube, rest black.
        for (int r = 0; r < 6; r++)
            for (int g = 0; g < 6; g++)
                for (int b = 0; b < 6; b++) {
                    out.write(LEVELS[r]); out.write(LEVELS[g]); out.write(LEVELS[b]);
                }
        // Indices 216 to 255 are never produced by q, so these black entries only pad the table to
        // the declared 256.
        for (int i = 216; i < 256; i++) { out.write(0); out.write(0); out.write(0); }

        // NETSCAPE2.0 looping extension
        out.write(0x21); out.write(0xFF); out.write(0x0B);
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(0x03); out.write(0x01);
        le16(0);   // loop count 0 = infinite
        out.write(0x00);
    }

    private void writeGraphicControl() throws IOException {
        out.write(0x21); out.write(0xF9); out.write(0x04);
        out.write(0x00);            // no disposal
        le16(delayCs);
        out.write(0x00);            // transparent index (unused)
        out.write(0x00);
    }

    private void writeImageDescriptor() throws IOException {
        out.write(0x2C);
        le16(0); le16(0); le16(width); le16(height);
        out.write(0x00); // no local color table, not interlaced
    }

    private void le16(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    // ---------------- GIF LZW ----------------

    private static final class LzwEncoder {
        private final byte[] pixels;
        private final int initCodeSize;

        LzwEncoder(int width, int height, byte[] pixels, int minCodeSize) {
            this.pixels = pixels;
            // GIF requires a minimum code size of at least 2, even for tiny palettes.
            this.initCodeSize = Math.max(2, minCodeSize);
        }

        void encode(OutputStream os) throws IOException {
            os.write(initCodeSize);
            // With minimum size 8: clear is 256, end-of-information is 257, codes start 9 bits
            // wide and the first dictionary entry is 258.
            int clearCode = 1 << initCodeSize;
            int eoiCode = clearCode + 1;
            int codeSize = initCodeSize + 1;
            int nextCode = eoiCode + 1;

            HashMap<Integer, Integer> table = new HashMap<>();
            BitWriter bw = new BitWriter(os);
            bw.write(clearCode, codeSize);

            // With no pixels, a single code 0 still goes out before the end code.
            int prefix = pixels.length > 0 ? (pixels[0] & 0xFF) : 0;
            for (int i = 1; i < pixels.length; i++) {
                int k = pixels[i] & 0xFF;
                // The key joins a prefix code (below 4096) with the next index, so each dictionary
                // string is stored as prefix code plus one byte.
                int key = (prefix << 8) | k;
                Integer code = table.get(key);
                if (code != null) {
                    prefix = code;
                } else {
                    bw.write(prefix, codeSize);
                    if (nextCode < 4096) {
                        table.put(key, nextCode++);
                        // The width grows once nextCode passes the current limit, for example
                        // after code 512 is assigned nextCode becomes 513 and codes become 10
                        // bits; it never exceeds the 12 bits GIF allows.
                        if (nextCode > (1 << codeSize) && codeSize < 12) codeSize++;
                    } else {
                        // When all 4096 codes are used, a clear code at the current width resets
                        // the dictionary and the width to their starting values.
                        bw.write(clearCode, codeSize);
                        table.clear();
                        codeSize = initCodeSize + 1;
                        nextCode = eoiCode + 1;
                    }
                    prefix = k;
                }
            }
            // Flushes the string still pending when the pixels run out, then the end code.
            bw.write(prefix, codeSize);
            bw.write(eoiCode, codeSize);
            bw.flushBits();
            os.write(0); // block terminator
        }
    }

    /** Packs LZW codes LSB-first into 255-byte sub-blocks as the GIF format requires. */
    private static final class BitWriter {
        private final OutputStream os;
        private final byte[] block = new byte[255];
        private int blockLen;
        private int bitBuffer, bitCount;

        BitWriter(OutputStream os) { this.os = os; }

        void write(int code, int size) throws IOException {
            // Codes go in least significant bit first above the bits already held; with at most 7
            // bits left over and codes of 12 bits or fewer, the buffer never holds more than 19
            // bits.
            bitBuffer |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                pushByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        void flushBits() throws IOException {
            if (bitCount > 0) {
                pushByte(bitBuffer & 0xFF);
                bitBuffer = 0;
                bitCount = 0;
            }
            if (blockLen > 0) flushBlock();
        }

        private void pushByte(int b) throws IOException {
            block[blockLen++] = (byte) b;
            // Each sub-block holds at most 255 data bytes behind its length byte, so a full block
            // is written at once.
            if (blockLen == 255) flushBlock();
        }

        private void flushBlock() throws IOException {
            os.write(blockLen);
            os.write(block, 0, blockLen);
            blockLen = 0;
        }
    }
}
