/*
 * Builds the About dialog: the title and icon come from resources, and the message joins the app
 * name with the installed versionName read from the package manager.
 */
package com.valrorio.quickconnect.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name, icon and installed version.
 */
public class AboutDialogBuilder {

    public static AlertDialog create(Context context) {
        // Stays empty if the package lookup throws, so the message is then the app name followed
        // by a single space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logging.e("AboutDialogBuilder", "Package not found", e);
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.icon)
                .setMessage(context.getString(R.string.app_name) + " " + version)
                .setPositiveButton("OK", null)
                .create();
    }
}
