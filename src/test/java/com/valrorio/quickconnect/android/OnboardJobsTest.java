package com.valrorio.quickconnect.android;

import static com.valrorio.quickconnect.android.Quick1XDroidTest.launch;
import static com.valrorio.quickconnect.android.Quick1XDroidTest.panel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The jobs that talk to the organization's onboard server, played by the stand-in in stubs/. */
@RunWith(AppTestRunner.class)
public class OnboardJobsTest {

    static final int CREDENTIALS_VIEW = 2;
    static final int CONNECTED_VIEW = 5;
    static final int ERROR_VIEW = 7;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Process server;
    int port;
    File folder;

    /**
     * Starts the stand-in as its own program on a free port, serving a fresh folder, with its
     * settings; the JVM that runs the app trusts its CA through surefire's argLine.
     */
    void startServer(String... settings) throws Exception {
        new Quick1XDroidTest().grantPermissions();
        folder = tmp.newFolder("www");
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "onboard.OnboardServer", "--port", "0", "--folder", folder.getPath()));
        command.addAll(Arrays.asList(settings));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("Onboard server stand-in at")) {
            System.out.println(line);
        }
        Matcher url = Pattern.compile("https://localhost:(\\d+)/").matcher(String.valueOf(line));
        assertTrue("stand-in did not start: " + line, url.find());
        port = Integer.parseInt(url.group(1));
    }

    String url(String path) {
        return "https://localhost:" + port + path;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Writes a file into the served folder and returns its https link. */
    Uri serve(String name, String content) throws Exception {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.parse(url("/" + name));
    }

    static byte[] caPem() throws Exception {
        return Files.readAllBytes(new File("target/onboard/ca.pem").toPath());
    }

    /** Runs the main looper, in steps of a second, while the app waits for its server. */
    static void waitForPanel(Quick1XDroid activity, int... panels) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int panel : panels) {
                if (panel(activity) == panel) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("panel " + panel(activity) + " reached, not " + Arrays.toString(panels));
    }

    static String text(Quick1XDroid activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static File orgDir(String org) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, org);
    }

    static List<WifiNetworkSuggestion> suggestions() {
        return ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getNetworkSuggestions();
    }

    /** A config whose one network is EAP-TLS with its CA beside the link and credentials from mdps_url. */
    Uri tlsConfigWithMdps() throws Exception {
        Files.write(new File(folder, "secure.pem").toPath(), caPem());
        return serve("acme.json", "{\"q1x.organization\": {\"name\": \"Acme\", \"q1x.networks\": [\"secure\"]},"
                + " \"secure\": {\"network.ssid.name\": \"AcmeSecure\", \"network.ssid.authtype\": \"Enterprise\","
                + " \"authentication.dot1x.eaptype\": \"TLS\", \"authentication.dot1x.eap.certificates\": true,"
                + " \"authentication.dot1x.eap.san\": \"radius.localhost\", \"mdps_url\": \"" + url("/onboard/device") + "\"}}");
    }

    static void enterCredentials(Quick1XDroid activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.credentialsConfigureButton).performClick();
    }

    @Test
    public void httpsLinkStoresConfigWithLogoAndNetworkCertificate() throws Exception {
        startServer();
        Files.write(new File(folder, "logo.bin").toPath(), Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
        Files.write(new File(folder, "corp.pem").toPath(), caPem());
        Uri link = serve("acme.json", "{\"q1x.organization\": {\"name\": \"Acme\", \"logoUrl\": \"logo.bin\", \"q1x.networks\": [\"corp\"]},"
                + " \"corp\": {\"network.ssid.name\": \"AcmeCorp\", \"authentication.dot1x.eaptype\": \"PEAP\","
                + " \"authentication.dot1x.eap.certificates\": true}}");

        Quick1XDroid activity = launch(link);

        assertEquals(CREDENTIALS_VIEW, panel(activity));
        assertEquals("Acme", text(activity, R.id.customer_title_text));
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.titleview_flip)).getDisplayedChild());
        assertNotNull(((ImageView) activity.findViewById(R.id.title_customerlogo)).getDrawable());
        assertArrayEquals(caPem(), Files.readAllBytes(new File(orgDir("Acme"), "corp.pem").toPath()));
    }

    @Test
    public void deviceCredentialsFromMdpsConfigureTlsNetwork() throws Exception {
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps());
        assertEquals(CREDENTIALS_VIEW, panel(activity));

        enterCredentials(activity, "alice", "secret");
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);

        assertEquals(CONNECTED_VIEW, panel(activity));
        assertTrue(text(activity, R.id.connected_text).contains("AcmeSecure"));
        WifiEnterpriseConfig suggested = suggestions().get(0).getEnterpriseConfig();
        assertEquals(WifiEnterpriseConfig.Eap.TLS, suggested.getEapMethod());
        assertTrue(suggested.getIdentity().startsWith("alice-"));
        assertEquals("radius.localhost", suggested.getDomainSuffixMatch());
        assertNotNull(suggested.getCaCertificate());
        assertTrue(suggested.getClientCertificate().getSubjectX500Principal().getName().contains(suggested.getIdentity()));
    }

    @Test
    public void wrongPasswordShowsServerText() throws Exception {
        startServer("--account", "alice:secret");
        Quick1XDroid activity = launch(tlsConfigWithMdps());

        enterCredentials(activity, "alice", "wrong");
        waitForPanel(activity, CONNECTED_VIEW, ERROR_VIEW);

        assertEquals(ERROR_VIEW, panel(activity));
        assertTrue(text(activity, R.id.error_text).endsWith("Invalid username or password."));
    }

    /** An onboard config link for the stand-in's profile URL and one-time password. */
    Uri onboardConfig(String otp) throws Exception {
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
        assertTrue(suggestions().get(0).getSsid().contains("CampusB"));
        Quick1XDbAdapter db = new Quick1XDbAdapter(activity).open();
        JSONObject network = new JSONObject(db.getNetwork(1).config);
        assertTrue(network.getBoolean("IsOnboard"));
        assertEquals(url("/"), network.getString("LandingPage"));
        assertEquals("TLS", network.getString("authentication.dot1x.eaptype"));

        KeyStore p12 = KeyStore.getInstance("PKCS12");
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

        Quick1XDroid again = launch(null);
        ListView orgs = again.findViewById(R.id.selection_list);
        orgs.performItemClick(null, 0, 0);
        ListView networks = again.findViewById(R.id.selection_list);
        networks.performItemClick(null, 0, 0);

        Intent landing = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(url("/"), landing.getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void usedOtpShowsServerText() throws Exception {
        startServer("--otp", "otp-2", "--ssid", "CampusA");
        Uri link = onboardConfig("otp-2");
        waitForPanel(launch(link), CONNECTED_VIEW, ERROR_VIEW);

        Quick1XDroid second = launch(link);
        waitForPanel(second, CONNECTED_VIEW, ERROR_VIEW);
        assertEquals(ERROR_VIEW, panel(second));
        assertTrue(text(second, R.id.error_text).endsWith("One-time password is invalid or already used."));
    }
}
