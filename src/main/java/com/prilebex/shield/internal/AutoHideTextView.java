/*
 * Text view that sets itself GONE while its text is null or empty and VISIBLE otherwise, so an
 * empty label takes no layout space.
 */
package com.prilebex.shield.internal;

import android.content.Context;
import android.widget.TextView;

public final class AutoHideTextView extends TextView {
    public AutoHideTextView(Context context) { super(context); }

    @Override protected void onTextChanged(CharSequence text, int start, int before, int after) {
        setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
