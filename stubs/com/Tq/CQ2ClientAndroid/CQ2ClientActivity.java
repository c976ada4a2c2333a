package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in for the game engine's activity (a host, not rebuilt): a plain Activity with a plain view. */
public class CQ2ClientActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        TextView view = new TextView(this);
        view.setText("Game engine stand-in");
        setContentView(view);
    }
}
