// Replacement for the gtomato carouselview library, which no registry serves; written from the
// app's calls (HomeActivity and CardsActivity subclass it), not from the library's source.
package com.gtomato.android.ui.transformer;

import android.view.View;

/**
 * Transforms one child of a CarouselView. The position is the child's offset from the centre in
 * item widths: 0 when centred, -1 or 1 one item away.
 */
public class CoverFlowViewTransformer {

    // Horizontal shift per step of position, as a fraction of the child's width.
    protected float mOffsetXPercent = 0.5f;
    // Scale change per step of position; negative shrinks the children away from the centre.
    protected float mScaleYFactor = -0.3f;

    public void setOffsetXPercent(float offsetXPercent) {
        mOffsetXPercent = offsetXPercent;
    }

    public void transform(View view, float position) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        float scale = 1 + mScaleYFactor * Math.abs(position);

        view.setPivotX(width / 2.0f);
        view.setPivotY(height / 2.0f);
        view.setTranslationX(width * position * mOffsetXPercent);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
