/*
 * Runs the face swap screen: it loads the incoming picture and finds faces in it. It then swaps
 * either two faces within that picture, or one of its faces with a face from a second picture
 * taken by camera or chosen from the gallery. Detection runs on a worker thread behind a progress
 * dialog; the dialog's dismiss listener scales landmarks back to full size and moves the screen to
 * the second-picture stage through secondImageMode and facesReady. The swap runs in an AsyncTask,
 * and its watermarked result is kept in a public static field before the done button opens the
 * sharing screen.
 */
package com.ixlarel.faceswap1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.cvlab.dlib.FaceDet;
import com.example.cvlab.dlib.FaceMorph;
import com.example.cvlab.dlib.VisionDetRet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceswapActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Public statics, so they outlive this instance and other classes can reach them: sourceBitmap
     * is the picture from the launching intent, targetBitmap the second picture, and resultBitmap
     * the watermarked output that the done button requires before opening ShareImageActivity.
     */
    public static Bitmap sourceBitmap;
    public static Bitmap targetBitmap;
    public static Bitmap resultBitmap;

    /**
     * Nothing in this class assigns these; detectFaces polls every 500 ms until both are non-null,
     * and the swap button does nothing while faceMorph is null.
     */
    public static FaceMorph faceMorph;
    public static FaceDet faceDetector;

    /**
     * True means landmarks1 and landmarks2 both lie in sourceBitmap and SwapOnePhotoTask runs;
     * false means landmarks2 lies in targetBitmap and FaceMorphTask runs.
     */
    public static boolean singlePhotoSwap = true;
    public static ArrayList<Point> landmarks1;
    public static ArrayList<Point> landmarks2;


    Animation shakeAnimation;

    InterstitialAd interstitialAd;

    //UI Components
    private LinearLayout logoLayout;
    private LinearLayout horzLayout, vertLayout;
    private RelativeLayout animOverlay;
    private ImageView animImage;

    private RelativeLayout horzLayout2, vertLayout2;
    private ImageView horzImage1, horzImage2, horzCamGalButton;
    private ImageView vertImage1, vertImage2, vertCamGalButton;
    private CustomButton swapButton;

    private File tempFile = null;
    private Uri imageUri;
    private Uri selectedUri;

    /**
     * morphing is true while a swap task runs and blocks the back button; secondImageMode switches
     * detectFaces from the source to the target picture; facesReady lets the swap button start a
     * task; swapDone stops a second swap.
     */
    private boolean morphing;
    private boolean loadError   = false;
    private boolean isLandscape = false;
    private boolean secondImageMode = false;
    private boolean facesReady = false;
    private boolean swapDone   = false;

    List<VisionDetRet> facesInFirst  = null;
    List<VisionDetRet> facesInSecond = null;

    /**
     * Ratio of the examined bitmap's size to the downscaled copy given to the detector. The worker
     * thread writes these and the dismiss listener reads them to map landmarks back to full size;
     * both stay 1.0 when no downscale happened.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    int faceCount = 0;
    /**
     * Half the usable screen size, set by computeMaxSize; loaded pictures are scaled against these
     * limits and swap results against twice them.
     */
    private int maxImageWidth;
    private int maxImageHeight;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed pickers change nothing. Request code 764 comes from pickFromGallery
        // and 872 from launchCamera; the two checks are independent, but since the codes differ at
        // most one branch runs.
        if (resultCode == Activity.RESULT_OK) {

            // retrieve gallery image
            if (requestCode == 764) {

                selectedUri = data.getData();

                if (selectedUri != null) {
                    targetBitmap = loadScaledBitmap(selectedUri);
                    detectFaces();
                } else {
                    showLoadError();
                }
            } if(requestCode == 872) {
                try {

                    // The camera wrote its photo to the same external-storage file that
                    // launchCamera created and passed as EXTRA_OUTPUT, so it is read back by path
                    // rather than from the returned intent.
                    tempFile = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");
                    if (tempFile != null && tempFile.exists()) {

                        selectedUri = Uri.fromFile(tempFile);

                        if (selectedUri != null) {

                            targetBitmap = loadScaledBitmap(selectedUri);
                            detectFaces();
                        } else showLoadError();
                    } else showLoadError();

                } catch (Exception e) {

                    e.printStackTrace();
                    showLoadError();
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a swap task is running, so the screen is not left mid-morph.
        if (!morphing)
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_back:
                finish();
                break;

            case R.id.horz_camgal:
            case R.id.vert_camgal:
                showCamGalDialog();
                break;

            case R.id.btn_swap:
                // Once a swap is done, further presses only shake the done button. Before that,
                // the press starts the single-photo or two-photo task if faces are ready, or else
                // shakes the current orientation's camera/gallery button and shows a hint; while
                // faceMorph is still null it does nothing.
                if (!swapDone) {
                    if (faceMorph != null) {

                        if (facesReady) {

                            if (singlePhotoSwap)
                                new SwapOnePhotoTask().execute();
                            else
                                new FaceMorphTask().execute();

                        } else {

                            if (isLandscape)
                                vertCamGalButton.startAnimation(shakeAnimation);
                            else
                                horzCamGalButton.startAnimation(shakeAnimation);

                            Toast.makeText(this, getResources().getString(R.string.select_photo_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    findViewById(R.id.btn_done).startAnimation(shakeAnimation);
                }
                break;

            case R.id.btn_done:

                // The sharing screen opens only once a result exists; the interstitial, if already
                // loaded, is shown on top of it.
                if (resultBitmap != null) {

                    startActivity(new Intent(FaceswapActivity.this, ShareImageActivity.class));

                    if (interstitialAd.isLoaded())
                        interstitialAd.show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.swap_msg), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.swap_rel).startAnimation(shakeAnimation);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faceswap);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // Reloading on close keeps a fresh interstitial ready for the next done press.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();

        imageUri = getIntent().getData();
        initViews();
        // The size limits must be set before the first loadScaledBitmap call, which scales against
        // them.
        computeMaxSize();

        sourceBitmap = loadScaledBitmap(imageUri);
        // Without a source picture there is nothing to detect, so the screen closes with an error
        // toast.
        if (sourceBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A landscape or square source uses the vert views and a portrait source the horz views;
        // isLandscape keeps this choice for every later UI update.
        if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
            isLandscape = true;
            vertLayout.setVisibility(View.VISIBLE);
            vertImage1.setImageBitmap(sourceBitmap);
        }
        else {
            isLandscape = false;
            horzLayout.setVisibility(View.VISIBLE);
            horzImage1.setImageBitmap(sourceBitmap);
        }

        // secondImageMode is still false here, so this first pass examines sourceBitmap.
        detectFaces();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Aspergit Bold.otf");
        ((TextView) findViewById(R.id.headertext)).setTypeface(tf);
        ((TextView) findViewById(R.id.txt_face_swp)).setTypeface(tf);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static bitmaps so they are not held after the screen closes; landmarks,
        // detector and morpher stay set.
        resultBitmap = null;
        sourceBitmap = null;
        targetBitmap = null;
    }

    private void pickFromGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // The picked image returns to onActivityResult under request code 764.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), 764);
    }

    private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void showLoadError() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "Aspergit Bold.otf");
        new AlertDialog.Builder(FaceswapActivity.this, android.R.style.Theme_DeviceDefault_Dialog)
                .setMessage(BitmapUtils.createBoldText(FaceswapActivity.this, tf, R.string.picUpImg))
                .setPositiveButton(BitmapUtils.createBoldText(FaceswapActivity.this, tf, R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Loads the picture through BitmapUtils with the size limits, then rescales it when it exceeds
     * either limit or falls short of both; one that matches a limit without exceeding the other is
     * returned unchanged. With limits 537 x 807, a 300 x 200 picture is rescaled and a 537 x 400
     * one kept. Any exception or OutOfMemoryError gives null.
     */
    private Bitmap loadScaledBitmap(Uri selectedImageUri) {

        try {

            Bitmap initbitmap = BitmapUtils.loadScaledBitmap(this, selectedImageUri, maxImageWidth, maxImageHeight);
            Log.i("texting",initbitmap.getWidth()+" "+maxImageWidth+" Resizing Image  "+initbitmap.getHeight()+" "+maxImageHeight);
            if (initbitmap != null &&
                    (initbitmap.getWidth() > maxImageWidth ||
                            initbitmap.getHeight() > maxImageHeight ||
                            (initbitmap.getWidth() < maxImageWidth &&
                                    initbitmap.getHeight() < maxImageHeight)))
                return BitmapUtils.scaleBitmap(initbitmap, maxImageWidth, maxImageHeight);
            else return initbitmap;


        } catch (OutOfMemoryError |Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void computeMaxSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Subtracts fixed insets of 2 dp across and 102 dp down, then halves each. On a 1080 x
        // 1920 screen where these insets come to 6 and 306 px, the limits are 537 x 807.
        maxImageWidth  = metrics.widthPixels - BitmapUtils.dpToPx(this, 2);

        maxImageHeight = metrics.heightPixels - BitmapUtils.dpToPx(this, 102);
        maxImageWidth  /= 2;
        maxImageHeight /= 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        logoLayout = findViewById(R.id.logo_ll);

        ((CustomButton) findViewById(R.id.btn_back)).setBackgrounds(R.drawable.ic_back1, R.drawable.ic_back);

        ((CustomButton) findViewById(R.id.btn_done)).setBackgrounds(R.drawable.ic_done1, R.drawable.ic_done);

        ((CustomButton) findViewById(R.id.vert_camgal)).setBackgrounds(R.drawable.ic_camgal1, R.drawable.ic_camgal);

        ((CustomButton) findViewById(R.id.horz_camgal)).setBackgrounds(R.drawable.ic_camgal1, R.drawable.ic_camgal);

        horzLayout = findViewById(R.id.rel_horz);
        vertLayout = findViewById(R.id.rel_vert);

        animImage   = findViewById(R.id.anim_img);
        animOverlay = findViewById(R.id.anim_overlay);

        horzLayout2 = findViewById(R.id.horz_lay2);
        vertLayout2 = findViewById(R.id.vert_lay2);

        horzImage1    = findViewById(R.id.horz_img1);
        horzImage2    = findViewById(R.id.horz_img2);
        horzCamGalButton = findViewById(R.id.horz_camgal);

        vertImage1    = findViewById(R.id.vert_img1);
        vertImage2    = findViewById(R.id.vert_img2);
        vertCamGalButton = findViewById(R.id.vert_camgal);

        swapButton     = findViewById(R.id.btn_swap);

        swapButton.setBackgrounds(R.drawable.ic_face_swap1, R.drawable.ic_face_swap);



        // The overlay consumes every touch, so while it is shown during a swap the views beneath
        // it cannot be pressed.
        animOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private void showCamGalDialog() {

        final Dialog dialog = new Dialog(FaceswapActivity.this);
        // requestFeature must come before setContentView; each camera/gallery press builds a new
        // untitled dialog, and either choice starts its picker and then dismisses it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.camgal_dialog);

        CustomButton camButton = dialog.findViewById(R.id.cam);
        camButton.setBackgrounds(R.drawable.ic_camera1, R.drawable.ic_camera);
        camButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchCamera();
                dialog.dismiss();
            }
        });

        CustomButton galButton = dialog.findViewById(R.id.gal);
        galButton.setBackgrounds(R.drawable.ic_gallery1, R.drawable.ic_gallery);
        galButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickFromGallery();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void launchCamera() {

        try {

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Any earlier photo file is deleted and an empty one created, so the camera writes
            // into a fresh file at the path onActivityResult reads back.
            tempFile = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");

            if (tempFile.exists())
                tempFile.delete();

            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                showLoadError();
            }

            // If creating the file failed, the error dialog is already showing and the camera is
            // not started.
            if (tempFile != null  && tempFile.exists()) {

                // The camera gets a FileProvider content URI under the package name plus
                // ".provider"; every app that can handle the capture intent is granted read and
                // write access to it individually, besides the flags added to the intent.
                Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", tempFile);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(cameraIntent, 872);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds faces in sourceBitmap on the first pass, or in targetBitmap once secondImageMode is
     * set. The work runs on a new thread behind a non-cancelable progress dialog; the thread
     * dismisses the dialog when done, and the dismiss listener then acts on the faceCount,
     * loadError, face lists and scale ratios the thread left behind.
     */
    private void detectFaces() {

        loadError = false;

        final ProgressDialog progDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.processing_image), true);
        progDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    while (faceMorph == null || faceDetector == null) {
                        Thread.sleep(500);
                    }

                    // Ratios from an earlier, downscaled picture must not carry over to this one.
                    scaleX = 1.0f;
                    scaleY = 1.0f;

                    if (!secondImageMode) {

                        // Pictures wider or taller than 400 px are examined on a copy scaled
                        // against 400 x 400, with the ratios kept to map landmarks back; an 800 x
                        // 600 source with a 400 x 300 copy gives scaleX and scaleY of 2.0.
                        if (sourceBitmap.getWidth() > 400 || sourceBitmap.getHeight() > 400) {

                            Log.i("testing","Resizing Bitmap");


                            Bitmap smallerBitmap = BitmapUtils.scaleBitmap(sourceBitmap, 400, 400);

                            facesInFirst = faceDetector.detect(smallerBitmap);

                            scaleX = (float) sourceBitmap.getWidth() / (float) smallerBitmap.getWidth();
                            scaleY = (float) sourceBitmap.getHeight() / (float) smallerBitmap.getHeight();


                            // The copy is only needed for detection, so its pixels are freed at
                            // once.
                            smallerBitmap.recycle();
                        } else {
                            Log.i("testing","Detect Point on Bitmap");
                            facesInFirst = faceDetector.detect(sourceBitmap);
                        }


                        // A null detector result counts as no faces.
                        faceCount = 0;
                        if (facesInFirst != null) {
                            faceCount = facesInFirst.size();
                        }
                    } else {

                        // Same downscale as for the first pass, applied to the second picture.
                        if (targetBitmap.getWidth() > 400 || targetBitmap.getHeight() > 400) {

                            Log.i("testing","Resizing Bitmap");
                            Bitmap smallerBitmap = BitmapUtils.scaleBitmap(targetBitmap, 400, 400);

                            facesInSecond = faceDetector.detect(smallerBitmap);
                            scaleX = (float) targetBitmap.getWidth() / (float) smallerBitmap.getWidth();
                            scaleY = (float) targetBitmap.getHeight() / (float) smallerBitmap.getHeight();


                            smallerBitmap.recycle();
                        } else {
                            Log.i("testing","Detect Point on Bitmap");
                            facesInSecond = faceDetector.detect(targetBitmap);
                        }


                        faceCount = 0;
                        if (facesInSecond != null) {
                            faceCount = facesInSecond.size();
                        }
                    }

                } catch (OutOfMemoryError |Exception e) {
                    e.printStackTrace();
                    // Any failure, including running out of memory, sets loadError so the dismiss
                    // listener closes the screen.
                    loadError = true;
                }

                // Dismissing here triggers the listener below, which performs every UI step that
                // follows detection.
                progDialog.dismiss();
            }
        }).start();

        progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // A detection failure on either pass closes the screen with the import error
                // toast.
                if (loadError) {

                    Toast.makeText(FaceswapActivity.this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                    finish();

                } else if (!secondImageMode) {

                    // No face in the first picture is fatal: the dialog's OK button closes the
                    // screen.
                    if (faceCount == 0) {

                        //Show Error
                        int dialogTheme = 0;
                        // The device default dialog theme is used from Ice Cream Sandwich on, the
                        // plain dialog theme below it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            dialogTheme = android.R.style.Theme_Dialog;
                        else dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;

                        new AlertDialog.Builder(FaceswapActivity.this, dialogTheme)
                                .setTitle(getResources().getString(R.string.face_err_title))
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(getResources().getString(R.string.face_err_msg))
                                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();

                                    }
                                })
                                .create()
                                .show();

                    } else if (faceCount == 1) {

                        // One face: the second-picture panel is shown and the next pass examines
                        // targetBitmap; facesReady stays false until a face is found there.
                        if (isLandscape)
                            vertLayout2.setVisibility(View.VISIBLE);
                        else
                            horzLayout2.setVisibility(View.VISIBLE);

                        //Show Face Added
                        secondImageMode = true;
                        landmarks1 = facesInFirst.get(0).getFaceLandmarks();
                        // Point coordinates are ints, so each compound multiplication truncates:
                        // with scaleX 1.5, x = 101 becomes 151. The points stored in landmarks1
                        // are changed in place.
                        if (scaleX != 1.0f || scaleY != 1.0f) {
                            for (Point landmark : landmarks1) {
                                landmark.x *= scaleX;
                                landmark.y *= scaleY;
                            }
                        }
                    } else if (faceCount >= 2) {

                        //Allow Face Swap
                        secondImageMode = true;
                        // Two or more faces: the first two detected faces are swapped with each
                        // other inside the source, and the swap is allowed at once without a
                        // second picture.
                        singlePhotoSwap = true;
                        landmarks1 = facesInFirst.get(0).getFaceLandmarks();
                        //By default Face Swap b/w face1 and face2
                        landmarks2 = facesInFirst.get(1).getFaceLandmarks();

                        if (scaleX != 1.0f || scaleY != 1.0f) {
                            for (Point landmark : landmarks1) {
                                landmark.x *= scaleX;
                                landmark.y *= scaleY;
                            }
                            for (Point landmark : landmarks2) {
                                landmark.x *= scaleX;
                                landmark.y *= scaleY;
                            }
                        }

                        facesReady = true;
                    }
                } else {

                    //Second Mode
                    if (faceCount == 0) {

                        //Show Error
                        int dialogTheme = 0;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            dialogTheme = android.R.style.Theme_Dialog;
                        else dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;

                        // On the second pass this dialog only closes itself, so the user can pick
                        // another picture while the first face's landmarks stay stored.
                        new AlertDialog.Builder(FaceswapActivity.this, dialogTheme)
                                .setTitle(getResources().getString(R.string.face_err_title))
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(getResources().getString(R.string.face_err_msg))
                                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .create()
                                .show();

                    } else {

                        //Show Face Added
                        singlePhotoSwap = false;

                        // A face in the second picture replaces the camera/gallery button with
                        // that picture; only its first face is used as landmarks2, and
                        // singlePhotoSwap false selects FaceMorphTask.
                        if (isLandscape) {
                            vertCamGalButton.setVisibility(View.GONE);
                            vertImage2.setImageBitmap(targetBitmap);
                        }
                        else {
                            horzCamGalButton.setVisibility(View.GONE);
                            horzImage2.setImageBitmap(targetBitmap);
                        }

                        landmarks2 = facesInSecond.get(0).getFaceLandmarks();
                        if (scaleX != 1.0f || scaleY != 1.0f) {
                            for (Point landmark : landmarks2) {
                                landmark.x *= scaleX;
                                landmark.y *= scaleY;
                            }
                        }

                        facesReady = true;
                    }
                }
            }
        });
    }

    /**
     * Swaps the two faces found in sourceBitmap: the background step runs the swap, while the
     * steps before and after run on the main thread and show, then hide, an animated overlay that
     * blocks touches.
     */
    public class SwapOnePhotoTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            morphing = true;
            animOverlay.setVisibility(View.VISIBLE);
            ((AnimationDrawable) animImage.getDrawable()).start();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // The swap works on a mutable copy so sourceBitmap stays unchanged; that copy is
            // passed as both input and output.
            resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            long startTime = System.currentTimeMillis();

            faceMorph.faceSwapOnePhoto(landmarks1, landmarks2, resultBitmap, resultBitmap);

            long endTime = System.currentTimeMillis();
            Log.i("testing", "Time : " + (endTime - startTime));

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            animOverlay.setVisibility(View.GONE);
            // The result is scaled against twice the load limits, the area the limits covered
            // before they were halved.
            resultBitmap = BitmapUtils.scaleBitmap(resultBitmap, 2 * maxImageWidth, 2 * maxImageHeight);

            logoLayout.setVisibility(View.VISIBLE);
            // The logo layout is briefly made visible with its drawing cache enabled so a bitmap
            // of it can be taken; it is then hidden again and laid over the result as a watermark.
            logoLayout.setDrawingCacheEnabled(true);

            Bitmap watermark = Bitmap.createBitmap(logoLayout.getDrawingCache());

            logoLayout.setDrawingCacheEnabled(false);
            logoLayout.setVisibility(View.INVISIBLE);

            resultBitmap = BitmapUtils.overlayBitmap(resultBitmap, watermark);
            watermark.recycle();

            // The result replaces the first picture in whichever layout matches the source
            // orientation.
            if (isLandscape)
                vertImage1.setImageBitmap(resultBitmap);
            else horzImage1.setImageBitmap(resultBitmap);

            morphing = false;
            // With swapDone set, further swap presses only shake the done button.
            swapDone = true;
        }
    }

    /**
     * Combines sourceBitmap and targetBitmap through faceMorph using landmarks1 and landmarks2,
     * writing into a mutable copy of the source; the steps before and after match
     * SwapOnePhotoTask.
     */
    public class FaceMorphTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            morphing = true;
            animOverlay.setVisibility(View.VISIBLE);
            ((AnimationDrawable) animImage.getDrawable()).start();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            long startTime = System.currentTimeMillis();

            faceMorph.facemorph(landmarks1, landmarks2, sourceBitmap, targetBitmap, resultBitmap);

            long endTime = System.currentTimeMillis();
            Log.i("testing", "Time : " + (endTime - startTime));

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {

            animOverlay.setVisibility(View.GONE);
            resultBitmap = BitmapUtils.scaleBitmap(resultBitmap, 2 * maxImageWidth, 2 * maxImageHeight);

            logoLayout.setVisibility(View.VISIBLE);
            logoLayout.setDrawingCacheEnabled(true);

            Bitmap watermark = Bitmap.createBitmap(logoLayout.getDrawingCache());

            logoLayout.setDrawingCacheEnabled(false);
            logoLayout.setVisibility(View.INVISIBLE);

            resultBitmap = BitmapUtils.overlayBitmap(resultBitmap, watermark);
            watermark.recycle();

            if (isLandscape)
                vertImage1.setImageBitmap(resultBitmap);
            else horzImage1.setImageBitmap(resultBitmap);

            // Unlike the single-photo task, this also hides the second-picture panel, leaving only
            // the result on screen.
            if (isLandscape)
                vertLayout2.setVisibility(View.GONE);
            else horzLayout2.setVisibility(View.GONE);
            morphing = false;
            swapDone = true;
        }
    }
}
