// Stand-in for the ad SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

/** Told by AdView and InterstitialAd when an ad has loaded. */
public abstract class AdListener {
	public void onAdLoaded() {
	}
}
