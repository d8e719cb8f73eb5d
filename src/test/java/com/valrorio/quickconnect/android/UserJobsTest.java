/*
 * Plays the user's paths through the activity: exit with no configuration, the permission dialog
 * and its answers, file and content links, choosing among saved organizations, credential checks,
 * the options menu, log collection, crash reports and recreation. Most tests start from launch
 * with a config link and read the outcome from the panel shown, the title text, the next started
 * intent, or the latest dialog or toast. The two log tests share logFile and awaitReport, which
 * wait for the report file before reading it.
 */
package com.valrorio.quickconnect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the user's own hands: start, permissions, links, lists, credentials, menu, logs. */
@RunWith(AppTestRunner.class)
public class UserJobsTest extends AppTestBase {

    @Test
    public void exitWithoutConfigurationOpensProvisioningPageAndFinishes() {
        Quick1XDroid activity = launch(null);
        activity.findViewById(R.id.exitButton).performClick();

        // The provisioning page comes back as the next started activity. Only its prefix is
        // checked, so the query after the question mark is free to vary.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("http://provisioning.example/?"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreExplainedRequestedAndAnswered() throws Exception {
        // All four permissions are denied, so the launch with a link stops at the explanation
        // dialog checked below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\", \"guest\"", CORP, GUEST));
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_alert_text), shadowOf(explanation).getMessage().toString());

        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The request made by the positive button is read from the shadow only after idle(0).
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The four permissions denied above are the ones requested.
        assertEquals(4, requested.length);
        // Request code 1 with only the first of four results refused is enough for the toast and
        // the no-configuration panel.
        activity.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals("App requires permissions to provision the device", ShadowToast.getTextOfLatestToast());
        assertEquals(NOCONFIG_VIEW, panel(activity));

        // Answering again with all four granted (0 is PERMISSION_GRANTED) lets the same link go
        // through, so the organization from the file is listed.
        activity.onRequestPermissionsResult(1, requested, new int[]{0, 0, 0, 0});
        assertEquals(SELECTION_VIEW, panel(activity));
        assertEquals("Acme", text(activity, R.id.customer_title_text));
    }

    @Test
    public void contentLinkFromMailAttachmentListsNetworks() {
        Uri attachment = Uri.parse("content://mail.attachments/1/config.json");
        // The shadowed content resolver serves the config bytes for this URI, so the activity
        // reads the attachment through the resolver, as it would from a mail app.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(attachment,
                new ByteArrayInputStream(config("Acme", "\"corp\", \"guest\"", CORP, GUEST).getBytes(StandardCharsets.UTF_8)));

        Quick1XDroid activity = launch(attachment);

        assertEquals(SELECTION_VIEW, panel(activity));
        assertEquals(2, ((ListView) activity.findViewById(R.id.selection_list)).getAdapter().getCount());
    }

    @Test
    public void savedOrganizationsAreListedAndTheChosenOnesNetworksShown() throws Exception {
        // Two links store two organizations. A later launch with no link lists the organizations,
        // and row 0, Acme, then lists its two networks.
        launch(configFile("Acme", "\"corp\", \"guest\"", CORP, GUEST));
        launch(configFile("Other", "\"corp\"", CORP));

        Quick1XDroid activity = launch(null);
        assertEquals(SELECTION_VIEW, panel(activity));
        assertEquals(2, ((ListView) activity.findViewById(R.id.selection_list)).getAdapter().getCount());
        choose(activity, 0);

        assertEquals("Acme", text(activity, R.id.customer_title_text));
        assertEquals(2, ((ListView) activity.findViewById(R.id.selection_list)).getAdapter().getCount());
        // The second of Acme's networks opens the PSK connect panel rather than the credentials
        // panel.
        choose(activity, 1);
        assertEquals(PSK_CONNECT_VIEW, panel(activity));
    }

    @Test
    public void organizationWithoutNetworksBesideOneWithNetworks() throws Exception {
        // The organization saved with an empty network list still takes row 0, so row 1 is Acme.
        // With its single network, choosing it opens the credentials panel straight away.
        launch(configFile("Empty", ""));
        launch(configFile("Acme", "\"corp\"", CORP));

        Quick1XDroid activity = launch(null);
        choose(activity, 1);

        assertEquals("Acme", text(activity, R.id.customer_title_text));
        assertEquals(CREDENTIALS_VIEW, panel(activity));
    }

    @Test
    public void onboardFlagWithoutLandingPageShowsTheError() throws Exception {
        // String.replace changes every brace in CORP, so the IsOnboard flag is added at the start
        // of each JSON object in it. With no landing page in the file, the error panel shows the
        // no_networks text.
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP.replace("{", "{\"IsOnboard\": true, ")));
        assertEquals(ERROR_VIEW, panel(activity));
        assertEquals(activity.getString(R.string.no_networks), text(activity, R.id.error_text));
    }

    @Test
    public void emptyCredentialsWarnAndShowPasswordToggles() throws Exception {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP));
        EditText password = activity.findViewById(R.id.password);
        // A username with an empty password is rejected: the warning shows, the panel stays put
        // and no network suggestion is added.
        enterCredentials(activity, "alice", "");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.credentials_invalid_text).getVisibility());
        assertEquals(CREDENTIALS_VIEW, panel(activity));
        assertTrue(wifi().getNetworkSuggestions().isEmpty());

        // The first click clears the transformation so the password is shown, and a second click
        // puts a PasswordTransformationMethod back.
        activity.findViewById(R.id.show_password).performClick();
        assertNull(password.getTransformationMethod());
        activity.findViewById(R.id.show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void menuOpensTheOrganizationsPagesAboutAndCollectsLogs() throws Exception {
        Quick1XDroid activity = launch(configFile("Acme", "\"corp\"", CORP));
        Menu menu = new RoboMenu(activity);
        // The menu is created and then prepared, as the framework orders it, before the enabled
        // states are read.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // A link with no helpdesk or password reset address leaves both items disabled.
        assertFalse(menu.findItem(R.id.helpdesk).isEnabled());
        assertFalse(menu.findItem(R.id.password_reset).isEnabled());

        // This inline config adds helpdeskUrl to the organization. That enables the helpdesk item,
        // and selecting it opens the address as the next activity, while password reset stays
        // disabled.
        Quick1XDroid withHelpdesk = launch(link("{\"q1x.organization\": {\"name\": \"Acme\", \"helpdeskUrl\": \"https://help.example/\","
                + " \"q1x.networks\": [\"corp\"]}, " + CORP + "}"));
        menu = new RoboMenu(withHelpdesk);
        withHelpdesk.onCreateOptionsMenu(menu);
        withHelpdesk.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.helpdesk).isEnabled());
        assertFalse(menu.findItem(R.id.password_reset).isEnabled());
        withHelpdesk.onOptionsItemSelected(menu.findItem(R.id.helpdesk));
        assertEquals("https://help.example/", shadowOf(withHelpdesk).getNextStartedActivity().getDataString());

        withHelpdesk.onOptionsItemSelected(menu.findItem(R.id.about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // The about message ends with the version name, 1.0 here, which the log report also
        // carries as APP_VERSION_NAME.
        assertTrue(shadowOf(about).getMessage().toString().endsWith("1.0"));

        File log = logFile();
        // The old log is deleted so that awaitReport waits for the one this menu item writes.
        log.delete();
        withHelpdesk.onOptionsItemSelected(menu.findItem(R.id.collect_logs));
        assertEquals(activity.getString(R.string.log_toast_text), ShadowToast.getTextOfLatestToast());
        String report = awaitReport(log);
        assertTrue(report.contains("APP_VERSION_NAME=1.0\n"));
        assertTrue(report.contains("STACK_TRACE="));
    }

    /**
     * StoragePath is a private static of LogFileWriter, read by reflection. The report lands at
     * quickconnect/quickconnect_log.txt under it.
     */
    static File logFile() {
        return new File((String) ReflectionHelpers.getStaticField(LogFileWriter.class, "StoragePath"), "quickconnect/quickconnect_log.txt");
    }

    static String awaitReport(File log) throws Exception {
        // Once the file exists, the 200 ms pause lets a report still being written finish before
        // it is read.
        await(100, "the log report", log::exists);
        Thread.sleep(200);
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void crashIsReportedWithToastAndLogFile() throws Exception {
        launch(null);
        File log = logFile();
        log.delete();

        // handleException passes the exception to ACRA as set up by the app, without any real
        // crash of the test.
        ErrorReporter.getInstance().handleException(new IllegalStateException("crash in a test"));

        String report = awaitReport(log);
        assertTrue(report.contains("java.lang.IllegalStateException: crash in a test"));
        // The crash toast is read only after idle(1).
        idle(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheCredentialsAndSuccessPanels() throws Exception {
        // Unlike launch, start returns the controller so the activity can be recreated. The
        // credentials panel reached by a single-network link must survive recreate.
        ActivityController<Quick1XDroid> controller = start(configFile("Acme", "\"corp\"", CORP));
        controller.recreate();
        idle(0);
        assertEquals(CREDENTIALS_VIEW, panel(controller.get()));
        assertEquals("Acme", text(controller.get(), R.id.customer_title_text));

        controller = start(configFile("Both", "\"corp\", \"guest\"", CORP, GUEST));
        // The second network opens the PSK panel. After recreation its configure button must still
        // lead to the connected panel.
        choose(controller.get(), 1);
        controller.recreate();
        idle(0);
        controller.get().findViewById(R.id.pskConfigureButton).performClick();
        // The connected panel is checked only after idle(2).
        idle(2);
        assertEquals(CONNECTED_VIEW, panel(controller.get()));

        controller = start(configFile("Guests", "\"guest\"", GUEST));
        controller.get().findViewById(R.id.pskConfigureButton).performClick();
        idle(2);
        assertEquals(CONNECTED_VIEW, panel(controller.get()));
        controller.recreate();
        idle(0);
        assertEquals(CONNECTED_VIEW, panel(controller.get()));
        assertEquals("Guests", text(controller.get(), R.id.customer_title_text));
        // The connected text must still name AcmeGuest, and the title Guests, after the success
        // panel is recreated.
        assertTrue(text(controller.get(), R.id.connected_text).contains("AcmeGuest"));
    }
}
