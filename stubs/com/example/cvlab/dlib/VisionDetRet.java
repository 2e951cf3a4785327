/*
 * Stand-in for com.example.cvlab.dlib.VisionDetRet of a native face library that no registry here
 * serves: one detected face and its landmarks.
 */
package com.example.cvlab.dlib;

import android.graphics.Point;

import java.util.ArrayList;

public class VisionDetRet {
    private final ArrayList<Point> faceLandmarks;

    public VisionDetRet(ArrayList<Point> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    /** The face's landmarks in the detected bitmap's pixels; callers may scale them in place. */
    public ArrayList<Point> getFaceLandmarks() {
        return faceLandmarks;
    }
}
