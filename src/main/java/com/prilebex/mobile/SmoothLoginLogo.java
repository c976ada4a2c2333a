/*
 * Reduces the logo drawable in halving steps until its width is at most 96 pixels, installs the
 * result with bitmap filtering and antialiasing, and forces a 32dp square size once attached.
 * smooth runs after construction and after every setImageResource, so both the initial image and
 * later resources are reduced.
 */
package com.prilebex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Halves the logo bitmap with filtering until it is at most 96 pixels wide,
 * then shows it filtered and antialiased in a fixed 32dp square.
 */
public final class SmoothLoginLogo extends ImageView {
    public SmoothLoginLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        smooth();
    }

    private void smooth() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) return;
        Bitmap next = bitmap;
        // Each pass halves both sides with filtering, e.g. 400x300 becomes 200x150, 100x75, then
        // 50x37; a bitmap 96 wide or less is reused unchanged.
        while (next.getWidth() > 96) {
            next = Bitmap.createScaledBitmap(next, next.getWidth() >> 1,
                    next.getHeight() >> 1, true);
        }
        setImageBitmap(next);
        // setImageBitmap installs a new BitmapDrawable, so the filter flags are set on that
        // drawable rather than the original.
        BitmapDrawable current = (BitmapDrawable) getDrawable();
        current.setFilterBitmap(true);
        current.setAntiAlias(true);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 32dp in pixels, e.g. density 2.75 gives 88; with no layout params yet, the size is left
        // to the layout.
        int size = Math.round(32f * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = size;
            params.height = size;
            setLayoutParams(params);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        smooth();
    }
}
