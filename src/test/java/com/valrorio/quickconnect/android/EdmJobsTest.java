/*
 * Checks certificate installation on a device reporting the motorola manufacturer, where the app
 * asks for device admin before installing through the device-management broadcasts, and checks
 * that the admin receiver is declared in the manifest. The first test answers each admin request
 * and then collects the ERROR_STATUS broadcasts that record each installation's result.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import com.motorola.app.admin.EdmErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Certificates on Motorola devices through device management, and the device admin receiver. */
@RunWith(AppTestRunner.class)
public class EdmJobsTest extends AppTestBase {

    @Test
    public void motorolaInstallsBothCertificatesThroughDeviceManagement() throws Exception {
        // With this manufacturer the app takes its device-management path instead of the platform
        // installer.
        ShadowBuild.setManufacturer("motorola");
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps("\"device.certificatestore\": \"system\","));
        enterCredentials(activity, "alice", "secret");

        // One admin request is expected per certificate, the CA and then the device's own, each
        // answered RESULT_OK.
        for (int certificate = 0; certificate < 2; certificate++) {
            Intent adminRequest = awaitStartedActivity(activity);
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
            assertEquals(new ComponentName(activity, DeviceManagementReceiver.class),
                    adminRequest.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            shadowOf(activity).receiveResult(adminRequest, Activity.RESULT_OK, null);
            idle(2);
        }

        assertEquals(CONNECTED_VIEW, panel(activity));
        List<Integer> results = new ArrayList<Integer>();
        // Every broadcast sent in the test is scanned, keeping only the ERROR_STATUS ones; a
        // missing ERROR_CODE extra would show as -1.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (broadcast.getAction().equals("mot.app.admin.edm.ERROR_STATUS")) {
                results.add(broadcast.getIntExtra(EdmErrorCode.ERROR_CODE, -1));
            }
        }
        // Exactly two successes, one for each certificate, in order.
        assertEquals(List.of(EdmErrorCode.EDM_ERROR_STATUS_SUCCESS, EdmErrorCode.EDM_ERROR_STATUS_SUCCESS), results);
    }

    @Test
    public void deviceAdminReceiverIsDeclaredAndAnswersADisableRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // Asks the package manager which receiver of this package handles
        // ACTION_DEVICE_ADMIN_ENABLED, with meta-data, and takes the first.
        ActivityInfo admin = app.getPackageManager().queryBroadcastReceivers(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(DeviceManagementReceiver.class.getName(), admin.name);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, admin.permission);
        assertTrue(admin.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        // Called directly, outside any admin flow; only the start of the returned text is checked.
        assertTrue(new DeviceManagementReceiver().onDisableRequested(app, new Intent()).toString().startsWith("Thank you"));
    }
}
