package uk.co.lanbetro.core.modules.souvenirphoto;

/**
 * Reads the orientation tag from the EXIF block of a JPEG.
 */
public class Exif {

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the JPEG's EXIF orientation
     * calls for. 0 when there is no EXIF orientation, or for the mirrored orientations.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int offset = 2;
        // Walk the segments before the image data, looking for APP1 starting "Exif\0\0"
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            if (marker == 0xFF) {
                // Fill byte
                offset++;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) {
                // Start of scan or end of image: no EXIF block
                return 0;
            }
            int length = read(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                return 0;
            }
            int segment = offset + 4;
            if (marker == 0xE1 && length >= 16 && read(jpeg, segment, 4, false) == 0x45786966
                    && read(jpeg, segment + 4, 2, false) == 0) {
                return orientationFromTiff(jpeg, segment + 6, length - 8);
            }
            offset += 2 + length;
        }
        return 0;
    }

    private static int orientationFromTiff(byte[] jpeg, int tiff, int length) {
        boolean littleEndian;
        int byteOrder = read(jpeg, tiff, 4, false);
        if (byteOrder == 0x49492A00) {
            littleEndian = true;
        } else if (byteOrder == 0x4D4D002A) {
            littleEndian = false;
        } else {
            return 0;
        }
        // IFD0: a count, then 12-byte entries of tag, type, count and value
        int ifd = read(jpeg, tiff + 4, 4, littleEndian);
        if (ifd < 8 || ifd > length - 2) {
            return 0;
        }
        int entries = read(jpeg, tiff + ifd, 2, littleEndian);
        int entry = tiff + ifd + 2;
        for (; entries > 0 && entry + 12 <= tiff + length; entries--, entry += 12) {
            if (read(jpeg, entry, 2, littleEndian) == 0x0112) {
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
        }
        return 0;
    }

    private static int read(byte[] bytes, int offset, int count, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int b = bytes[offset + (littleEndian ? count - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
