/*
 * Turns a JSON network description into a Wi-Fi network on the device, either 802.1X enterprise or
 * PSK, and then connects to it. A caller sets the parameters with setNetworkParams and starts with
 * startConfiguring. That waits for Wi-Fi to be enabled and then runs stage A (install the trusted
 * certificate), stage B (install the TLS client certificate) and stage C (build and add the
 * WifiConfiguration), each stage handing over from the callback of the one before. Below Android Q
 * the network is saved through WifiManager, with listed or existing entries removed first; on Q
 * and above it is offered as a WifiNetworkSuggestion. The ResultCallback from startConfiguring
 * gets RESULT_SUCCESS once configuring is done, after which connectToConfiguredNetwork toggles
 * Wi-Fi and checks the connected SSID. Fields such as mSSID, cert, userKey, userCert and
 * forgotWifi carry state between these steps, so their order matters.
 */
package com.valrorio.quickconnect.android;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;

/**
 * 1X and PSK Configurator
 * 
 * This class does the core of the 1X/PSK configuration work: installing
 * certificates, configuring the network and connecting to it. Progress and
 * results are reported back through the ConfigDriver.
 */
public class Quick1XConfigurator
{
    private WifiManager         mWifiManager;
    /**
     * Known configured networks keyed by SSID. populateConfiguredNetworks fills it below Android
     * Q, configureNetwork uses it to reuse an existing networkId, and deleteExistingNetworks drops
     * the entries it removes. Nothing fills it on Q and above, so there every network is treated
     * as new.
     */
    private Map<String, WifiConfiguration> mNetworks = new HashMap<String, WifiConfiguration>();
    private ConfigDriver        mConfigDriver;
    private EnterpriseConfig    mEnterpriseCfg = new EnterpriseConfig();
    /**
     * Keystore prefix for the trusted certificate reference built in setIdentitiesAndEAPConfig.
     * installTrustedCertificate switches it to USRCERT_ for a non-CA certificate when the
     * installer mangles names, and the new value stays for later calls on this instance.
     */
    private String              mCertPrefix = "CACERT_";
    private String              unknownSSID = "<unknown ssid>";
    /**
     * Set by addOrUpdateNetwork when an existing network could not be removed;
     * configureEnterpriseNetwork and configurePSKNetwork read it to raise the forget-network alert
     * and then clear it.
     */
    private boolean             forgotWifi;
    /**
     * CA certificate read from the PEM file by setIdentitiesAndEAPConfig on API 18 and above.
     * addOrUpdateNetwork hands it to the suggestion, so it must be set before that call, or it
     * stays null or holds an earlier value.
     */
    X509Certificate cert = null;
    /**
     * Client certificate and key from the first private key entry of the PKCS12 file, filled by
     * setIdentitiesAndEAPConfig for TLS and read by addOrUpdateNetwork on Q and above.
     */
    X509Certificate userCert = null;

    PrivateKey userKey = null;
    
    private JSONObject mOrgConfig;
    /**
     * Callback from startConfiguring; it is called with RESULT_SUCCESS at the end of
     * configureNetwork, while failures go to the ConfigDriver instead.
     */
    private ResultCallback cb;
    private JSONObject mNetworkConfig;
    private String mNetworkName;
    /**
     * Plain SSID of the network being handled. configureNetwork and addOrUpdateNetwork set it from
     * network.ssid.name and connectToConfiguredNetwork from its argument; enableConfiguredNetwork
     * and checkNetworkConnection compare against it.
     */
    private String mSSID;
    private boolean mIsNetworkToBeConnected;
    /**
     * Id of the network to connect once configuring is done, kept across calls on this instance;
     * -1 means none yet.
     */
    private int mNetworkID = -1;
    private static final String TAG = "Quick1XConfigurator";
    private static final int JELLY_BEAN_MR2 = 18;
    private static final String PKCS12_PASSWORD = "";
    /**
     * Name under which installTrustedCertificate installed the certificate;
     * setIdentitiesAndEAPConfig uses it in the keystore reference below API 18.
     */
    private String mCertName;

    /**
     * Constructor for 1X Configurator
     * 
     * @param wifiManager           Wifi Manager of the Client
     * @param configDriver          The configuration driver that is invoking this configurator
     */
    public Quick1XConfigurator(WifiManager wifiManager, ConfigDriver configDriver)
    {
        mWifiManager = wifiManager;
        mConfigDriver = configDriver;
        mEnterpriseCfg.init();
        // The flag starts cleared, so no forget-network alert is raised until addOrUpdateNetwork
        // has failed to remove a network.
        setForgotWifi(false);
    }
    public boolean isForgotWifi() {
		return forgotWifi;
	}

	/**
	 * Stores the JSON objects and flags that every later stage reads. It must be called before
	 * startConfiguring, whose first check reads mNetworkConfig. The references are kept as given,
	 * so later changes the caller makes to these objects are seen by the stages.
	 */
	public void setNetworkParams(JSONObject orgConfig, String networkName,
			JSONObject networkConfig, boolean isNetworkToBeConnected) {
		this.mOrgConfig = orgConfig;
    	this.mNetworkConfig = networkConfig;
		this.mNetworkName = networkName;
    	this.mIsNetworkToBeConnected = isNetworkToBeConnected;
	}

    /**
	 * @param cb
	 */
	public void startConfiguring(final ResultCallback cb) {
		Logging.d(TAG,"Calling  startConfiguring without unlockKeyStore");
		// Kept in a field because configureNetwork reports success through it, possibly long after
		// this method returns, by way of delayed tasks and installer callbacks.
		this.cb = cb;

		/*
		 * If Wifi is not enabled, then enable it.
		 */
		if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// We are enabled, so proceed with the configuration
			try {
				// From API 18 the CA and client certificates are read from the PEM and PKCS12
				// files when the network is configured. Stages A and B are therefore skipped
				// unless device.certificatestore is exactly system. Below API 18 the installer
				// stages always run. Example: on API 28 with no certificatestore key, this goes
				// straight to stage C.
				if(Build.VERSION.SDK_INT >= JELLY_BEAN_MR2 && (!mNetworkConfig.has("device.certificatestore") ||
						!"system".equals(mNetworkConfig.getString("device.certificatestore")))) {
					Logging.d(TAG,"Calling  configurationStageC");
					configurationStageC();
				} else {
					configurationStageA();
				}
			} catch(Exception e) {
				// An exception here, such as from a null mNetworkConfig or a non-string
				// certificatestore value, is only logged; no failure is reported to the
				// ConfigDriver.
				Logging.e(TAG,e.toString());
			}
		} else {
			// Try enabling now. 
			mConfigDriver.enableWifi(new ResultCallback() {
				@Override
				public void processResult(Object arg) {
					// The whole method runs again once the driver reports back, so the Wi-Fi state
					// check is repeated and enabling is retried until the state reads enabled.
					startConfiguring(cb);
				}
			});
		}
	}
    
    /*
     * Connect to the configured network. On Q and above this just reports
     * success; otherwise Wifi is toggled and the configured network enabled.
     */
    public void connectToConfiguredNetwork(String ssid) {
    	
    	// On Q and above the network was added as a WifiNetworkSuggestion rather than a saved
    	// configuration. The timeout, toggle and enableNetwork steps below are not used, and
    	// success is reported at once.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    		successExitOnQandAbove();
    	} else{
    	
    	/*
    	 * Start the time out for connecting the network.
    	 */
    	mConfigDriver.startConfigurationConnectTimeout();
    	/*
    	 * Disable and re-enable Wifi to allow connecting to the right network.
    	 * We save the SSID in a class variable, so that the delayed handler
    	 * below can see it when the next re-enable completes.
    	 */
    	mSSID = ssid;
    	Logging.d(TAG, "Disabling Wifi");
    	// The enable call runs only inside the disable callback, and enableConfiguredNetwork only
    	// inside the enable callback, so each step waits for the driver to report the previous
    	// Wi-Fi state change.
    	mConfigDriver.disableWifi(new ResultCallback() {
			@Override
			public void processResult(Object obj) {
				Logging.d(TAG, "Wifi is now disabled, enabling it back");
				mConfigDriver.enableWifi(new ResultCallback() {
					@Override
					public void processResult(Object obj) {
						mConfigDriver.updateStatusMessage("Checking connectivity ...");
						enableConfiguredNetwork();
					}
				});
			}
    	});
    	}
    }
    
    /*******************************************************************************
     * 
     * Stage A of the Configuration
     * 
     * 
     *******************************************************************************/
    
    /**
     * Configuration stage a:
     * 
     * If we have to install trusted certificates do it here.
     */
    private void configurationStageA() {
    	Logging.d(TAG,"Configuration stage A");
    	try {
    		// setIdentitiesAndEAPConfig checks the same certificates flag, so below API 18 a
    		// certificate is installed here whenever the configuration later refers to it by
    		// keystore name. Without the flag, stage B runs at once; with it, stage B follows from
    		// the installer callback.
    		if(mNetworkConfig.has("authentication.dot1x.eap.certificates") &&
    		   mNetworkConfig.getBoolean("authentication.dot1x.eap.certificates") == true) {
    			Logging.d(TAG, "Trusted Certificate is to be installed");
                installTrustedCertificate();
    		} else {
    			Logging.d(TAG, "No Trusted Certificate to be installed");
    			configurationStageB();
    		}
    	} catch (Exception e) {
    		Logging.e(TAG, "Error in configuration ", e);
    		// Any exception, including a JSONException when the flag is not a boolean, ends the
    		// run through errorExit.
    		errorExit();
    	}
    }
    
    /**
     * Configuration stage b:
     * 
     * Install the TLS client certificate if needed.
     */
    private void configurationStageB() {    	
    	Logging.d(TAG,"Configuration stage B");
    	try {
    		// The client certificate is installed only when tlscertrcvd is true and the EAP type
    		// is exactly TLS. getString throws when eaptype is missing, which is caught below.
    		if(mNetworkConfig.has("authentication.dot1x.eap.tlscertrcvd") &&
    		   mNetworkConfig.getBoolean("authentication.dot1x.eap.tlscertrcvd") == true &&
    		   mNetworkConfig.getString("authentication.dot1x.eaptype").equals("TLS")) {
    			Logging.d(TAG, "TLS certificate is to be installed");
    			installTLSCertificate(); 			
    		} else {
    			Logging.d(TAG, "No TLS certificate to be installed");
    			Runnable runnable = new Runnable() {
    				public void run() {
    					configurationStageC();
    				}
    			};
    			Logging.d(TAG,"Running rest of the configuration in delayed task");
    			// Stage C runs after a 1000 ms delay on the driver; the TLS path reaches stage C
    			// from the installer callback instead.
    			mConfigDriver.runDelayed(runnable, 1000);
    		}
    	} catch (Exception e) {
    		Logging.e(TAG, "Error in configuration ", e);
    		errorExit();
    	}
    }
    
    /**
     * Configuration stage c:
     * 
     * Configure the network. We are running this after installing all
     * the certificates, so that the certificates for the configured network
     * are available.
     */
    
    private void configurationStageC() {
    	Logging.d(TAG,"Configuration stage C");
    	configureNetwork();
    }
    
    /*******************************************************************************
     * 
     * Common Exit routines
     * 
     * 
     *******************************************************************************/

    private void errorExit() {
    	// On this path the ResultCallback from startConfiguring is never called; only the driver
    	// hears about the failure.
    	mConfigDriver.configFailure();
    }

    private void successExitOnQandAbove() {
    	mConfigDriver.configSuccessOnQandAbove();
    }
    
    private void successExit() {
    	// Called only from the waitNetworkConnect callback, after checkNetworkConnection has
    	// confirmed the expected SSID.
    	mConfigDriver.configSuccess();
    }
    
    
    /*******************************************************************************
     * 
     * Common Network configuration methods for all configuration
     * methods - 1X and PSK.
     * 
     *******************************************************************************/

    private void populateConfiguredNetworks() {
		Logging.d(TAG, "Populating network information");
		mConfigDriver.updateStatusMessage("Detecting networks ...");
		List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
		
		// A null list leaves mNetworks unchanged and saves nothing.
		if (networks == null) {
			Logging.e(TAG, "Networks list is null, nothing to populate");
		} else {
			// A fresh map replaces the old one, so networks removed since the last call do not
			// linger. Keys go through ConfigParams.unquote so they can be compared with the plain
			// SSID names used in configureNetwork and deleteExistingNetworks.
			mNetworks = new HashMap<String, WifiConfiguration>();
			for (WifiConfiguration network : networks) {
				if (network.SSID != null) {
					Logging.i(TAG, "Existing configured network " + network.SSID + " " + network.networkId);
					Logging.d(TAG,"Configuration "+network.toString());
					mNetworks.put(ConfigParams.unquote(network.SSID), network);
				} else {
					/*
					 * The network has a null SSID. Let us clean up the
					 * configuration here.
					 */
					Logging.d(TAG, "Removing bad network with null SSID");
					// An entry without an SSID cannot be keyed, so it is removed from the device
					// rather than kept.
					mWifiManager.removeNetwork(network.networkId);
				}
			}
			/*
			 * We may have removed some networks. Let us save the configuration.
			 */
			mWifiManager.saveConfiguration();
		}
	}

    /**
     * Reads the PEM file named after the network from the organization directory, works out an
     * install name and whether the certificate is a CA, and hands the bytes to the driver's
     * CertificateInstaller. The installer callback continues with stage B or ends the run.
     */
    private void installTrustedCertificate()
    {
    	try {
    		Logging.d(TAG, "Installing certificate");        	
    		mConfigDriver.updateStatusMessage("Installing certificate ...");    	
        
    		File outputFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name")) + mNetworkName
                                       + ".pem");
    		Logging.d(TAG, "Looking for certificate file " + outputFile.toString());
    		FileInputStream is = new FileInputStream(outputFile);
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		byte[] buf = new byte[1024];
    		// The file is read in 1024-byte chunks until read returns -1, so a file of any length
    		// is gathered whole into the byte array.
    		int len = is.read(buf, 0, 1024);
    		while (len != -1) {
    			os.write(buf, 0, len);
    			len = is.read(buf, 0, 1024);
    		}
    		os.flush();        
    		is.close();
        
    		byte[] certificate = os.toByteArray();

    		Logging.i(TAG, "Installing cert " + mNetworkConfig.getString("network.ssid.name") + " length " + certificate.length);
        	
    		// These defaults stay when parsing fails: serial 0 and isCA true. An unparsable file
    		// is then named with a -0 suffix where serials are used, and keeps the CACERT_ prefix.
    		BigInteger serial_id = BigInteger.ZERO;
    		boolean isCA = true;
    		try {
                X509Certificate x509 =
                    (X509Certificate)CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
                serial_id = x509.getSerialNumber();
                Logging.i(TAG, "Certificate serial number : " + serial_id.toString());
                // isCA takes the result of isCa in the condition itself, so the log and the prefix
                // choice below see the same value.
                if ((isCA = isCa(x509))) {
                    Logging.d(TAG, "Got a CA cert");
                } else {
                    Logging.d(TAG, "Got a User cert");            		
                }
            } catch (CertificateException e) {
                Logging.w(TAG, "parseCert(): " + e);
            }

    		final CertificateInstaller installer = mConfigDriver.getCertificateInstaller();
    		// Example: if getCertificateName gives Corp and the serial is 4660, the name is Corp
    		// when the installer would not populate the name, and Corp-4660 otherwise.
    		if (installer.wouldNotPopulateCertName()) {
    			Logging.d(TAG, "Just using SSID name for certificate name");    			
    			mCertName = ConfigParams.getCertificateName(mNetworkConfig);
    		} else {
    			Logging.d(TAG, "Using SSID-serial for certificate name");
    			mCertName = ConfigParams.getCertificateName(mNetworkConfig) + "-" + serial_id.toString();
    		}

    		if (!isCA && installer.wouldMangleCertName()) {
    			mCertPrefix = "USRCERT_";
    			Logging.d(TAG, "Using cert prefix " +mCertPrefix);
    		}

    		Logging.d(TAG, "Installing certificate with name " +mCertName);
    		ResultCallback cb = new ResultCallback() {
    			@Override
    			public void processResult(Object result) {
    				Integer ret = (Integer) result;
    				// Results 0 and -1 both continue to stage B, and any other code ends the run.
    				// The cast expects the installer to pass an Integer.
    				if (ret.equals(0) || ret.equals(-1)) {
    					configurationStageB();
    				} else {
    					errorExit();
    				}
    			}
    		};
    		installer.installCertificate(mCertName, "CERT", certificate, cb);
    	} catch (Exception e) {
    		// A missing file, a missing JSON key or an exception thrown by the installer call all
    		// end here.
    		Logging.e(TAG, "Exception in installing certificate", e);
    		errorExit();
    	}
    }
    
    /**
     * getExtensionValue returns the extension wrapped in an octet string, so it is parsed twice:
     * once to unwrap the octets and once to read the sequence. Any exception during either step,
     * such as when the certificate lacks the extension, gives false. A certificate counts as a CA
     * only when the extension parses and reports CA.
     */
    private boolean isCa(X509Certificate cert) {
        boolean ca;
    	try {
    		// Basic constraints extension
    		byte[] ext = cert.getExtensionValue("2.5.29.19");
    		ASN1InputStream aIn = new ASN1InputStream(ext);
    		final DEROctetString derOctetString = (DEROctetString) aIn.readObject();
    		aIn = new ASN1InputStream(derOctetString.getOctets());
    		DERObject obj = aIn.readObject();
    		BasicConstraints bc = new BasicConstraints((ASN1Sequence)obj);
    		ca = bc.isCA();
    	} catch(Exception e) {
    		ca = false;
    	}
    	return ca;
    }
    
    /**
     * Loads the base64-encoded certificate.p12, copies its private key entries into a new keystore
     * stored under PKCS12_PASSWORD, and hands those bytes to the installer. The installer callback
     * then runs stage C or ends the run.
     */
    private void installTLSCertificate()
    {
    	try {
    		/*
    		 * Read Certificate 
    		 */
    		Logging.d(TAG, "Installing TLS certificate");        	
    		mConfigDriver.updateStatusMessage("Installing TLS certificate ...");    	

    		File outputFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name"))
                    + "certificate.p12");
    		Logging.d(TAG, "Looking for certificate file " + outputFile.toString());
    		
    		FileInputStream is = new FileInputStream(outputFile);
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		byte[] buf = new byte[1024];
    		int len = is.read(buf, 0, 1024);
    		while (len != -1) {
    			os.write(buf, 0, len);
    			len = is.read(buf, 0, 1024);
    		}
    		os.flush();
    		is.close();

    		Logging.d(TAG, "Size of the file"+os.size());        	
    		
    		/*
    		 * Decode base64 data converted from the p12 file
    		 */
    		byte[] encoded = os.toByteArray();
    		// The file holds base64 text rather than raw PKCS12 bytes, so it is decoded before
    		// loading; input that is not valid base64 throws and ends in errorExit.
    		byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);

    		/*
    		 * Get an input Stream
    		 */
    		InputStream in = new ByteArrayInputStream(decoded);
    		
    		/*
    		 * Get PKCS12 Keystore
    		 */
    		
    		String passwd = mNetworkConfig.getString("authentication.dot1x.eap.password");
    		
    		KeyStore pkcs12Keystore = KeyStore.getInstance("PKCS12");
    		// The same EAP password opens the file and, below, each entry; a wrong password throws
    		// from load and ends the run.
    		pkcs12Keystore.load(in, passwd.toCharArray());
    		
    		/*
    		 * We need to create a new keystore without password protection, so that
    		 * it can be used directly by the certificate installer 
    		 */
    		Logging.d(TAG, "Creating temporary keystore");
    		KeyStore keyStore = KeyStore.getInstance("PKCS12");
    		keyStore.load(null, null);
    		    
    		/*
    		 * Now let us extract the key information from the one we got and feed it
    		 * into the new keystore. 
    		 */
    		
    		Enumeration<String> enumeration = pkcs12Keystore.aliases();
    		String alias;
    		KeyStore.Entry entry;
    		
    		KeyStore.PasswordProtection param =
    		    new KeyStore.PasswordProtection(passwd.toCharArray());
    		String certificateName = ConfigParams.getCertificateName(mNetworkConfig);
    		
    		// Every private key entry is stored under the one alias certificateName, so with
    		// several such entries the last one enumerated is kept. Entries holding only
    		// certificates are not copied.
    		while (enumeration.hasMoreElements()) {
    		    alias = enumeration.nextElement();
    		    entry = pkcs12Keystore.getEntry(alias, param);

    		    if (entry instanceof KeyStore.PrivateKeyEntry) {
    		    	Logging.d(TAG, "Storing private key entry with alias " + certificateName);
    		    	KeyStore.PasswordProtection keyProtection = 
    		    		new KeyStore.PasswordProtection(PKCS12_PASSWORD.toCharArray());
    		        keyStore.setEntry(certificateName, entry, keyProtection);
    		    }
    		}
                
    		ByteArrayOutputStream newKeyStore = new ByteArrayOutputStream();
    		keyStore.store(newKeyStore, PKCS12_PASSWORD.toCharArray());
    		byte[] keystoreCertificate = newKeyStore.toByteArray();
    		final CertificateInstaller installer = mConfigDriver.getCertificateInstaller();
    		ResultCallback cb = new ResultCallback() {
    			@Override
    			public void processResult(Object result) {
    				Integer ret = (Integer) result;
    				if (ret.equals(0) || ret.equals(-1)) {    					
    					configurationStageC();        		
    				} else {
    					errorExit();
    				}
    			}
    		};
    		// The installer receives the rebuilt keystore bytes under certificateName; its
    		// callback treats 0 and -1 as success and goes on to stage C.
    		installer.installTlsCertificate(certificateName, keystoreCertificate, "", cb);
    	} catch (Exception e) {
    		Logging.e(TAG, "Exception in installing certificate", e);
    		errorExit();
    	}
    }
    
    /**
     * 1X ENTERPRISE MODE CONFIGURATION CODE
     */
    
    private void configureNetwork()
    {
        Logging.i(TAG, "Configuring network " + mNetworkName);
        // Below Q the known networks are refreshed first and listed profiles deleted; on Q and
        // above neither step runs and mNetworks stays empty.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        	populateConfiguredNetworks();
        }
        mConfigDriver.updateStatusMessage("Configuring network ... ");
        
        WifiConfiguration config = new WifiConfiguration();
        // -1 marks a new network. It is replaced by the existing id when mNetworks already holds
        // this SSID, which sends addOrUpdateNetwork into its remove-and-readd branch.
        config.networkId = -1;

        try {
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        		deleteExistingNetworks();
        	}
        	mSSID = mNetworkConfig.getString("network.ssid.name");

        	// WifiConfiguration takes the SSID in quoted form, while mSSID keeps the plain name
        	// used as the mNetworks key.
        	config.SSID = ConfigParams.quote(mSSID);

        	Logging.i(TAG,"Set SSID to " + config.SSID);
        	if (mNetworks.containsKey(mSSID)) {
        		Logging.i(TAG, "Network " + mSSID + " is existing");
        		config.networkId = mNetworks.get(mSSID).networkId;
        	}
        	if (mNetworkConfig.has("network.ssid.broadcast.hide") && mNetworkConfig.getBoolean("network.ssid.broadcast.hide") == true) {
        		Logging.d(TAG, "Setting as hidden network");
        		config.hiddenSSID = true;
        	}

        	config.allowedProtocols.clear();

        	// When we are supporting just RSN mode (WPA2/WPA3), we 
        	// should just be setting the Protocol to 1
        	config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        	config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        	
            // A Manual proxy needs both the server and the port keys; without them a JSONException
            // ends the run through errorExit.
            setProxySettings(config);
            
            // Give the new configuration the highest priority.
        	config.priority = 999;
        	
        	boolean retval = true;        	
        	// Only an authtype of exactly PSK takes the passphrase path; a missing key or any
        	// other value is configured as 802.1X enterprise.
        	if (mNetworkConfig.has("network.ssid.authtype") && mNetworkConfig.getString("network.ssid.authtype").equals("PSK")) {
        		retval = configurePSKNetwork(config);
        	} else {
        		retval = configureEnterpriseNetwork(config);
        	}

        	if (retval == false) {
        		Logging.e(TAG, "Error in configuring network");
        		errorExit();
        	} else {
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        			mConfigDriver.updateStatusMessage("Done configuring network ...");
                    // On Q and above nothing is enabled, disabled or saved, because a suggestion
                    // has no network id; the callback gets success straight away.
                    cb.processResult(ResultCallback.RESULT_SUCCESS);
        		} else{
        		Logging.d(TAG, "Saving configuration, for the network" + config.SSID);
        		// When the network is not to be connected, mNetworkID keeps the id of the network
        		// configured earlier to be connected, and nothing is enabled while there is none
        		// (-1). enableNetwork with true disables every other network. The new network is
        		// then disabled itself, and enableAllNetworks later turns the rest back on.
        		if (mIsNetworkToBeConnected) {
        			mNetworkID = config.networkId;
        		}
        		if (mNetworkID >= 0) {
        			mWifiManager.enableNetwork(mNetworkID, true);
        		}
        		mWifiManager.disableNetwork(config.networkId);

        		try {
        			// An interrupt during the one-second pause is ignored, and the save goes
        			// ahead.
        			Thread.sleep(1000);
        		} catch (Exception e) {
        		}

        		mWifiManager.saveConfiguration();

        		mConfigDriver.updateStatusMessage("Done configuring network ...");
        		cb.processResult(ResultCallback.RESULT_SUCCESS);
                }
        	}
        } catch (Exception e) {
        	// Exceptions from JSON lookups, file reads, keystore loading or the identity substring
        	// all end here with errorExit.
        	Logging.e(TAG, "Exception in configuring network", e);
        	errorExit();
        }
    }
    
    /**
     * Sets EAP key management, fills the enterprise fields unquoted and tries to add the network.
     * If that fails, it raises the forget alert when addOrUpdateNetwork flagged an unremovable
     * network, refills the fields quoted and tries once more. It returns false only when both
     * attempts fail. On Q and above addOrUpdateNetwork reads none of these fields, so both
     * attempts submit the same suggestion.
     */
    private boolean configureEnterpriseNetwork(WifiConfiguration config) throws JSONException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, IOException, NoSuchProviderException {    	
    	config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        
        setIdentitiesAndEAPConfig(config, false);       

        if (addOrUpdateNetwork(config) == false) {
        	// The flag is cleared right after the alert, so one flagged failure raises one alert.
        	if(isForgotWifi()) {
                Logging.d(TAG, "Raising Forget SSID alert");
                mConfigDriver.raiseAlertToForgetNetwork(config.SSID);
                setForgotWifi(false);
            }
        	/*
        	 * We may have failed because of unquoted strings. Let us try quoted
        	 * strings and see if that works.
        	 */
        	Logging.d(TAG, "Unquoted settings failed, trying with quotes");
        	setIdentitiesAndEAPConfig(config, true);
        	if (addOrUpdateNetwork(config) == false) {
        		Logging.e(TAG, "Could not add/update network");
        		return false;
        	}
        }
        return true;
    }

    /**
     * Example: a passphrase secret123 is first set as it is, and only if that add fails is it set
     * again through ConfigParams.quote and added once more.
     */
    private boolean configurePSKNetwork(WifiConfiguration config) throws JSONException {
    	config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = mNetworkConfig.getString("network.ssid.sharedkey.passphrase");
    	Logging.d(TAG, "Setting PSK with quoted = false");
        if (addOrUpdateNetwork(config) == false) {
        	if(isForgotWifi()) {
                Logging.d(TAG, "Raising Forget SSID alert");
                mConfigDriver.raiseAlertToForgetNetwork(config.SSID);
                setForgotWifi(false);
            }
        	/*
        	 * We may have failed because of unquoted strings. Let us try quoted
        	 * strings and see if that works.
        	 */
        	Logging.d(TAG, "Unquoted settings failed, trying with quotes");
        	config.preSharedKey = ConfigParams.quote(mNetworkConfig.getString("network.ssid.sharedkey.passphrase"));
            if (addOrUpdateNetwork(config) == false) {
        		Logging.e(TAG, "Could not add/update network");
        		return false;
        	}
        }
        return true;
	}

    /**
     * Fills the enterprise part of config from mNetworkConfig through mEnterpriseCfg, quoting
     * string values when quoted is true. It also sets the cert, userKey and userCert fields that
     * addOrUpdateNetwork reads on Q and above, so it must run before that call.
     */
    private void setIdentitiesAndEAPConfig(WifiConfiguration config, boolean quoted) throws JSONException, CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException {
    	Logging.d(TAG, "Setting identities with quoted = "+quoted);
        // certId is used only below API 18 and only when the certificates flag is set. On those
        // releases that flag also made stage A run installTrustedCertificate, which set mCertName
        // and mCertPrefix.
        String certId = "keystore://" + mCertPrefix + mCertName;
        
        /*
         * EAPCacert.
         * Only add if the trusted cert bit is true.
         * Below Jelly Bean MR2 the keystore based certificate name is
         * used, otherwise the certificate is read from the PEM file.
         */
        if (mNetworkConfig.has("authentication.dot1x.eap.certificates") &&
        	mNetworkConfig.getBoolean("authentication.dot1x.eap.certificates") == true) {
        	if (Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
        		mEnterpriseCfg.setCACert(config, quoted ? ConfigParams.quote(certId) : certId);
        	} else {
        		Logging.d(TAG, "Setting EAP Trusted cCA certificate");
        		File outputFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name"))
                        + mNetworkName + ".pem");
        		// addProvider leaves an already registered provider in place, so repeating this on
        		// the quoted retry does not register a second copy.
        		Security.addProvider(new BouncyCastleProvider());
        		PEMReader pemReader = new PEMReader(new FileReader(outputFile));
        		// readObject returns the first PEM object in the file; anything other than a
        		// certificate fails this cast, and the exception ends the run.
        		cert = (X509Certificate) pemReader.readObject();
        		pemReader.close();
            	mEnterpriseCfg.setCaCert(config, cert);
        	}
        }
        
        // getString throws when eaptype is missing; a type other than PEAP, TTLS or TLS sets no
        // EAP method or phase 2 here.
        String eapType = mNetworkConfig.getString("authentication.dot1x.eaptype");
        
        /*
         * EAPType. 
         */
        if (eapType.equals("PEAP")) {
        	Logging.d(TAG, "Setting EAP PEAP");
        	mEnterpriseCfg.setEapType(config, EnterpriseConfig.EAP.PEAP);
            /*
             * Now set the Phase2Type.
             */
            if (mNetworkConfig.has("authentication.dot1x.eap.phase2")) {
                // For PEAP only MSCHAPv2 and GTC are mapped; any other phase2 value, or none,
                // leaves the phase 2 type unset.
                String curPhase2Cfg = mNetworkConfig.getString("authentication.dot1x.eap.phase2");
                Logging.d(TAG, "Phase2 config setting " +curPhase2Cfg);                   
                if (curPhase2Cfg.equals("MSCHAPv2")) {
                	Logging.d(TAG, "Setting EAP MSCHAPV2");
                	mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.MSCHAPV2, quoted);
                } else if (curPhase2Cfg.equals("GTC")) {
                	Logging.d(TAG, "Setting EAP GTC");
                	mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.GTC, quoted);
                }
            }
        } else if (eapType.equals("TTLS")) {
        	Logging.d(TAG, "Setting EAP TTLS");
        	mEnterpriseCfg.setEapType(config, EnterpriseConfig.EAP.TTLS);
            /*
             * Now set the Phase2Type.
             */
            if (mNetworkConfig.has("authentication.dot1x.eap.phase2")) {
                // For TTLS, MSCHAPv2 and GTC map to their TTLS_ variants and PAP to PAP; other
                // values leave phase 2 unset.
                String curPhase2Cfg = mNetworkConfig.getString("authentication.dot1x.eap.phase2");
                Logging.d(TAG, "Phase2 config setting " +curPhase2Cfg);
                if (curPhase2Cfg.equals("MSCHAPv2")) {
                	Logging.d(TAG, "Setting EAP MSCHAPV2");
                	mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.TTLS_MSCHAPV2, quoted);
                } else if (curPhase2Cfg.equals("PAP")) {
                	Logging.d(TAG, "Setting PAP");
                	mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.PAP, quoted);
                } else if (curPhase2Cfg.equals("GTC")) {
                	Logging.d(TAG, "Setting EAP GTC");
                	mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.TTLS_GTC, quoted);
                }
            }
        } else if (eapType.equals("TLS")) {
        	Logging.d(TAG, "Setting EAP TLS");
        	mEnterpriseCfg.setEapType(config, EnterpriseConfig.EAP.TLS);
            /*
             * There is no Phase2 in this; let us set it to none
             */
            mEnterpriseCfg.setPhase2Type(config, EnterpriseConfig.EAP_PHASE2.NONE, quoted);
        }

        /*
         * EAPIdentity
         */
        if (mNetworkConfig.has("authentication.dot1x.eap.identity")) {
        	/*
             * For TLS, strip the mdps_generic part (from the ':' on)
             * from the identity.
             */
            String userName = mNetworkConfig.getString("authentication.dot1x.eap.identity");
            // Example: the identity user:mdps_generic becomes user. The cut is at the first ':',
            // so an identity containing mdps_generic but no ':' makes substring throw, and the run
            // fails.
            if (eapType.equals("TLS") && userName.contains("mdps_generic")) {
            	Logging.d(TAG, "Stripping mdps_generic part from identity");
            	userName = userName.substring(0, userName.indexOf(':'));
            }            
            Logging.d(TAG, "Setting Identity " +userName);
        	mEnterpriseCfg.setIdentity(config, quoted ? ConfigParams.quote(userName) : userName);
        }
          
        if (eapType.equals("TLS")) {
            /*
             * From Jelly Bean MR2 on, the client key and certificate are
             * read from the PKCS12 file; below that the installed
             * certificate is referenced by name.
             */
        	Logging.d(TAG, "Setting EAP TLS client certificate");
        	// The PKCS12 file is read and decoded as in installTLSCertificate, but here only the
        	// first private key entry is taken, and its key and certificate go straight into the
        	// config.
        	if(Build.VERSION.SDK_INT >= JELLY_BEAN_MR2){

        		File outputFile = new File(ConfigParams.getOrganizationDir(mOrgConfig.getString("name"))
                        + "certificate.p12");
        		FileInputStream is = new FileInputStream(outputFile);
        		ByteArrayOutputStream os = new ByteArrayOutputStream();
        		byte[] buf = new byte[1024];
        		int len = is.read(buf, 0, 1024);
        		while (len != -1) {
        			os.write(buf, 0, len);
        			len = is.read(buf, 0, 1024);
        		}
        		os.flush();
        		is.close();

        		byte[] encoded = os.toByteArray();
        		byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);

        		InputStream in = new ByteArrayInputStream(decoded);

        		Logging.d(TAG, ""+in.available());
        		String passwd = mNetworkConfig.getString("authentication.dot1x.eap.password");
        		
        		/*
        		 * Wrap password for use with key store
        		 */
        		KeyStore.PasswordProtection param =
        				new KeyStore.PasswordProtection(passwd.toCharArray());

        		KeyStore pkcs12Keystore = KeyStore.getInstance("PKCS12");

        		pkcs12Keystore.load(in, param.getPassword());

        		Enumeration<String> enumeration = pkcs12Keystore.aliases();

        		String alias;
        		KeyStore.Entry entry;

        		// Both fields are cleared first, so a key pair from an earlier run cannot survive
        		// when this file has no private key entry.
        		userKey = null;
        		userCert = null;

        		while (enumeration.hasMoreElements()) {
        			alias = enumeration.nextElement();
        			Logging.d(TAG, "extracted alias = " +alias);

        			// entryInstanceOf checks the entry type without opening it, so getEntry with
        			// the password runs only for a private key entry, and the loop stops at the
        			// first one.
        			if (pkcs12Keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
        				Logging.d(TAG, "Found private Key entry");

        				entry = pkcs12Keystore.getEntry(alias, param);
        				Logging.d(TAG, "extracted alias = " +alias + " entry = " +entry.getClass());
        				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
        				userKey = keyEntry.getPrivateKey();
        				userCert = (X509Certificate) keyEntry.getCertificate();
        				break;
        			}
        		}
        		
        		// With no private key entry, no client certificate is set, and userKey and
        		// userCert stay null for addOrUpdateNetwork.
        		if(userKey != null && userCert != null){
        			mEnterpriseCfg.setClientCert(config, userKey, userCert);
        		}
        	} else {
        		// Below API 18 the client certificate is referred to by its certificate name, the
        		// same name installTLSCertificate installs it under in stage B.
        		mEnterpriseCfg.setClientCert(config, ConfigParams.getCertificateName(mNetworkConfig), quoted);
        	}
        } else {
        	// TLS sets no password. For the other EAP types the password is optional here, but on
        	// Q and above addOrUpdateNetwork reads it with getString and throws when it is
        	// missing.
        	if (mNetworkConfig.has("authentication.dot1x.eap.password")) {
        		Logging.d(TAG, "Setting password");
        		String password = mNetworkConfig.getString("authentication.dot1x.eap.password");
        		mEnterpriseCfg.setPassword(config, quoted ? ConfigParams.quote(password) : password);
        	}
        }
        /*
         * Set the advanced properties. Here we handle outer identity.
         */
        if (mNetworkConfig.has("authentication.dot1x.eap.outeridentity")) {
        	// The outer identity becomes the anonymous identity and is quoted on the retry like
        	// the other strings.
        	String upn = mNetworkConfig.getString("authentication.dot1x.eap.outeridentity");
        	Logging.d(TAG, "Setting anonymous identity " +upn);
        	mEnterpriseCfg.setAnonymousIdentity(config, quoted ? ConfigParams.quote(upn) : upn);           
        }
    }
    


    /**
     * proxy settings
     * @throws JSONException 
	 */
    private boolean setProxySettings(WifiConfiguration config) throws JSONException {
        // Any value of network.ssid.proxy other than exactly Manual, or no key at all, resets the
        // proxy settings. The method always returns true, and configureNetwork ignores the result.
        if (mNetworkConfig.has("network.ssid.proxy")) {
            String proxyConfig = mNetworkConfig.getString("network.ssid.proxy");
            if (proxyConfig.equals("Manual")) {
            	String proxyServer = mNetworkConfig.getString("network.ssid.proxy.manual.server");
            	// getInt throws when the port is missing or not numeric, so a Manual proxy without
            	// a usable port ends the run through errorExit.
            	int proxyPort = mNetworkConfig.getInt("network.ssid.proxy.manual.port");
                Logging.d(TAG, "Setting proxy server " +proxyServer + " Port " +proxyPort);
                mEnterpriseCfg.setProxySettings(config, proxyServer, proxyPort, mWifiManager);
            } else {
            	Logging.d(TAG, "Proxy settings not needed, resetting");
            	mEnterpriseCfg.resetProxySettings(config);
            }
        } else {
        	Logging.d(TAG, "Proxy settings not needed, resetting");
        	mEnterpriseCfg.resetProxySettings(config);
        }
        return true;
    }
    
	/**
	 * Example: a value of Guest,Old removes the networks stored under Guest and Old when mNetworks
	 * has them. Runs only below Q, and its result, always true, is ignored.
	 */
	private boolean deleteExistingNetworks() {
		// Delete profiles mentioned in the config
		try {
			if (mNetworkConfig.has("global.deleteprofiles")) {
				String profiles = mNetworkConfig
						.getString("global.deleteprofiles");
				Logging.d(TAG, "Profiles to be deleted: "+ profiles);
				// The list is split on commas with no trimming, so "A, B" looks up " B". Names are
				// matched against unquoted SSIDs. Removed entries leave mNetworks, and the
				// removals are saved later in configureNetwork. An exception stops the remaining
				// deletions but not the configuration.
				String[] ssids = profiles.split(",");
				for (String ssid : ssids) {
					Logging.i(TAG, ssid + " profile is set to be deleted");
					if (mNetworks.containsKey(ssid)) {
						WifiConfiguration config = mNetworks.get(ssid);
						int netId = config.networkId;
						// A failed removeNetwork keeps the entry, so configureNetwork can still
						// find and reuse its id; the log below is written either way.
						if (mWifiManager.removeNetwork(netId)) {
							mNetworks.remove(ssid);
						}
						Logging.i(TAG, "Removed config for profile " + ssid);
					} else {
						Logging.i(TAG, ssid	+ " configuration does not exist, no need to delete.");
					}
				}
			} else {
				Logging.d(TAG, "No profiles configured to be deleted");
			}
		} catch (Exception e) {
			Logging.e(TAG, "Error in handling delete profiles", e);
		}
		return true;
	}

	private boolean addOrUpdateNetwork(WifiConfiguration config) throws JSONException {
		// On API 29 and above, a new network becomes a suggestion built from its own security: a
		// WPA2 passphrase for PSK (the preSharedKey that configurePSKNetwork set), otherwise a
		// WPA2-Enterprise config of the network's EAP type with the cert field, the san key as
		// domain, the identity and, for TLS, the userKey and userCert fields that
		// setIdentitiesAndEAPConfig fills, for PEAP and TTLS the phase 2 and password. Of the
		// passed config only networkId and preSharedKey are read. For enterprise networks the
		// identity and san keys must be present, or a JSONException propagates.
		if (config.networkId < 0) {
			Logging.i(TAG, "Adding new network " + mSSID);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				WifiNetworkSuggestion suggestedNetwork = null;
				int status = 1;
				mSSID = mNetworkConfig.getString("network.ssid.name");
				WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
						.setPriority(999).setSsid(mSSID);
				if (config.preSharedKey != null) {
					// A non-null preSharedKey selects the passphrase path; otherwise an enterprise
					// config is built from the JSON and the certificate fields.
					builder.setWpa2Passphrase(ConfigParams.unquote(config.preSharedKey));
				} else {
					WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
					String identity = mNetworkConfig.getString("authentication.dot1x.eap.identity");
					String domainSuffixMatch = mNetworkConfig.getString("authentication.dot1x.eap.san");
					String eapType = mNetworkConfig.getString("authentication.dot1x.eaptype");
					enterpriseConfig.setIdentity(identity);
					if (eapType.equals("TLS")) {
						enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
						enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
						enterpriseConfig.setClientKeyEntry(userKey, userCert);
					} else {
						// optString gives an empty string when phase2 is absent, which falls
						// through to Phase2.NONE. Any eapType other than TLS or TTLS, including an
						// unknown one, is suggested as PEAP.
						String phase2 = mNetworkConfig.optString("authentication.dot1x.eap.phase2");
						enterpriseConfig.setEapMethod(eapType.equals("TTLS") ? WifiEnterpriseConfig.Eap.TTLS : WifiEnterpriseConfig.Eap.PEAP);
						enterpriseConfig.setPhase2Method(phase2.equals("MSCHAPv2") ? WifiEnterpriseConfig.Phase2.MSCHAPV2
								: phase2.equals("GTC") ? WifiEnterpriseConfig.Phase2.GTC
								: phase2.equals("PAP") ? WifiEnterpriseConfig.Phase2.PAP : WifiEnterpriseConfig.Phase2.NONE);
						enterpriseConfig.setPassword(mNetworkConfig.getString("authentication.dot1x.eap.password"));
					}
					enterpriseConfig.setCaCertificate(cert);
					enterpriseConfig.setDomainSuffixMatch(domainSuffixMatch);
					builder.setWpa2EnterpriseConfig(enterpriseConfig);
				}
				suggestedNetwork = builder.build();
				List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
				suggestionsList.add(suggestedNetwork);
				status = mWifiManager.addNetworkSuggestions(suggestionsList);
				// Only STATUS_NETWORK_SUGGESTIONS_SUCCESS counts as added; any other status
				// returns false and sends the caller to its quoted retry.
				if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
					Log.i(TAG, "Enterprise network added : " + status);
					return true;
				} else {
					Log.i(TAG, "Enterprise network not added : " + status);
					return false;
				}
			} else {
			// addNetwork returns the new id, or a negative value on failure; the id is written
			// back so configureNetwork enables or disables the right network.
			int netId = mWifiManager.addNetwork(config);
			if (netId < 0) {
				Logging.e(TAG, "Could not add wireless network");
				return false;
			}
			config.networkId = netId;
			mNetworks.put(config.SSID, config);
			}
		} else {
			Logging.i(TAG, "Network config for " + mSSID + " already exists, updating");
			// The existing entry is disconnected and removed, and the removal saved. After a
			// one-second pause the same config is added again as a new network.
			mWifiManager.disconnect();
			if (mWifiManager.removeNetwork(config.networkId)) {
				Logging.d(TAG, "Removed existing config, saving configuration");
				mWifiManager.saveConfiguration();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				Logging.i(TAG, "Adding new network " + mSSID);
				config.networkId = 0;
				int netId = mWifiManager.addNetwork(config);
				if (netId < 0) {
					Logging.e(TAG, "Could not add wireless network");
					return false;
				}
				config.networkId = netId;
				mNetworks.put(config.SSID, config);
			} else {
				Logging.d(TAG, "Could not remove existing network");
				/*
				 * Flag that the user has to manually forget the existing
				 * network and return failure; the caller raises the alert
				 * and tries configuring it again.
				 */
				Logging.d(TAG, "Trying to manually forget the existing network");
				setForgotWifi(true);

				return false;
			}
		}
		return true;
	}
    
    /**
     * Looks up the saved network whose SSID equals the quoted mSSID, makes it the only enabled
     * network with enableNetwork(id, true), reassociates and waits for the driver to report a
     * connection. Only the first match is used, and errorExit runs only when nothing matches.
     */
    private void enableConfiguredNetwork() {    	
    	Logging.d(TAG,"Enabling configured network");    	
        List<WifiConfiguration> netList = mWifiManager.getConfiguredNetworks();
        Logging.d(TAG, "Number of configured networks " + netList.size());
        Logging.d(TAG, mSSID);
        for(WifiConfiguration conf : netList){
        	
        	Logging.d(TAG, "Configured network " + conf.SSID);
        	Logging.d(TAG, "Configuration is "+ conf.toString());
        	
            if(conf.SSID != null && conf.SSID.equals(ConfigParams.quote(mSSID))){
            	
            	Logging.i(TAG, "Enabling configured network " +mSSID);
            	Logging.d(TAG, "Configuration is "+ conf.toString());
            	
            	mWifiManager.disconnect();
                mWifiManager.enableNetwork(conf.networkId, true);
                Logging.d(TAG,"Asking the phone to reconnect");
                mWifiManager.reassociate();
                Logging.d(TAG,"Waiting for network connection");
                mConfigDriver.waitNetworkConnect(new ResultCallback(){

					@Override
					public void processResult(Object arg) {			
						// On a mismatch this callback reports neither success nor failure;
						// checkNetworkConnection has already re-enabled all networks either way.
						if(checkNetworkConnection()){
							successExit();
						}
					}
                });
                
                return;
            }
        }
        Logging.d(TAG,"Could not find configured network in the list");
        errorExit();
    }

    /**
     * getSSID may give the name with or without quotes, so both forms of mSSID are compared.
     * Example: with mSSID Corp, a reported "Corp" in quotes fails the first test and passes the
     * second.
     */
    public boolean checkNetworkConnection() {
    	WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info.getSSID();
		Logging.i(TAG,"Connected SSID is "+ssid);
		// All networks are re-enabled before the comparison, so those disabled by the exclusive
		// enable come back whether or not the connection matched.
		enableAllNetworks();
		Logging.d(TAG,"Comparing "+ssid+" to "+mSSID);
		if(ssid != null && ssid.equals(mSSID)){
			return true;
		}
		Logging.d(TAG,"Comparing "+ssid+" to "+ConfigParams.quote(mSSID));
		if(ssid != null && ssid.equals(ConfigParams.quote(mSSID))){
			return true;
		}
		Logging.e(TAG, "Connect SSID is not the expected one");
		return false;    
	}
    
	/**
	 * Passing false enables each network without disabling the others, which undoes the exclusive
	 * enable from configureNetwork and enableConfiguredNetwork. A null list is logged, and nothing
	 * is enabled.
	 */
	public void enableAllNetworks() {
    	Logging.d(TAG, "Enabling all configured networks");
    	List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
    	if (networks == null) {
    		Logging.e(TAG, "Networks list is null, nothing to enable");
    	} else {
    		for (WifiConfiguration config : networks) {
    			Logging.i(TAG, "Enabling configured network " + config.SSID);
    			mWifiManager.enableNetwork(config.networkId, false);
    		}
    	}
    }
	
	/**
	 * Handshake flag: addOrUpdateNetwork sets it when a removal fails, and the configure methods
	 * clear it after raising the alert.
	 */
	public void setForgotWifi(boolean forgotWifi) {
		if (forgotWifi) {
			this.forgotWifi = true;
		} else {
			this.forgotWifi = false;
		}

	}
	/**
	 * Every later WifiManager call, including those made from pending callbacks, reads this field
	 * and so goes through the new manager.
	 */
	public void setWifiManager(WifiManager wifiManager) {
		this.mWifiManager = wifiManager;
		
	}
}
