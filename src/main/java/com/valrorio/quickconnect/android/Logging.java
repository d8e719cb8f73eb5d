/*
 * Static wrappers over android.util.Log that log every message under the tag Quick1X, prefixed by
 * the caller's sub-tag. For example, d("EnterpriseConfig", "x") logs "EnterpriseConfig: x".
 */
package com.valrorio.quickconnect.android;

import android.util.Log;

public class Logging {

    public static final String TAG = "Quick1X";

    public static void d(String subTag, String message) {
        Log.d(TAG, subTag + ": " + message);
    }

    public static void i(String subTag, String message) {
        Log.i(TAG, subTag + ": " + message);
    }

    public static void w(String subTag, String message) {
        Log.w(TAG, subTag + ": " + message);
    }

    public static void e(String subTag, String message) {
        Log.e(TAG, subTag + ": " + message);
    }

    public static void e(String subTag, String message, Throwable error) {
        Log.e(TAG, subTag + ": " + message, error);
    }
}
