/*
 * Builds and drives a full-screen game update view in code. The view is a background image that
 * fills the screen, and over it a scrolling, bottom-aligned column holds a phase title, a status
 * line, a percentage, a bitmap progress bar, a byte count, a row of action buttons and selectable
 * details text. The constructor builds the whole tree and ends in the busy state. Callers then
 * move between busy, downloading, preparing, installing, idle and installerAction, and each of
 * these sets text and shows or hides rows. Strings, font and layout direction follow the default
 * locale, and art bitmaps are decoded once and shared by name.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;

final class UpdateScreen {
    private static final int GOLD = 0xFFF7E6C2;
    private static final int MUTED = 0xFFBAB7AC;
    private static final int WHITE = 0xFFF1ECDF;

    /**
     * Lets code that only holds a Host reach its UpdateScreen.
     */
    interface Host {
        UpdateScreen updateScreen();
    }

    private final Context context;
    private final Typeface face;
    /**
     * Decoded art keyed by name without the ".png" suffix; filled lazily by bitmap() and never
     * cleared, so every drawable asking for the same name shares one Bitmap.
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();
    /**
     * Package-visible views let callers in this package attach the root, set texts and wire button
     * listeners directly.
     */
    final FrameLayout root;
    private final TextView phase;
    final TextView version;
    final TextView status;
    private final TextView amount;
    private final TextView percentage;
    private final GameProgress progress;
    private final LinearLayout actions;
    final Button retry;
    final Button play;
    final TextView details;
    final Button close;

    UpdateScreen(Activity activity) {
        context = activity;
        face = gameFont();
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF171B1E);
        // The background is decoded once here and captured by the drawing view below for its whole
        // life.
        byte[] background = GameUpdateArt.read("background.jpg");
        Bitmap backdrop = BitmapFactory.decodeByteArray(background, 0, background.length);
        View graphics = new View(activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                // Center-crop scaling: the larger of the two ratios makes the image cover both
                // axes, and the overflow is split evenly off both sides. For example, a 1080x1920
                // view with a 1920x1080 image gives scale = max(0.5625, 1.778) = 1.778, a
                // 3413x1920 image and left = (1080 - 3413) / 2 = -1166.
                float scale = Math.max(getWidth() / (float) backdrop.getWidth(),
                        getHeight() / (float) backdrop.getHeight());
                float width = backdrop.getWidth() * scale;
                float height = backdrop.getHeight() * scale;
                canvas.drawBitmap(backdrop, null, new RectF(
                        (getWidth() - width) / 2f, (getHeight() - height) / 2f,
                        (getWidth() + width) / 2f, (getHeight() + height) / 2f), paint);
            }
        };
        // Purely decorative, so screen readers skip it.
        graphics.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(graphics, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport stretches the page to the screen height when the content is short, so
        // Gravity.BOTTOM can push the column down; taller content scrolls instead.
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout page = new LinearLayout(activity);
        page.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(36), dp(12), dp(36), dp(18));
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        phase = label("", 15, GOLD);
        content.addView(phase);
        version = label("", 11, MUTED);
        status = label("", 15, WHITE);
        // A polite live region makes screen readers announce status text changes without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        content.addView(status);
        percentage = label("", 13, GOLD);
        // Forced left-to-right so a value like "45%" is not reordered under an Arabic
        // right-to-left layout.
        percentage.setTextDirection(View.TEXT_DIRECTION_LTR);
        content.addView(percentage);
        progress = new GameProgress(activity);
        content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(22)));
        amount = label("", 12, MUTED);
        content.addView(amount);
        actions = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the row width at 460dp when the second button (play) is visible and at
                // 240dp otherwise; a narrower incoming width is kept as is. For example, with
                // 600dp available and play hidden, the row measures exactly 240dp.
                int maximum = getChildCount() > 1
                        && getChildAt(1).getVisibility() == View.VISIBLE ? 460 : 240;
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec),
                        dp(maximum)), MeasureSpec.EXACTLY), heightSpec);
            }
        };
        actions.setGravity(Gravity.CENTER);
        retry = button(text("Check for updates", "فحص التحديثات", "Buscar actualizaciones"));
        play = button(text("Enter game", "دخول اللعبة", "Entrar al juego"));
        // A zero width with weight 1 splits the row equally between the buttons; play gets its own
        // copy so the two never share one params object.
        final LinearLayout.LayoutParams buttonWidth = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttonWidth.setMargins(dp(5), 0, dp(5), 0);
        actions.addView(retry, buttonWidth);
        actions.addView(play, new LinearLayout.LayoutParams(buttonWidth));
        // Play starts hidden, so the row at first holds only retry and uses the 240dp cap.
        play.setVisibility(View.GONE);
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayout.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(actions, actionLayout);
        details = new TextView(activity) {
            @Override
            protected void onTextChanged(CharSequence value, int start, int before, int count) {
                setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
            }
        };
        details.setTypeface(face);
        details.setTextColor(MUTED);
        details.setTextSize(12);
        details.setTextIsSelectable(true);
        details.setPadding(0, dp(8), 0, 0);
        details.setVisibility(View.GONE);
        content.addView(details);
        // Styled like the action buttons but kept out of the actions row.
        close = button(text("Close", "إغلاق", "Cerrar"));
        // Right-to-left only for Arabic, matching the language checks in text() and gameFont().
        root.setLayoutDirection(Locale.getDefault().getLanguage().equals("ar")
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Starting in busy also clears click handlers and hides every row except the title and
        // bar.
        busy(0, text("Game Update", "تحديث اللعبة", "Actualización del juego"));
    }

    /**
     * Chooses by ISO language code; any language other than Arabic or Spanish falls back to
     * English, so "fr" returns the English string.
     */
    static String text(String en, String ar, String es) {
        String language = Locale.getDefault().getLanguage();
        return language.equals("ar") ? ar : language.equals("es") ? es : en;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(36) = 99.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads and decodes name + ".png" only on the first request; later requests return the cached
     * Bitmap.
     */
    private Bitmap bitmap(String name) {
        Bitmap bitmap = images.get(name);
        if (bitmap == null) {
            byte[] data = GameUpdateArt.read(name + ".png");
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            images.put(name, bitmap);
        }
        return bitmap;
    }

    // Typeface can only be loaded from a file, so the bundled font is copied to a temporary cache file.
    private Typeface gameFont() {
        // An Arabic locale gets the Arabic font file; every other locale gets the Latin one.
        String asset = Locale.getDefault().getLanguage().equals("ar")
                ? "arabic.ttf" : "latin.ttf";
        File file;
        try {
            // A uniquely named file in the app cache dir; if it cannot be created, the platform
            // sans-serif face is used instead.
            file = File.createTempFile("update-font-", ".ttf", context.getCacheDir());
        } catch (Exception ignored) {
            return Typeface.create("sans-serif", Typeface.NORMAL);
        }
        try {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(GameUpdateArt.read(asset));
            }
            // The typeface is created before the finally block deletes the file.
            return Typeface.createFromFile(file);
        } catch (Exception ignored) {
            return Typeface.create("sans-serif", Typeface.NORMAL);
        } finally {
            // Runs on success and on failure once the file exists; if deletion fails now, it is
            // scheduled for JVM exit.
            if (!file.delete()) file.deleteOnExit();
        }
    }

    private TextView label(String value, int size, int color) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(face);
        label.setGravity(Gravity.CENTER);
        // A 1dp black drop shadow keeps the text readable over the background art.
        label.setShadowLayer(dp(1), 0, dp(1), Color.BLACK);
        return label;
    }

    private void space(LinearLayout page, int height) {
        page.addView(new View(context), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private Button button(String label) {
        Button button = new Button(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : 0.55f);
            }
        };
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(face);
        button.setTextColor(GOLD);
        // TextView and View each keep their own minimum width and height, and both are set so
        // neither overrides the other or the row's weights.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        button.setShadowLayer(dp(1), 0, dp(1), Color.BLACK);
        // StateListDrawable uses the first state set that matches, so the checks go pressed, then
        // focused, and last the empty set, which matches anything.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ArtDrawable("unsecondbtnclick", true));
        states.addState(new int[]{android.R.attr.state_focused},
                new ArtDrawable("unsecondbtnemboss", true));
        states.addState(new int[0], new ArtDrawable("unsecondbtnnormal", true));
        button.setBackground(states);
        return button;
    }

    /**
     * Shows only the title and an animated bar, and blanks the numbers. Status text that callers
     * set afterwards stays hidden until a later call shows status. The title becomes the bar's
     * accessibility description until value() replaces it.
     */
    void busy(int phase, String title) {
        clearResumeAction();
        this.phase.setText(title);
        status.setVisibility(View.GONE);
        actions.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        progress.setContentDescription(title);
        progress.setVisibility(View.VISIBLE);
        progress.indeterminate(true);
        percentage.setText("");
        amount.setText("");
    }

    /**
     * Hides status and actions and switches the bar to determinate; can be called repeatedly as
     * bytes arrive.
     */
    void downloading(long downloaded, long total) {
        status.setVisibility(View.GONE);
        actions.setVisibility(View.GONE);
        phase.setText(text("Game Update", "تحديث اللعبة", "Actualización del juego"));
        retry.setText(text("Downloading…", "جارٍ التحميل…", "Descargando…"));
        status.setText(text("Downloading the latest game update…",
                "جارٍ تحميل آخر تحديث للعبة…", "Descargando la última actualización…"));
        // The same value drives both the bar and the label, so they always agree.
        int value = UpdateProgress.percent(downloaded, total);
        progress.indeterminate(false);
        progress.value(value);
        percentage.setText(value + "%");
        amount.setText(UpdateProgress.megabytes(downloaded)
                + " / " + UpdateProgress.megabytes(total) + " MB");
    }

    void preparing() {
        // The status text below is staged while status stays hidden by busy().
        busy(2, text("Preparing Update", "تجهيز التحديث", "Preparando actualización"));
        status.setText(text("Preparing the updated game…",
                "جارٍ تجهيز النسخة المحدّثة…", "Preparando el juego actualizado…"));
    }

    void installing() {
        busy(2, text("Install Update", "تثبيت التحديث", "Instalar actualización"));
        status.setText(text("Confirm Android’s installation request.",
                "أكّد طلب التثبيت من أندرويد.", "Confirma la instalación de Android."));
        // Unlike preparing, status is shown so the user sees the prompt to confirm the system
        // installer.
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Ready shows a full bar at 100%; not ready shows the animated bar with no percentage. Status
     * is shown with whatever text it last had.
     */
    void idle(boolean ready) {
        status.setVisibility(View.VISIBLE);
        actions.setVisibility(View.GONE);
        phase.setText(text(ready ? "Ready to Play" : "Waiting for connection",
                ready ? "جاهزة للعب" : "في انتظار الاتصال",
                ready ? "Listo para jugar" : "Esperando conexión"));
        progress.setVisibility(View.VISIBLE);
        progress.indeterminate(!ready);
        progress.value(ready ? 100 : 0);
        percentage.setText(ready ? "100%" : "");
        amount.setText("");
    }

    /**
     * Reveals status and the action buttons without changing their text, so callers set those
     * first.
     */
    void installerAction() {
        status.setVisibility(View.VISIBLE);
        actions.setVisibility(View.VISIBLE);
    }

    /**
     * setOnClickListener, even with null, turns clickable on, so the explicit setClickable(false)
     * calls are what stop these views from eating taps.
     */
    private void clearResumeAction() {
        root.setOnClickListener(null);
        status.setOnClickListener(null);
        progress.setOnClickListener(null);
        percentage.setOnClickListener(null);
        root.setClickable(false);
        status.setClickable(false);
        progress.setClickable(false);
        percentage.setClickable(false);
    }

    void resumeAction(Runnable action) {
        // One listener is shared by four views. The first tap anywhere clears all four before
        // running the action, so it runs once per registration.
        View.OnClickListener listener = view -> {
            clearResumeAction();
            action.run();
        };
        root.setOnClickListener(listener);
        status.setOnClickListener(listener);
        progress.setOnClickListener(listener);
        percentage.setOnClickListener(listener);
    }

    /**
     * Progress bar drawn from three bitmaps: a track, a fill revealed by clipping, and a knob at
     * the fill's leading edge.
     */
    private final class GameProgress extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * When true, a 35% segment sweeps across the track and onDraw keeps rescheduling itself.
         */
        private boolean busy;
        private int percent;

        GameProgress(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        void indeterminate(boolean value) {
            busy = value;
            invalidate();
        }

        void value(int value) {
            percent = value;
            // Screen readers then hear "N%" instead of the title set by busy().
            setContentDescription(value + "%");
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The track is inset 10dp on each side and is 8dp tall around the vertical center.
            float left = dp(10);
            float right = getWidth() - dp(10);
            float center = getHeight() / 2f;
            canvas.drawBitmap(bitmap("loadbarbg"), null, new RectF(
                    left, center - dp(4), right, center + dp(4)), paint);
            // For 40% determinate: ratio 0.4 and offset 0, so the fill spans the first 40%. When
            // busy: ratio 0.35, and the offset moves from 0 to 0.65 every 1800 ms. At 900 ms,
            // offset = 0.5 * 0.65 = 0.325, so the segment covers 0.325 to 0.675 of the track.
            float ratio = busy ? 0.35f : percent / 100f;
            float offset = busy ? (float) ((SystemClock.uptimeMillis() % 1800) / 1800.0)
                    * (1f - ratio) : 0f;
            float filledRight = left + (right - left) * (offset + ratio);
            canvas.save();
            // Clipping reveals part of the full-width fill image instead of squeezing it; the fill
            // is 10dp tall against the 8dp track.
            canvas.clipRect(left + (right - left) * offset, 0, filledRight, getHeight());
            canvas.drawBitmap(bitmap("loadbarpic"), null, new RectF(
                    left, center - dp(5), right, center + dp(5)), paint);
            canvas.restore();
            // At 0% no knob is drawn; in busy mode ratio is always 0.35, so the knob follows the
            // moving segment.
            if (ratio > 0f) {
                canvas.drawBitmap(bitmap("loadbarpointpic"), null, new RectF(
                        filledRight - dp(14), center - dp(9), filledRight + dp(14), center + dp(9)), paint);
            }
            // The roughly 30 fps loop runs only while busy and on screen. Once it stops, a later
            // invalidate such as indeterminate(true) restarts it.
            if (busy && isShown() && getWindowVisibility() == View.VISIBLE) {
                postInvalidateDelayed(32);
            }
        }
    }

    /**
     * Draws one cached art bitmap either as a centered square or stretched as a horizontal
     * three-slice.
     */
    private final class ArtDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap art;
        private final boolean sliced;

        ArtDrawable(String name, boolean sliced) {
            art = bitmap(name);
            this.sliced = sliced;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (!sliced) {
                // Square at 80% of the shorter side, ignoring the art's aspect; bounds of 200x100
                // give an 80x80 square centered in them.
                float size = Math.min(bounds.width(), bounds.height()) * 0.8f;
                canvas.drawBitmap(art, null, new RectF(
                        bounds.centerX() - size / 2f, bounds.centerY() - size / 2f,
                        bounds.centerX() + size / 2f, bounds.centerY() + size / 2f), paint);
                return;
            }
            // Three-slice: fixed 8px caps on each side, the middle stretched.
            int corner = 8;
            // On screen the caps are 10dp wide but at most a third of the width, so they never
            // overlap. At density 2 with a 48px wide button: min(20, 16) = 16.
            float edge = Math.min(dp(10), bounds.width() / 3f);
            canvas.drawBitmap(art, new Rect(0, 0, corner, art.getHeight()), new RectF(
                    bounds.left, bounds.top, bounds.left + edge, bounds.bottom), paint);
            // The art's middle strip between the two 8px source caps stretches over whatever width
            // the caps leave; all three pieces stretch to the full height.
            canvas.drawBitmap(art, new Rect(corner, 0, art.getWidth() - corner, art.getHeight()),
                    new RectF(bounds.left + edge, bounds.top, bounds.right - edge, bounds.bottom), paint);
            canvas.drawBitmap(art, new Rect(art.getWidth() - corner, 0, art.getWidth(), art.getHeight()),
                    new RectF(bounds.right - edge, bounds.top, bounds.right, bounds.bottom), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter act through the paint used by every draw call, and
            // invalidateSelf asks the host view to redraw.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported translucent because the art may contain transparent pixels, so the
            // framework never treats it as opaque.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
