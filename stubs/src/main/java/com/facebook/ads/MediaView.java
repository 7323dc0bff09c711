// Stand-in for the Facebook Audience Network SDK (served by no registry here): no ad network, every load answers no-fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

// An empty view.
public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }
}
