// Stand-in for the Google Mobile Ads SDK (served by no registry here): no ad network, every load answers no-fill.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

// An empty view.
public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}
