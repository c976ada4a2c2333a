/*
 * Refreshes the update screen for a running download. It switches the title and button to their
 * downloading wording, hides the status text and button row, and fills in the bar, the percentage
 * and the megabyte counts. Because it touches views, it must run on the main thread.
 */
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
        // Once the controller is no longer active, all view work is skipped.
        if (resourceSetup.controller.isActive()) {
            UpdateScreen screen = resourceSetup.controller.activity.ui;
            TextView statusView = screen.statusView;
            statusView.setVisibility(View.GONE);
            screen.buttonRow.setVisibility(View.GONE);
            screen.titleView.setText(UpdateScreen.localize("Game Update",
                    "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0644\u0639\u0628\u0629",
                    "Actualizaci\u00f3n del juego"));
            screen.checkButton.setText(UpdateScreen.localize("Downloading\u2026",
                    "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0645\u064a\u0644\u2026",
                    "Descargando\u2026"));
            statusView.setText(UpdateScreen.localize("Downloading the latest game update\u2026",
                    "\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0622\u062e\u0631 \u062a\u062d\u062f\u064a\u062b \u0644\u0644\u0639\u0628\u0629\u2026",
                    "Descargando la \u00faltima actualizaci\u00f3n\u2026"));

            long total = this.totalBytes;
            long done = this.completed;
            // The percentage stays 0 unless both values are positive and is capped at 100. For
            // example, 1,572,864 of 6,291,456 bytes gives 25.
            int progressPercentage = total > 0L && done > 0L
                    ? (done >= total ? 100 : (int) (done * 100 / total))
                    : 0;

            LoadingBarView progressBar = screen.progressBar;
            // Leaving indeterminate mode makes the bar draw the numeric progress instead of the
            // loading animation.
            progressBar.indeterminate = false;
            progressBar.invalidate();
            progressBar.progress = progressPercentage;
            progressBar.setContentDescription(progressPercentage + "%");
            progressBar.invalidate();
            screen.percentView.setText(progressPercentage + "%");

            TextView sizeView = screen.sizeView;
            // Sizes use binary megabytes with negative values clamped to zero. The US locale keeps
            // the decimal separator a dot, so 1,572,864 bytes shows as 1.5.
            double progressInMB = Math.max(0L, done) / 1048576.0;
            double totalInMB = Math.max(0L, total) / 1048576.0;
            sizeView.setText(String.format(Locale.US, "%.1f", progressInMB) + " / " + String.format(Locale.US, "%.1f", totalInMB)
                    + " MB");
        }
    }
}
