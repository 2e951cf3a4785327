/*
 * Drives the face-swap screen end to end under Robolectric, using photos drawn by Flow in which
 * each face is a skin-coloured oval on blue. The tests cover layout choice by photo shape, the
 * error paths, picking a second photo from the gallery or the camera, and the swap itself. Results
 * are checked through FaceswapActivity's static fields (landmarks, source and result bitmaps) and
 * the colour at each face's centre. The static fields outlive an activity, so every test resets
 * the shared ones first and then waits on Flow for the app's worker threads.
 */
package com.ixlarel.faceswap1;

import static com.ixlarel.faceswap1.Flow.SKIN_A;
import static com.ixlarel.faceswap1.Flow.SKIN_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceswapActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void clearStatics() {
        // Statics survive from one test to the next. Flow.start waits for the detector and morph
        // to be non-null, so without this reset it would return at once with the previous test's
        // objects.
        FaceswapActivity.faceDetector = null;
        FaceswapActivity.faceMorph = null;
        FaceswapActivity.resultBitmap = null;
    }

    @Test
    public void startSetsUpTheDetectorAndOpensThePickedPhoto() throws Exception {
        MainActivity main = Flow.start();
        // A non-empty file shows that the model was copied out before the detector read it.
        assertTrue(new File(main.getFilesDir(), "face_landmarks").length() > 0);

        main.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(764, request.requestCode);
        // The picker intent is wrapped by createChooser, so the started action is the chooser's,
        // not ACTION_PICK.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Uri photo = Uri.fromFile(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));
        // Handing the result back with the same request intent routes it to
        // MainActivity.onActivityResult as if the gallery had answered.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));

        Intent started = shadow.getNextStartedActivity();
        assertEquals(FaceswapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(photo, started.getData());
    }

    @Test
    public void portraitPhotoWithOneFaceShowsTheSecondSlot() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));

        // A 200x300 photo is taller than wide, so the side-by-side layout shows. With only one
        // face found, the second slot waits for another photo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_horz).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rel_vert).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horz_lay2).getVisibility());
    }

    @Test
    public void unreadablePhotoToastsAndCloses() throws Exception {
        File notAnImage = folder.newFile("p.png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        // The file has a .png name but holds text, so decoding fails.
        FaceswapActivity activity = Flow.open(notAnImage);

        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void squarePhotoWithoutFaceShowsTheErrorWhoseOkCloses() throws Exception {
        // A square photo takes the vertical layout, like a landscape one.
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 200));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_vert).getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.face_err_msg), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Here the error's negative button closes the whole screen, since the first photo has no
        // face to work with. The click takes effect only once the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondPhotoFromTheGallery() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));

        // A faceless second photo gets the same error message as the first photo did. Its negative
        // button only dismisses the dialog and leaves the slot empty for another try.
        Flow.pickSecond(activity, R.id.horz_camgal, Flow.photo(folder.newFile("none.png"), 200, 300));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.face_err_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(((ImageView) activity.findViewById(R.id.horz_img2)).getDrawable());

        // A second photo with a face fills the slot and hides its picker button.
        Flow.pickSecond(activity, R.id.horz_camgal, Flow.photo(folder.newFile("face.png"), 200, 300, SKIN_B));
        assertTrue(((ImageView) activity.findViewById(R.id.horz_img2)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.horz_camgal).getVisibility());
    }

    @Test
    public void secondPhotoFromTheCamera() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 300, 200, SKIN_A));

        // A 300x200 photo uses the vertical layout, so the picker is vert_camgal. Its dialog
        // offers cam and gal choices.
        activity.findViewById(R.id.vert_camgal).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cam).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(872, request.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera writes to this provider URI rather than returning the image in the result
        // intent.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.ixlarel.faceswap1.provider/external/tempimage.jpg", output.toString());

        // Plays the camera's part: the photo is written to the file behind the EXTRA_OUTPUT URI
        // before the result arrives. Its bounds match the first photo, so the same layout holds.
        Flow.photo(new File(Environment.getExternalStorageDirectory(), "tempimage.jpg"), 300, 200, SKIN_B);
        // The camera's result carries no data. The activity has to read the file that it named
        // itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Flow.awaitProgress();
        assertTrue(((ImageView) activity.findViewById(R.id.vert_img2)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.vert_camgal).getVisibility());
    }

    @Test
    public void galleryResultWithoutPhotoShowsTheLoadError() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));

        // An empty intent has no URI, so the load error shows instead of a face error, and the
        // screen stays open.
        Flow.pickSecond(activity, R.id.horz_camgal, new Intent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.picUpImg), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void swapAndDoneBeforeAPairIsReadyOnlyNudge() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));

        // With only one face, swap has no pair to work on. It toasts, shakes the picker and never
        // raises the overlay that a real swap shows.
        activity.findViewById(R.id.btn_swap).performClick();
        assertEquals(activity.getString(R.string.select_photo_msg), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.horz_camgal).getAnimation());
        assertEquals(View.GONE, activity.findViewById(R.id.anim_overlay).getVisibility());

        // Done before any swap only nudges toward the swap controls.
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(activity.getString(R.string.swap_msg), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.swap_rel).getAnimation());
    }

    @Test
    public void onePhotoSwapExchangesTheFacesThenDoneOpensTheShareScreen() throws Exception {
        // One landscape photo with two faces side by side (SKIN_A left, SKIN_B right) gives a pair
        // inside a single image.
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 300, 200, SKIN_A, SKIN_B));

        activity.findViewById(R.id.btn_swap).performClick();
        // Back during the swap must not finish the activity while the worker is still writing the
        // result.
        activity.onBackPressed();
        assertFalse("Back is ignored while the swap runs", activity.isFinishing());
        Flow.idleUntil(() -> activity.findViewById(R.id.anim_overlay).getVisibility() == View.GONE);

        Bitmap result = FaceswapActivity.resultBitmap;
        assertSame(result, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.vert_img1)).getDrawable()).getBitmap());
        // Each face region of the result now has the other face's colour. The landmarks come from
        // sourceBitmap, and centreOf scales them into the result.
        Flow.assertColor(SKIN_B, centreOf(FaceswapActivity.landmarks1, result));
        Flow.assertColor(SKIN_A, centreOf(FaceswapActivity.landmarks2, result));
        assertWatermark(result);

        // A second swap press after a finished swap only animates Done, which points the user on.
        activity.findViewById(R.id.btn_swap).performClick();
        assertNotNull(activity.findViewById(R.id.btn_done).getAnimation());
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(ShareImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoPhotoSwapPutsTheSecondFaceOnTheFirst() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));
        // The second photo is portrait like the first, so both go into the horizontal slots.
        Flow.pickSecond(activity, R.id.horz_camgal, Flow.photo(folder.newFile("face.png"), 200, 300, SKIN_B));

        Flow.swap(activity);
        Bitmap result = FaceswapActivity.resultBitmap;
        assertSame(result, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.horz_img1)).getDrawable()).getBitmap());
        // Only face 1 is checked, because in the two-photo case the second face goes onto the
        // first photo and the second slot is hidden.
        Flow.assertColor(SKIN_B, centreOf(FaceswapActivity.landmarks1, result));
        assertEquals(View.GONE, activity.findViewById(R.id.horz_lay2).getVisibility());
        assertWatermark(result);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void secondPhotoKeepsItsOwnLandmarksAfterAShrunkFirst() throws Exception {
        // On this 720x1280 px screen a portrait photo fills 358x537 px and is shrunk for detection;
        // a landscape one fills 358x239 px and is not.
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));
        Flow.pickSecond(activity, R.id.horz_camgal, Flow.photo(folder.newFile("face.png"), 300, 200, SKIN_B));

        // These two checks set up the case from the comment above: the first photo is over 400 px
        // tall and the second is at most 400 px wide.
        assertTrue(FaceswapActivity.sourceBitmap.getHeight() > 400);
        assertTrue(FaceswapActivity.targetBitmap.getWidth() <= 400);
        // Running the detector again on targetBitmap must give exactly landmarks2. So the second
        // photo's points stay in its own pixels and are not rescaled by the factor used to shrink
        // the first.
        assertEquals(FaceswapActivity.faceDetector.detect(FaceswapActivity.targetBitmap).get(0).getFaceLandmarks(),
                FaceswapActivity.landmarks2);
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        FaceswapActivity activity = Flow.open(Flow.photo(folder.newFile("p.png"), 200, 300, SKIN_A));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The pixel of the result at the centre of the face, whose landmarks are in sourceBitmap's pixels. */
    private static int centreOf(List<Point> landmarks, Bitmap result) {
        // The bounding box starts as the first point and grows around each landmark, so its centre
        // is the middle of the face's extent.
        Rect bounds = new Rect(landmarks.get(0).x, landmarks.get(0).y, landmarks.get(0).x, landmarks.get(0).y);
        for (Point point : landmarks)
            bounds.union(point.x, point.y);
        // Maps sourceBitmap pixels into result pixels. For example, a 358-wide source and a
        // 716-wide result give a scale of 2, and a centre at (100, 150) reads the result at (200,
        // 300).
        float scale = (float) result.getWidth() / FaceswapActivity.sourceBitmap.getWidth();
        return result.getPixel((int) (bounds.exactCenterX() * scale), (int) (bounds.exactCenterY() * scale));
    }

    /** The watermark's translucent strip darkens the blue background at the bottom right. */
    private static void assertWatermark(Bitmap result) {
        assertTrue(Color.blue(result.getPixel(result.getWidth() - 1, result.getHeight() - 1)) < 200);
        // The background is pure blue, so a bottom-right blue below 200 shows the darkening. The
        // bottom-left corner must stay pure blue, so the strip does not reach it.
        assertEquals(Color.BLUE, result.getPixel(0, result.getHeight() - 1));
    }
}
