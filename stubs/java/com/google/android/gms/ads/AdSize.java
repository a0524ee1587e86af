// Stand-in for the ad SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

/** A banner size. */
public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
