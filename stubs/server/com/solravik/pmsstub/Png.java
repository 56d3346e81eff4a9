package com.solravik.pmsstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** A tiny grey-scale PNG writer that draws digits (used for captcha images). */
public class Png {

    /** 5x7 digit glyphs, one row per int, bit 4 = leftmost column. */
    private static final int[][] DIGITS = {
        {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
        {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
        {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
        {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
        {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}};

    /** The digits of text drawn dark on light with some noise dots. */
    public static byte[] digits(String text) throws Exception {
        int scale = 4, cell = 7 * scale, pad = 2 * scale;
        int w = pad * 2 + text.length() * cell, h = pad * 2 + 7 * scale;
        byte[][] px = new byte[h][w];
        Random rnd = new Random();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y][x] = (byte) (rnd.nextInt(12) == 0 ? 170 : 235);
        for (int i = 0; i < text.length(); i++) {
            int d = text.charAt(i) - '0';
            if (d < 0 || d > 9) continue;
            int ox = pad + i * cell + scale, oy = pad + (rnd.nextInt(3) - 1) * scale / 2;
            for (int row = 0; row < 7; row++) for (int col = 0; col < 5; col++) {
                if ((DIGITS[d][row] & (0x10 >> col)) == 0) continue;
                for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++) {
                    int y = oy + row * scale + dy, x = ox + col * scale + dx;
                    if (y >= 0 && y < h) px[y][x] = 40;
                }
            }
        }
        return encode(px, w, h);
    }

    static byte[] encode(byte[][] px, int w, int h) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) { z.write(0); z.write(px[y]); }
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 0, 0, 0, 0}); // 8-bit grey
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        DataOutputStream d = new DataOutputStream(png);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t); d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
