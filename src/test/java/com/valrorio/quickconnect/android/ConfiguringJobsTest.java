package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

/** Configuring PSK and 802.1X networks, before and from Android 10, with the phone's answers. */
@RunWith(AppTestRunner.class)
public class ConfiguringJobsTest extends AppTestBase {

    static final String PEAP_WITH_CA = "\"corp\": {\"network.ssid.name\": \"AcmeCorp\", \"authentication.dot1x.eaptype\": \"PEAP\","
            + " \"authentication.dot1x.eap.phase2\": \"MSCHAPv2\", \"authentication.dot1x.eap.certificates\": true,"
            + " \"authentication.dot1x.eap.san\": \"radius.localhost\"}";

    @Test
    public void pskOnAndroid10IsSuggestedWithItsPassphrase() throws Exception {
        // With one organization holding one PSK network, the app opens straight on the PSK connect
        // panel rather than the selection list.
        Quick1XDroid activity = launch(configFile("Acme", "\"guest\"", GUEST));
        assertEquals(PSK_CONNECT_VIEW, panel(activity));
        assertTrue(text(activity, R.id.psk_connect_text).contains("AcmeGuest"));

        activity.findViewById(R.id.pskConfigureButton).performClick();
        // Two seconds of looper time let the work posted by the click run before the panels are
        // checked.
        idle(2);

        assertEquals(CONNECTED_VIEW, panel(activity));
        assertTrue(text(activity, R.id.connected_text).contains("AcmeGuest"));
        // The suggestion list holds only this network, so index 0 is the one the app just
        // suggested.
        WifiNetworkSuggestion suggested = wifi().getNetworkSuggestions().get(0);
        assertEquals("guestpass1", suggested.getPassphrase());
        // A PSK suggestion carries only the passphrase, with no enterprise part.
        assertNull(suggested.getEnterpriseConfig());
    }

    @Test
    public void pskBeforeAndroid10IsAddedToggledAndConnected() throws Exception {
        // The @After hook sets SDK_INT back to 35, so this only affects the current test.
        sdk(28);
        ActivityController<Quick1XDroid> controller = start(configFile("Acme", "\"guest\"", GUEST));
        Quick1XDroid activity = controller.get();
        activity.findViewById(R.id.pskConfigureButton).performClick();

        // Before Android 10 the click adds the network at once, so it can be checked before any
        // idling; the SSID is stored in quotes, as WifiConfiguration requires.
        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"AcmeGuest\"", added.SSID);
        assertEquals("guestpass1", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The toggle alone does not complete the connection: the app stays on the connecting panel
        // until the connect broadcast for AcmeGuest arrives.
        phoneTogglesWifi();
        assertEquals(CONNECTING_VIEW, panel(activity));
        phoneConnects("AcmeGuest");

        assertEquals(CONNECTED_VIEW, panel(activity));
        assertEquals("Connected to AcmeGuest.", text(activity, R.id.connected_text));
        // leaving and returning starts no connection timeout again
        controller.pause().stop().restart().resume();
        // A minute of looper time after resuming must leave the connected panel in place, so
        // nothing started on resume may move it back.
        idle(60);
        assertEquals(CONNECTED_VIEW, panel(activity));
    }

    @Test
    public void peapBeforeAndroid10WithoutConnectionOffersRetry() throws Exception {
        sdk(28);
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP));
        // Clicking configure with these credentials adds a PEAP/MSCHAPv2 entry straight away on
        // SDK 28, which the next lines read back.
        enterCredentials(activity, "alice", "secret");

        WifiEnterpriseConfig added = wifi().getConfiguredNetworks().get(0).enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, added.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, added.getPhase2Method());
        assertEquals("alice", added.getIdentity());
        assertEquals("secret", added.getPassword());
        phoneTogglesWifi();
        // No connect broadcast follows the toggle, so after 180 seconds of looper time the app
        // gives up and offers the retry panel.
        idle(180);

        assertEquals(RETRY_VIEW, panel(activity));
        // Retry goes back to the credentials panel so the user can enter them again.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(CREDENTIALS_VIEW, panel(activity));
    }

    @Test
    public void peapOnAndroid10IsSuggestedWithItsCaOrRefusedWithout() throws Exception {
        startServer();
        serveCa("corp");
        Quick1XDroid activity = launch(serve("acme.json", config("Acme", "\"corp\"", PEAP_WITH_CA)));
        enterCredentials(activity, "alice", "secret");
        idle(2);

        assertEquals(CONNECTED_VIEW, panel(activity));
        WifiEnterpriseConfig suggested = wifi().getNetworkSuggestions().get(0).getEnterpriseConfig();
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, suggested.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, suggested.getPhase2Method());
        assertEquals("alice", suggested.getIdentity());
        assertEquals("secret", suggested.getPassword());
        assertNotNull(suggested.getCaCertificate());

        // Same network but certificates false and a file link with no CA beside it; on Android 10
        // the app accepts the credentials and then shows the error panel instead of suggesting the
        // network.
        Quick1XDroid withoutCa = launch(configFile("Plain", "\"corp\"", PEAP_WITH_CA.replace("certificates\": true", "certificates\": false")));
        assertEquals(CREDENTIALS_VIEW, panel(withoutCa));
        enterCredentials(withoutCa, "alice", "secret");
        idle(2);
        assertEquals(ERROR_VIEW, panel(withoutCa));
    }

    /** Device credentials with a PKCS12 into the system store: the phone's installer answers. */
    Quick1XDroid systemStoreInstall(int caAnswer) throws Exception {
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps("\"device.certificatestore\": \"system\","));
        enterCredentials(activity, "alice", "secret");
        Intent caInstall = awaitStartedActivity(activity);
        assertEquals("android.credentials.INSTALL", caInstall.getAction());
        assertNotNull(caInstall.getByteArrayExtra("CERT"));
        // The helper stops two seconds after the CA answer, leaving the next step, an info dialog
        // or the error panel, to the caller.
        shadowOf(activity).receiveResult(caInstall, caAnswer, null);
        idle(2);
        return activity;
    }

    @Test
    public void systemStoreInstallsCaThenPkcs12AndConfigures() throws Exception {
        Quick1XDroid activity = systemStoreInstall(Activity.RESULT_OK);

        // After a successful CA install the app shows a dialog whose message starts with the
        // personal_cert_install text; its OK button leads to the PKCS12 install.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(info).getMessage().toString().startsWith(activity.getString(R.string.personal_cert_install)));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent pkcs12Install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(pkcs12Install.getByteArrayExtra("PKCS12"));
        shadowOf(activity).receiveResult(pkcs12Install, Activity.RESULT_OK, null);
        idle(2);

        assertEquals(CONNECTED_VIEW, panel(activity));
        // Only once both installs return RESULT_OK does the suggestion carry the client
        // certificate.
        assertNotNull(wifi().getNetworkSuggestions().get(0).getEnterpriseConfig().getClientCertificate());
    }

    @Test
    public void systemStoreWithoutCredentialInstallerShowsError() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // credential installer cannot be reached and the app must end on the error panel.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps("\"device.certificatestore\": \"system\","));
        enterCredentials(activity, "alice", "secret");
        // Waits up to 600 one-second steps for either outcome, then requires the error one.
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);
        assertEquals(ERROR_VIEW, panel(activity));
    }

    @Test
    public void systemStoreInstallCancelledShowsError() throws Exception {
        // Cancelling the CA install ends on the error panel, without any PKCS12 step.
        Quick1XDroid activity = systemStoreInstall(Activity.RESULT_CANCELED);
        assertEquals(ERROR_VIEW, panel(activity));
    }

    /**
     * The phone's Wi-Fi service from Android 6 on: a network that the app did not add can't be
     * removed, nor one that is gone.
     */
    @Implements(WifiManager.class)
    public static class ShadowRefusingWifiManager extends ShadowWifiManager {
        /**
         * Static and shared by every instance of the shadow; each test using it sets it before the
         * app removes anything.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected boolean removeNetwork(int netId) {
            // Removal succeeds only when not refused, when netId is still among the configured
            // networks and when the base shadow removes it; for example, removing the same id
            // twice fails the second time because the network is gone.
            return !refuse && getConfiguredNetworks().stream().anyMatch(c -> c.networkId == netId) && super.removeNetwork(netId);
        }
    }

    @Test
    @Config(shadows = ShadowRefusingWifiManager.class)
    public void profileToDeleteAndNetworkWithoutCertificateFlagBeforeAndroid10() throws Exception {
        // The guest network gets global.deleteprofiles naming AcmeGuest; the replace works because
        // GUEST contains a single brace.
        sdk(28);
        ShadowRefusingWifiManager.refuse = false;
        WifiConfiguration existing = new WifiConfiguration();
        existing.SSID = "\"AcmeGuest\"";
        wifi().addNetwork(existing);
        Quick1XDroid activity = launch(configFile("Acme", "\"guest\"", GUEST.replace("{", "{\"global.deleteprofiles\": \"AcmeGuest\", ")));
        activity.findViewById(R.id.pskConfigureButton).performClick();

        // The existing AcmeGuest could be removed, so no dialog appears and the only configured
        // network is the app's new AcmeGuest entry.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(CONNECTING_VIEW, panel(activity));
        assertEquals("\"AcmeGuest\"", wifi().getConfiguredNetworks().get(0).SSID);

        // CORP with the certificates key removed altogether still configures on SDK 28, and its
        // entry follows the guest one at index 1.
        Quick1XDroid corp = launch(configFile("Corp", "\"corp\"", CORP.replace(", \"authentication.dot1x.eap.certificates\": false", "")));
        enterCredentials(corp, "alice", "secret");
        assertEquals(CONNECTING_VIEW, panel(corp));
        assertEquals("alice", wifi().getConfiguredNetworks().get(1).enterpriseConfig.getIdentity());
    }

    @Test
    @Config(shadows = ShadowRefusingWifiManager.class)
    public void existingNetworkThatCannotBeRemovedAsksToForgetIt() throws Exception {
        sdk(28);
        WifiConfiguration existing = new WifiConfiguration();
        existing.SSID = "\"AcmeGuest\"";
        // The network is added while removals are still allowed; refuse then makes the app's
        // removal fail.
        int existingId = wifi().addNetwork(existing);
        ShadowRefusingWifiManager.refuse = true;
        Quick1XDroid activity = launch(configFile("Acme", "\"guest\"", GUEST));
        activity.findViewById(R.id.pskConfigureButton).performClick();

        // Failing to remove the existing AcmeGuest, the app asks the user to forget it with a
        // dialog that names the SSID.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("AcmeGuest"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The dialog's OK opens the system Wi-Fi settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.WIFI_SETTINGS", settings.getAction());

        // Plays the user forgetting the network in settings: removal allowed again, the network
        // removed, then the settings result delivered, after which the app adds its own AcmeGuest
        // and waits on the connecting panel.
        ShadowRefusingWifiManager.refuse = false;
        wifi().removeNetwork(existingId);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(CONNECTING_VIEW, panel(activity));
        assertEquals("\"AcmeGuest\"", wifi().getConfiguredNetworks().get(0).SSID);
        phoneTogglesWifi();
        phoneConnects("AcmeGuest");
        assertEquals(CONNECTED_VIEW, panel(activity));
    }

    @Test
    public void rootedDeviceIsRefusedWhereTheNetworkDisallowsIt() throws Exception {
        // Puts network.global.disallowrooteddevices true in front of the eaptype key of the corp
        // network.
        String network = CORP.replace("\"authentication.dot1x.eaptype\"", "\"network.global.disallowrooteddevices\": true, \"authentication.dot1x.eaptype\"");
        // With release-keys the Build.TAGS check of RootDetector finds nothing, and the app shows
        // the credentials panel.
        ShadowBuild.setTags("release-keys");
        assertEquals(CREDENTIALS_VIEW, panel(launch(configFile("Acme", "\"corp\"", network))));

        // test-keys makes rootDetectTest1 true, and this network then ends on the error panel with
        // the device_rooted text.
        ShadowBuild.setTags("test-keys");
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", network));
        assertEquals(ERROR_VIEW, panel(activity));
        assertEquals(activity.getString(R.string.device_rooted), text(activity, R.id.error_text));
    }
}
