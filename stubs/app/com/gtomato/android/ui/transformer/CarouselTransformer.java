/*
 * Stand-in for the item transformer of CarouselView (com.gtomato.android.ui), which the registry
 * does not serve. The item in the middle keeps its size; the items beside it shrink towards the
 * given scale.
 */
package com.gtomato.android.ui.transformer;

import android.view.View;

public class CarouselTransformer {
    private float scale = 0.8f;

    /** The size of the items one place or more from the middle, as a fraction of full size. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * offset: how far the item's centre is from the carousel's centre, in item widths (0 for the
     * item in the middle).
     */
    public void transform(View view, float offset) {
        float distance = Math.min(Math.abs(offset), 1f);
        float itemScale = 1f - (1f - scale) * distance;
        view.setScaleX(itemScale);
        view.setScaleY(itemScale);
    }
}
