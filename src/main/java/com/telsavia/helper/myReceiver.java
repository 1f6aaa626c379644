/*
 * Reacts to any broadcast it receives: it logs the action, then starts myservice when "isauto" is
 * on (true if never set), and otherwise ends its own process. Any exception is only logged.
 */
package com.telsavia.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ssd.floatview.fs;
import ssd.floatview.myservice;

public class myReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
		    fs.log(intent.getAction());
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean autorun = preferences.getBoolean("isauto", true);
			if (autorun) 
    		{
			    Intent sintent = new Intent(context, myservice.class);
			    context.startService(sintent);
    		}
			else
			{
			    android.os.Process.killProcess(android.os.Process.myPid());
			    System.exit(0);
			}
		}
		catch(Exception e)
		{
			fs.log(e);
		}
	}
}
