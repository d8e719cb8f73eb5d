package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs that talk to the organization's onboard server, played by the stand-in in stubs/. */
@RunWith(AppTestRunner.class)
public class OnboardJobsTest extends AppTestBase {

    @Test
    public void httpsLinkStoresConfigWithLogoAndNetworkCertificate() throws Exception {
        startServer();
        // The app's own PNG icon is served under a name without an image extension, and the config
        // refers to it relatively as logo.bin, so the app resolves it against the link's URL.
        Files.write(new File(folder, "logo.bin").toPath(), Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
        serveCa("corp");
        Uri link = serve("acme.json", "{\"q1x.organization\": {\"name\": \"Acme\", \"logoUrl\": \"logo.bin\", \"q1x.networks\": [\"corp\"]},"
                + " \"corp\": {\"network.ssid.name\": \"AcmeCorp\", \"authentication.dot1x.eaptype\": \"PEAP\","
                + " \"authentication.dot1x.eap.certificates\": true}}");

        Quick1XDroid activity = launch(link);

        assertEquals(CREDENTIALS_VIEW, panel(activity));
        assertEquals("Acme", text(activity, R.id.customer_title_text));
        // Child 1 of the title flipper holds the organization's title and logo.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.titleview_flip)).getDisplayedChild());
        assertNotNull(((ImageView) activity.findViewById(R.id.title_customerlogo)).getDrawable());
        // The CA served as corp.pem is stored byte for byte in the Acme data folder under the
        // network's name.
        assertArrayEquals(caPem(), Files.readAllBytes(new File(orgDir("Acme"), "corp.pem").toPath()));
    }

    @Test
    public void deviceCredentialsFromMdpsConfigureTlsNetwork() throws Exception {
        startServer("--account", "alice:secret");
        // No extra settings, so the device credentials are not sent to the system store and the
        // app suggests the network directly.
        Quick1XDroid activity = launch(tlsConfigWithMdps(""));
        assertEquals(CREDENTIALS_VIEW, panel(activity));

        enterCredentials(activity, "alice", "secret");
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);

        assertEquals(CONNECTED_VIEW, panel(activity));
        assertTrue(text(activity, R.id.connected_text).contains("AcmeSecure"));
        WifiEnterpriseConfig suggested = wifi().getNetworkSuggestions().get(0).getEnterpriseConfig();
        assertEquals(WifiEnterpriseConfig.Eap.TLS, suggested.getEapMethod());
        assertTrue(suggested.getIdentity().startsWith("alice-"));
        assertEquals("radius.localhost", suggested.getDomainSuffixMatch());
        assertNotNull(suggested.getCaCertificate());
        // radius.localhost comes from the SAN in tlsConfigWithMdps and becomes the domain suffix
        // match.
        assertTrue(suggested.getClientCertificate().getSubjectX500Principal().getName().contains(suggested.getIdentity()));
    }

    @Test
    public void refusedDeviceCredentialsShowTheReason() throws Exception {
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps(""));

        enterCredentials(activity, "alice", "wrong");
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);

        assertEquals(ERROR_VIEW, panel(activity));
        assertTrue(text(activity, R.id.error_text).endsWith("Invalid username or password."));

        // the user's credentials go to an onboard server over HTTPS only
        Quick1XDroid plain = launch(link(config("Plain", "\"secure\"", "\"secure\": {\"network.ssid.name\": \"PlainSecure\","
                + " \"authentication.dot1x.eaptype\": \"TLS\", \"mdps_url\": \"" + url("/onboard/device").replace("https:", "http:") + "\"}")));
        // Same TLS setup, but mdps_url is plain http on a file link; the app refuses before
        // sending the credentials, with its own message.
        enterCredentials(plain, "alice", "secret");
        waitForPanel(plain, CONNECTED_VIEW, ERROR_VIEW);
        assertTrue(text(plain, R.id.error_text).endsWith("Onboard server URL does not use HTTPS."));
    }

    /** An onboard config link for the stand-in's profile URL and one-time password. */
    Uri onboardConfig(String otp) throws Exception {
        // An onboard config carries the profile URL and the one-time password instead of a network
        // list.
        return serve("onboard.json", "{\"network.mode\": \"onboard\", \"network.url\": \"" + url("/onboard/profile")
                + "\", \"network.otp\": \"" + otp + "\", \"q1x.organization\": {\"name\": \"Campus\"}}");
    }

    /** Onboards with the credential kind given and checks the networks and the device certificate. */
    Quick1XDroid onboard(String credential) throws Exception {
        startServer("--otp", "otp-1", "--ssid", "CampusA", "--ssid", "CampusB", "--credential", credential);
        Quick1XDroid activity = launch(onboardConfig("otp-1"));
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);

        assertEquals(CONNECTED_VIEW, panel(activity));
        assertTrue(text(activity, R.id.connected_text).contains("CampusA"));
        // every network is configured in turn; the stand-in of the phone keeps the last suggestion
        assertTrue(wifi().getNetworkSuggestions().get(0).getSsid().contains("CampusB"));
        // Reads the app's database directly: row 1 is the first network stored by the onboarding.
        Quick1XDbAdapter db = new Quick1XDbAdapter(activity).open();
        // Onboarded networks are marked IsOnboard, keep the server root as LandingPage and use
        // TLS.
        JSONObject network = new JSONObject(db.getNetwork(1).config);
        assertTrue(network.getBoolean("IsOnboard"));
        assertEquals(url("/"), network.getString("LandingPage"));
        assertEquals("TLS", network.getString("authentication.dot1x.eaptype"));

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // certificate.p12 is stored Base64-encoded and opens with the password kept in the
        // network's config.
        byte[] stored = Files.readAllBytes(new File(orgDir("Campus"), "certificate.p12").toPath());
        char[] password = network.getString("authentication.dot1x.eap.password").toCharArray();
        p12.load(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)), password);
        X509Certificate cert = (X509Certificate) p12.getCertificate(p12.aliases().nextElement());
        assertEquals("CN=Onboard stand-in CA", cert.getIssuerX500Principal().getName());
        return activity;
    }

    @Test
    public void onboardWithOtpAndEstEnrollment() throws Exception {
        onboard("est");
    }

    @Test
    public void onboardWithOtpAndPkcs12ThenReprovision() throws Exception {
        onboard("pkcs12");

        // launch(null) opens the app from the launcher, as a user would on a later visit.
        Quick1XDroid again = launch(null);
        // The first choice picks the organization, the second its first network.
        choose(again, 0);
        choose(again, 0);

        // Choosing an onboard network opens its landing page in a view intent, and the app then
        // finishes.
        Intent landing = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(url("/"), landing.getDataString());
        assertTrue(again.isFinishing());
    }

    /** The phone turns while its worker has not yet run the download: the new instance starts it over. */
    @Test
    public void recreationWhileDownloadingStartsTheDownloadOver() throws Exception {
        startServer("--account", "alice:secret", "--otp", "otp-3", "--ssid", "CampusA");
        ActivityController<Quick1XDroid> controller = start(tlsConfigWithMdps(""));
        // A no-op executor swallows the download task started by the credentials click, so it
        // never runs in this instance.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        enterCredentials(controller.get(), "alice", "secret");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // After the real executor is restored, the recreated activity must start the download
        // again to reach the connected panel.
        controller.recreate();
        waitForPanel(controller.get(), CONNECTED_VIEW, ERROR_VIEW);
        assertEquals(CONNECTED_VIEW, panel(controller.get()));

        // This time the swallowed task is the profile download started at launch by the onboard
        // link.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller = start(onboardConfig("otp-3"));
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        waitForPanel(controller.get(), CONNECTED_VIEW, ERROR_VIEW);
        assertEquals(CONNECTED_VIEW, panel(controller.get()));
    }

    @Test
    public void unsignedProfileIsRefused() throws Exception {
        // A Campus organization is created directly in the database, so the profile parser has
        // somewhere to store networks.
        Quick1XDbAdapter db = new Quick1XDbAdapter(RuntimeEnvironment.getApplication()).open();
        long org = db.createOrganization("Campus", "{\"name\": \"Campus\"}");
        String profile = "<plist><dict><key>PayloadContent</key><array><dict><key>PayloadType</key>"
                + "<string>com.apple.wifi.managed</string><key>SSID_STR</key><string>CampusA</string></dict></array></dict></plist>";
        try {
            // The plist has a Wi-Fi payload but no signature; parsing must throw.
            new ParseMobileConfig(db, "Campus").parseConfig(new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8)));
            fail("an unsigned profile was taken");
        } catch (Exception expected) {
        }
        // The refused profile leaves no network behind for the organization.
        assertEquals(0, db.fetchAllNetworksForOrganization(org).getCount());
    }

    @Test
    public void usedOtpShowsServerText() throws Exception {
        // otp-2 can be redeemed once; the first launch uses it.
        startServer("--otp", "otp-2", "--ssid", "CampusA");
        Uri link = onboardConfig("otp-2");
        waitForPanel(launch(link), CONNECTED_VIEW, ERROR_VIEW);

        // A second launch on the same link sends the used password again.
        Quick1XDroid second = launch(link);
        waitForPanel(second, CONNECTED_VIEW, ERROR_VIEW);
        assertEquals(ERROR_VIEW, panel(second));
        assertTrue(text(second, R.id.error_text).endsWith("One-time password is invalid or already used."));
    }
}
