/*
 * Starts the app. While the start screen shows, a background thread copies the landmark model out
 * of the raw resources into app storage and builds the detector and the morph into
 * FaceswapActivity's static fields. The gallery button opens an image picker through a chooser. A
 * successful pick that carries a URI starts FaceswapActivity with that URI as its intent data, so
 * the picked photo travels no other way.
 */
package com.ixlarel.faceswap1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cvlab.dlib.FaceDet;
import com.example.cvlab.dlib.FaceMorph;

import java.io.File;

/**
 * The start screen: sets up the face detector and the morph for FaceswapActivity, and opens it
 * with the photo picked from the gallery.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((CustomButton) findViewById(R.id.btn_gallery)).setBackgrounds(R.drawable.ic_gallery1, R.drawable.ic_gallery);

        // FaceswapActivity's detection waits until both are set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FaceDet reads the model from modelPath, so the copy has to finish before the
                // detector is built. faceMorph is assigned last, so a waiter that sees both fields
                // set also sees the copy done.
                String modelPath = new File(getFilesDir(), "face_landmarks").getPath();
                RawResourceCopier.copyRawResourceToFile(MainActivity.this, R.raw.face_landmarks, modelPath);
                FaceswapActivity.faceDetector = new FaceDet(modelPath);
                FaceswapActivity.faceMorph = new FaceMorph();
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_gallery) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // This request code must equal the one checked in onActivityResult, or the picked
            // photo is ignored.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), 764);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, opens nothing and leaves the start screen
        // as it was.
        if (requestCode == 764 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            startActivity(new Intent(this, FaceswapActivity.class).setData(data.getData()));
    }
}
