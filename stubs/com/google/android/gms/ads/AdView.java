/*
 * Stand-in for the ad service's com.google.android.gms.ads.AdView, which no registry here serves:
 * an empty banner view that a layout can inflate; loadAd loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The SDK's AdView extends ViewGroup rather than View.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
