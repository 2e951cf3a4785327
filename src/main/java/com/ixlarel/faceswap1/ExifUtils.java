/*
 * Turns an image file's EXIF orientation tag into the clockwise rotation, in degrees, that makes a
 * decoded bitmap upright. Any failure to open or parse the file falls through to 0.
 */
package com.ixlarel.faceswap1;

import android.media.ExifInterface;

public class ExifUtils {
    /**
     * The rotation that the file's EXIF orientation asks for: 0, 90, 180 or 270. Gives 0 when
     * there is no tag or the file can't be read, as when the path is a URI string.
     */
    public static int getRotationDegrees(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL. That value, and the mirrored
            // orientations, match no case and also give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
