/*
 * Runs the game only when the recovery state authorizes the launch ticket for the installed
 * version code. It then records its own pid, start ticks and boot identity as the owner. After 30
 * seconds resumed with window focus it marks startup healthy. Pause or focus changes cancel and
 * re-post that timer, so the count restarts, and a finishing destroy also marks it healthy.
 */
package com.prilebex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.Tq.CQ2ClientAndroid.CQ2ClientActivity;

public final class GameActivity extends CQ2ClientActivity { private final Handler startupTimer = new Handler(Looper.getMainLooper()); private String currentTicket; private int currentVersion; private boolean resumed; private Runnable healthyCheck;
/**
 * Failure to identify the process is only logged, so the launch goes on without an owner record.
 */
private void recordOwner(int version,String ticket){ try{ int pid=android.os.Process.myPid(); RecoveryState.owner(getFilesDir(),version,ticket,pid,ProcessIdentity.startTicks(pid),BootIdentity.read(this)); }catch(Exception exception){ android.util.Log.w("PrilebexRecovery","Cannot identify live game process",exception); } }
/**
 * An unauthorized ticket throws SecurityException, which the callers rethrow unchanged.
 */
private int authorize(Intent intent) throws Exception { int version=getPackageManager().getPackageInfo(getPackageName(),0).versionCode; if(!RecoveryState.authorized(getFilesDir(),version,intent.getStringExtra("com.prilebex.mobile.STARTUP_TICKET")))throw new SecurityException("Launch through the recovery screen"); return version; }
/**
 * Each call replaces the pending check. When it fires, the check tests resumed, focus and
 * finishing again, since these can change within the 30 seconds.
 */
private void ready(int version,String ticket){ if(healthyCheck!=null)startupTimer.removeCallbacks(healthyCheck); currentVersion=version; currentTicket=ticket; recordOwner(version,ticket); healthyCheck=new Runnable(){ @Override public void run(){ if(resumed&&!isFinishing()&&hasWindowFocus()){ try{RecoveryState.healthy(getFilesDir(),version,ticket);}catch(Exception exception){android.util.Log.w("PrilebexRecovery","Startup journal retained",exception);} } } }; if(resumed&&hasWindowFocus())startupTimer.postDelayed(healthyCheck,30000L); }
/**
 * Authorization and the owner record come before super.onCreate, so an unauthorized launch never
 * reaches the client's startup. Checked exceptions become IllegalStateException.
 */
@Override protected void onCreate(Bundle savedState) { try{ int version=authorize(getIntent()); String ticket=getIntent().getStringExtra("com.prilebex.mobile.STARTUP_TICKET"); recordOwner(version,ticket); super.onCreate(savedState); ready(version,ticket);}catch(RuntimeException exception){throw exception;}catch(Exception exception){throw new IllegalStateException("Startup recovery journal unavailable",exception);} }
@Override protected void onNewIntent(Intent intent){ try{int version=authorize(intent); super.onNewIntent(intent); setIntent(intent); ready(version,intent.getStringExtra("com.prilebex.mobile.STARTUP_TICKET"));}catch(RuntimeException exception){throw exception;}catch(Exception exception){throw new IllegalStateException("Startup recovery journal unavailable",exception);}} @Override protected void onResume(){ super.onResume(); resumed=true; if(currentTicket!=null)ready(currentVersion,currentTicket);} @Override protected void onPause(){ resumed=false; if(healthyCheck!=null)startupTimer.removeCallbacks(healthyCheck); super.onPause(); } @Override public void onWindowFocusChanged(boolean hasFocus){ super.onWindowFocusChanged(hasFocus); if(healthyCheck!=null)startupTimer.removeCallbacks(healthyCheck); if(hasFocus&&resumed&&currentTicket!=null)ready(currentVersion,currentTicket); }
/**
 * Only a finishing destroy counts as healthy; a destroy for a configuration change leaves the
 * journal as it is.
 */
@Override protected void onDestroy(){ startupTimer.removeCallbacksAndMessages(null); if(isFinishing()&&currentTicket!=null){try{RecoveryState.healthy(getFilesDir(),currentVersion,currentTicket);}catch(Exception exception){android.util.Log.w("PrilebexRecovery","Startup journal retained",exception);}} super.onDestroy(); } }
