/*
 * Linear layout whose width is forced to exactly the smaller of the offered width and a cap: 460
 * dp while its second child is visible, 240 dp otherwise.
 */
package com.prilebex.shield.internal;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class MaxWidthLayout extends LinearLayout {
    public final UpdateScreen owner;

    public MaxWidthLayout(UpdateScreen owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With fewer than two children, the narrow 240 dp cap applies.
        boolean wide = getChildCount() > 1 && getChildAt(1).getVisibility() == View.VISIBLE;
        int maximum = owner.dp(wide ? 460 : 240);
        // EXACTLY makes the layout take the capped width even when the parent offered more room.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), maximum), MeasureSpec.EXACTLY),
            heightMeasureSpec);
    }
}
