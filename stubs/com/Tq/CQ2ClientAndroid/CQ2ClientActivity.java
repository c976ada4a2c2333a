package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.nd.overseas.mvp.manager.LoginManager;
import com.prilebex.mobile.StartupMallResources;
import com.prilebex.mobile.StartupResources;
import com.prilebex.mobile.StartupUpdate;

/**
 * Stand-in for the game engine's activity (a host, not rebuilt): a plain Activity with a plain view
 * that, at its start, runs the app's startup hooks and opens the account login as the engine does.
 */
public class CQ2ClientActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A failed install leaves the game's own files (rolled back) and the engine goes on.
        try {
            StartupResources.apply(this);
        } catch (RuntimeException error) {
            Log.w("CQ2Client", "Startup resources not applied", error);
        }
        try {
            StartupMallResources.apply(this);
        } catch (RuntimeException error) {
            Log.w("CQ2Client", "Startup mall resources not applied", error);
        }
        StartupUpdate.check(this);
        LoginManager.showAccountLogin(this, false, null);
        TextView view = new TextView(this);
        view.setText("Game engine stand-in");
        setContentView(view);
    }
}
