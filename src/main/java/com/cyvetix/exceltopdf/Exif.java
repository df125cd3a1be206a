package com.cyvetix.exceltopdf;

/**
 * Reads the rotation a camera wrote into a JPEG's EXIF block, so the cropper can start the image
 * upright.
 */
public class Exif {

    private static final String TAG = "ConversionApp";

    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Answers 0, 90, 180 or 270 degrees; 0 also when the data is not a JPEG, has no EXIF block or
     * the block is cut short.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || read(jpeg, 0, 2, false) != 0xFFD8) {
            return 0;
        }
        int offset = 2;
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            // Any number of 0xFF fill bytes may come before a marker.
            if (marker == 0xFF) {
                offset++;
                continue;
            }
            // Past the start of scan (or the end of image) only image data follows.
            if (marker == 0xDA || marker == 0xD9) {
                return 0;
            }
            int length = read(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                return 0;
            }
            // APP1 holding "Exif\0\0", then the TIFF data
            if (marker == 0xE1 && length >= 16 && read(jpeg, offset + 4, 4, false) == 0x45786966
                    && read(jpeg, offset + 8, 2, false) == 0) {
                return getOrientationFromTiff(jpeg, offset + 10, length - 8);
            }
            offset += 2 + length;
        }
        return 0;
    }

    private static int getOrientationFromTiff(byte[] jpeg, int tiff, int length) {
        boolean littleEndian;
        int byteOrder = read(jpeg, tiff, 2, false);
        if (byteOrder == 0x4949) {
            littleEndian = true;
        } else if (byteOrder == 0x4D4D) {
            littleEndian = false;
        } else {
            return 0;
        }
        // IFD0's offset counts from the TIFF header; a negative int means a bogus huge offset.
        int ifd = read(jpeg, tiff + 4, 4, littleEndian);
        if (ifd < 8 || ifd + 2 > length) {
            return 0;
        }
        int entry = tiff + ifd + 2;
        for (int count = read(jpeg, tiff + ifd, 2, littleEndian); count > 0 && entry + 12 <= tiff + length; count--) {
            if (read(jpeg, entry, 2, littleEndian) == TAG_ORIENTATION) {
                // A SHORT value sits in the first two bytes of the value field.
                switch (read(jpeg, entry + 8, 2, littleEndian)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
            entry += 12;
        }
        return 0;
    }

    private static int read(byte[] bytes, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = littleEndian ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }
}
