/*
 * Button that drops to 55% opacity while disabled and returns to full opacity when enabled.
 */
package com.prilebex.shield.internal;

import android.content.Context;
import android.widget.Button;

public final class DimmingButton extends Button {
    public DimmingButton(Context context) { super(context); }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : .55f);
    }
}
