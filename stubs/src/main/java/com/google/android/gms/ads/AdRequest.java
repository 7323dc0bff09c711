// Stand-in for the Google Mobile Ads SDK (served by no registry here): no ad network, every load answers no-fill.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
