/*
 * Shows three versions of the face-swap result and lets the user save or share each one: the plain
 * result, the result with a framed source thumbnail inset, and a collage that pairs the face and
 * mask crops with the scaled result. All image data comes from static fields of FaceswapActivity,
 * which must be populated before this activity is created. Saving and sharing write a JPEG on a
 * worker thread behind a modal progress dialog. Dismissing that dialog shows the interstitial ad,
 * which reloads itself after each close.
 */
package com.ixlarel.faceswap1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built once in onCreate and reused by the save and share buttons: composedBitmap1 holds the
     * result with the source inset, and composedBitmap2 holds the three-panel layout.
     */
    Bitmap composedBitmap1;
    Bitmap composedBitmap2;
    InterstitialAd interstitialAd;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    /**
     * Screen width less 2 dp. Each preview is fitted to this width less 40 dp.
     */
    private int imageWidth;
    /**
     * Written by the save and share worker threads and read by the save dialog's dismiss listener
     * on the UI thread.
     */
    private String savedPath;

    private void initImageWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.imageWidth = displaymetrics.widthPixels - BitmapUtils.dpToPx(this, 2);
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Copies the result at full size, then draws the framed source thumbnail in its bottom-left
     * corner, 2 dp in from the left and bottom edges. Only the on-screen copy is scaled, so
     * composedBitmap1 keeps the result's size for saving. The thumbnail is recycled once its
     * pixels have been drawn into composedBitmap1.
     */
    private void buildFirstPreview() {
        int width = FaceswapActivity.resultBitmap.getWidth();
        int height = FaceswapActivity.resultBitmap.getHeight();
        int borderPadding = BitmapUtils.dpToPx(this, 2);
        this.composedBitmap1 = Bitmap.createBitmap(width, height, FaceswapActivity.resultBitmap.getConfig());
        Canvas composedCanvas = new Canvas(this.composedBitmap1);
        composedCanvas.drawBitmap(FaceswapActivity.resultBitmap, 0.0f, 0.0f, null);
        Bitmap borderedBitmap = createBorderedBitmap(width, height);
        composedCanvas.drawBitmap(borderedBitmap, borderPadding, height - borderedBitmap.getHeight() - borderPadding, null);
        this.imageView2.setImageBitmap(BitmapUtils.scaleBitmap(this.composedBitmap1, this.imageWidth - BitmapUtils.dpToPx(this, 40), this.composedBitmap1.getHeight()));
        borderedBitmap.recycle();
    }

    /**
     * Lays out composedBitmap2 as a tiled background, a left column 30% wide with the face crop in
     * its top half and the mask crop in its bottom half, and the result centered in the right 70%.
     * For a 1000x800 result the column is 300 wide, each half is 400 tall, and the result area is
     * 700x800.
     */
    private void buildSecondPreview() {
        int width = FaceswapActivity.resultBitmap.getWidth();
        int height = FaceswapActivity.resultBitmap.getHeight();
        int faceMaskWidth = (int) (width * 0.3d);
        int resultImageWidth = (int) (width * 0.7d);
        // Twice 2 dp, taken off each fit box so that centering leaves a 2 dp margin around a crop.
        int padding = BitmapUtils.dpToPx(this, 2) * 2;
        this.composedBitmap2 = Bitmap.createBitmap(width, height, FaceswapActivity.resultBitmap.getConfig());
        Canvas composedCanvas = new Canvas(this.composedBitmap2);
        composedCanvas.drawBitmap(BitmapUtils.createTiledBitmap(this, R.drawable.tile, width, height), 0.0f, 0.0f, null);
        Bitmap maskBitmap = cropMaskRegion();
        int sectionHeight = height / 2;
        Bitmap scaledMaskBitmap = BitmapUtils.scaleBitmap(maskBitmap, faceMaskWidth - padding, sectionHeight - padding);
        // Centered horizontally in the column and vertically in the lower half, which is why
        // sectionHeight is added.
        composedCanvas.drawBitmap(scaledMaskBitmap, (faceMaskWidth - scaledMaskBitmap.getWidth()) / 2, (sectionHeight - scaledMaskBitmap.getHeight()) / 2 + sectionHeight, null);
        Bitmap faceBitmap = cropFaceRegion();
        Bitmap scaledFaceBitmap = BitmapUtils.scaleBitmap(faceBitmap, faceMaskWidth - padding, sectionHeight - padding);
        composedCanvas.drawBitmap(scaledFaceBitmap, (faceMaskWidth - scaledFaceBitmap.getWidth()) / 2, (sectionHeight - scaledFaceBitmap.getHeight()) / 2, null);
        Bitmap scaledResultBitmap = BitmapUtils.scaleBitmap(FaceswapActivity.resultBitmap, resultImageWidth, height);
        // Offset by the column width so the result is centered within the right-hand area.
        composedCanvas.drawBitmap(scaledResultBitmap, faceMaskWidth + (resultImageWidth - scaledResultBitmap.getWidth()) / 2, (height - scaledResultBitmap.getHeight()) / 2, null);
        this.imageView3.setImageBitmap(BitmapUtils.scaleBitmap(this.composedBitmap2, this.imageWidth - BitmapUtils.dpToPx(this, 40), this.composedBitmap2.getHeight()));
        scaledResultBitmap.recycle();
    }

    private void loadInterstitialAd() {
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Home clears the shared result bitmap and returns to MainActivity with CLEAR_TOP and
     * SINGLE_TOP, which finishes the activities above an existing MainActivity instead of stacking
     * a new one. The save and share pairs act on the plain result, composedBitmap1 and
     * composedBitmap2 respectively.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                return;
            case R.id.btn_home:
                FaceswapActivity.resultBitmap = null;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            case R.id.btn_save1:
                saveBitmap(FaceswapActivity.resultBitmap);
                return;
            case R.id.btn_save2:
                saveBitmap(this.composedBitmap1);
                return;
            case R.id.btn_save3:
                saveBitmap(this.composedBitmap2);
                return;
            case R.id.btn_share1:
                shareBitmap(FaceswapActivity.resultBitmap);
                return;
            case R.id.btn_share2:
                shareBitmap(this.composedBitmap1);
                return;
            case R.id.btn_share3:
                shareBitmap(this.composedBitmap2);
                return;
            default:
                return;
        }
    }

    /**
     * Reads FaceswapActivity.resultBitmap, sourceBitmap, both landmark lists and, unless
     * singlePhotoSwap is set, targetBitmap, while it builds the previews, so all of them must be
     * set before this activity starts.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ad_id));
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner request is still sent; when offline, the view is only hidden.
        if (!isNetworkConnected()) {
            mAdView.setVisibility(View.GONE);
        }
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // Reloading on close keeps an interstitial ready for the next save or share.
        this.interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                ShareImageActivity.this.loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        // Must run before the preview builders, which size their on-screen copies from imageWidth.
        initImageWidth();
        ((CustomButton) findViewById(R.id.btn_back)).setBackgrounds(R.drawable.ic_back1, R.drawable.ic_back);
        ((CustomButton) findViewById(R.id.btn_home)).setBackgrounds(R.drawable.ic_home1, R.drawable.ic_home);
        ((CustomButton) findViewById(R.id.btn_save1)).setBackgrounds(R.drawable.ic_save1, R.drawable.ic_save);
        ((CustomButton) findViewById(R.id.btn_share1)).setBackgrounds(R.drawable.ic_share1, R.drawable.ic_share);
        ((CustomButton) findViewById(R.id.btn_save2)).setBackgrounds(R.drawable.ic_save1, R.drawable.ic_save);
        ((CustomButton) findViewById(R.id.btn_share2)).setBackgrounds(R.drawable.ic_share1, R.drawable.ic_share);
        ((CustomButton) findViewById(R.id.btn_save3)).setBackgrounds(R.drawable.ic_save1, R.drawable.ic_save);
        ((CustomButton) findViewById(R.id.btn_share3)).setBackgrounds(R.drawable.ic_share1, R.drawable.ic_share);
        this.imageView1 = findViewById(R.id.img1);
        this.imageView2 = findViewById(R.id.img2);
        this.imageView3 = findViewById(R.id.img3);
        this.imageView1.setImageBitmap(FaceswapActivity.resultBitmap);
        // Using the bitmap's own height as the height bound lets the width bound decide: a preview
        // narrower than the bitmap shrinks to that width, and a wider one leaves the size
        // unchanged. The same call is used for the other two previews.
        this.imageView1.setImageBitmap(BitmapUtils.scaleBitmap(FaceswapActivity.resultBitmap, this.imageWidth - BitmapUtils.dpToPx(this, 40), FaceswapActivity.resultBitmap.getHeight()));
        // Both builders need the image views looked up above.
        buildFirstPreview();
        buildSecondPreview();
        ((TextView) findViewById(R.id.headertext)).setTypeface(Typeface.createFromAsset(getAssets(), "Aspergit Bold.otf"));
    }

    /**
     * Crops the bounding box of the second face's landmarks, from sourceBitmap when
     * singlePhotoSwap is set and from targetBitmap otherwise. createBitmap rejects a zero width or
     * height, so landmarks that all share one x or one y value throw here.
     */
    private Bitmap cropFaceRegion() {
        Rect boundingRect2 = getBoundingRect(FaceswapActivity.landmarks2);
        if (FaceswapActivity.singlePhotoSwap) {
            return Bitmap.createBitmap(FaceswapActivity.sourceBitmap, boundingRect2.left, boundingRect2.top, boundingRect2.right - boundingRect2.left, boundingRect2.bottom - boundingRect2.top);
        }
        return Bitmap.createBitmap(FaceswapActivity.targetBitmap, boundingRect2.left, boundingRect2.top, boundingRect2.right - boundingRect2.left, boundingRect2.bottom - boundingRect2.top);
    }

    /**
     * Crops the first face's landmark box from sourceBitmap.
     */
    private Bitmap cropMaskRegion() {
        Rect boundingRect1 = getBoundingRect(FaceswapActivity.landmarks1);
        return Bitmap.createBitmap(FaceswapActivity.sourceBitmap, boundingRect1.left, boundingRect1.top, boundingRect1.right - boundingRect1.left, boundingRect1.bottom - boundingRect1.top);
    }

    /**
     * Axis-aligned box spanning the landmarks' extreme coordinates. The list must hold at least
     * one point, because the first point seeds the minima and maxima.
     */
    private Rect getBoundingRect(List<Point> landmarks) {
        int minX = landmarks.get(0).x;
        int maxX = landmarks.get(0).x;
        int minY = landmarks.get(0).y;
        int maxY = landmarks.get(0).y;
        for (Point point : landmarks) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * On a worker thread, writes the bitmap as a quality-100 JPEG to
     * DCIM/FaceSwap/.temp/tempimg.jpg, replacing the previous share, then opens a chooser with a
     * subject, a text and the file's content URI. Its dismissal shows the interstitial if one is
     * loaded.
     */
    private void shareBitmap(final Bitmap bitmap) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.plzwait), true);
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/FaceSwap/.temp");
                    if (!path.exists() && !path.mkdirs()) {
                        Log.d("", "Can't create directory to save image.");
                        ShareImageActivity.this.toastOnUiThread(R.string.create_dir_err);
                        progressDialog.dismiss();
                        return;
                    }
                    ShareImageActivity.this.savedPath = path.getPath() + File.separator + "tempimg.jpg";
                    File imageFile = new File(ShareImageActivity.this.savedPath);
                    try {
                        if (!imageFile.exists()) {
                            imageFile.createNewFile();
                        }
                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        String message = ShareImageActivity.this.getResources().getString(R.string.sharetext) + " " + ShareImageActivity.this.getResources().getString(R.string.app_name) + ". " + ShareImageActivity.this.getResources().getString(R.string.sharetext1) + "\n\n";
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, ShareImageActivity.this.getResources().getString(R.string.app_name));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message + "https://play.google.com/store/apps/details?id=" + ShareImageActivity.this.getPackageName());
                        // The authority is the package name plus ".provider", which must match the
                        // FileProvider the app declares.
                        Uri uri = FileProvider.getUriForFile(ShareImageActivity.this.getApplicationContext(), ShareImageActivity.this.getApplicationContext().getPackageName() + ".provider", imageFile);
                        // Read and write access is granted to every activity that can take the
                        // send intent, because the user has not yet picked a chooser target.
                        for (ResolveInfo resolveInfo : ShareImageActivity.this.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                            ShareImageActivity.this.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        ShareImageActivity.this.startActivity(Intent.createChooser(shareIntent, ShareImageActivity.this.getString(R.string.shareusing)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShareImageActivity.this.toastOnUiThread(R.string.share_err);
                    }
                } catch (Exception e1) {
                }
                // Runs after success, a reported failure or a swallowed exception, so the dialog
                // never stays up.
                progressDialog.dismiss();
            }
        }).start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (ShareImageActivity.this.interstitialAd.isLoaded()) {
                    ShareImageActivity.this.interstitialAd.show();
                }
            }
        });
    }

    /**
     * Fits sourceBitmap inside a third of the given width and height. It is then drawn, offset by
     * half of borderWidth, onto a canvas borderWidth larger each way and filled with green at
     * alpha 80 of 255, so the tinted frame shows evenly on every side. At density 3.0 that is a
     * canvas 6 px larger with a 3 px frame.
     */
    private Bitmap createBorderedBitmap(int width, int height) {
        Bitmap scaledSourceBitmap = BitmapUtils.scaleBitmap(FaceswapActivity.sourceBitmap, width / 3, height / 3);
        int borderWidth = BitmapUtils.dpToPx(this, 2);
        Bitmap bitmap = Bitmap.createBitmap(scaledSourceBitmap.getWidth() + borderWidth, scaledSourceBitmap.getHeight() + borderWidth, scaledSourceBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        canvas.drawPaint(paint);
        canvas.drawBitmap(scaledSourceBitmap, borderWidth / 2, borderWidth / 2, null);
        // The scaled copy is recycled because its pixels have already been drawn into the new
        // bitmap.
        scaledSourceBitmap.recycle();
        return bitmap;
    }

    /**
     * On a worker thread, saves the bitmap as a quality-100 JPEG in DCIM/FaceSwap, named Photo_
     * plus the current time in milliseconds, so each save creates a new file. savedPath carries
     * the outcome to the dismiss listener.
     */
    private void saveBitmap(final Bitmap bitmap) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.save_image_), true);
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/FaceSwap");
                    if (!path.exists() && !path.mkdirs()) {
                        Log.d("", "Can't create directory to save image.");
                        ShareImageActivity.this.toastOnUiThread(R.string.create_dir_err);
                        ShareImageActivity.this.savedPath = null;
                        progressDialog.dismiss();
                        return;
                    }
                    ShareImageActivity.this.savedPath = path.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(ShareImageActivity.this.savedPath);
                    try {
                        if (!imageFile.exists()) {
                            imageFile.createNewFile();
                        }
                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        // The media scanner broadcast lets gallery apps index the new file.
                        ShareImageActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShareImageActivity.this.toastOnUiThread(R.string.save_err);
                        ShareImageActivity.this.savedPath = null;
                    }
                    // Keeps the progress dialog up for about a second after the write.
                    Thread.sleep(1000);
                } catch (Exception e1) {
                }
                progressDialog.dismiss();
            }
        }).start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The path is cleared when nothing was written, and the worker has told the user.
                if (ShareImageActivity.this.savedPath != null)
                    Toast.makeText(ShareImageActivity.this.getApplicationContext(), ShareImageActivity.this.getString(R.string.saved) + " " + ShareImageActivity.this.savedPath, Toast.LENGTH_SHORT).show();
                // Shown after the saved toast, on success and on failure alike.
                if (ShareImageActivity.this.interstitialAd.isLoaded()) {
                    ShareImageActivity.this.interstitialAd.show();
                }
            }
        });
    }

    /** A worker thread has no looper for a toast, so the toast is shown from the UI thread. */
    private void toastOnUiThread(final int textId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getResources().getString(textId), Toast.LENGTH_LONG).show();
            }
        });
    }
}
