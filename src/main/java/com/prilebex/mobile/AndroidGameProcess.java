/*
 * Decides whether a recorded pid is still this app's running game. The boot identity must match,
 * the pid must be a running process with this app's uid and package name, and one of the app's
 * tasks must have GameActivity as its base component with at least one activity.
 */
package com.prilebex.mobile;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public final class AndroidGameProcess implements RecoveryState.LiveProcess {
private final Context context; private final String boot;
public AndroidGameProcess(Context context, String boot){this.context=context; this.boot=boot;}
/**
 * The start argument is not used here, and any runtime exception from the system services counts
 * as no match.
 */
@Override public boolean matches(int pid,String start,String bootId){ try { return androidMatches(pid,bootId); } catch (RuntimeException exception) { return false; } }
private boolean androidMatches(int pid,String bootId){ if(boot==null || !boot.equals(bootId)) return false; ActivityManager manager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); if(manager==null)return false; List<ActivityManager.RunningAppProcessInfo> processes=manager.getRunningAppProcesses(); if(processes==null)return false; boolean inProcess=false; for(ActivityManager.RunningAppProcessInfo process:processes) if(process.pid==pid && process.uid==android.os.Process.myUid() && context.getPackageName().equals(process.processName)){ inProcess=true;break;} if(!inProcess)return false;
// A matching process alone returns false unless a task rooted at GameActivity also holds an
// activity.
for(ActivityManager.AppTask task:manager.getAppTasks()){ActivityManager.RecentTaskInfo info=task.getTaskInfo(); ComponentName component=info.baseIntent==null?null:info.baseIntent.getComponent(); if(info.numActivities>0 && component!=null && context.getPackageName().equals(component.getPackageName()) && "com.prilebex.mobile.GameActivity".equals(component.getClassName())) return true;} return false; }
}
