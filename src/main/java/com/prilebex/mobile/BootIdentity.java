/*
 * Builds a string for the current boot: the global boot_count prefixed "count:", or else the
 * kernel boot_id UUID prefixed "uuid:". It throws IOException when neither is usable.
 */
package com.prilebex.mobile;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The two prefixes keep a count and a UUID from ever comparing equal.
 */
public final class BootIdentity { public static String read(Context context)throws IOException { int count=Settings.Global.getInt(context.getContentResolver(),"boot_count",-1); if(count>=0)return "count:"+count; try(BufferedReader reader=new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))){ char[] buffer=new char[81]; int length=reader.read(buffer); String value=length>0?new String(buffer,0,length).trim():""; if(!value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))throw new IOException("Boot identity unavailable"); return "uuid:"+value; } } }
