/*
 * Checks Exif.getOrientation against JPEG bytes built in memory. Each orientation tag value must
 * map to its rotation in degrees in both TIFF byte orders, while input with no Exif block, or not
 * starting as a JPEG, must give 0. jpeg assembles the segments and TIFF block, and put writes each
 * number at a given width and byte order.
 */
package com.cyvetix.exceltopdf;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

public class ExifTest {

    @Test
    public void orientationTagGivesTheRotationInEitherByteOrder() {
        // Each pair is the tag value and the expected degrees; 1 is upright, 3 is upside down, and
        // 6 and 8 are the two quarter turns.
        int[][] cases = {{1, 0}, {3, 180}, {6, 90}, {8, 270}};
        for (boolean littleEndian : new boolean[]{false, true}) {
            for (int[] c : cases) {
                // The message names the byte order and tag value, so a failure shows which of the
                // eight cases broke.
                assertEquals(littleEndian + " " + c[0], c[1], Exif.getOrientation(jpeg(littleEndian, c[0])));
            }
        }
    }

    @Test
    public void noExifOrNoJpegGivesZero() {
        // A start marker, a scan marker with length 2 and an end marker, with no APP1 segment
        // anywhere.
        byte[] plain = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9};
        assertEquals(0, Exif.getOrientation(plain));
        byte[] png = jpeg(false, 6);
        // Overwriting the start marker means the bytes no longer begin as a JPEG, though the Exif
        // block is still inside.
        png[0] = (byte) 0x89;
        png[1] = 'P';
        assertEquals(0, Exif.getOrientation(png));
        assertEquals(0, Exif.getOrientation("%PDF-1.4 not an image".getBytes()));
        assertEquals(0, Exif.getOrientation(new byte[0]));
    }

    /**
     * SOI, an APP0 before the APP1 "Exif" block (so the marker walk is exercised), then IFD0 with
     * one other entry ahead of Orientation.
     */
    private static byte[] jpeg(boolean littleEndian, int orientation) {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        tiff.write(littleEndian ? 'I' : 'M');
        tiff.write(littleEndian ? 'I' : 'M');
        // TIFF header: the byte order mark, then 42, then IFD0 at offset 8 from the header start.
        put(tiff, 42, 2, littleEndian);
        put(tiff, 8, 4, littleEndian);
        // IFD0 holds two entries, so the reader has to step past the first to reach Orientation.
        put(tiff, 2, 2, littleEndian);
        // Each 12-byte entry is tag, type, count and a 4-byte value field; the short value fills
        // its first two bytes and zeros the rest.
        for (int[] entry : new int[][]{{0x010F, 2, 1, 0}, {0x0112, 3, 1, orientation}}) {
            put(tiff, entry[0], 2, littleEndian);
            put(tiff, entry[1], 2, littleEndian);
            put(tiff, entry[2], 4, littleEndian);
            put(tiff, entry[3], 2, littleEndian);
            put(tiff, 0, 2, littleEndian);
        }
        // A next-IFD offset of 0 ends the directory chain.
        put(tiff, 0, 4, littleEndian);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 0xFFD8, 2, false);
        put(out, 0xFFE0, 2, false);
        // APP0's length of 4 counts its own 2 length bytes plus 2 data bytes.
        put(out, 4, 2, false);
        put(out, 0, 2, false);
        put(out, 0xFFE1, 2, false);
        // The length counts its own 2 bytes, the 6-byte Exif header and the 38-byte TIFF block,
        // giving 46.
        put(out, 2 + 6 + tiff.size(), 2, false);
        out.write('E');
        out.write('x');
        out.write('i');
        out.write('f');
        put(out, 0, 2, false);
        out.write(tiff.toByteArray(), 0, tiff.size());
        // Start of scan ends the marker walk after the Exif segment.
        put(out, 0xFFDA, 2, false);
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, int value, int length, boolean littleEndian) {
        for (int i = 0; i < length; i++) {
            // write keeps only the low 8 bits, so each shift picks one byte; put(out, 0x0112, 2,
            // true) writes 0x12 then 0x01.
            out.write(value >> (8 * (littleEndian ? i : length - 1 - i)));
        }
    }
}
