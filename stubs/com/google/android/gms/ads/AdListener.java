// Stand-in for the Google Mobile Ads SDK's ad listener, which is not served here. No ad ever
// loads, so nothing calls it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
