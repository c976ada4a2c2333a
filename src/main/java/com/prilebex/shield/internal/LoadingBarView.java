/*
 * Progress bar drawn from three bitmaps fetched through UpdateScreen.loadBitmap: a track, a fill
 * clipped to the progress span, and a knob at the span's right end. progress is read as a
 * percentage. indeterminate mode instead slides a 35% span across the track on a 1.8-second cycle
 * and keeps redrawing roughly every 32 ms while the view is shown.
 */
package com.prilebex.shield.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class LoadingBarView extends View {
    public final UpdateScreen owner;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public int progress;
    public boolean indeterminate;

    public LoadingBarView(UpdateScreen owner, Context context) {
        super(context);
        this.owner = owner;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The track is inset 10 dp from each side, and all span positions are fractions of that
        // inner width.
        float left = owner.dp(10), right = getWidth() - owner.dp(10);
        float center = getHeight() / 2f;
        Bitmap track = UpdateScreen.loadBitmap(owner, "loadbarbg");
        canvas.drawBitmap(track, null, new RectF(left, center - owner.dp(4), right, center + owner.dp(4)), paint);
        // For example, progress 40 gives amount 0.4 with shift 0, so the fill covers the first 40%
        // of the track.
        float amount = indeterminate ? .35f : progress / 100f;
        // shift rises from 0 to 0.65 over each 1800 ms, so the span never passes the track end; at
        // 900 ms it covers 0.325 to 0.675.
        float shift = indeterminate ? (1f - amount) * (float) ((SystemClock.uptimeMillis() % 1800) / 1800.0) : 0f;
        canvas.save();
        canvas.clipRect(left + (right - left) * shift, 0, left + (right - left) * (shift + amount), getHeight());
        canvas.drawBitmap(UpdateScreen.loadBitmap(owner, "loadbarpic"), null,
            new RectF(left, center - owner.dp(5), right, center + owner.dp(5)), paint);
        canvas.restore();
        // The knob is skipped at zero progress, so an empty bar shows only the track.
        if (amount > 0f) {
            float knob = left + (right - left) * (shift + amount);
            canvas.drawBitmap(UpdateScreen.loadBitmap(owner, "loadbarpointpic"), null,
                new RectF(knob - owner.dp(14), center - owner.dp(9), knob + owner.dp(14), center + owner.dp(9)), paint);
        }
        // The redraw loop stops by itself once the view is hidden or leaves indeterminate mode,
        // because no further frame is posted.
        if (indeterminate && isShown() && getWindowVisibility() == View.VISIBLE) postInvalidateDelayed(32);
    }
}
