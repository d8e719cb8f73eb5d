package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app as Android does, with the permissions granted, and plays the phone's part:
 * config links, the onboard server stand-in (started as its own program), Wi-Fi broadcasts.
 */
public abstract class AppTestBase {

    static final int NOCONFIG_VIEW = 0;
    static final int SELECTION_VIEW = 1;
    static final int CREDENTIALS_VIEW = 2;
    static final int PSK_CONNECT_VIEW = 3;
    static final int CONNECTING_VIEW = 4;
    static final int CONNECTED_VIEW = 5;
    static final int RETRY_VIEW = 6;
    static final int ERROR_VIEW = 7;

    static final String CORP = "\"corp\": {\"network.ssid.name\": \"AcmeCorp\", \"network.ssid.authtype\": \"Enterprise\","
            + " \"authentication.dot1x.eaptype\": \"PEAP\", \"authentication.dot1x.eap.phase2\": \"MSCHAPv2\","
            + " \"authentication.dot1x.eap.certificates\": false}";
    static final String GUEST = "\"guest\": {\"network.ssid.name\": \"AcmeGuest\", \"network.ssid.authtype\": \"PSK\","
            + " \"network.ssid.sharedkey.passphrase\": \"guestpass1\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Process server;
    int port;
    File folder;

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServerAndRestoreSdk() {
        if (server != null) {
            server.destroy();
        }
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Runs the app as on an older Android (the branches before Android 10). */
    static void sdk(int sdkInt) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /** Writes a config link's file: an organization and the networks given as "name": {...} pairs. */
    Uri configFile(String org, String networkNames, String... networks) throws Exception {
        return link(config(org, networkNames, networks));
    }

    /** A file link to a config with the given content. */
    Uri link(String content) throws Exception {
        File file = File.createTempFile("config", ".json", tmp.getRoot());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    static String config(String org, String networkNames, String... networks) {
        StringBuilder json = new StringBuilder("{\"q1x.organization\": {\"name\": \"" + org + "\", \"q1x.networks\": [" + networkNames + "]}");
        for (String network : networks) {
            json.append(", ").append(network);
        }
        return json.append("}").toString();
    }

    static Quick1XDroid launch(Uri link) {
        return start(link).get();
    }

    static ActivityController<Quick1XDroid> start(Uri link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link);
        intent.setClass(RuntimeEnvironment.getApplication(), Quick1XDroid.class);
        ActivityController<Quick1XDroid> controller = Robolectric.buildActivity(Quick1XDroid.class, intent).setup();
        idle(0);
        return controller;
    }

    static int panel(Quick1XDroid activity) {
        return ((ViewFlipper) activity.findViewById(R.id.configview_flip)).getDisplayedChild();
    }

    static String text(Quick1XDroid activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static File orgDir(String org) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, org);
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static void enterCredentials(Quick1XDroid activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.credentialsConfigureButton).performClick();
    }

    /** The phone's answer to the app's Wi-Fi toggle: the DISABLED, then the ENABLED broadcast. */
    static void phoneTogglesWifi() {
        idle(6);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        idle(6);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        idle(9);
    }

    static void wifiState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    /** The phone connects to ssid and broadcasts it. */
    static void phoneConnects(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle(1);
    }

    /**
     * Starts the stand-in as its own program on a free port, serving a fresh folder, with its
     * settings; the JVM that runs the app trusts its CA through surefire's argLine.
     */
    void startServer(String... settings) throws Exception {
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

    /** Writes a file into the served folder and returns its https link. */
    Uri serve(String name, String content) throws Exception {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.parse(url("/" + name));
    }

    /** Serves the stand-in's CA as the named network's certificate, as an organization would. */
    void serveCa(String network) throws Exception {
        Files.write(new File(folder, network + ".pem").toPath(), caPem());
    }

    /**
     * A config link whose one network, AcmeSecure, is EAP-TLS with its CA beside the link and
     * device credentials from the stand-in's mdps_url; settings adds "key": value pairs.
     */
    Uri tlsConfigWithMdps(String settings) throws Exception {
        serveCa("secure");
        return serve("acme.json", config("Acme", "\"secure\"", "\"secure\": {\"network.ssid.name\": \"AcmeSecure\","
                + " \"authentication.dot1x.eaptype\": \"TLS\", \"authentication.dot1x.eap.certificates\": true,"
                + " \"authentication.dot1x.eap.san\": \"radius.localhost\", " + settings
                + " \"mdps_url\": \"" + url("/onboard/device") + "\"}"));
    }

    static byte[] caPem() throws Exception {
        return Files.readAllBytes(new File("target/onboard/ca.pem").toPath());
    }

    /**
     * Runs the main looper, in steps of a second, until done holds, at most seconds steps, while
     * the app waits for its server or a worker.
     */
    static void await(int seconds, String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < seconds; i++) {
            idle(1);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /** The next activity that the app starts, once its server has answered. */
    static Intent awaitStartedActivity(Quick1XDroid activity) throws Exception {
        Intent[] started = new Intent[1];
        await(100, "an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the app shows one of the panels. */
    static void waitForPanel(Quick1XDroid activity, int... panels) throws Exception {
        await(600, "one of the panels " + Arrays.toString(panels),
                () -> Arrays.stream(panels).anyMatch(panel -> panel(activity) == panel));
    }

    /** Chooses the row at position in the organization or network list. */
    static void choose(Quick1XDroid activity, int position) {
        ((ListView) activity.findViewById(R.id.selection_list)).performItemClick(null, position, 0);
    }
}
