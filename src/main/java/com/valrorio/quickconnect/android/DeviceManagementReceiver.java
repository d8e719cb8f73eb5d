/*
 * Device-admin receiver whose component must be enabled before certificates can be installed; it
 * logs activation and returns the message shown when the user asks to disable it.
 */
package com.valrorio.quickconnect.android;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceManagementReceiver extends DeviceAdminReceiver
{
	private static final String TAG = "DeviceManagementReceiver";
	
	@Override
	public void onEnabled(Context context, Intent intent)
	{
		Logging.d(TAG, "DeviceAdmin enabled");
	}
	
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) 
	{
		return "Thank you for using Aruba QuickConnect!";
	}

}
