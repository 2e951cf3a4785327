/*
 * Shared driver for the Robolectric tests and the Launcher. It plays the user, the gallery and the
 * camera by clicking views and handing results back to the activities. Robolectric starts no
 * activity on its own, so each started intent is built into the next activity here. The app
 * detects faces and loads its model on worker threads, so every step that starts one ends by
 * polling the main looper until the shown state settles. The test photos are drawn as blue PNGs
 * with coloured ovals, which the detector takes as faces.
 */
package com.ixlarel.faceswap1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Plays the user's and the host's part: starts the app, hands it photos and waits for its threads. */
final class Flow {
    static final int SKIN_A = Color.rgb(230, 180, 150);
    static final int SKIN_B = Color.rgb(200, 120, 90);
    /**
     * A folder under target, resolved once. Every test in the run shares this external storage
     * root.
     */
    private static final Path STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void idleUntil(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms, about ten seconds. Each round sleeps so that worker threads
        // can progress, then runs whatever they posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Results that the workers post back, such as hiding a progress dialog, take effect
            // only when the paused main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts MainActivity and waits until it has set up the detector and the morph. */
    static MainActivity start() {
        // As on a device, the public folders such as DCIM lie under the external storage root, and it
        // stays the same for the whole run, since FileProvider keeps the roots that it first saw.
        STORAGE.toFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both fields are set by MainActivity's background thread. Polling here keeps the first
        // detection from finding them null.
        idleUntil(() -> FaceswapActivity.faceDetector != null && FaceswapActivity.faceMorph != null);
        return main;
    }

    /** Starts the app and opens the photo with it. */
    static FaceswapActivity open(File photo) {
        return pick(start(), photo);
    }

    /** Picks the photo in MainActivity's gallery and opens the FaceswapActivity that it starts. */
    static FaceswapActivity pick(MainActivity main, File photo) {
        main.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Returning the result against the started request intent delivers it to onActivityResult,
        // which starts FaceswapActivity with the photo's file URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The intent that MainActivity started is built into a real activity and taken through its
        // lifecycle, so it opens with that URI as its data.
        FaceswapActivity activity = Robolectric.buildActivity(FaceswapActivity.class, shadow.getNextStartedActivity()).setup().get();
        awaitProgress();
        return activity;
    }

    /** Waits until the work behind the latest progress dialog, such as face detection, has ended. */
    static void awaitProgress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a progress dialog means a worker is running. Any other latest dialog, such as a
        // face error, ends the wait at once.
        if (dialog instanceof ProgressDialog)
            idleUntil(() -> !dialog.isShowing());
    }

    /** Picks the second photo through the picker button's gallery choice. */
    static void pickSecond(FaceswapActivity activity, int pickerId, File photo) {
        pickSecond(activity, pickerId, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Returns the gallery's result to the picker button's gallery choice. */
    static void pickSecond(FaceswapActivity activity, int pickerId, Intent result) {
        activity.findViewById(pickerId).performClick();
        // The picker button opens a dialog, and its gal choice starts the gallery request answered
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.gal).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        awaitProgress();
    }

    /** Swaps and waits until the result is on screen. */
    static void swap(FaceswapActivity activity) {
        activity.findViewById(R.id.btn_swap).performClick();
        // The swap shows the overlay while it runs, so its leaving marks the result as drawn.
        idleUntil(() -> activity.findViewById(R.id.anim_overlay).getVisibility() != android.view.View.VISIBLE);
    }

    static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 11, which covers blending at the edges and lossy steps.
        // The failure message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    /** A PNG photo: one skin-coloured oval a colour, side by side, on a blue background. */
    static File photo(File file, int width, int height, int... faces) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        // Each face gets an equal slot of the width. Math.max keeps a photo without faces from
        // dividing by zero and leaves it plain blue.
        float slot = (float) width / Math.max(1, faces.length);
        for (int i = 0; i < faces.length; i++) {
            paint.setColor(faces[i]);
            // Each oval keeps a 15% margin of its slot on both sides and spans 15% to 85% of the
            // height. For 300x200 with two faces, the slots are 150 wide, so the ovals cover x
            // 22.5..127.5 and 172.5..277.5, and y 30..170.
            canvas.drawOval(new RectF(i * slot + slot * 0.15f, height * 0.15f, (i + 1) * slot - slot * 0.15f, height * 0.85f), paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Flow() {
    }
}
