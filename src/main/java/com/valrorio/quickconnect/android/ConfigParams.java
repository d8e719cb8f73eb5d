/*
 * Holds the JSON keys and fixed option values used by the configuration, along with small string
 * helpers for quoting, deriving certificate and directory names, reading the SSID, choosing
 * default values and naming Wi-Fi states. The keys are compared against the configuration JSON
 * that ConfigDownloader stores, and getOrganizationDir depends on the static PATH being set before
 * it is called.
 */
package com.valrorio.quickconnect.android;

import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParams {

	/**
	 * Organization-level keys; the organization value is itself an object holding name, logo,
	 * logoUrl and the q1x.networks list of network names.
	 */
	public static final String CFG_ORGANIZATION = "q1x.organization";
	public static final String CFG_ORG_DEFAULTNAME = "Organization";
	public static final String CFG_ORG_NAME = "name";
	public static final String CFG_ORG_LOGO = "logo";
	public static final String CFG_ORG_LOGO_URL = "logoUrl";
	public static final String CFG_NETWORKS = "q1x.networks";
	public static final String CFG_DELETEPROFILES = "global.deleteprofiles";
	public static final String CFG_DISALLOWROOTED = "network.global.disallowrooteddevices";

    /**
     * Onboarding keys read at the top level of the configuration; the mode value is compared with
     * the standalone and onboard constants.
     */
    public static final String CFG_MODE = "network.mode";
    public static final String CFG_QC_MODE_STANDALONE = "standalone";
    public static final String CFG_QC_MODE_ONBOARD = "onboard";

    public static final String CFG_ONBOARD_NETWORK_URL = "network.url";
    public static final String CFG_OTP = "network.otp";

	/**
	 * Per-network keys that sit inside each network's JSON object, with the allowed option values
	 * listed next to the key they belong to.
	 */
	public static final String CFG_SHAREDKEY = "network.ssid.sharedkey.passphrase";
	public static final String CFG_NWSSID = "network.ssid.name";
	public static final String CFG_AUTOJOIN = "network.ssid.autojoin";
	public static final String CFG_NWTYPE = "network.ssid.networktype";
	public static final String CFG_NWTYPE_WPA = "WPA"; 
	public static final String CFG_NWTYPE_WPA2 = "WPA2";
	public static final String CFG_NWHIDDEN = "network.ssid.broadcast.hide";

	public static final String CFG_PROXY = "network.ssid.proxy";
	public static final String CFG_PROXY_NONE = "None";
	public static final String CFG_PROXY_MANUAL = "Manual";
	public static final String CFG_PROXY_HOST = "network.ssid.proxy.manual.server";
	public static final String CFG_PROXY_PORT = "network.ssid.proxy.manual.port";

	public static final String CFG_AUTHTYPE = "network.ssid.authtype";
	public static final String CFG_AUTHTYPE_PSK = "PSK";
	public static final String CFG_AUTHTYPE_ENTERPRISE = "Enterprise";
	public static final String CFG_NWEAP = "authentication.dot1x.eaptype";
	public static final String CFG_EAP_TLS = "TLS";
	public static final String CFG_EAP_PEAP = "PEAP";
	public static final String CFG_EAP_TTLS = "TTLS";
	public static final String CFG_NWANONYMOUS = "authentication.dot1x.eap.outeridentity";
	public static final String CFG_SAN = "authentication.dot1x.eap.san";
	public static final String CFG_PHASE2_GTC = "GTC";
	public static final String CFG_PHASE2_MSCHAPV2 = "MSCHAPv2";
	public static final String CFG_PHASE2_PAP = "PAP";
	public static final String CFG_NWPHASE2 = "authentication.dot1x.eap.phase2";
	public static final String CFG_NWIDENTITY = "authentication.dot1x.eap.identity";
	public static final String CFG_NWPASSWORD = "authentication.dot1x.eap.password";
	public static final String CFG_NWCERTIFICATE = "authentication.dot1x.eap.certificates";
	public static final String CFG_CERTSTORE = "device.certificatestore";
	public static final String CFG_NWMDPSURL = "mdps_url";
	public static final String CFG_NWVALIDATESVRCERT = "validate_server_certificate";
	public static final String CFG_NWTLSCERTRCVD = "authentication.dot1x.eap.tlscertrcvd";

	public static final String CFG_ORG_PASSWD_URL = "passwordUrl";    

	public static final String CFG_ORG_HELPDESK_URL = "helpdeskUrl";
	public static final String CFG_NWDESCR = "description";

	// Base path under which organization directories are created
	public static String PATH;
    /**
     * All members are static, so an instance carries no state.
     */
    public ConfigParams() {
		super();
	}

	/**
	 * Wraps the input in double quotes; "abc" becomes "\"abc\"" and null becomes "\"null\"".
	 */
	public static String quote(String str) {
		return "\"" + str + "\"";
	}

	/**
	 * Strips one pair of quotes only when the text is longer than one character and both ends are
	 * quotes, so "\"x\"" gives "x", "\"\"" gives an empty string, and a lone quote is returned
	 * unchanged.
	 */
	static String unquote(String str) {
		final int len = str.length();
		if (len > 1) {
			if (str.charAt(0) == '\"' && str.charAt(len - 1) == '\"')
				str = str.substring(1, len - 1);
		}
		return str;
	}

	/**
	 * The SSID must be present or JSONException is thrown; each dot becomes a hyphen, so
	 * "corp.wifi" becomes "corp-wifi".
	 */
	static String getCertificateName(JSONObject config) throws JSONException {
		// Replace illegal and reserved characters from certificate name
		return config.getString(ConfigParams.CFG_NWSSID).replace('.', '-');
	}

	/**
	 * Slashes become underscores so that the name forms a single path segment, and the trailing
	 * slash lets file names be appended directly; "A/B" gives PATH + "A_B/".
	 */
	static String getOrganizationDir(String name) {
		// Android cannot deal with "/" in file name
	    return PATH + name.replace("/", "_") + "/";
	}

	/**
	 * Returns null both for malformed JSON and for a missing SSID key, since each raises
	 * JSONException.
	 */
	static String getSSID(String config) {
		try {
			return new JSONObject(config)
					.getString(ConfigParams.CFG_NWSSID);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Supplies defaults for three keys only: network type WPA, EAP type PEAP and phase 2 MSCHAPv2;
	 * any other key gives null.
	 */
	public static String defaultValueFor(String key) {
		if (key.equals(ConfigParams.CFG_NWTYPE))
			return ConfigParams.CFG_NWTYPE_WPA;
		if (key.equals(ConfigParams.CFG_NWEAP))
			return ConfigParams.CFG_EAP_PEAP;
		if (key.equals(ConfigParams.CFG_NWPHASE2))
			return ConfigParams.CFG_PHASE2_MSCHAPV2;
		return null;
	}

	/**
	 * Maps WifiManager state codes to their constant names for logging.
	 */
	public static String getWifiStateString(int wifiState) {

		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLED:
			return "WIFI_STATE_DISABLED";
		case WifiManager.WIFI_STATE_DISABLING:
			return "WIFI_STATE_DISABLING";
		case WifiManager.WIFI_STATE_ENABLED:
			return "WIFI_STATE_ENABLED";
		case WifiManager.WIFI_STATE_ENABLING:
			return "WIFI_STATE_ENABLING";
		// The unknown state and any unlisted code both give an empty string.
		case WifiManager.WIFI_STATE_UNKNOWN:
		default:
			return "";
		}
	}
}
