/*
 * Shows the shared blocking dialog for the intent's "reason" extra, with no layout of its own.
 */
package com.prilebex.shield;

import android.app.Activity;
import android.os.Bundle;

public final class ShieldBlockedActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShieldEntryActivity.showBlockedDialog(this, getIntent().getStringExtra("reason"));
    }
}
