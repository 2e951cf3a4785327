/*
 * Tests the share screen that opens after a real swap. It checks the three image variants it
 * shows, and saving and sharing each one. It also checks the error toasts when the target folder
 * cannot be written, the home button and the pressed look of a button. Each test starts from a
 * fresh two-face swap in the setup method. Saved and shared JPEGs are lossy, so they are matched
 * to their variant by nearest pixels, not by equality.
 */
package com.ixlarel.faceswap1;

import static com.ixlarel.faceswap1.Flow.SKIN_A;
import static com.ixlarel.faceswap1.Flow.SKIN_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShareImageActivity activity;

    /** Swaps the two faces of a photo and opens the share screen with Done. */
    @Before
    public void openAfterASwap() throws Exception {
        // The static fields persist between tests. Clearing them makes Flow wait for this run's
        // detector and keeps a previous result from standing in for this one.
        FaceswapActivity.faceDetector = null;
        FaceswapActivity.faceMorph = null;
        FaceswapActivity.resultBitmap = null;
        FaceswapActivity faceswap = Flow.open(Flow.photo(folder.newFile("p.png"), 300, 200, SKIN_A, SKIN_B));
        Flow.swap(faceswap);
        faceswap.findViewById(R.id.btn_done).performClick();
        // Done starts ShareImageActivity, and Robolectric only records that start, so the recorded
        // intent is built into the activity here.
        activity = Robolectric.buildActivity(ShareImageActivity.class, shadowOf(faceswap).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsThreeVariants() {
        Bitmap preview1 = preview(R.id.img1);
        // Each preview must differ from the first, so the three views do not show one image three
        // times.
        assertFalse(preview1.sameAs(preview(R.id.img2)));
        assertFalse(preview1.sameAs(preview(R.id.img3)));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        // The second variant adds the source's thumbnail at the bottom left, and only there.
        Bitmap result = FaceswapActivity.resultBitmap;
        int width = result.getWidth();
        int height = result.getHeight();
        // The bottom-left third of the second variant differs from the plain result, where the
        // thumbnail sits.
        assertFalse(Bitmap.createBitmap(activity.composedBitmap1, 0, height * 2 / 3, width / 3, height / 3)
                .sameAs(Bitmap.createBitmap(result, 0, height * 2 / 3, width / 3, height / 3)));
        // The top-right quarter is identical, so the thumbnail stays in its corner and the rest is
        // untouched.
        assertTrue(Bitmap.createBitmap(activity.composedBitmap1, width / 2, 0, width / 2, height / 2)
                .sameAs(Bitmap.createBitmap(result, width / 2, 0, width / 2, height / 2)));

        // The third variant's left column: face 2 above, face 1 below.
        Bitmap columns = activity.composedBitmap2;
        // At 15% of the width the pixel lies in the left column. Face 2's colour at one quarter of
        // the height and face 1's at three quarters give the order.
        Flow.assertColor(SKIN_B, columns.getPixel(columns.getWidth() * 15 / 100, columns.getHeight() / 4));
        Flow.assertColor(SKIN_A, columns.getPixel(columns.getWidth() * 15 / 100, columns.getHeight() * 3 / 4));
    }

    @Test
    public void saveWritesEachVariantToTheGallery() {
        Bitmap[] variants = variants();
        int[] buttons = {R.id.btn_save1, R.id.btn_save2, R.id.btn_save3};
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FaceSwap");
        for (int i = 0; i < 3; i++) {
            int toasts = ShadowToast.shownToastCount();
            activity.findViewById(buttons[i]).performClick();
            // Saving runs on a worker, so the new toast is the signal that it ended.
            Flow.idleUntil(() -> ShadowToast.shownToastCount() > toasts);

            String toast = ShadowToast.getTextOfLatestToast();
            // The toast reads the saved text, one space, then the file's path, so cutting that
            // prefix recovers the file.
            File saved = new File(toast.substring((activity.getString(R.string.saved) + " ").length()));
            assertEquals(folder, saved.getParentFile());
            assertTrue(saved.getName().matches("Photo_\\d+\\.jpg"));
            // Decoding the JPEG and taking the nearest variant checks that button i saved variant
            // i.
            assertEquals(i, closest(BitmapFactory.decodeFile(saved.getPath()), variants));
            // One scan broadcast is expected per save, in order, so the i-th broadcast belongs to
            // this save.
            Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(i);
            assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
            assertEquals(Uri.fromFile(saved), scan.getData());
        }
    }

    @Test
    public void shareSendsEachVariantThroughTheFileProvider() {
        Bitmap[] variants = variants();
        int[] buttons = {R.id.btn_share1, R.id.btn_share2, R.id.btn_share3};
        // Every share writes this same file, so each variant is checked inside the loop before the
        // next share overwrites it.
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FaceSwap/.temp/tempimg.jpg");
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            Flow.awaitProgress();

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.sharetext)));
            assertEquals(Uri.parse("content://com.ixlarel.faceswap1.provider/external/DCIM/FaceSwap/.temp/tempimg.jpg"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
            // The temp file is read back to check that share button i wrote variant i.
            assertEquals(i, closest(BitmapFactory.decodeFile(temp.getPath()), variants));
        }
    }

    @Test
    public void saveAndShareTellWhenTheImageCannotBeWritten() throws Exception {
        File storage = folder.newFolder("storage");
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        File faceSwap = new File(storage, "DCIM/FaceSwap");
        faceSwap.getParentFile().mkdirs();

        // A plain file where the folder belongs: nothing can be written into it.
        faceSwap.createNewFile();
        // With a plain file in the folder's place, saving fails at the write and sharing fails at
        // making its .temp folder, so each shows a different error.
        assertOnlyToast(R.id.btn_save1, R.string.save_err);
        assertOnlyToast(R.id.btn_share1, R.string.create_dir_err);

        // A link to a removed folder: the folder can't be made.
        faceSwap.delete();
        // A link to a folder that does not exist: the path is neither a folder nor free to create,
        // so saving fails at the folder step.
        Files.createSymbolicLink(faceSwap.toPath(), new File(storage, "removed").toPath());
        assertOnlyToast(R.id.btn_save1, R.string.create_dir_err);
    }

    @Test
    public void homeReturnsToTheStartAndDropsTheResult() {
        activity.findViewById(R.id.btn_home).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these two. CLEAR_TOP with SINGLE_TOP returns to the existing
        // start screen rather than stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertNull(FaceswapActivity.resultBitmap);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonShowsItsPressedBackgroundWhilePressedAndClicks() {
        View back = activity.findViewById(R.id.btn_back);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // getDrawable builds a new drawable each call, so the shared constant state is what
        // identifies the resource.
        assertSame(activity.getDrawable(R.drawable.ic_back1).getConstantState(), back.getBackground().getConstantState());
        back.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertSame(activity.getDrawable(R.drawable.ic_back).getConstantState(), back.getBackground().getConstantState());

        // The up event 10 ms after the down, at the same point, counts as a click. Idling the main
        // looper lets any click work posted there run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Back closes the screen", activity.isFinishing());
    }

    /** Clicks the button, waits for its worker and checks that the one toast shown is the error. */
    private void assertOnlyToast(int button, int textId) {
        // The toast count is taken before the click so that exactly one new toast can be demanded,
        // not merely a matching latest one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(button).performClick();
        Flow.awaitProgress();
        shadowOf(Looper.getMainLooper()).idle();
        // Demanding a count of exactly one more also fails if a success toast appeared besides the
        // error.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(textId), ShadowToast.getTextOfLatestToast());
    }

    private Bitmap preview(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private Bitmap[] variants() {
        return new Bitmap[]{FaceswapActivity.resultBitmap, activity.composedBitmap1, activity.composedBitmap2};
    }

    /** The index of the variant that the written JPEG is nearest to. */
    private static int closest(Bitmap written, Bitmap[] variants) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < variants.length; i++) {
            long distance = 0;
            // Every fourth pixel in each direction, about 1/16 of them, is enough to tell variants
            // apart. The summed channel distance absorbs JPEG noise.
            for (int x = 0; x < written.getWidth(); x += 4) {
                for (int y = 0; y < written.getHeight(); y += 4) {
                    int a = written.getPixel(x, y);
                    int b = variants[i].getPixel(x, y);
                    distance += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                            + Math.abs(Color.blue(a) - Color.blue(b));
                }
            }
            // A strict comparison keeps the earlier index on a tie. With no variants the result
            // stays -1.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
