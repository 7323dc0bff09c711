// Stand-in for the Facebook Audience Network SDK (served by no registry here): no ad network, every load answers no-fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
