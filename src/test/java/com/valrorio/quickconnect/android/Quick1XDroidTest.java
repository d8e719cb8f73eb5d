/*
 * Launches the activity with no link, or with a link that configFile builds from an organization
 * name, a quoted list of network names and the network entries. It then checks the panel shown,
 * the title, the list and the stored records. Two networks bring up the selection list, one brings
 * up its credentials panel, and no link brings up the no-configuration panel.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The first start and config links from a file. */
@RunWith(AppTestRunner.class)
public class Quick1XDroidTest extends AppTestBase {

    @Test
    public void firstStartWithoutLinkShowsNoConfigurationPanel() {
        Quick1XDroid activity = launch(null);
        assertEquals(NOCONFIG_VIEW, panel(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exitButton).getVisibility());
    }

    @Test
    public void fileLinkWithTwoNetworksStoresOrganizationAndListsThem() throws Exception {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\", \"guest\"", CORP, GUEST));
        assertEquals(SELECTION_VIEW, panel(activity));
        assertEquals("Acme", text(activity, R.id.customer_title_text));
        ListView list = activity.findViewById(R.id.selection_list);
        assertEquals(2, list.getAdapter().getCount());

        // A second adapter is opened on the same activity to check what the link wrote. It looks
        // up the organization by name, then its networks by the id it was stored under.
        Quick1XDbAdapter db = new Quick1XDbAdapter(activity).open();
        Quick1XDbAdapter.DBObject org = db.getOrganization("Acme");
        assertNotNull(org);
        Cursor networks = db.fetchAllNetworksForOrganization(org.id);
        assertEquals(2, networks.getCount());
        networks.close();
    }

    @Test
    public void fileLinkWithOneNetworkOpensItsCredentialsPanel() throws Exception {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP));
        assertEquals(CREDENTIALS_VIEW, panel(activity));
    }
}
