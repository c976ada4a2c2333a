/*
 * Handles every button of the dialog built by ResourceController.showDialog, with kind selecting
 * the action. Kind 0 opens a document picker, 1 closes the activity, 2 downloads and then installs
 * on the preparation thread, 3 installs from the cached pack, and any other kind closes all
 * activities in the task. Kinds 2 and 3 pass this listener into ResourceActionTask, which reads
 * target back as the controller, so those kinds need a ResourceController target.
 */
package com.prilebex.shield.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (this.kind) {
            case 0: {
                final ResourceController controller = ((ResourceController) this.target);
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                try {
                    // The picker result returns to the activity under request code 902, so the
                    // activity's result handling must use the same code.
                    controller.activity.startActivityForResult(pick, 902);
                } catch (ActivityNotFoundException noPicker) {
                    // Reopens the dialog with the error text prepended, so the user can still pick
                    // another button.
                    controller.showDialog("No file picker is available on this device.");
                }
                break;
            }
            case 1: {
                final ResourceController controller = ((ResourceController) this.target);
                controller.activity.finish();
                break;
            }
            case 2: {
                final ResourceController controller = ((ResourceController) this.target);
                // startPreparation ignores this click if a preparation thread is already running.
                controller.startPreparation(new ResourceActionTask(this, 0));
                break;
            }
            case 3: {
                final ResourceController controller = ((ResourceController) this.target);
                controller.startPreparation(new ResourceActionTask(this, 1));
                break;
            }
            default: {
                ((Activity) this.target).finishAffinity();
                break;
            }
        }
    }
}
