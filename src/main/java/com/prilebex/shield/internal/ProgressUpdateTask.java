package com.prilebex.shield.internal;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class ProgressUpdateTask implements Runnable {
    public final ResourceSetup resourceSetup;
    public final long completed;
    public final long totalBytes;

    public ProgressUpdateTask(ResourceSetup resourceSetup, long completed, long totalBytes) {
        this.resourceSetup = resourceSetup;
        this.completed = completed;
        this.totalBytes = totalBytes;
    }

    @Override public final void run() {
        if (resourceSetup.controller.isActive()) {
            UpdateScreen screen = resourceSetup.controller.activity.ui;
            TextView errorView = screen.errorView;
            errorView.setVisibility(View.GONE);
            screen.buttonRow.setVisibility(View.GONE);
            screen.titleView.setText(UpdateScreen.localize("Game Update",
                    "\u0637\u06be\u0637\u00ad\u0637\u00af\u0638\u0679\u0637\u00ab \u0637\u00a7\u0638\u201e\u0638\u201e\u0637\u00b9\u0637\u00a8\u0637\u00a9",
                    "Actualizaci\u0623\u00b3n del juego"));
            String progressTip = UpdateScreen.localize("Downloading\u00e2\u20ac\u00a6",
                    "\u0637\u00ac\u0637\u00a7\u0637\u00b1\u0638\u0686 \u0637\u00a7\u0638\u201e\u0637\u06be\u0637\u00ad\u0638\u2026\u0638\u0679\u0638\u201e\u00e2\u20ac\u00a6",
                    "Descargando\u00e2\u20ac\u00a6");
            screen.checkButton.setText(progressTip);
            errorView.setText(UpdateScreen.localize("Downloading the latest game update\u00e2\u20ac\u00a6",
                    "\u0637\u00ac\u0637\u00a7\u0637\u00b1\u0638\u0686 \u0637\u06be\u0637\u00ad\u0638\u2026\u0638\u0679\u0638\u201e \u0637\u00a2\u0637\u00ae\u0637\u00b1 \u0637\u06be\u0637\u00ad\u0637\u00af\u0638\u0679\u0637\u00ab \u0638\u201e\u0638\u201e\u0637\u00b9\u0637\u00a8\u0637\u00a9\u00e2\u20ac\u00a6",
                    "Descargando la \u0623\u061bltima actualizaci\u0623\u00b3n\u00e2\u20ac\u00a6"));

            long lastProgress = this.totalBytes;
            long done = this.completed;
            int progressPercentage = lastProgress > 0L && done > 0L
                    ? (done >= lastProgress ? 100 : (int)((double) done / (double)lastProgress * 100.0))
                    : 0;

            LoadingBarView progressBar = screen.progressBar;
            progressBar.indeterminate = false;
            progressBar.invalidate();
            progressBar.progress = progressPercentage;
            progressBar.setContentDescription(progressPercentage + "%");
            progressBar.invalidate();
            screen.percentView.setText(progressPercentage + "%");

            TextView sizeView = screen.sizeView;
            double progressInMB = (double)Math.max(0L, done) / 1048576.0;
            double totalInMB = (double)Math.max(0L, lastProgress) / 1048576.0;
            sizeView.setText(String.format(Locale.US, "%.1f", progressInMB) + " / " + String.format(Locale.US, "%.1f", totalInMB)
                    + " MB");
        }
    }
}
