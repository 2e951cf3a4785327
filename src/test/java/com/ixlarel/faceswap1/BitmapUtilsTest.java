/*
 * Checks BitmapUtils' sizing and overlay rules with Robolectric's native graphics, so real pixels
 * are drawn. The three rules are fitting a bitmap into a box, pinning a shrunk overlay to the
 * bottom-right corner, and loading a file URI subsampled, scaled and turned upright by its EXIF
 * tag. The inputs are solid colours, so sizes and a few edge pixels are enough to check.
 */
package com.ixlarel.faceswap1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scaleBitmapFitsTheWidthElseTheHeight() {
        // Fitting 1000x2000 to the width 500 would make it 1000 tall, which is over 600, so the
        // height decides. The factor 600/2000 = 0.3 gives 300x600. The 200x100 bitmap fits by
        // width and is scaled up to 500x250.
        assertSize(300, 600, BitmapUtils.scaleBitmap(bitmap(1000, 2000, Color.RED), 500, 600));
        assertSize(500, 250, BitmapUtils.scaleBitmap(bitmap(200, 100, Color.RED), 500, 600));
        assertNull(BitmapUtils.scaleBitmap(null, 500, 600));
    }

    @Test
    public void overlayBitmapDrawsAtTheBottomRightShrunkToFit() {
        Bitmap base = bitmap(100, 50, Color.WHITE);

        // A 40x10 overlay on a 100x50 base covers x 60..99 and y 40..49. The white pixels just
        // left of it and just above it pin both edges.
        Bitmap small = BitmapUtils.overlayBitmap(base, bitmap(40, 10, Color.RED));
        assertEquals(Color.RED, small.getPixel(60, 40));
        assertEquals(Color.WHITE, small.getPixel(59, 49));
        assertEquals(Color.WHITE, small.getPixel(60, 39));

        // The 200x20 overlay is halved to 100x10 to fit the width, so it starts at x 0 and y 40.
        Bitmap wide = BitmapUtils.overlayBitmap(base, bitmap(200, 20, Color.RED));
        assertEquals(Color.RED, wide.getPixel(0, 40));
        assertEquals(Color.WHITE, wide.getPixel(0, 39));

        // The 10x100 overlay is halved to 5x50 to fit the height, so it starts at x 95 and y 0.
        Bitmap tall = BitmapUtils.overlayBitmap(base, bitmap(10, 100, Color.RED));
        assertEquals(Color.RED, tall.getPixel(95, 0));
        assertEquals(Color.WHITE, tall.getPixel(94, 0));
    }

    @Test
    public void loadScaledBitmapSubsamplesThenScalesTheLongerSideToTheBound() throws Exception {
        // Both photos end with their longer side at 200, the larger of the two bounds. 800x600
        // times 0.25 gives 200x150, and 500x300 times 0.4 gives 200x120.
        assertSize(200, 150, BitmapUtils.loadScaledBitmap(context, write(bitmap(800, 600, Color.RED), "a.png"), 200, 100));
        assertSize(200, 120, BitmapUtils.loadScaledBitmap(context, write(bitmap(500, 300, Color.RED), "b.png"), 100, 200));
    }

    @Test
    public void loadScaledBitmapTurnsThePhotoAsItsExifAsks() throws Exception {
        Uri photo = write(bitmap(200, 100, Color.RED), "c.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Bounds above the photo's size leave 200x100 unscaled, and the 90-degree tag swaps it to
        // 100x200. A content URI string is not a file path, so its rotation reads as 0.
        assertSize(100, 200, BitmapUtils.loadScaledBitmap(context, photo, 1000, 1000));
        assertEquals(0, ExifUtils.getRotationDegrees("content://com.ixlarel.faceswap1.provider/none.jpg"));
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private Uri write(Bitmap bitmap, String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .jpg name gets JPEG so that ExifInterface can store a tag in it. Every other name
            // gets lossless PNG.
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
