// Stand-in for the Facebook Audience Network SDK (served by no registry here): no ad network, every load answers no-fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

// An empty view.
public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int iconColor) {
    }
}
