// Stand-in for the Google Mobile Ads SDK (served by no registry here): no ad network, every load answers no-fill.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
