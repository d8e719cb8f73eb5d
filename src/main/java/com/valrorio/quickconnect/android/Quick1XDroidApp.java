/*
 * Starts crash reporting as the application process is created, configured by the annotation: the
 * listed report fields, a toast shown to the user, and logcat output filtered to a few tags. ACRA
 * is initialised first, then its reporter is handed a LogFileWriter as sender.
 */
package com.valrorio.quickconnect.android;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Android ACRA application interface
 * 
 */
@ReportsCrashes(
	    formKey = "",
	    customReportContent = {
	            ReportField.APP_VERSION_NAME,
	            ReportField.ANDROID_VERSION,
	            ReportField.DEVICE_FEATURES,
	            ReportField.ENVIRONMENT,
	            ReportField.PHONE_MODEL,
	            ReportField.BRAND,
	            ReportField.STACK_TRACE,
	            ReportField.LOGCAT
	    },
	    mode = ReportingInteractionMode.TOAST,
	    resToastText = R.string.crash_toast_text,
	    logcatArguments = { "-d", "-t", "8000", "-v", "long", "AndroidRuntime:E", "wpa_supplicant:D", "keystore:D", "CertInstaller:D", "CredentialHelper:D", "Quick1X:V", "*:S" }
	)
public class Quick1XDroidApp extends Application {
	@Override
    public void onCreate() {
        // Setup ACRA
        ACRA.init(this);
        // Must come after ACRA.init, which sets up the reporter instance; this replaces its
        // sender, so reports go to LogFileWriter.
        ErrorReporter.getInstance().setReportSender(new LogFileWriter());
        super.onCreate();
    }
}
