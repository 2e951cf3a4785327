/*
 * Runs the app once by hand under Robolectric and saves what each screen looks like. Flow starts
 * MainActivity and waits for the detector, then picks the photo named by the photo system
 * property. Each activity's decor view is drawn into a bitmap and written as a PNG under target.
 */
package com.ixlarel.faceswap1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The program's start under Robolectric, the Android host here; not part of the test run:
 * {@code mvn -q test -Dtest=Launcher -Dphoto=/path/to/photo.jpg}. It launches MainActivity, plays
 * the gallery's part by returning the photo, and once face detection is done saves a PNG of each
 * screen that opened as target/screen-main.png and target/screen-faceswap.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        MainActivity main = Flow.start();
        save(main, "main");
        // Flow.pick already waits for the progress dialog, so the face-swap screen is captured
        // after detection.
        save(Flow.pick(main, new File(System.getProperty("photo"))), "faceswap");
    }

    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
