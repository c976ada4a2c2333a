/*
 * Builds, in code, the full-screen update dialog: a cropped background image under a scrolling
 * column that holds the title, status, percentage, progress bar, size text, a button row and a
 * hidden detail text. Texts are picked by the device language (Arabic, Spanish, otherwise
 * English). Arabic also selects a different font and a right-to-left layout. The constructor
 * leaves the screen in an indeterminate loading state with the status, buttons and details hidden.
 * Other code, such as the progress task, later updates the public views.
 */
package com.prilebex.shield.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;

public final class UpdateScreen {
    public final Activity activity;
    public final FrameLayout root;
    public final TextView titleView;
    public final TextView sizeView;
    public final LoadingBarView progressBar;
    public final TextView statusView;
    public final MaxWidthLayout buttonRow;
    public final DimmingButton checkButton;
    public final Typeface typeface;
    /**
     * Decoded images keyed by asset name without the .png extension, filled on demand by
     * loadBitmap.
     */
    public final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Converts density-independent units to whole pixels with the display density, rounding to the
     * nearest value. For example, 36 at density 2.75 gives 99.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public UpdateScreen(Activity activity) {
        this.activity = activity;
        String languageCode = Locale.getDefault().getLanguage();
        // Only an Arabic default locale gets the Arabic font asset; every other language uses the
        // Latin one.
        String assetName = languageCode.equals("ar") ? "arabic.ttf" : "latin.ttf";
        Typeface loadedTypeface;
        // The bundled font is loaded through a temporary file; sans-serif is the fallback.
        try {
            // Typeface.createFromFile needs a real file path, so the asset bytes are first written
            // to a temporary file in the cache directory.
            File fontFile = File.createTempFile("update-font-", ".ttf", activity.getCacheDir());
            try {
                try (FileOutputStream output = new FileOutputStream(fontFile)) {
                    output.write(GameResourceInstaller.readAsset(assetName));
                }
                loadedTypeface = Typeface.createFromFile(fontFile);
            } finally {
                // The temporary file is removed once the typeface is built. If deletion fails, it
                // is scheduled for removal when the VM exits.
                if (!fontFile.delete()) {
                    fontFile.deleteOnExit();
                }
            }
        } catch (Exception ignored) {
            // Any exception while reading the asset, writing the file or loading the font leads to
            // plain sans-serif.
            loadedTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        typeface = loadedTypeface;

        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF171B1E);

        byte[] backgroundBytes = GameResourceInstaller.readAsset("background.jpg");
        Bitmap background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
        CenterCropView backgroundView = new CenterCropView(activity, background);
        // The background is decorative, so accessibility services skip it.
        backgroundView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView scrollView = new ScrollView(activity);
        // Filling the viewport lets the column stretch to the screen height, so its bottom gravity
        // keeps the dialog low while small screens can still scroll.
        scrollView.setFillViewport(true);
        root.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(activity);
        column.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(36), dp(12), dp(36), dp(18));
        scrollView.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout dialog = new LinearLayout(activity);
        dialog.setOrientation(LinearLayout.VERTICAL);
        column.addView(dialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        titleView = createTextView(15, 0xFFF7E6C2);
        dialog.addView(titleView);
        sizeView = createTextView(12, 0xFFBAB7AC);
        createTextView(11, 0xFFBAB7AC);

        statusView = createTextView(15, 0xFFF1ECDF);
        // As a polite live region, the status text is announced by screen readers whenever it
        // changes, without needing focus.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusView.setVisibility(View.GONE);
        dialog.addView(statusView);

        percentView = createTextView(13, 0xFFF7E6C2);
        // The percentage text is forced left-to-right so that "25%" keeps its order under the
        // right-to-left Arabic layout.
        percentView.setTextDirection(View.TEXT_DIRECTION_LTR);
        dialog.addView(percentView);

        progressBar = new LoadingBarView(this, activity);
        dialog.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(22)));
        // The size text was created earlier but is added only here, so it sits below the progress
        // bar.
        dialog.addView(sizeView);

        buttonRow = new MaxWidthLayout(this, activity);
        buttonRow.setGravity(Gravity.CENTER);
        checkButton = createButton(localize("Check for updates",
                "\u0641\u062d\u0635 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a",
                "Buscar actualizaciones"));
        DimmingButton playButton = createButton(localize("Enter game",
                "\u062f\u062e\u0648\u0644 \u0627\u0644\u0644\u0639\u0628\u0629",
                "Entrar al juego"));
        // A zero width with weight 1 splits the row equally between the visible buttons. The play
        // button gets its own copy of these parameters.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttonParams.setMargins(dp(5), 0, dp(5), 0);
        buttonRow.addView(checkButton, buttonParams);
        buttonRow.addView(playButton, new LinearLayout.LayoutParams(buttonParams));
        // The play button starts hidden, so only the check button takes space in the row.
        playButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        dialog.addView(buttonRow, buttonRowParams);

        AutoHideTextView detailView = new AutoHideTextView(activity);
        detailView.setTypeface(typeface);
        detailView.setTextColor(0xFFBAB7AC);
        detailView.setTextSize(12);
        detailView.setTextIsSelectable(true);
        detailView.setPadding(0, dp(8), 0, 0);
        detailView.setVisibility(View.GONE);
        dialog.addView(detailView);

        createButton(localize("Close", "\u0625\u063a\u0644\u0627\u0642", "Cerrar"));

        boolean ar = Locale.getDefault().getLanguage().equals("ar");
        // The layout direction set on the root mirrors the whole view tree beneath it.
        root.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        String activeTitle = localize("Game Update",
                "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0644\u0639\u0628\u0629",
                "Actualizaci\u00f3n del juego");
        root.setOnClickListener(null);
        statusView.setOnClickListener(null);
        progressBar.setOnClickListener(null);
        percentView.setOnClickListener(null);
        // On Android, setOnClickListener(null) still marks a view as clickable, so clickability is
        // switched off explicitly afterwards to stop these views from taking taps.
        root.setClickable(false);
        statusView.setClickable(false);
        progressBar.setClickable(false);
        percentView.setClickable(false);
        titleView.setText(activeTitle);
        statusView.setVisibility(View.GONE);
        buttonRow.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        // The bar's content description holds the title until the progress task replaces it with a
        // percentage.
        progressBar.setContentDescription(activeTitle);
        progressBar.setVisibility(View.VISIBLE);
        // Indeterminate mode plus a redraw shows the loading animation until real byte counts
        // arrive.
        progressBar.indeterminate = true;
        progressBar.invalidate();
        percentView.setText("");
        sizeView.setText("");
    }

    /**
     * Only the language code of the current default locale is checked on each call. Regional
     * variants such as es-MX therefore get Spanish, and any other language gets English.
     */
    public static String localize(String english, String arabic, String spanish) {
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ar")) {
            return arabic;
        }
        if (language.equals("es")) {
            return spanish;
        }
        return english;
    }

    /**
     * On a cache miss, the name plus ".png" is decoded and stored. If decoding yields null, that
     * null is stored too, so the next call decodes again.
     */
    public static Bitmap loadBitmap(UpdateScreen screen, String name) {
        HashMap<String, Bitmap> cache = screen.bitmapCache;
        Bitmap cached = cache.get(name);
        if (cached == null) {
            byte[] bytes = GameResourceInstaller.readAsset(name.concat(".png"));
            cached = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            cache.put(name, cached);
        }
        return cached;
    }

    /**
     * Returns a centered label in the shared font with a 1dp black drop shadow. The caller must
     * add it to a parent.
     */
    public final TextView createTextView(int size, int color) {
        TextView textView = new TextView(activity);
        textView.setText("");
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);
        textView.setShadowLayer(dp(1), 0, dp(1), Color.BLACK);
        return textView;
    }

    /**
     * Builds a button whose zero minimum width lets layout weights decide its width, with a 44dp
     * minimum height. Its background swaps three stretchable images for the pressed, focused and
     * default states. The empty state set is added last because a StateListDrawable uses the first
     * state that matches.
     */
    public final DimmingButton createButton(String text) {
        DimmingButton button = new DimmingButton(activity);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(typeface);
        button.setTextColor(0xFFF7E6C2);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        button.setShadowLayer(dp(1), 0, dp(1), Color.BLACK);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new StretchDrawable(this, "unsecondbtnclick"));
        background.addState(new int[]{android.R.attr.state_focused}, new StretchDrawable(this, "unsecondbtnemboss"));
        background.addState(new int[0], new StretchDrawable(this, "unsecondbtnnormal"));
        button.setBackground(background);
        return button;
    }

    /**
     * Declared after the methods but assigned in the constructor like the other final views.
     */
    public final TextView percentView;
}
