/*
 * Paints a named bitmap as a horizontally stretchable frame. The leftmost and rightmost 8 source
 * pixels are drawn as fixed-width end caps, and the columns between them are stretched across the
 * remaining bounds, like a one-axis nine-patch. The bitmap is loaded once at construction through
 * UpdateScreen.loadBitmap. Alpha and the color filter are applied through the shared paint.
 */
package com.prilebex.shield.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class StretchDrawable extends Drawable {
    public final UpdateScreen owner;
    public final Bitmap bitmap;
    public final boolean stretch;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public StretchDrawable(UpdateScreen owner, String name) {
        this.owner = owner;
        this.bitmap = UpdateScreen.loadBitmap(owner, name);
        this.stretch = true;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (!stretch) {
            float size = Math.min(bounds.width(), bounds.height()) * .8f;
            RectF target = new RectF(bounds.centerX() - size / 2, bounds.centerY() - size / 2, bounds.centerX() + size / 2, bounds.centerY() + size / 2);
            canvas.drawBitmap(bitmap, null, target, paint);
            return;
        }
        // The inset is measured in source bitmap pixels, while the on-screen cap width below is in
        // dp.
        int inset = 8;
        // Caps are 10 dp wide but never more than a third of the bounds, so they cannot overlap;
        // for example, bounds 24 px wide give 8 px caps and an 8 px middle.
        float side = Math.min(owner.dp(10), bounds.width() / 3f);
        canvas.drawBitmap(bitmap, new Rect(0, 0, inset, bitmap.getHeight()), new RectF(bounds.left, bounds.top, bounds.left + side, bounds.bottom), paint);
        canvas.drawBitmap(bitmap, new Rect(inset, 0, bitmap.getWidth() - inset, bitmap.getHeight()), new RectF(bounds.left + side, bounds.top, bounds.right - side, bounds.bottom), paint);
        canvas.drawBitmap(bitmap, new Rect(bitmap.getWidth() - inset, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(bounds.right - side, bounds.top, bounds.right, bounds.bottom), paint);
    }

    /**
     * Changing the shared paint affects every later draw; invalidateSelf asks the host to redraw
     * so the change appears.
     */
    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Always reported as translucent, whatever the bitmap's pixels are.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
