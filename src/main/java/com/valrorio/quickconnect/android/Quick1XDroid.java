/*
 * Runs a single-activity Wi-Fi provisioning flow that turns an organization configuration into
 * configured and connected networks. Once the permissions are held, it asks ConfigDownloader for a
 * configuration from the launch intent, then either lets the user pick an organization, network
 * and credentials, or posts to an onboarding server through DeviceCredentialTask to get device
 * credentials or a profile. The chosen network's JSON config, with credentials merged in, goes to
 * Quick1XConfigurator, which calls back through the ConfigDriver methods here to toggle Wi-Fi,
 * wait for a connection, unlock the keystore, launch intents and report the outcome. Progress is
 * held in mCurState and in a ViewFlipper whose child indices are the *_VIEW constants; state,
 * selections and credentials are saved to the Bundle and replayed by resumeFromSavedState. One
 * Handler carries every delay, poll and timeout, and onStop removes the ones kept in fields.
 */
package com.valrorio.quickconnect.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.KeyStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.acra.ErrorReporter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ConfigDriver for mConfigurator. Each driver call either acts at once or parks a
 * callback in a field, and a broadcast receiver, onActivityResult or afterPermissionGranted fires
 * that callback later.
 */
public class Quick1XDroid extends AppCompatActivity implements ConfigDriver {

    // Content views in ViewFlipper
    private static final int NOCONFIG_VIEW = 0;
    /**
     * Each value is a child index of mConfigViewFlipper, so the order of the flipper's children in
     * the main layout must match these numbers, or setDisplayedChild shows the wrong screen.
     */
    private static final int SELECTION_VIEW = 1;
    private static final int CREDENTIALS_VIEW = 2;
    private static final int PSK_CONNECT_VIEW = 3;
    private static final int CONNECTING_VIEW = 4;
    private static final int CONNECTED_VIEW = 5;
    private static final int RETRY_VIEW = 6;
    private static final int ERROR_VIEW = 7;

    private static final int REPROVISION_VIEW = 8;

    // Title views in ViewFlipper
    private static final int AVENDA_TITLE_VIEW = 0;
    /**
     * Child indices of mTitleViewFlipper; populateOrganizationInfo switches to the custom title
     * only when the organization has a logo file.
     */
    private static final int CUSTOM_TITLE_VIEW = 1;

    // Request codes for launched activities
    private static final int REQ_LAUNCH_ACTIVITY = 1;
    /**
     * Told apart in onActivityResult: REQ_LAUNCH_ACTIVITY answers the head of
     * mLaunchActivityCbStack, and REQ_WIFI_SETTINGS restarts configuring.
     */
    private static final int REQ_WIFI_SETTINGS = 2;

    // Activity states
    private enum State {STARTUP, NOCONFIG, CFGDOWNLOADED, DOWNLOADINGCONFIG, ORGSELECT, NETWORKSELECT, CREDENTIALS, DOWNLOADINGDEVCREDS, CONFIGURING, UNLOCKING, SUCCESS, ERROR, RETRY, REPROVISION}

    private static final String TAG = "Quick1X";

    /**
     * Network row currently being configured; its config field is a JSON string read by the
     * configure methods. populateFromCursor overwrites this object's fields in place rather than
     * replacing the object.
     */
    private Quick1XDbAdapter.DBObject mSelectedNetwork = new Quick1XDbAdapter.DBObject();
    /**
     * An empty string means not configured: onPrepareOptionsMenu enables the matching menu item
     * only for a non-empty value, and populateOrganizationInfo sets these only when its config has
     * the key.
     */
    private String mHelpDeskUrl = "";
    private String mPasswordResetUrl = "";
    private Quick1XDbAdapter.DBObject mSelectedOrg = new Quick1XDbAdapter.DBObject();
    /**
     * Cursor over the selected organization's networks. In onboard mode configuredCb walks it one
     * row per configured network, and onStop and onStart save and reapply its position through the
     * default SharedPreferences so the walk resumes at the same row.
     */
    private Cursor mNetworksCursor;
    /**
     * Backs the organization list; the item click listener moves it to the tapped row before
     * populateFromCursor reads that row.
     */
    private Cursor mOrgCursor;
    /**
     * Opened in onCreate; every organization and network lookup in this class goes through it.
     */
    private Quick1XDbAdapter mDbHelper;

    /**
     * Built in onCreate; afterPermissionGranted reads the org name, mode, OTP and onboarding URL
     * from it.
     */
    private ConfigDownloader mCfgDownloader = null;
    /**
     * SSID of the network most recently configured with updateSsid set; summaryAndExit prefers it
     * over the selected network's SSID, and configuredCb connects to it once the walk ends.
     */
    private String mSSID;
    // Various peripheral interfaces
    private WifiManager mWifiManager = null;
    /**
     * Receives network parameters and start requests from the configure methods, and reports back
     * through the ConfigDriver methods of this class.
     */
    private Quick1XConfigurator mConfigurator = null;
    /**
     * Chosen once by setCertificateInstaller and handed to the configurator through
     * getCertificateInstaller.
     */
    private CertificateInstaller mCertInstaller = null;
    /**
     * This holds "standalone" or "onboard" and is compared with equals, so it must be set by
     * afterPermissionGranted, or restored with the saved state, before any network is selected.
     */
    private String qcMode = null;

    // Activity scheduler
    private Handler mScheduler = new Handler();

    /**
     * Switches between the content screens by the *_VIEW indices; each screen method sets the
     * child and wires that screen's buttons.
     */
    private ViewFlipper mConfigViewFlipper;
    private ViewFlipper mTitleViewFlipper;

    /**
     * Current device credential download; onSaveInstanceState cancels and drops it if it is still
     * running.
     */
    private DeviceCredentialTask mDownloadTask = null;
    /**
     * Polls mDownloadTask once a second. While set, onRestart reposts it and onStop removes it
     * from the Handler.
     */
    private Runnable mDownloadMonitorTask = null;
    /**
     * Connect timeout armed by startConfigurationConnectTimeout; checkConnection and
     * cancelConnectTimeout reset it to null.
     */
    private Runnable mMonitorTask = null;

    // Wifi manager runnable tasks
    private Runnable mEnableWifiCbTask = null;
    /**
     * Delayed runnables that fire the parked Wi-Fi enable and disable callbacks, kept in fields so
     * onStop can remove them.
     */
    private Runnable mDisableWifiCbTask = null;

    /**
     * Created and registered on the application context in onStart and unregistered in onStop, so
     * the two methods must stay paired.
     */
    private BroadcastReceiver mWifiStateChangeRcvr = null;
    private BroadcastReceiver mNetworkStateChangeRcvr = null;

    /**
     * Decides what resumeFromSavedState rebuilds and which branch the download monitor takes; only
     * STARTUP makes afterPermissionGranted fetch the configuration.
     */
    private State mCurState = State.STARTUP;

    // User credentials entered in the UI
    private String mUsername = null;
    /**
     * Typed on the credentials screen; kept in memory and in the saved Bundle so a recreated
     * activity can configure again or restart the download with them.
     */
    private String mPassword = null;

    // Device credentials
    private String mDevUsername = null;
    /**
     * Device credentials from the onboarding server or, in onboard mode, from each network's own
     * config; they are passed to the configurator in place of the user's.
     */
    private String mDevPassword = null;
    /**
     * A Boolean rather than a boolean so null can mean no certificate result yet; it is saved as
     * its string form and parsed back with Boolean.valueOf.
     */
    private Boolean mDevCertRcvd = null;
    /**
     * Landing page of the last network found by checkIsOnboard to carry an IsOnboard key;
     * reprovision opens it.
     */
    private String storedOnboardUrl = "";
    /**
     * Completion callback for every configuration run. moveToNext runs before the mode test, so
     * the cursor advances in standalone mode too. In onboard mode each further row is configured
     * with updateSsid false, so mSSID keeps the first network's SSID; when the rows run out, or in
     * standalone mode, the configurator connects to mSSID.
     */
    private ResultCallback configuredCb = new ResultCallback() {
        @Override
        public void processResult(Object arg) {
            if (mNetworksCursor.moveToNext() && qcMode.equals("onboard")) {
                getNextNetworkToConfigure(false);
            } else {
                mConfigurator.connectToConfiguredNetwork(mSSID);
            }
        }
    };

    private static final String SHARED_PREFS = "shared_preferences";
    /**
     * A key in the default SharedPreferences, not in the Bundle; it survives the activity being
     * stopped.
     */
    private static final String KEY_CURSOR_POSITION = "cursor_position";

    /**
     * Bundle keys written by onSaveInstanceState and read by restoreSavedInstanceState. Optional
     * entries are written only when non-null, and the reader tests containsKey for each.
     */
    private static final String KEY_STATE = "state";
    private static final String KEY_ORGNAME = "orgname";
    private static final String KEY_NWID = "nwid";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DEVUSERNAME = "dev_username";
    private static final String KEY_DEVPASSWORD = "dev_password";
    private static final String KEY_DEVCERTIFICATE = "dev_certificate";
    private static final String KEY_QCMODE = "qc_mode";

    // Various other interfaces
    private ArrayList<Pair<Intent, ResultCallback>> mLaunchActivityCbStack = new ArrayList<Pair<Intent, ResultCallback>>();
    /**
     * Set when the head intent could not be started; onActivityResult reads it and clears it after
     * answering.
     */
    private Exception mLaunchActivityException = null;
    /**
     * Queried only by isKeyStoreUnlocked.
     */
    private KeyStore mKeyStore = KeyStore.getInstance();

    // Callbacks for asynchronous task execution
    private ResultCallback mUnlockKeyStoreCb = null;
    /**
     * Each holds one callback parked by the configurator until checkWifiEnabledState sees the
     * matching Wi-Fi state.
     */
    private ResultCallback mEnableWifiCb = null;
    private ResultCallback mDisableWifiCb = null;
    /**
     * Fired by checkWifiConnectivity when a network state broadcast reports CONNECTED.
     */
    private ResultCallback mNetworkConnectCb = null;

    // Dialog resources
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_INFO = 1;
    /**
     * Read when onCreateDialog builds DIALOG_INFO; showInfoDialog sets both fields before showing
     * it.
     */
    private String mInfoDialogMsg = "";
    private ResultCallback mInfoDialogCb = null;
    private ScrollView mStatusScroll;

    /**
     * Used by the phone state request in DeviceCredentialTask; onRequestPermissionsResult has no
     * case for this code, so that answer is not acted on.
     */
    public static final int READ_PHONE_STATE_REQUEST_CODE = 123;

    /**
     * Collects the permissions from the four checks that are not yet granted and, if any are
     * missing, shows one rationale dialog that asks for them together. When all are granted it
     * does nothing. onCreate calls it, and onResume calls it again while any of the three
     * permissions it checks is still missing.
     */
    public void askRuntimePermissions() {

        Logging.d(TAG, "Checking if we need permissions");
        ArrayList<String> neededPermissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Logging.d(TAG, "We don't have write external storage permission");
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Logging.d(TAG, "We don't have read external storage");
            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logging.d(TAG, "We don't have read phone state permission");
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logging.d(TAG, "We don't have gps location for getting ssid of wifi(confirmation)");
            neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Loaded whether or not anything is missing; only the size check decides if the dialog
        // appears.
        String str = getResources().getString(R.string.permission_alert_text);
        if (neededPermissions.size() > 0) {
            Logging.d(TAG, "Showing explanation for the required permissions to the user");
            showAlertForPermissions(this,neededPermissions,str);
        }
    }

    /**
     * Request code for the combined request; onRequestPermissionsResult handles only this code.
     */
    private static final int ASK_ALL_REQUIRED_PERMISSIONS = 1; // Id to identify request for all permissions

    // Method to ask permissions to use
    public void showAlertForPermissions(final Activity activity, final ArrayList<String> neededPermissions, final String rationale){
        // The dialog is not cancelable, so Continue is the only way out; it dismisses the dialog
        // and sends the whole list as one request, whose answer arrives in
        // onRequestPermissionsResult.
        AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();

        alertDialog.setTitle("QuickConnect");
        alertDialog.setMessage(rationale);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Continue", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Logging.d(TAG, "We need some permissions, thus asking for permissions");
                // The request goes through the activity passed in, while the dialog itself is
                // built on this activity.
                ActivityCompat.requestPermissions(activity,
                        neededPermissions.toArray(new String[neededPermissions.size()]),
                        ASK_ALL_REQUIRED_PERMISSIONS);
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds the long-lived helpers in a fixed order: the database is opened before the downloader
     * gets it, and ConfigParams.PATH is set before any organization file path, such as the logo
     * path in populateOrganizationInfo, is built from it. The configuration itself is fetched
     * later, in afterPermissionGranted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May show the permission dialog; it runs before setContentView and needs no view from the
        // layout.
        askRuntimePermissions();

        // Load UI
        setContentView(R.layout.main);
        mConfigViewFlipper = findViewById(R.id.configview_flip);
        mTitleViewFlipper = findViewById(R.id.titleview_flip);

        // Initialize DB
        Logging.i(TAG, "Opening database");
        // open must come before any fetch; the helper is used by the downloader and every
        // selection step.
        mDbHelper = new Quick1XDbAdapter(this);
        mDbHelper.open();

        // Store configuration data in the application data directory
        ConfigParams.PATH = getApplicationInfo().dataDir + "/";
        // Given the application context rather than the activity.
        mCfgDownloader = new ConfigDownloader(mDbHelper, getApplicationContext());

        // Initialize wireless network interface
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Initialize configurator
        mConfigurator = new Quick1XConfigurator(mWifiManager, this);

        // Initialize certificate installer
        setCertificateInstaller();

        // A recreated activity replays its saved state here, before onResume. Unless that state
        // maps back to STARTUP, afterPermissionGranted then skips the configuration fetch.
        if (savedInstanceState != null) {
            Logging.d(TAG, "Got bundle from last instance");
            // Restore the state by parsing the bundle
            this.restoreSavedInstanceState(savedInstanceState);
        }
    }

    /**
     * Picks the installer by Build.MANUFACTURER, compared ignoring case with the single value
     * tested; every other device gets AndroidCertInstaller.
     */
    private void setCertificateInstaller() {
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
            Logging.d(TAG, "Device management support available. Using device management certificate installer");
            mCertInstaller = new EDMCertInstaller(this, this);
            return;
        }
        Logging.d(TAG, "Device management support not available. Using default certificate installer");
        mCertInstaller = new AndroidCertInstaller(this);
    }


    /**
     * Runs on every return to the foreground, so afterPermissionGranted must bear repeating: its
     * configuration fetch is guarded by STARTUP and its keystore check only fires a parked
     * callback. This is how a return from unlocking the keystore resumes configuring.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logging.d(TAG, "Received onresume, state " + mCurState);
        // Only these three are tested; write access is requested in askRuntimePermissions but not
        // needed to proceed here.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
            afterPermissionGranted();
        }
        else{
            askRuntimePermissions();
        }
    }

    /**
     * Only grantResults[0], the first permission in the request, decides; an empty array from a
     * cancelled request counts as refusal and shows a toast. Results for other request codes fall
     * through the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The grant lets the flow start at once rather than waiting for the next onResume.
            case ASK_ALL_REQUIRED_PERMISSIONS: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterPermissionGranted();

                } else {
                    Log.d(TAG,"Permissions not granted");
                    Toast.makeText(this,"App requires permissions to provision the device",Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    /**
     * Starts the flow on the first call after permissions are granted, then on every call resumes
     * a configuration paused for keystore unlocking. Any exception during the start shows the
     * error screen and skips the keystore step.
     */
    private void afterPermissionGranted(){
        if (mCurState == State.STARTUP) {
            // The app just started.
            try {
                // Get the org configuration
                String orgName = mCfgDownloader.getNetworkConfig(getIntent());
                qcMode = mCfgDownloader.getQcMode();

                // getNetworkConfig gives the organization name for the configuration it obtained
                // from the launch intent, which is then read back from the database; null means no
                // such configuration, so the flow falls back to organizations already stored or to
                // the no-config screen.
                if (orgName != null) {
                    Logging.d(TAG, "Successfully downloaded config");
                    mSelectedOrg = mDbHelper.getOrganization(orgName);
                    // Parse organization info
                    populateOrganizationInfo();
                    Logging.d(TAG, "QuickConnect mode is" + qcMode);
                    // Standalone mode goes straight to network selection. Any other mode value
                    // starts the onboarding download with the downloader's OTP and null user
                    // credentials.
                    if (qcMode.equals("standalone")) {
                        // Config successfully downloaded, get networks
                        selectNetwork();
                        mCurState = State.CFGDOWNLOADED;
                    } else {
                        // Set before the download starts, because DOWNLOADINGCONFIG tells the
                        // download monitor to configure every network of the organization when the
                        // task ends.
                        mCurState = State.DOWNLOADINGCONFIG;
                        String otp = mCfgDownloader.getOTP();
                        downloadDeviceCredentials(mCfgDownloader.getOnboardNetworkUrl(), null, null, false, otp);
                    }
                } else {
                    // A failed or absent download with stored organizations still lets the user
                    // choose one of them.
                    if (mDbHelper.isOrgConfigPresent()) {
                        // Config file not downloaded properly for this usage,
                        // but there is a previous org config in the database
                        Logging.d(TAG, "Selecting organizations from config present");
                        mCurState = State.ORGSELECT;
                        selectOrganization();
                    } else {
                        // No saved configs or URI, display error and exit
                        Logging.d(TAG, "No saved network configuration present");
                        mCurState = State.NOCONFIG;
                        configNotPresent();
                    }
                }
            } catch (Exception e) {
                Logging.e(TAG, "Error in initializing config", e);
                errorExit();
                return;
            }
        }

        // The parked callback fires once and is cleared, and the state returns to CONFIGURING.
        // While the keystore stays locked nothing changes, and the next onResume checks again.
        if (mCurState == State.UNLOCKING && mUnlockKeyStoreCb != null) {
            if (isKeyStoreUnlocked()) {
                Logging.d(TAG, "Keystore is unlocked, invoking callback");
                mUnlockKeyStoreCb.processResult(null);
                mUnlockKeyStoreCb = null;

                // Resuming configuration
                mCurState = State.CONFIGURING;
            } else {
                Logging.d(TAG, "Keystore is not unlocked");
            }
        }


    }
    /**
     * Registers receivers first so Wi-Fi broadcasts are seen while visible. The saved cursor
     * position is reapplied; the default -1 puts the cursor before the first row, where a fresh
     * cursor starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logging.d(TAG, "Quick1X onStart");
        Logging.i(TAG, "Registering broadcast receiver");
        registerBroadcastReceivers();
        if (mNetworksCursor != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int cursorPos = settings.getInt(KEY_CURSOR_POSITION, -1);
            mNetworksCursor.moveToPosition(cursorPos);
        }
    }

    /**
     * Reposts the monitors that onStop removed. The credential poll restarts after one second; the
     * connect timeout restarts with 50 seconds from now, not its original 180 seconds.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logging.d(TAG, "Quick1X onRestart");
        if (mDownloadMonitorTask != null) {
            Logging.d(TAG, "Restarting device credential download monitor task");
            mScheduler.postDelayed(mDownloadMonitorTask, 1000);
        }
        if (mMonitorTask != null) {
            Logging.d(TAG, "Resatrting monitor task");
            mScheduler.postDelayed(mMonitorTask, 50000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging.d(TAG, "Quick1X onPause");
    }

    /**
     * Undoes onStart and removes the Handler tasks held in fields. The fields themselves stay set,
     * which is what lets onRestart repost the monitors. Runnables posted through runDelayed,
     * disableWifi or getCredentialsForSelectedNetwork are not kept in fields and are not removed
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Logging.d(TAG, "Quick1X onStop");

        // Unregister network state change receiver
        if (mNetworkStateChangeRcvr != null) {
            Logging.d(TAG, "Unregistering networkStateChangeRcvr");
            getApplicationContext().unregisterReceiver(mNetworkStateChangeRcvr);
        }

        // Unregister wifi state change receiver
        if (mWifiStateChangeRcvr != null) {
            Logging.d(TAG, "Unregistering wifiStateChangeRcvr");
            getApplicationContext().unregisterReceiver(mWifiStateChangeRcvr);
        }

        // removeCallbacks takes out every pending post of that runnable, so a reschedule from the
        // poll itself is removed too.
        if (mDownloadMonitorTask != null) {
            Logging.d(TAG, "Removing device credential download monitor task");
            mScheduler.removeCallbacks(mDownloadMonitorTask);
        }

        if (mMonitorTask != null) {
            Logging.d(TAG, "Removing monitor task");
            mScheduler.removeCallbacks(mMonitorTask);
        }

        // Remove the enable wifi callback
        if (mEnableWifiCbTask != null) {
            Logging.d(TAG, "Removing enable wifi task");
            mScheduler.removeCallbacks(mEnableWifiCbTask);
        }

        // Remove the disable wifi callback
        if (mDisableWifiCbTask != null) {
            Logging.d(TAG, "Removing disable wifi task");
            mScheduler.removeCallbacks(mDisableWifiCbTask);
        }

        // The position is saved with commit, which writes before returning, so onStart can read it
        // even if the process is kept.
        if (mNetworksCursor != null) {
            Logging.d(TAG, "Saving Network Cusor Position");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_CURSOR_POSITION, mNetworksCursor.getPosition());
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logging.d(TAG, "Quick1X onDestroy");
    }

    /**
     * Saves enough to rebuild the current screen: the state, the mode, the organization by name,
     * the network by row id and any credentials. A running download is cancelled because its
     * results would reach this instance; the restore path starts it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logging.d(TAG, "Quick1X onSaveInstanceState");
        // Stored as the enum constant's name through string concatenation;
        // restoreSavedInstanceState matches that name back.
        outState.putString(KEY_STATE, "" + mCurState);
        // The mode is kept too: the restored screens compare it as afterPermissionGranted left it.
        outState.putString(KEY_QCMODE, qcMode);
        if (mSelectedOrg != null) {
            outState.putString(KEY_ORGNAME, mSelectedOrg.name);
        }
        if (mSelectedNetwork != null) {
            outState.putLong(KEY_NWID, mSelectedNetwork.id);
        }
        if (mUsername != null) {
            outState.putString(KEY_USERNAME, mUsername);
        }
        if (mPassword != null) {
            outState.putString(KEY_PASSWORD, mPassword);
        }
        if (mDevUsername != null) {
            outState.putString(KEY_DEVUSERNAME, mDevUsername);
        }
        if (mDevPassword != null) {
            outState.putString(KEY_DEVPASSWORD, mDevPassword);
        }
        if (mDevCertRcvd != null) {
            outState.putString(KEY_DEVCERTIFICATE, mDevCertRcvd.toString());
        }

        // A finished task is left alone, since its results have already been copied by
        // onPostExecute.
        if (mDownloadTask != null) {
            if (mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                mDownloadTask.cancel(true);
                mDownloadTask = null;
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Turns the Bundle back into a SavedState and replays it. Each saved name maps to its own enum
     * value, except DOWNLOADINGCONFIG, which maps to STARTUP. Organization and network are
     * reloaded from the database by name and row id, so their configs come from the database, not
     * the Bundle.
     */
    public void restoreSavedInstanceState(Bundle inState) {
        SavedState savedState = new SavedState();
        final String state = inState.getString(KEY_STATE);
        if (state.equals(State.STARTUP + "")) {
            savedState.state = State.STARTUP;
        }
        if (state.equals(State.NOCONFIG + "")) {
            savedState.state = State.NOCONFIG;
        }
        if (state.equals(State.CFGDOWNLOADED + "")) {
            savedState.state = State.CFGDOWNLOADED;
        }
        if (state.equals(State.DOWNLOADINGCONFIG + "")) {
            // The config download was cancelled with the instance; it starts over from the link.
            savedState.state = State.STARTUP;
        }
        if (state.equals(State.ORGSELECT + "")) {
            savedState.state = State.ORGSELECT;
        }
        if (state.equals(State.NETWORKSELECT + "")) {
            savedState.state = State.NETWORKSELECT;
        }
        if (state.equals(State.CREDENTIALS + "")) {
            savedState.state = State.CREDENTIALS;
        }
        if (state.equals(State.DOWNLOADINGDEVCREDS + "")) {
            savedState.state = State.DOWNLOADINGDEVCREDS;
        }
        if (state.equals(State.CONFIGURING + "")) {
            savedState.state = State.CONFIGURING;
        }
        if (state.equals(State.UNLOCKING + "")) {
            savedState.state = State.UNLOCKING;
        }
        if (state.equals(State.SUCCESS + "")) {
            savedState.state = State.SUCCESS;
        }
        if (state.equals(State.ERROR + "")) {
            savedState.state = State.ERROR;
        }
        if (state.equals(State.RETRY + "")) {
            savedState.state = State.RETRY;
        }
        // Keys absent from the Bundle leave the matching SavedState field null, which
        // resumeFromSavedState treats as not available.
        if (inState.containsKey(KEY_ORGNAME)) {
            savedState.org = mDbHelper.getOrganization(inState.getString(KEY_ORGNAME));
        }
        if (inState.containsKey(KEY_NWID)) {
            savedState.network = mDbHelper.getNetwork(inState.getLong(KEY_NWID));
        }
        if (inState.containsKey(KEY_USERNAME)) {
            savedState.username = inState.getString(KEY_USERNAME);
        }
        if (inState.containsKey(KEY_PASSWORD)) {
            savedState.password = inState.getString(KEY_PASSWORD);
        }
        if (inState.containsKey(KEY_DEVUSERNAME)) {
            savedState.devUsername = inState.getString(KEY_DEVUSERNAME);
        }
        if (inState.containsKey(KEY_DEVPASSWORD)) {
            savedState.devPassword = inState.getString(KEY_DEVPASSWORD);
        }
        if (inState.containsKey(KEY_DEVCERTIFICATE)) {
            savedState.devCertRcvd = Boolean.valueOf(inState.getString(KEY_DEVCERTIFICATE));
        }

        // Assigned whether or not the key was saved; Bundle.getString gives null for an absent
        // key.
        qcMode = inState.getString(KEY_QCMODE);
        resumeFromSavedState(savedState);
    }

    /**
     * Sets mCurState first, then rebuilds the screen for it. Mid-flow states reload the
     * organization, its networks cursor and the selected network, read the onboarding URL and
     * certificate validation flag from the network config, then branch again on the state.
     * CFGDOWNLOADED and NETWORKSELECT redo network selection, ORGSELECT shows the organization
     * list, and STARTUP has no case, being left to afterPermissionGranted.
     */
    private void resumeFromSavedState(SavedState savedState) {
        Logging.d(TAG, "Resuming using saved state");
        mCurState = savedState.state;
        switch (savedState.state) {
            case UNLOCKING:
            case CREDENTIALS:
            case DOWNLOADINGDEVCREDS:
            case CONFIGURING:
            case SUCCESS:
            case RETRY:
                // Restore org and network info, with the networks cursor that configuredCb walks;
                // onStart moves it back to its saved position.
                mSelectedOrg = savedState.org;
                populateOrganizationInfo();
                mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
                startManagingCursor(mNetworksCursor);
                mSelectedNetwork = savedState.network;
                // A network config that fails to parse leaves mdpsUrl null and the flag false; the
                // inner switch decides what that means for each state.
                String mdpsUrl = null;
                Boolean validateMdpsCertificate = false;
                try {
                    JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
                    if (cfgJson.has("mdps_url")) {
                        mdpsUrl = cfgJson.getString("mdps_url");
                    }
                    if (cfgJson.has("validate_server_certificate")) {
                        validateMdpsCertificate = cfgJson.getBoolean("validate_server_certificate");
                    }
                } catch (JSONException e) {
                    Logging.e(TAG, "Exception in parsing network config ", e);
                }
                switch (savedState.state) {
                    case CREDENTIALS:
                        Logging.d(TAG, "Moving to credential selection");
                        getCredentialsForSelectedNetwork();
                        break;
                    case SUCCESS:
                        Logging.d(TAG, "Moving to success screen");
                        summaryAndExit();
                        break;
                    case CONFIGURING:
                    case UNLOCKING:
                        Logging.d(TAG, "Moving to configuring screen");
                        // Saved device credentials mean the flow had got past the onboarding
                        // download, so configuring reruns with them and configuredCb after mSSID
                        // is reparsed from the network config.
                        if (savedState.devUsername != null && savedState.devPassword != null) {
                            try {
                                JSONObject networkConfig = new JSONObject(mSelectedNetwork.config);
                                mSSID = networkConfig.getString("network.ssid.name");
                            } catch (JSONException e) {
                                Logging.e(TAG, "Exception in parsing network config ", e);
                            }
                            configureSelectedNetwork(savedState.devUsername, savedState.devPassword, savedState.devCertRcvd, true, configuredCb);
                        } else {
                            // Without device credentials, a network that names an onboarding
                            // server cannot be configured from the user's credentials alone, so
                            // this case shows the error screen.
                            if (mdpsUrl != null) {
                                Logging.e(TAG, "Internal Error! Onboard server URL configured - " + mdpsUrl);
                                errorExit();
                                break;
                            }
                            configureSelectedNetwork(savedState.username, savedState.password);
                        }
                        break;
                    case DOWNLOADINGDEVCREDS:
                        Logging.d(TAG, "Downloading device credentials");
                        // The download can only be restarted when the network config names the
                        // onboarding server.
                        if (mdpsUrl == null) {
                            Logging.e(TAG, "Internal Error! Onboard server URL not configured - " + mdpsUrl);
                            errorExit();
                            break;
                        }
                        // The user's own credentials are sent again, as when the download started.
                        downloadDeviceCredentials(mdpsUrl, savedState.username, savedState.password, validateMdpsCertificate, savedState.otp);
                        break;
                    case RETRY:
                        Logging.d(TAG, "Moving to retry screen");
                        retryConnecting();
                        break;
                }
                break;
            case NOCONFIG:
                Logging.d(TAG, "No saved network configuration present");
                configNotPresent();
                break;
            case CFGDOWNLOADED:
            case NETWORKSELECT:
                Logging.d(TAG, "Populating org info and selecting network");
                mSelectedOrg = savedState.org;
                populateOrganizationInfo();
                selectNetwork();
                break;
            case ORGSELECT:
                Logging.d(TAG, "Selecting organizations from config present");
                selectOrganization();
                break;
            case ERROR:
                Logging.d(TAG, "Moving to error screen");
                errorExit();
                break;
        }
    }

    // Register the network state change receiver
    private void registerBroadcastReceivers() {
        // Builds fresh receivers on each call and keeps them in fields, so onStop unregisters
        // exactly the pair registered by the latest onStart.
        Context ctx = getApplicationContext();

        mNetworkStateChangeRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                checkWifiConnectivity(intent);
            }
        };
        ctx.registerReceiver(mNetworkStateChangeRcvr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        mWifiStateChangeRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                checkWifiEnabledState(intent);
            }
        };
        ctx.registerReceiver(mWifiStateChangeRcvr, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * All three RootDetector tests run, with no early stop, and the device counts as rooted if any
     * one of them reports true.
     */
    private boolean checkIfDeviceIsRooted() {
        RootDetector rootDetector = new RootDetector();
        boolean test1 = rootDetector.rootDetectTest1();
        boolean test2 = rootDetector.rootDetectTest2();
        boolean test3 = rootDetector.rootDetectTest3();
        return (test1 || test2 || test3);
    }

    /**
     * Shows the error screen with only the generic error text.
     */
    private void errorExit() {
        errorExitWithMessage(R.string.error_text, null);
    }

    /**
     * Sets ERROR so a recreated activity comes back to this screen. With a message, the resource
     * text and the message are joined directly, for example the error text followed by the
     * server's reply kept by DeviceCredentialTask; the Exit button only finishes.
     */
    private void errorExitWithMessage(int resId, String message) {
        Logging.d(TAG, "Displaying error screen");
        mCurState = State.ERROR;

        mConfigViewFlipper.setDisplayedChild(ERROR_VIEW);

        if (message == null) {
            ((TextView) findViewById(R.id.error_text)).setText(resId);
        } else {
            ((TextView) findViewById(R.id.error_text)).setText(getResources().getText(resId) + message);
        }

        // The listener is reattached on every call, replacing the one set before.
        findViewById(R.id.errorExitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Received error exit button click, finishing");

                finish();
            }
        });
    }

    /**
     * Shown when there is neither a downloaded nor a stored configuration. Exit opens the
     * provisioning page in a viewer and finishes the activity.
     */
    private void configNotPresent() {
        Logging.d(TAG, "Displaying information screen");
        mConfigViewFlipper.setDisplayedChild(NOCONFIG_VIEW);
        // A random number from 0 to 99999 forms the whole query string of the page address.
        findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Received exit button click, finishing");
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://provisioning.example/?" + Integer.toString(new Random().nextInt(100000))));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Relies on checkIsOnboard having set storedOnboardUrl; the activity finishes straight after
     * handing the URL to a viewer.
     */
    private void reprovision() {
        Logging.d(TAG, "Redirecting to Landing Page Url" + storedOnboardUrl);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(storedOnboardUrl));
        startActivity(intent);
        finish();
    }

    /**
     * Part of ConfigDriver: tells the user how to remove the given network by hand. The dialog
     * cannot be cancelled, so its one button into Wi-Fi settings is the way forward.
     */
    @Override
    public void raiseAlertToForgetNetwork(String ssid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QuickConnect");
        builder.setMessage(Html.fromHtml(
                "This application does not have permission to change your existing Wi-Fi settings.<br/><br/>" +
                        "1. Tap the <b>Wi-Fi Settings</b> button.<br/><br/>" +
                        "2. Long press the " + ssid + " network and tap <b>Forget network</b>.<br/><br/>" +
                        "3. Tap the back button to return here."))
                .setCancelable(false)
                .setPositiveButton("Wi-Fi Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        // When the user comes back from Wi-Fi settings, onActivityResult restarts
                        // configuring, whatever the result code.
                        startActivityForResult(intent, REQ_WIFI_SETTINGS);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Scans every network of every organization in the database, not only the selected one. It
     * returns true if any config has an IsOnboard key, whatever its value, and leaves
     * storedOnboardUrl at the LandingPage of the last such network. A config that is not JSON, or
     * an IsOnboard network without LandingPage, throws JSONException to the caller.
     */
    private boolean checkIsOnboard() throws JSONException {
        Cursor orgsCursor = mDbHelper.fetchAllOrganizations();
        Quick1XDbAdapter.DBObject org = new Quick1XDbAdapter.DBObject();
        // Both loops walk their cursor over the rows it has, so an organization without networks
        // is passed over.
        boolean isOnboard = false;
        // Both DBObjects are reused across rows, since populateFromCursor overwrites all three
        // fields each time.
        while (orgsCursor.moveToNext()) {
            populateFromCursor(orgsCursor, org);
            Cursor networksCursor = mDbHelper.fetchAllNetworksForOrganization(org.id);
            Quick1XDbAdapter.DBObject network = new Quick1XDbAdapter.DBObject();
            while (networksCursor.moveToNext()) {
                populateFromCursor(networksCursor, network);
                JSONObject cfgJson = new JSONObject(network.config);
                if (cfgJson.has("IsOnboard")) {
                    isOnboard = true;
                    storedOnboardUrl = cfgJson.getString("LandingPage");
                }

            }
            networksCursor.close();
        }
        orgsCursor.close();
        return isOnboard;
    }

    /**
     * Always shows the list, even for a single organization, because autoSelect is false. Choosing
     * one loads its info and moves on to network selection.
     */
    private void selectOrganization() {
        Logging.d(TAG, "Selecting organization");
        mOrgCursor = mDbHelper.fetchAllOrganizations();
        startManagingCursor(mOrgCursor);
        mConfigViewFlipper.setDisplayedChild(SELECTION_VIEW);

        Runnable action = new Runnable() {
            @Override
            public void run() {
                populateFromCursor(mOrgCursor, mSelectedOrg);
                Logging.d(TAG, "Selected organization " + mSelectedOrg.name);
                populateOrganizationInfo();
                mCurState = State.NETWORKSELECT;

                selectNetwork();
            }
        };
        selectFromList(mOrgCursor, action, false);
    }

    /**
     * A config without the keys, or one that is not JSON, leaves the URLs as they were. The logo
     * is read from PATH followed by the organization name and logo.bin; without it the title view
     * is not switched, but the name text is set either way.
     */
    private void populateOrganizationInfo() {
        try {
            JSONObject cfgJson = new JSONObject(mSelectedOrg.config);
            if (cfgJson.has("helpdeskUrl")) {
                mHelpDeskUrl = cfgJson.getString("helpdeskUrl");
            }
            if (cfgJson.has("passwordUrl")) {
                mPasswordResetUrl = cfgJson.getString("passwordUrl");
            }
        } catch (JSONException e) {
            Logging.d(TAG, "Organization does not have helpdesk/password reset URLs");
        }

        // Set logo
        File orgLogoFile = new File(ConfigParams.PATH + mSelectedOrg.name + "/logo.bin");
        // BitmapFactory.decodeFile gives null for a file it cannot decode, and that null is then
        // set as the image.
        if (orgLogoFile.exists()) {
            Logging.d(TAG, "Setting organization logo");
            Bitmap logo = BitmapFactory.decodeFile(orgLogoFile.getAbsolutePath());
            // Switch to organization logo title view
            mTitleViewFlipper.setDisplayedChild(CUSTOM_TITLE_VIEW);
            ((ImageView) findViewById(R.id.title_customerlogo)).setImageBitmap(logo);
        }

        // Set the organization name
        ((TextView) findViewById(R.id.customer_title_text)).setText(mSelectedOrg.name);
    }

    /**
     * Lists the organization's networks, choosing a single one without showing the list. The
     * chosen action checks for onboard-flagged networks across the database and hands off to
     * reprovision if any exist, then runs the root check, then lets the mode decide between asking
     * for credentials and configuring straight from the config.
     */
    private void selectNetwork() {
        Logging.d(TAG, "Selecting network");
        mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
        startManagingCursor(mNetworksCursor);

        // An organization with no network rows ends the flow here with its own message.
        if (mNetworksCursor.getCount() == 0) {
            Logging.e(TAG, "No networks defined for Android, exiting");
            errorExitWithMessage(R.string.no_networks, null);
        } else {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs before the chosen row is read, so any onboard network anywhere in
                        // the database short-circuits the choice.
                        if (checkIsOnboard()) {
                            reprovision();
                            return;

                        }
                    } catch (JSONException e) {
                        errorExitWithMessage(R.string.no_networks, null);
                        return;
                    }
                    populateFromCursor(mNetworksCursor, mSelectedNetwork);
                    Logging.d(TAG, "Selected network " + mSelectedNetwork.name);
                    JSONObject cfgJson = null;
                    try {
                        cfgJson = new JSONObject(mSelectedNetwork.config);
                        // The root check runs only when the flag is present and true; a device
                        // judged rooted stops here with its own message.
                        if (cfgJson.has("network.global.disallowrooteddevices")) {
                            boolean isDisallowRootedEnabled = cfgJson.getBoolean("network.global.disallowrooteddevices");
                            if (isDisallowRootedEnabled) {
                                boolean isDeviceRooted = checkIfDeviceIsRooted();
                                if (isDeviceRooted) {
                                    Logging.d(TAG, "Performed device root test, Result:This device is rooted");
                                    errorExitWithMessage(R.string.device_rooted, null);
                                    return;
                                } else {
                                    Logging.d(TAG, "Performed device root test, Result:This device is not rooted");
                                }
                            } else {
                                Logging.d(TAG, "Did not perform device root test, CFG_DISALLOWROOTED param not set in network config");
                            }
                        } else {
                            Logging.d(TAG, "Did not perform device root test, CFG_DISALLOWROOTED param not found in network config");
                        }
                    } catch (JSONException e) {
                        Logging.e(TAG, "Could not read CFG_DISALLOWROOTED param from network config", e);
                    }

                    // CREDENTIALS is set before the mode test; in onboard mode it is replaced by
                    // CONFIGURING once the identity, password and SSID are read from this
                    // network's config.
                    mCurState = State.CREDENTIALS;
                    if (qcMode.equals("standalone")) {
                        getCredentialsForSelectedNetwork();
                    } else if (qcMode.equals("onboard")) {
                        try {
                            mDevUsername = cfgJson.getString("authentication.dot1x.eap.identity");
                            mDevPassword = cfgJson.getString("authentication.dot1x.eap.password");

                            mSSID = cfgJson.getString("network.ssid.name");
                            mCurState = State.CONFIGURING;
                            configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd, true, configuredCb);
                        } catch (JSONException e) {
                            Logging.d(TAG, "Could not read device and password");
                            errorExitWithMessage(R.string.retry_connecting_text, null);
                        }

                    }
                }
            };
            selectFromList(mNetworksCursor, action, true);
        }
    }

    /**
     * With autoSelect and exactly one row, moves the cursor to that row and runs the action at
     * once, without showing the list. Otherwise binds the cursor's name column to the list rows
     * and runs the action after moving the cursor to the tapped position; the adapter reads this
     * same cursor, so list positions and cursor rows line up.
     */
    private void selectFromList(Cursor cursor, Runnable action, boolean autoSelect) {
        // If there is only a single item, automatically move to the next state
        if (cursor.getCount() == 1 && autoSelect == true) {
            Logging.d(TAG, "Selecting the only available item");
            cursor.moveToFirst();
            action.run();
        } else {
            String[] from = {Quick1XDbAdapter.KEY_NAME};
            int[] to = {R.id.list_item_name};
            SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.list_row, cursor, from, to);
            ListView list = findViewById(R.id.selection_list);
            list.setAdapter(cursorAdapter);
            // An anonymous listener given its cursor and action through set(), which returns the
            // listener so it can be built and stored in one expression.
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                Cursor cursor;
                Runnable nextAction;

                AdapterView.OnItemClickListener set(Cursor cursor, Runnable nextAction) {
                    this.cursor = cursor;
                    this.nextAction = nextAction;
                    return this;
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    cursor.moveToPosition(position);
                    nextAction.run();
                }
            }.set(cursor, action);
            list.setOnItemClickListener(listener);
            Logging.d(TAG, "Displaying selection screen");
            mConfigViewFlipper.setDisplayedChild(SELECTION_VIEW);
        }
    }

    /**
     * Copies id, name and config from the current row into obj in place; the cursor must already
     * sit on a valid row. Column indices are looked up on each call.
     */
    private void populateFromCursor(Cursor cursor, Quick1XDbAdapter.DBObject obj) {
        obj.id = cursor.getLong(cursor.getColumnIndex(Quick1XDbAdapter.KEY_ROWID));
        obj.name = cursor.getString(cursor.getColumnIndex(Quick1XDbAdapter.KEY_NAME));
        obj.config = cursor.getString(cursor.getColumnIndex(Quick1XDbAdapter.KEY_CONFIG));
    }

    /**
     * Posts a Wi-Fi enable 100 ms later with no callback, then branches on network.ssid.authtype:
     * only the exact value PSK gets the one-button screen, while a missing key or any other value
     * gets the username and password screen. A config that is not JSON ends on the error screen.
     */
    private void getCredentialsForSelectedNetwork() {
        // Enable wifi
        Runnable enableWifi = new Runnable() {
            @Override
            public void run() {
                Logging.d(TAG, "Enabling Wifi");
                mWifiManager.setWifiEnabled(true);
            }
        };
        mScheduler.postDelayed(enableWifi, 100);

        // If the credentials provided by this organization are PSK, don't ask for credentials
        try {
            // Read again on each call, so a retry sees the current config of the selected network.
            JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
            if (cfgJson.has("network.ssid.authtype") && cfgJson.getString("network.ssid.authtype").equals("PSK")) {
                Logging.d(TAG, "Network is configured for PSK");
                getPSKCredentialsForSelectedNetwork();
            } else {
                Logging.d(TAG, "Network is configured for Enterprise");
                getEnterpriseCredentialsForSelectedNetwork();
            }
        } catch (JSONException e) {
            Logging.e(TAG, "Could not get network authentication type", e);
            errorExit();
        }
    }

    /**
     * Shows the SSID in the screen text and configures with an empty username and password when
     * Connect is tapped; mCurState stays as the caller set it.
     */
    private void getPSKCredentialsForSelectedNetwork() {
        Logging.d(TAG, "Displaying PSK connect screen");
        mConfigViewFlipper.setDisplayedChild(PSK_CONNECT_VIEW);

        // The template's $1 placeholder is replaced with the SSID parsed from the selected
        // network's config.
        String template = getString(R.string.psk_connect_text);
        ((TextView) findViewById(R.id.psk_connect_text)).setText(template.replace("$1", ConfigParams.getSSID(mSelectedNetwork.config)));

        // The listener is replaced on each visit, so one tap starts one configuration.
        findViewById(R.id.pskConfigureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try to configure
                configureSelectedNetwork("", "");
            }
        });
    }

    /**
     * Shows the credentials screen and wires its two controls; nothing is sent until Configure is
     * tapped with both fields filled.
     */
    private void getEnterpriseCredentialsForSelectedNetwork() {
        Logging.d(TAG, "Displaying credentials screen");
        mConfigViewFlipper.setDisplayedChild(CREDENTIALS_VIEW);

        // A null transformation shows the password as plain text; unchecking puts masking back.
        findViewById(R.id.show_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText passwordView = findViewById(R.id.password);
                if (((CheckBox) v).isChecked()) {
                    passwordView.setTransformationMethod(null);
                } else {
                    passwordView.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        // Reads both fields on each tap, so edits after an earlier failed attempt are used.
        findViewById(R.id.credentialsConfigureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText usernameView = findViewById(R.id.username);
                EditText passwordView = findViewById(R.id.password);
                // Either field empty shows the warning and goes no further; the warning stays
                // visible on a later valid tap.
                if ((usernameView.getText().toString().equals("")) || (passwordView.getText().toString().equals(""))) {
                    findViewById(R.id.credentials_invalid_text).setVisibility(View.VISIBLE);
                } else {
                    mUsername = usernameView.getText().toString();
                    mPassword = passwordView.getText().toString();

                    // Without mdps_url the typed credentials configure the network directly; with
                    // it they authenticate to the onboarding server, and the OTP is empty on this
                    // path.
                    String mdpsUrl = null;
                    Boolean validateMdpsCertificate = false;
                    try {
                        JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
                        if (cfgJson.has("mdps_url")) {
                            mdpsUrl = cfgJson.getString("mdps_url");
                        }
                        if (cfgJson.has("validate_server_certificate")) {
                            validateMdpsCertificate = cfgJson.getBoolean("validate_server_certificate");
                        }
                    } catch (JSONException e) {
                        Logging.e(TAG, "Could not read MDPS configuration", e);
                    }
                    // The state set here tells the download monitor to configure only the selected
                    // network with the downloaded credentials.
                    if (mdpsUrl == null) {
                        Logging.d(TAG, "MDPS URL not configured");
                        mCurState = State.CONFIGURING;
                        configureSelectedNetwork(mUsername, mPassword);
                    } else {
                        Logging.d(TAG, "Onboard server URL configured - " + mdpsUrl + ". Launching thread to download device credentials");
                        mCurState = State.DOWNLOADINGDEVCREDS;
                        downloadDeviceCredentials(mdpsUrl, mUsername, mPassword, validateMdpsCertificate, "");
                    }
                }
            }
        });
    }

    /**
     * Reads the row the networks cursor is on, takes its identity, password and SSID, and starts
     * configuring it with configuredCb, which moves the cursor on when the run completes. Returns
     * that row's SSID, or null after a config missing any of the keys has sent the flow to the
     * error screen. With updateSsid true, mSSID becomes this row's SSID.
     */
    private String getNextNetworkToConfigure(boolean updateSsid) {
        try {
            populateFromCursor(mNetworksCursor, mSelectedNetwork);
            JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
            mDevUsername = cfgJson.getString("authentication.dot1x.eap.identity");
            mDevPassword = cfgJson.getString("authentication.dot1x.eap.password");
            String ssid = cfgJson.getString("network.ssid.name");
            mCurState = State.CONFIGURING;
            configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd, updateSsid, configuredCb);
            return ssid;
        } catch (JSONException e) {
            Logging.e(TAG, "Error Configuring networks with mutiple configuration" + e.getMessage());
            errorExitWithMessage(R.string.retry_connecting_text, null);
        }
        return null;
    }

    /**
     * Shows the connecting screen, starts DeviceCredentialTask and polls it every second on the
     * main Handler. Once the task has left RUNNING, the poll acts on mCurState: DOWNLOADINGCONFIG
     * configures every network of the organization from the first row, and DOWNLOADINGDEVCREDS
     * configures the selected network with the device credentials stored by onPostExecute. A
     * failed download has already set ERROR, which falls to the last branch and only logs.
     */
    private void downloadDeviceCredentials(String mdpsUrl, String username, String password, Boolean validateCertificate, String otp) {
        connecting();

        updateStatusMessage("Downloading network settings ...");

        // Execute async task to get device credentials from MDPS server
        mDownloadTask = new DeviceCredentialTask();
        Logging.d(TAG, "Starting device credential and config download task for onboard mode");
        // The argument order must match the arg[0]..arg[5] indices of doInBackground: org name,
        // URL, username, password, validate flag as "true"/"false" (not read there), and OTP.
        mDownloadTask.execute(mSelectedOrg.name, mdpsUrl, username, password, validateCertificate.toString(), otp);

        Logging.i(TAG, "Starting device credential download task monitor");
        // Both the poll and onPostExecute run on the main thread, so once the task's status leaves
        // RUNNING, onPostExecute has copied its results into the activity fields.
        mDownloadMonitorTask = new Runnable() {
            @Override
            public void run() {
                // Still running, so the check is posted again one second later.
                if (mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Logging.i(TAG, "Device credential download task is still running");
                    // Task is still running, reschedule another check
                    mScheduler.postDelayed(mDownloadMonitorTask, 1000);
                } else if (mCurState == State.DOWNLOADINGCONFIG) {
                    // Cleared so onRestart will not repost a finished poll.
                    Logging.i(TAG, "Device credential download task finished");
                    mDownloadMonitorTask = null;
                    Log.d(TAG, "Configuring mobile for all possible networks and connecting to first one");
                    mNetworksCursor = mDbHelper.fetchAllNetworksForOrganization(mSelectedOrg.id);
                    startManagingCursor(mNetworksCursor);
                    if (mNetworksCursor.getCount() == 0) {
                        Logging.e(TAG, "No networks defined for Android, exiting");
                        errorExitWithMessage(R.string.no_networks, null);
                    } else {
                        // Starts at the first row; configuredCb then moves forward one row per
                        // completed configuration.
                        mNetworksCursor.moveToFirst();
                        getNextNetworkToConfigure(true);
                    }
                } else if (mCurState == State.DOWNLOADINGDEVCREDS) {
                    Logging.i(TAG, "Device credential download task finished");
                    // Null device credentials here mean onPostExecute did not copy them, which it
                    // does only in standalone mode.
                    if (mDevUsername != null && mDevPassword != null) {
                        mCurState = State.CONFIGURING;
                        configureSelectedNetwork(mDevUsername, mDevPassword, mDevCertRcvd);
                    } else {
                        Logging.e(TAG, "Error downloading device credentials");
                    }
                } else {
                    Logging.e(TAG, "Error downloading device credentials");
                }
            }
        };
        mScheduler.postDelayed(mDownloadMonitorTask, 1000);
    }

    /**
     * Used for typed or PSK credentials: sets mSSID from the selected network and configures with
     * no received certificate. A config without network.ssid.name shows the error screen before
     * anything is configured.
     */
    private void configureSelectedNetwork(String username, String password) {
        try {
            JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
            mSSID = cfgJson.getString("network.ssid.name");
            configureSelectedNetwork(username, password, false, true, configuredCb);
        } catch (JSONException e) {
            Log.d(TAG, "Error in reading the configuration");
            errorExit();
        }
    }

    /**
     * Same as the two-argument form, but passes on whether a device certificate was stored.
     */
    private void configureSelectedNetwork(String username, String password, boolean certRcvd) {
        try {
            JSONObject cfgJson = new JSONObject(mSelectedNetwork.config);
            mSSID = cfgJson.getString("network.ssid.name");
            configureSelectedNetwork(username, password, certRcvd, true, configuredCb);
        } catch (JSONException e) {
            Log.d(TAG, "Error in reading the configuration");
            errorExit();
        }
    }

    /**
     * Shows the connecting screen, logs the network config without its password, then copies the
     * config with the identity, password and certificate flag overwritten by the arguments. That
     * copy, the organization config and the network name go to the configurator, which reports
     * back through cb. With updateSsid false, mSSID keeps the SSID of an earlier network.
     */
    private void configureSelectedNetwork(String username, String password, Boolean certRcvd, boolean updateSsid, ResultCallback cb) {
        connecting();
        JSONObject cfgJson;
        try {
            updateStatusMessage("Configuring network...");
            // Log the network parameters without the device password
            JSONObject loggedConfig = new JSONObject(mSelectedNetwork.config);
            loggedConfig.remove("authentication.dot1x.eap.password");
            Logging.i(TAG, "Configuring network with params " + loggedConfig);
            // A null certRcvd removes the tlscertrcvd key, since org.json put removes a key given
            // a null value.
            cfgJson = new JSONObject(mSelectedNetwork.config);
            cfgJson.put("authentication.dot1x.eap.identity", username);
            cfgJson.put("authentication.dot1x.eap.password", password);
            cfgJson.put("authentication.dot1x.eap.tlscertrcvd", certRcvd);
            // Parsed before the configurator is touched, so a malformed organization config stops
            // here on the error screen.
            JSONObject orgConfig = new JSONObject(mSelectedOrg.config);
            if (updateSsid == true) {
                mSSID = cfgJson.getString("network.ssid.name");
            }

            Logging.i(TAG, "Starting configuration activity");
            mCurState = State.CONFIGURING;
            mConfigurator.setNetworkParams(orgConfig, mSelectedNetwork.name, cfgJson, updateSsid);
            mConfigurator.startConfiguring(cb);
        } catch (JSONException e) {
            Logging.e(TAG, "Exception in configuring ", e);
            errorExit();
        }
    }

    /**
     * Arms a 180000 ms, three-minute, timeout that re-enables all networks and shows the retry
     * screen; each outcome method removes it first.
     */
    @Override
    public void startConfigurationConnectTimeout() {
        Logging.i(TAG, "Starting timer");
        mMonitorTask = new Runnable() {
            @Override
            public void run() {
                checkConnection();
            }
        };
        mScheduler.postDelayed(mMonitorTask, 180000);
    }

    /**
     * Lets the configurator run work on this activity's Handler; these runnables are not kept in
     * fields, so onStop does not remove them.
     */
    @Override
    public void runDelayed(Runnable action, long msec) {
        mScheduler.postDelayed(action, msec);
    }

    /**
     * Only switches the screen; the status text below it keeps the lines appended so far.
     */
    private void connecting() {
        Logging.d(TAG, "Displaying connecting screen");
        mConfigViewFlipper.setDisplayedChild(CONNECTING_VIEW);
    }

    // Connecting timed out: re-enable all networks and offer a retry
    private void checkConnection() {
        // Cleared first so a later cancelConnectTimeout or onRestart finds no pending timeout.
        mMonitorTask = null;
        mConfigurator.enableAllNetworks();
        retryConnecting();
    }

    /**
     * Resets the status text, sets RETRY and shows the retry screen. Retry goes back to the
     * credentials step for the same network, which enables Wi-Fi again; Exit finishes.
     */
    private void retryConnecting() {
        Logging.i(TAG, "Connecting timed out");
        resetStatusMessage();
        mCurState = State.RETRY;
        mConfigViewFlipper.setDisplayedChild(RETRY_VIEW);
        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Received retry button click");
                mCurState = State.CREDENTIALS;
                getCredentialsForSelectedNetwork();
            }
        });

        findViewById(R.id.retryExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Recieved exit click on retry page, finishing");
                finish();
            }
        });

    }

    /**
     * Fires the parked connect callback on each broadcast whose network info is CONNECTED; other
     * states, and broadcasts without network info, are ignored.
     */
    private void checkWifiConnectivity(Intent intent) {
        Logging.i(TAG, "Got NETWORK_STATE_CHANGED ");
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            Logging.i(TAG, "Network state is " + state);

            if (state == NetworkInfo.State.CONNECTED) {
                if (mNetworkConnectCb != null) {
                    mNetworkConnectCb.processResult(null);
                }
            }
        }
    }

    private void checkWifiEnabledState(Intent intent) {
        // Get the current Wifi state
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        Logging.i(TAG, "Got WIFI_STATE_CHANGED - " + ConfigParams.getWifiStateString(state));
        // The enable callback fires 8 s after an ENABLED state and the disable callback 5 s after
        // DISABLED, only while one is parked; each runnable clears its field after the call. Other
        // states are only logged.
        if (state == WifiManager.WIFI_STATE_ENABLED && mEnableWifiCb != null) {
            updateStatusMessage("WiFi is now enabled ...");
            mEnableWifiCbTask = new Runnable() {
                @Override
                public void run() {
                    mEnableWifiCb.processResult(null);
                    mEnableWifiCb = null;
                }
            };
            // Give the Wifi some time to become usable before invoking the callback
            mScheduler.postDelayed(mEnableWifiCbTask, 8000);
        } else if (state == WifiManager.WIFI_STATE_DISABLED && mDisableWifiCb != null) {
            // Replaces any earlier runnable in the field, so onStop can remove only the latest
            // one.
            mDisableWifiCbTask = new Runnable() {
                @Override
                public void run() {
                    mDisableWifiCb.processResult(null);
                    mDisableWifiCb = null;
                }
            };
            mScheduler.postDelayed(mDisableWifiCbTask, 5000);
        }
    }

    /**
     * Sets SUCCESS and shows the connected screen with $1 replaced by mSSID, or by the SSID in the
     * selected network's config when mSSID is null.
     */
    private void summaryAndExit() {
        Logging.i(TAG, "Configuration and connection successful");
        mCurState = State.SUCCESS;
        mConfigViewFlipper.setDisplayedChild(CONNECTED_VIEW);
        String template = getString(R.string.connected_text);
        String ssid = ConfigParams.getSSID(mSelectedNetwork.config);
        if (mSSID != null) {
            ssid = mSSID;
        }
        ((TextView) findViewById(R.id.connected_text)).setText(template.replace("$1", ssid));
        findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Received exit button click, finishing");
                finish();
            }
        });
    }

    /**
     * Like summaryAndExit, but the text depends on the platform level: exactly API level Q gets
     * one string, any other level the other.
     */
    private void summaryForQandAboveAndExit() {
        Logging.i(TAG, "Configuration successful");
        mCurState = State.SUCCESS;
        mConfigViewFlipper.setDisplayedChild(CONNECTED_VIEW);

        String template = Build.VERSION.SDK_INT==Build.VERSION_CODES.Q?getString(R.string.connected_Q_text):getString(R.string.connected_above_Q_text);
        String ssid = ConfigParams.getSSID(mSelectedNetwork.config);
        if (mSSID != null) {
            ssid = mSSID;
        }
        ((TextView) findViewById(R.id.connected_text)).setText(template.replace("$1", ssid));

        findViewById(R.id.finishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logging.d(TAG, "Received exit button click, finishing");
                finish();
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers the head of the queue: its callback gets RESULT_BADINTENT if the launch failed,
        // RESULT_FAILURE for a cancel, and otherwise the result code as it came.
        if (requestCode == REQ_LAUNCH_ACTIVITY) {
            // The result from a requested system intent
            // If there is a callback associated with this request, notify about the
            // result of the activity
            Logging.d(TAG, "Activity Result for launched activity " + resultCode);
            // Precondition: the queue holds the request this result belongs to, at index 0.
            ResultCallback cb = mLaunchActivityCbStack.get(0).second;
            if (cb != null) {
                if (mLaunchActivityException != null) {
                    // When the head intent could not be started, the callback gets RESULT_BADINTENT
                    // in place of a result code.
                    cb.processResult(ResultCallback.RESULT_BADINTENT);
                } else {
                    // A cancelled activity is a failure to the callback, RESULT_OK (-1) a success.
                    cb.processResult(resultCode == RESULT_CANCELED ? ResultCallback.RESULT_FAILURE : resultCode);
                }
                mLaunchActivityCbStack.remove(0);
                mLaunchActivityException = null;
            } else {
                Logging.d(TAG, "Launch activity callback is null");
            }

            // If there are pending requests, launch the next pending activity
            Logging.d(TAG, "Checking if there are pending launch requests");
            // Launches the next queued intent. If that launch also fails, launchActivity calls
            // back into this method at once, so failed launches are answered in a chain.
            if (mLaunchActivityCbStack.size() != 0) {
                Logging.d(TAG, "Launching pending launch request");
                Intent pendingIntent = mLaunchActivityCbStack.get(0).first;
                launchActivity(pendingIntent);
            } else {
                Logging.d(TAG, "No more pending requests");
            }
        }
        // A fresh WifiManager from the application context goes to the configurator, and
        // configuring starts again with configuredCb after the connecting screen is shown.
        if (requestCode == REQ_WIFI_SETTINGS) {
            Logging.d(TAG, "Wifi Settings Changed");
            Logging.i(TAG, "Starting configuration activity again");
            mCurState = State.CONFIGURING;
            mConfigViewFlipper.setDisplayedChild(CONNECTING_VIEW);
            mConfigurator.setWifiManager((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            mConfigurator.startConfiguring(configuredCb);
        }
    }

    /**
     * Queues the intent with its callback and launches it only when the queue was empty, so at
     * most one launched activity waits for a result.
     */
    @Override
    public void triggerIntent(Intent intent, ResultCallback cb) {
        Logging.d(TAG, "Pushing launch activity callback into stack");
        mLaunchActivityCbStack.add(new Pair<Intent, ResultCallback>(intent, cb));

        // If this is the only requested activity so far, launch it. Else it will
        // be launched after the pending ones have responded.
        if (mLaunchActivityCbStack.size() == 1) {
            Logging.d(TAG, "Invoking activity");
            mLaunchActivityException = null;
            launchActivity(intent);
        }
    }

    /**
     * Every launched intent shares REQ_LAUNCH_ACTIVITY; onActivityResult tells them apart only by
     * queue position.
     */
    private void launchActivity(Intent intent) {
        try {
            startActivityForResult(intent, REQ_LAUNCH_ACTIVITY);
        } catch (ActivityNotFoundException e) {
            Logging.d(TAG, "Caught activity not found exception");
            mLaunchActivityException = e;
            // No result will come, so the callback is answered here.
            onActivityResult(REQ_LAUNCH_ACTIVITY, RESULT_CANCELED, null);
        }
    }

    /**
     * Fires cb at once if the keystore is already unlocked; otherwise parks it and sets UNLOCKING,
     * and afterPermissionGranted fires it on a later onResume once unlocked. Nothing here opens an
     * unlock screen.
     */
    @Override
    public void unlockKeyStore(ResultCallback cb) {
        Logging.d(TAG, "Setting unlockKeystore callback");
        mUnlockKeyStoreCb = cb;
        if (isKeyStoreUnlocked()) {
            Logging.d(TAG, "keystore is already unlocked, invoking callback");
            mUnlockKeyStoreCb.processResult(null);
            mUnlockKeyStoreCb = null;
        } else {
            Logging.d(TAG, "Unlocking keystore");
            mCurState = State.UNLOCKING;
            // Dont do anything, we will invoke the callback when we detect that
            // keystore is unlocked
        }
    }

    /**
     * Where test() does not exist the NoSuchMethodError is caught and state() is compared with
     * UNLOCKED instead; any other result counts as locked.
     */
    private boolean isKeyStoreUnlocked() {
        boolean retValue = false;
        try {
            // Keystore.test() returns 1 if keystore is unlocked
            if (mKeyStore.test() == 1) {
                retValue = true;
            }
        } catch (NoSuchMethodError e) {
            Logging.d(TAG, "Running on 4.X, using new KeyStore API to check state");
            if (mKeyStore.state() == KeyStore.State.UNLOCKED) {
                retValue = true;
            }
        }
        return retValue;
    }

    @Override
    public CertificateInstaller getCertificateInstaller() {
        return mCertInstaller;
    }

    /**
     * Parks cb before asking for Wi-Fi, so the ENABLED broadcast finds it; cb runs only from
     * checkWifiEnabledState, 8 s after that broadcast.
     */
    @Override
    public void enableWifi(ResultCallback cb) {
        Logging.d(TAG, "Setting enable wifi callback");
        mEnableWifiCb = cb;
        mWifiManager.setWifiEnabled(true);
        // Nothing to do here, we will invoke the callback when we detect that
        // the wifi is enabled
    }

    /**
     * Parks cb, then turns Wi-Fi off 5 s later; the DISABLED broadcast schedules cb another 5 s
     * on, so about 10 s pass in all.
     */
    @Override
    public void disableWifi(ResultCallback cb) {
        Logging.d(TAG, "Setting disable wifi callback");
        updateStatusMessage("Toggling WiFi ...");
        mDisableWifiCb = cb;

        // Disable wifi after a delay
        Runnable disableWifi = new Runnable() {
            @Override
            public void run() {
                mWifiManager.setWifiEnabled(false);
            }
        };
        // This runnable is not kept in a field, so onStop does not remove it.
        mScheduler.postDelayed(disableWifi, 5000);

        // Nothing to do here, we will invoke the callback when we detect that
        // the wifi is disabled
    }

    /**
     * Only parks cb; checkWifiConnectivity calls it when a CONNECTED state is broadcast.
     */
    @Override
    public void waitNetworkConnect(ResultCallback cb) {
        Logging.d(TAG, "Setting networkconnect callback");
        mNetworkConnectCb = cb;
        // Nothing to do here, we will invoke the callback when we detect that
        // the network has been connected
    }

    /**
     * Appends one line to the status text and scrolls it to the bottom in a posted runnable, after
     * the new text is laid out, so the newest line shows. Views are looked up on each call, and a
     * missing view makes that step do nothing.
     */
    @Override
    public void updateStatusMessage(String msg) {
        mStatusScroll = findViewById(R.id.connecting_text_scroll);
        //Append the message to list of messages
        TextView txtView = findViewById(R.id.connecting_text);
        if (txtView != null) {
            txtView.append("\n" + msg);
        }

        if (mStatusScroll != null) {
            mStatusScroll.post(new Runnable() {
                @Override
                public void run() {
                    mStatusScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    //Reset status message after timeout
    private void resetStatusMessage() {
        // Replaces the whole log with its starting line, so a retry begins with a fresh status
        // text.
        TextView statusUi = findViewById(R.id.connecting_text);
        if (statusUi != null) {
            Logging.d(TAG, "Resetting status message");
            statusUi.setText("Starting provisioning ...");
        }
    }

    // The connection is settled, so the timeout armed by startConfigurationConnectTimeout goes.
    private void cancelConnectTimeout() {
        mScheduler.removeCallbacks(mMonitorTask);
        mMonitorTask = null;
    }

    /**
     * Each outcome method first removes the connect timeout, so the timeout cannot later replace
     * the outcome screen with the retry screen.
     */
    @Override
    public void configSuccess() {
        cancelConnectTimeout();
        summaryAndExit();
    }

    @Override
    public void configSuccessOnQandAbove() {
        cancelConnectTimeout();
        summaryForQandAboveAndExit();
    }

    @Override
    public void configFailure() {
        cancelConnectTimeout();
        errorExit();
    }

    @Override
    public void retryConfiguration() {
        cancelConnectTimeout();
        retryConnecting();
    }

    /**
     * Stores the message and callback where onCreateDialog reads them, then shows DIALOG_INFO; cb
     * gets RESULT_SUCCESS when the user taps OK.
     */
    @Override
    public void showInfoDialog(String msg, ResultCallback cb) {
        mInfoDialogMsg = msg;
        mInfoDialogCb = cb;
        Logging.d(TAG, "Showing information dialogue");
        showDialog(DIALOG_INFO);
    }

    @Override
    public String getResourceString(int resId) {
        return getString(resId);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource must list the help desk and password reset items first, in that order,
        // because onPrepareOptionsMenu reaches them by position.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are enabled here and never disabled, so each starts in the state the menu resource
        // gives it.
        if (!mHelpDeskUrl.equals("")) {
            menu.getItem(0).setEnabled(true);
        }
        if (!mPasswordResetUrl.equals("")) {
            menu.getItem(1).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case handles its item and still falls through to super, whose return value is
        // passed on.
        Intent i;
        switch (item.getItemId()) {
            case R.id.about:
                showDialog(DIALOG_ABOUT);
                break;
            case R.id.collect_logs:
                collectLogs();
                break;
            case R.id.helpdesk:
                Logging.d(TAG, "Launching helpdesk URL " + mHelpDeskUrl);
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(mHelpDeskUrl));
                startActivity(i);
                break;
            case R.id.password_reset:
                Logging.d(TAG, "Launching password reset URL " + mPasswordResetUrl);
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPasswordResetUrl));
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this the first time an id is shown. DIALOG_INFO is built from
        // mInfoDialogMsg at that point, and removeDialog in its OK handler discards it, so the
        // next message gets a new dialog. Unknown ids give null.
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogBuilder.create(this);
                break;
            case DIALOG_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mInfoDialogMsg)
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.icon);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_INFO);
                        if (mInfoDialogCb != null) {
                            mInfoDialogCb.processResult(ResultCallback.RESULT_SUCCESS);
                        }
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Sends a report through ACRA's ErrorReporter with a null exception, then confirms with a
     * short toast.
     */
    private void collectLogs() {
        Logging.d(TAG, "Collecting logs");
        ErrorReporter.getInstance().handleSilentException(null);
        Toast.makeText(this, R.string.log_toast_text, Toast.LENGTH_SHORT).show();

    }

    // Back navigation is disabled
    @Override
    public void onBackPressed() {
    }

    /**
     * Plain holder filled by restoreSavedInstanceState and consumed once by resumeFromSavedState;
     * a field left null means the Bundle lacked its key.
     */
    private class SavedState {
        public State state;
        public Quick1XDbAdapter.DBObject org = null;
        public Quick1XDbAdapter.DBObject network = null;
        public String username = null;
        public String password = null;
        public String otp = null;
        public String devUsername = null;
        public String devPassword = null;
        public Boolean devCertRcvd = null;
    }

    /**
     * Posts the device identity and the user's credentials to the onboarding URL off the main
     * thread. Results are kept in the task's own fields and copied to the activity only in
     * onPostExecute, and the poll in downloadDeviceCredentials then acts on them. Returns 0 on
     * success and -1, with mErrorMsg set, on any failure.
     */
    private class DeviceCredentialTask extends AsyncTask<String, Void, Integer> {
        private static final String DEVCRED_PAYLOAD_USERNAME_NAME = "username";
        private static final String DEVCRED_PAYLOAD_PASSWORD_NAME = "password";
        private static final String DEVCRED_PAYLOAD_CERTIFICATE_NAME = "certificate";


        private static final String DEVCRED_ERROR_NAME = "error";
        private static final String DEVCRED_MESSAGE_NAME = "message";
        private static final String DEVCRED_PAYLOAD_NAME = "payload";

        /**
         * Written in doInBackground and read in onPostExecute, never touched from the main thread
         * while the task runs.
         */
        String mDeviceUsername = null;
        String mDevicePassword = null;
        Boolean mDeviceCertRcvd = null;
        String mErrorMsg = null;

        private class MySSLSocketFactory extends SSLSocketFactory {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            public MySSLSocketFactory(java.security.KeyStore truststore) throws NoSuchAlgorithmException,
                    KeyManagementException, KeyStoreException, UnrecoverableKeyException {
                super(truststore);

                // Default trust managers validate the server certificate chain
                sslContext.init(null, null, new SecureRandom());
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                    throws IOException, UnknownHostException {
                return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            }

            @Override
            public Socket createSocket() throws IOException {
                return sslContext.getSocketFactory().createSocket();
            }
        }

        public HttpClient getValidatingHttpClient() {
            try {
                Logging.d(TAG, "Creating HTTP client which validates server certificate");
                java.security.KeyStore trustStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                trustStore.load(null, null);
                SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
                socketFactory.setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", socketFactory, 443));
                HttpParams basicParams = new DefaultHttpClient().getParams();
                ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(basicParams, registry);
                return new DefaultHttpClient(connectionManager, basicParams);
            } catch (Exception e) {
                Logging.e(TAG, "Exception: ", e);
                return new DefaultHttpClient(); // use default implementation
            }
        }

        /**
         * Builds a JSON body of credentials and device identity, posts it and handles the reply by
         * mode: onboard mode hands the body to ParseMobileConfig, and other modes read device
         * credentials and an optional certificate from a JSON envelope.
         */
        @Override
        protected Integer doInBackground(String... arg) {
            String orgName = arg[0];
            String onboardServerUrl = arg[1];
            String username = arg[2];
            String password = arg[3];
            String otp = arg[5];
            Logging.d(TAG, "Downloading device credentials from " + onboardServerUrl);
            // The connection manager is shut down in finally on every path, including the early
            // returns.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // Anything other than https stops before a request is sent; a malformed URL throws
                // into the catch below.
                boolean isHttps = new URL(onboardServerUrl).getProtocol().toLowerCase().equals("https");
                if (!isHttps) {
                    Logging.e(TAG, "Onboard server URL does not use HTTPS: " + onboardServerUrl);
                    mErrorMsg = "Onboard server URL does not use HTTPS.";
                    return -1;
                }
                HttpPost httppost = new HttpPost(onboardServerUrl);
                httppost.setHeader("Content-type", "application/json");
                JSONObject data = new JSONObject();
                data.put("id", 1);
                // timestamp is whole seconds since the epoch, from integer division of
                // milliseconds by 1000.
                data.put("timestamp", System.currentTimeMillis() / 1000);
                data.put("auth_username", username);
                data.put("auth_password", password);
                // Read from the current connection info of the activity's WifiManager.
                String macAddr = mWifiManager.getConnectionInfo().getMacAddress();
                Logging.d(TAG, "Mac Address = " + macAddr);

                // The server receives a one-element array describing the wireless interface.
                JSONArray nwinterfaces = new JSONArray();
                JSONObject nwinterface = new JSONObject();

                nwinterface.put("mac_address", macAddr);
                nwinterface.put("interface_type", "Wireless");
                nwinterfaces.put(0, nwinterface);
                data.put("network_interfaces", nwinterfaces);
                data.put("device_type", "Android");

                TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // The permission request here only asks; getDeviceId runs regardless, and any
                    // exception leaves imeiId null.
                    if (ActivityCompat.checkSelfPermission(Quick1XDroid.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(Quick1XDroid.this, Manifest.permission.READ_PHONE_STATE)) {
                        ActivityCompat.requestPermissions(
                                Quick1XDroid.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                READ_PHONE_STATE_REQUEST_CODE
                        );

                    }
                    String imeiId = null;
                    try{
                        imeiId = telephonyManager.getDeviceId();
                    }
                    catch(Exception ex){
                        Log.i(Quick1XDroid.TAG,"giving default imei number: ");
                        ex.printStackTrace();
                    }
                    Logging.d(TAG, "IMEI Id = " + imeiId);
                    // A null imeiId leaves device_imei out, since org.json put removes a key given
                    // null.
                    data.put("device_imei", imeiId);
                } else {
                    Logging.i(TAG, "No Telephony Service, cannot retrieve IMEI Id");
                }

                String productName = Build.MANUFACTURER + " " + Build.MODEL;
                Logging.d(TAG, "Product Name = " + productName);
                data.put("product_name", productName);
                String version = Build.DISPLAY;
                Logging.i(TAG, "DISPLAY = " + version);
                data.put("product_version", version);
                // The OTP is empty on the typed-credentials path and comes from the downloader on
                // the startup path.
                data.put("otp", otp);
                // Don't provide the UDID if it is the well-known shared android_id value
                String uniqueid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!"9774d56d682e549c".equals(uniqueid)) {
                    Logging.d(TAG, "Android Id = " + uniqueid);
                    data.put("device_udid", uniqueid);
                }

                // Asks the server to include a certificate in its reply.
                data.put("certificate", 1);

                Logging.d(TAG, "Posting to Onboard server URL " + onboardServerUrl);
                // Log the request without the user's password
                JSONObject loggedData = new JSONObject(data.toString());
                loggedData.remove("auth_password");
                Logging.i(TAG, "Posting data " + loggedData.toString() + " to Onboard server URL " + onboardServerUrl);

                // The body is the JSON text of data, including the password left out of the log
                // line above.
                StringEntity se = new StringEntity(data.toString());
                se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httppost.setEntity(se);
                HttpResponse response = httpclient.execute(httppost);
                Logging.i(TAG, "Status from Onboard server: " + response.getStatusLine());
                int statusCode = response.getStatusLine().getStatusCode();
                // A 403 carries the server's own body as the message, or a fixed text when there
                // is no body; any other non-200 status gets a status message. These texts reach
                // the error screen through onPostExecute.
                if (statusCode == HttpStatus.SC_FORBIDDEN) {
                    Logging.i(TAG, "Cannot get device configuration and credentials from Onboard server");
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        mErrorMsg = EntityUtils.toString(entity);
                    } else {
                        mErrorMsg = "Quickconnect can't generate configuration profile.Please reauthenticate through onboard portal";
                    }
                    return -1;
                }
                if (statusCode != HttpStatus.SC_OK) {
                    Logging.i(TAG, "Cannot get device configuration and credentials from Onboard server");
                    mErrorMsg = "Onboard server returned HTTP Status " + statusCode + ".";
                    return -1;
                }

                HttpEntity entity = response.getEntity();

                // For onboard based profile will be xml and for others json
                if (qcMode.equals("onboard")) {
                    // Invoke ParseMobileconfig class
                    ParseMobileConfig config = new ParseMobileConfig(mDbHelper, orgName);
                    // The profile is parsed as a stream straight into the database under the
                    // organization name; only the certificate flag comes back to this task, so the
                    // device username and password stay null.
                    config.parseConfig(entity.getContent());
                    mDeviceCertRcvd = config.isDeviceCertRcvd();

                } else {

                    // Expects an envelope with an integer error field, a message for non-zero
                    // errors and a payload object holding the credentials.
                    String json = EntityUtils.toString(entity);
                    JSONObject jObj = new JSONObject(json);
                    // getInt throws JSONException if error is missing or not a number, and the
                    // catch turns that into a failure message.
                    final int error = jObj.getInt(DEVCRED_ERROR_NAME);
                    if (error != 0) {
                        final String message = jObj.getString(DEVCRED_MESSAGE_NAME);
                        Logging.e(TAG, "Onboard server returned error: " + error + ", message: " + message);
                        mErrorMsg = "Error message from Onboard server: " + message + ".";
                        return -1;
                    }
                    JSONObject devCreds = jObj.getJSONObject(DEVCRED_PAYLOAD_NAME);
                    final String deviceUsername = devCreds.getString(DEVCRED_PAYLOAD_USERNAME_NAME);
                    final String devicePassword = devCreds.getString(DEVCRED_PAYLOAD_PASSWORD_NAME);
                    String deviceCertificate;
                    // The certificate is optional; without it the flag is set false and
                    // configuring goes ahead with the credentials alone.
                    if (devCreds.has(DEVCRED_PAYLOAD_CERTIFICATE_NAME)) {
                        deviceCertificate = devCreds.getString(DEVCRED_PAYLOAD_CERTIFICATE_NAME);
                    } else {
                        deviceCertificate = null;
                        Logging.d(TAG, "Did not receive device certificate from Onboard server.");
                    }
                    if ((deviceUsername == null) || (devicePassword == null)) {
                        Logging.e(TAG, "Cannot retrieve device UserName or Password from MDPS Server response");
                        mErrorMsg = "Reply from Onboard server does not contain device credentials.";
                        return -1;
                    }

                    Logging.d(TAG, "Device User Name = " + deviceUsername);

                    mDeviceUsername = deviceUsername;
                    mDevicePassword = devicePassword;

                    // The certificate text is written as bytes in the platform charset to
                    // certificate.p12 in the organization's directory, replacing any earlier file.
                    if (deviceCertificate != null) {
                        String orgDirectory = ConfigParams.getOrganizationDir(orgName);
                        FileOutputStream certFile = new FileOutputStream(orgDirectory + "certificate.p12");
                        byte[] fileContent = deviceCertificate.getBytes();
                        certFile.write(fileContent, 0, fileContent.length);
                        certFile.close();
                        mDeviceCertRcvd = true;
                        Logging.d(TAG, "Got device certficate ");
                    } else {
                        mDeviceCertRcvd = false;
                        Logging.d(TAG, "No certificate retrieved from onboard server");
                    }
                }
            } catch (Exception e) {
                // Any exception, from JSON, I/O or TLS, becomes a -1 with the exception's message
                // in the text shown to the user.
                Logging.e(TAG, "Exception in downloading device credentials from server " + onboardServerUrl, e);
                mErrorMsg = "Cannot download Device credentials from Onboard server: " + e.getMessage() + ".";
                return -1;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return 0;
        }

        /**
         * Runs on the main thread. Failure shows the error screen with mErrorMsg appended, which
         * sets ERROR for the poll. Success copies the device credentials only in standalone mode
         * and always copies the certificate flag.
         */
        @Override
        protected void onPostExecute(Integer ret) {
            if (ret != 0) {
                Logging.e(TAG, "Could not download device credentials from Onboard server");
                errorExitWithMessage(R.string.error_text, mErrorMsg);
            } else {
                Logging.d(TAG, "Downloaded device credentials from Onboard server");
                // In onboard mode no credentials were received here; the poll configures each
                // network from its own stored config instead.
                if (qcMode.equals("standalone")) {
                    mDevUsername = mDeviceUsername;
                    mDevPassword = mDevicePassword;
                }
                mDevCertRcvd = mDeviceCertRcvd;
                updateStatusMessage("Configuring Network...");
                // Nothing needed here. The mDownloadMonitorTask will do the rest
            }

        }
    }
}
