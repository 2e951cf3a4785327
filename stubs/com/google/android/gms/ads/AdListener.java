/*
 * Stand-in for the ad service's com.google.android.gms.ads.AdListener, which no registry here
 * serves. No ad ever loads, so nothing calls it.
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's abstract AdListener, this stub declares only onAdClosed.
 */
public class AdListener {
    public void onAdClosed() {
    }
}
