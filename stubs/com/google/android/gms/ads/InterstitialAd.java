// Stand-in for the Google Mobile Ads interstitial: ad services are not rebuilt here. The app uses
// it only as a field type.
package com.google.android.gms.ads;

/**
 * This stub has no members, while the real class is built from a Context and loads ads.
 */
public class InterstitialAd {
}
