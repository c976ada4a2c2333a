/*
 * Draws one bitmap scaled to cover the whole view with its aspect ratio kept, centred so any
 * overflow is cut off equally on both sides.
 */
package com.prilebex.shield.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class CenterCropView extends View {
    public final Bitmap bitmap;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public CenterCropView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override protected void onDraw(Canvas canvas) {
        // The larger ratio ensures both dimensions are covered; for example, a 100x50 bitmap in a
        // 200x200 view gets scale 4 and is drawn 400x200 with its left edge at -100.
        float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF target = new RectF((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        canvas.drawBitmap(bitmap, null, target, paint);
    }
}
