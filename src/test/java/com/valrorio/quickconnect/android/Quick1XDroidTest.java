package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class Quick1XDroidTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String CORP = "\"corp\": {\"network.ssid.name\": \"AcmeCorp\", \"network.ssid.authtype\": \"Enterprise\","
            + " \"authentication.dot1x.eaptype\": \"PEAP\", \"authentication.dot1x.eap.phase2\": \"MSCHAPv2\"}";
    static final String GUEST = "\"guest\": {\"network.ssid.name\": \"AcmeGuest\", \"network.ssid.authtype\": \"PSK\","
            + " \"network.ssid.sharedkey.passphrase\": \"guestpass1\"}";

    @Before
    public void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes a config link's file: an organization and the networks given as "name": {...} pairs. */
    Uri configFile(String org, String networkNames, String... networks) throws IOException {
        File file = tmp.newFile(org + ".json");
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"q1x.organization\": {\"name\": \"" + org + "\", \"q1x.networks\": [" + networkNames + "]}");
            for (String network : networks) {
                w.write(", " + network);
            }
            w.write("}");
        }
        return Uri.fromFile(file);
    }

    static Quick1XDroid launch(Uri link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link);
        intent.setClass(RuntimeEnvironment.getApplication(), Quick1XDroid.class);
        Quick1XDroid activity = Robolectric.buildActivity(Quick1XDroid.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static int panel(Quick1XDroid activity) {
        return ((ViewFlipper) activity.findViewById(R.id.configview_flip)).getDisplayedChild();
    }

    @Test
    public void firstStartWithoutLinkShowsNoConfigurationPanel() {
        Quick1XDroid activity = launch(null);
        assertEquals(0, panel(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exitButton).getVisibility());
    }

    @Test
    public void fileLinkWithTwoNetworksStoresOrganizationAndListsThem() throws IOException {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\", \"guest\"", CORP, GUEST));
        assertEquals(1, panel(activity));
        assertEquals("Acme", ((TextView) activity.findViewById(R.id.customer_title_text)).getText().toString());
        ListView list = activity.findViewById(R.id.selection_list);
        assertEquals(2, list.getAdapter().getCount());

        Quick1XDbAdapter db = new Quick1XDbAdapter(activity).open();
        Quick1XDbAdapter.DBObject org = db.getOrganization("Acme");
        assertNotNull(org);
        Cursor networks = db.fetchAllNetworksForOrganization(org.id);
        assertEquals(2, networks.getCount());
        networks.close();
    }

    @Test
    public void fileLinkWithOneNetworkOpensItsCredentialsPanel() throws IOException {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP));
        assertEquals(2, panel(activity));
    }
}
