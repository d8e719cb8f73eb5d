/*
 * Writes each ACRA crash report to a text file on external storage, one FIELD=value line per
 * report field. ACRA calls send with the collected data. The configured custom fields are used, or
 * ACRA's default mail fields when the custom list is empty.
 */
package com.valrorio.quickconnect.android;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LogFileWriter implements ReportSender {
    private static final String TAG = "LoggingWriter";
    /**
     * Read once, when the class loads.
     */
    private static final String StoragePath = Environment.getExternalStorageDirectory().getPath();


    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        Logging.d(TAG, "Report sender called");
        ReportField[] fields = ACRA.getConfig().customReportContent();
        if (fields.length == 0) {
            fields = ACRA.DEFAULT_MAIL_REPORT_FIELDS;
        }

        try {
            String baseFolder = StoragePath+"/quickconnect";
            // The mkdirs result is ignored, so the next log line appears even when the folder
            // already existed.
            new File(baseFolder).mkdirs();
            Logging.d(TAG, "Directory created in "+ StoragePath);

            String filename = StoragePath+ "/quickconnect/quickconnect_log.txt";
            File reportFile = new File(filename);
            // The old file is removed first, so each report replaces the previous one and only the
            // latest survives. Any IOException surfaces as ReportSenderException.
            reportFile.delete();

            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(reportFile));

            try {
                for (ReportField field : fields) {
                    writer.append(field.toString()).append("=");
                    writer.append(report.get(field));
                    writer.append('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new ReportSenderException("Error in creating report", e);
        }

    }
}
