/*
 * Fills in 802.1X enterprise and proxy settings on an Android WifiConfiguration through
 * reflection, choosing the route by SDK level. init must run first. Below SDK 18 it caches the
 * public per-setting fields of WifiConfiguration and the setValue method of their nested
 * EnterpriseField type. From SDK 18 it loads WifiEnterpriseConfig and caches its setters, and both
 * branches also try to cache the proxy field, the proxy enum type and LinkProperties.setHttpProxy.
 * Each setter then takes the same SDK branch, catches any Exception, logs it and reports false.
 * Proxy methods switch at SDK 21 to hidden WifiConfiguration methods instead of the cached fields.
 */
package com.valrorio.quickconnect.android;

import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.net.ProxyProperties;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Between calls it keeps only the reflective handles that init caches, so one instance can serve
 * many WifiConfiguration objects after a single init.
 */
public class EnterpriseConfig {

    private static final String TAG = "EnterpriseConfig";
    /**
     * The outer EAP method. Below SDK 18 it is written as the string PEAP, TLS or TTLS; from 18 it
     * is written as the matching WifiEnterpriseConfig.Eap constant.
     */
    public static enum EAP {
        PEAP, TLS, TTLS
    }
    /**
     * NONE has no string constant. Below SDK 18 setPhase2Type writes nothing for it; from 18 it
     * writes WifiEnterpriseConfig.Phase2.NONE.
     */
    public static enum EAP_PHASE2 {
        MSCHAPV2, TTLS_MSCHAPV2, PAP, GTC, TTLS_GTC, NONE
    }

    /**
     * Phase-2 strings written by setPhase2Type below SDK 18.
     */
    private static final String PAP = "auth=PAP";
    private static final String GTC = "auth=GTC";
    private static final String MSCHAPV2 = "auth=MSCHAPV2";

    /**
     * These hold exactly the same text as GTC and MSCHAPV2 above, so TTLS_GTC and GTC write
     * identical values, as do TTLS_MSCHAPV2 and MSCHAPV2.
     */
    private static final String TTLS_GTC = "auth=GTC";
    private static final String TTLS_MSCHAPV2 = "auth=MSCHAPV2";

    private static final String EAP_PEAP = "PEAP";
    private static final String EAP_TLS  = "TLS";
    private static final String EAP_TTLS  = "TTLS";

    /**
     * Names of public WifiConfiguration fields that init matches below SDK 18. Each such field
     * holds an EnterpriseField object, and its setValue stores the string.
     */
    private static final String INT_EAP = "eap";
    private static final String INT_PHASE2 = "phase2";
    private static final String INT_PASSWORD = "password";
    private static final String INT_IDENTITY = "identity";
    private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
    private static final String INT_CA_CERT = "ca_cert";
    private static final String INT_CLIENT_CERT = "client_cert";
    private static final String INT_PRIVATE_KEY = "private_key";

    /**
     * Proxy field names; of these, init matches only proxySettings and linkProperties.
     */
    private static final String INT_LINK_PROPERTIES = "linkProperties";
    private static final String INT_PROXY_SETTINGS = "proxySettings";
    private static final String INT_PROXY_ENABLED = "proxyEnabled";
    private static final String INT_PROXY_HOST = "proxyHost";
    private static final String INT_PROXY_PORT = "proxyPort";
    private static final String INT_PROXY_UPDATED = "isProxyUpdated";

    /**
     * Binary names in the $ form that Class.getName returns for nested classes, compared against
     * each entry of WifiConfiguration.getClasses in init.
     */
    private static final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
    private static final String INT_PROXYSETTINGS_NAME = "android.net.wifi.WifiConfiguration$ProxySettings";

    /**
     * Written by setClientCert instead of a key URI when the configuration has no private_key
     * field.
     */
    private static final String INT_TLS_CLIENT_KEY_ID = "key_id";
    private static final String INT_TLS_CLIENT_ENGINE = "engine";
    private static final String INT_TLS_CLIENT_ENGINE_ID = "engine_id";
    
    // Jelly bean MR2 fields and methods

    private static final String WIFIENTERPRISECONFIG_FIELD = "enterpriseConfig";
    /**
     * From SDK 18 each setter reads the public enterpriseConfig field of the WifiConfiguration and
     * invokes on it the methods named below, looked up once in init.
     */
    private static final String WIFIENTERPRISECONFIG_NAME = "android.net.wifi.WifiEnterpriseConfig";

    /**
     * Both are looked up with an int parameter, matching the WifiEnterpriseConfig.Eap and Phase2
     * constants passed to them later.
     */
    private static final String METHOD_NAME_SET_EAPMETHOD = "setEapMethod";
    private static final String METHOD_NAME_SET_PHASE2TYPE = "setPhase2Method";

    private static final String METHOD_NAME_SET_CLIENTCERT = "setClientKeyEntry";
    private static final String METHOD_NAME_SET_CACERT = "setCaCertificate";
    private static final String METHOD_NAME_SET_IDENTITY = "setIdentity";
    private static final String METHOD_NAME_SET_PASSWORD = "setPassword";
    private static final String METHOD_NAME_ANONYMOUS_IDENTITY = "setAnonymousIdentity";

    /**
     * SDK_INT thresholds. Below 18 the EnterpriseField route is used and from 18
     * WifiEnterpriseConfig; from 21 the proxy methods use the hidden WifiConfiguration setters.
     */
    private static final int JELLY_BEAN_MR2 = 18;
    private static final int LOLLIPOP = 21;
    /**
     * The WifiEnterpriseConfig fetched by the last call. Every method that uses it assigns it
     * first from its own argument, so no value carries over between calls.
     */
    private Object enterpriseConfig = null;
    private Class mCWifiEnterpriseConfig = null;

    /**
     * Cached by init from SDK 18 only. Each one stays null if the class load fails, or if a
     * getMethod call at or before its own in init throws.
     */
    private Method  mSetPassword = null;
    private Method  mSetIdentity = null;
    private Method  mSetAnonymousIdentity = null;
    private Method  mSetCACert = null;
    private Method  mSetClientCert = null;
    private Method  mSetEapType = null;
    private Method  mSetPhase2Type = null;

    /**
     * Nested WifiConfiguration classes found in init. mCProxySettings is the enum whose STATIC and
     * NONE constants the pre-21 proxy code writes.
     */
    private Class   mCEnterpriseField = null;
    private Class   mCProxySettings = null;

    /**
     * EnterpriseField.setValue, the single writer for every pre-18 enterprise field; it is invoked
     * on the field's holder object with one String.
     */
    private Method  mMSetValue = null;

    /**
     * Pre-18 handles. Each stays null when WifiConfiguration has no public field of that name, and
     * a setter that then uses it throws inside its try and returns false.
     */
    private Field   mFAnonymousId = null;
    private Field   mFCaCert = null;
    private Field   mFClientCert = null;
    private Field   mFEap = null;
    private Field   mFIdentity = null;
    private Field   mFPassword = null;
    private Field   mFPhase2 = null;
    private Field   mFPrivateKey = null;
    private Field   mFProxyUpdated = null;
    private Field   mFProxyEnabled = null;
    private Field   mFProxyHost = null;
    private Field   mFProxyPort = null;
    private Field   mFTLSClientKeyId = null;
    private Field   mFTLSClientEngine = null;
    private Field   mFTLSClientEngineId = null;
    /**
     * Looked up in both branches of init, but from SDK 18 only after WifiEnterpriseConfig loads.
     */
    private Field   mFProxySettings = null;
    private Field   mFLinkProperties = null;

    /**
     * When this is null, the pre-21 setProxySettings returns false at once.
     */
    private Method  mMSetHttpProxy = null;
    
    /**
     * Must run before any setter. The loops keep the last field or method whose trimmed name
     * matches, and anything not found stays null.
     */
    public void init() {
        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            for (Class nestedClass : WifiConfiguration.class.getClasses()) {
                if (nestedClass.getName().equals(INT_ENTERPRISEFIELD_NAME)) {
                    mCEnterpriseField = nestedClass;
                }
                if (nestedClass.getName().equals(INT_PROXYSETTINGS_NAME)) {
                    mCProxySettings = nestedClass;
                }
            }

            for (Field field : WifiConfiguration.class.getFields()) {
                if (field.getName().trim().equals(INT_ANONYMOUS_IDENTITY)) {
                    mFAnonymousId = field;
                }
                if (field.getName().trim().equals(INT_CA_CERT)) {
                    mFCaCert = field;
                }
                if (field.getName().trim().equals(INT_CLIENT_CERT)) {
                    mFClientCert = field;
                }
                if (field.getName().trim().equals(INT_EAP)) {
                    mFEap = field;
                }
                if (field.getName().trim().equals(INT_IDENTITY)) {
                    mFIdentity = field;
                }
                if (field.getName().trim().equals(INT_PASSWORD)) {
                    mFPassword = field;
                }
                if (field.getName().trim().equals(INT_PHASE2)) {
                    mFPhase2 = field;
                }
                if (field.getName().trim().equals(INT_PRIVATE_KEY)) {
                    mFPrivateKey = field;
                }
                if (field.getName().trim().equals(INT_TLS_CLIENT_KEY_ID)) {
                    mFTLSClientKeyId = field;
                }
                if (field.getName().trim().equals(INT_TLS_CLIENT_ENGINE)) {
                    mFTLSClientEngine = field;
                }
                if (field.getName().trim().equals(INT_TLS_CLIENT_ENGINE_ID)) {
                    mFTLSClientEngineId = field;
                }
                if (field.getName().trim().equals(INT_PROXY_SETTINGS)) {
                    mFProxySettings = field;
                }
                if (field.getName().trim().equals(INT_LINK_PROPERTIES)) {
                    mFLinkProperties = field;
                }
            }
            
            // Takes the last EnterpriseField method named setValue. Every pre-18 write goes
            // through this one handle.
            for (Method method: mCEnterpriseField.getMethods()) {
                if (method.getName().trim().equals("setValue")) {
                    mMSetValue = method;
                }
            }
            
            // If LinkProperties cannot be loaded, mMSetHttpProxy stays null and proxy setup below
            // SDK 21 is refused, so init still finishes.
            try {
                for (Method method: LinkProperties.class.getMethods()) {
                    if (method.getName().trim().equals("setHttpProxy")) {
                        mMSetHttpProxy = method;
                    }
                }
            } catch (NoClassDefFoundError e) {
                Logging.d(TAG, "Proxy configuration support is not available.");
            }
        } else {
            try {
                // The steps in this try run in order. If loadClass throws, nothing here is cached,
                // proxy handles included; if one getMethod throws, that setter and the ones after
                // it stay null.
                mCWifiEnterpriseConfig = EnterpriseConfig.class.getClassLoader().loadClass(WIFIENTERPRISECONFIG_NAME);

                for (Class nestedClass : WifiConfiguration.class.getClasses()) {
                    if (nestedClass.getName().equals(INT_PROXYSETTINGS_NAME)) {
                        mCProxySettings = nestedClass;
                    }
                }

                for (Field field : WifiConfiguration.class.getFields()) {
                    if (field.getName().trim().equals(INT_PROXY_SETTINGS)) {
                        mFProxySettings = field;
                    }
                    if (field.getName().trim().equals(INT_LINK_PROPERTIES)) {
                        mFLinkProperties = field;
                    }
                }

                for (Method method: LinkProperties.class.getMethods()) {
                    if (method.getName().trim().equals("setHttpProxy")) {
                        mMSetHttpProxy = method;
                    }
                }

                // getMethod needs exact parameter types. setEapMethod and the phase-2 method take
                // int, and setClientKeyEntry takes a PrivateKey then an X509Certificate.
                mSetPassword = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_PASSWORD, String.class);
                mSetIdentity = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_IDENTITY, String.class);
                mSetCACert = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_CACERT, X509Certificate.class);
                mSetEapType = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_EAPMETHOD, int.class);
                mSetPhase2Type = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_PHASE2TYPE, int.class);
                mSetAnonymousIdentity = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_ANONYMOUS_IDENTITY, String.class);
                mSetClientCert = mCWifiEnterpriseConfig.getMethod(METHOD_NAME_SET_CLIENTCERT, PrivateKey.class, X509Certificate.class);

            } catch (Exception e) {
                Logging.d(TAG, "Could not load WifiEnterpriseConfig");

            }
        }

    }

    /**
     * Sets a static HTTP proxy through hidden WifiConfiguration setters and persists it with
     * updateNetwork. Returns false if any reflective step throws or updateNetwork refuses it.
     */
    public boolean setProxySettings5(WifiConfiguration wifiConfiguration, String proxyHost, int proxyPort, WifiManager wifiManager) {
        Logging.d(TAG, "Setting Proxy for Android 5 and above");
        try {

            // getDeclaredMethod finds the hidden setter, and setAccessible allows invoking it from
            // this class.
            Method setProxy = WifiConfiguration.class.getDeclaredMethod("setHttpProxy", ProxyInfo.class);
            setProxy.setAccessible(true);

            // The ProxySettings enum type is read from the public proxySettings field of
            // IpConfiguration, so setProxySettings can then be found by its exact parameter type.
            Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");

            Field field = ipConfigurationClass.getField("proxySettings");
            Class proxySettingsClass = field.getType();

            Method setProxySettings = WifiConfiguration.class.getDeclaredMethod("setProxySettings", proxySettingsClass);

            setProxySettings.setAccessible(true);

            List<String> bypassList = new ArrayList<>();
            bypassList.add("");

            // The host, the port and a bypass list holding one empty string go into
            // ProxyInfo.buildDirectProxy.
            ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(proxyHost, proxyPort, bypassList);

            // ProxyInfo is set before the mode becomes STATIC. Both calls change only the passed
            // object, which updateNetwork then saves.
            setProxy.invoke(wifiConfiguration, proxyInfo);

            setProxySettings.invoke(wifiConfiguration, Enum.valueOf((Class<Enum>) proxySettingsClass, "STATIC"));

            Logging.i(TAG, "Wifi Configured " + wifiConfiguration.toString());

            // The returned id selects which configured network to log; -1 means the update was
            // refused, and the method then returns false.
            int networkId = wifiManager.updateNetwork(wifiConfiguration);

            // The saved networks are scanned only for logging; the loop does not affect the
            // result.
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfig : wifiConfigurations) {

                if (wifiConfig.networkId == networkId) {
                    Logging.i(TAG, "Wifi Configured " + wifiConfiguration.toString());

                }
            }
            return networkId != -1;
        } catch (Exception e) {
            Logging.d(TAG, e.toString());
        }
        return false;
    }

    /**
     * From SDK 21 this delegates to setProxySettings5. Below that it returns false when
     * mMSetHttpProxy was not found or a field write throws, and that failure is logged.
     */
    public boolean setProxySettings(WifiConfiguration wifiConfiguration, String proxyHost, int proxyPort, WifiManager wifiManager) {

        // wifiManager is used only on the SDK 21 path; the branch below never calls updateNetwork.
        if (Build.VERSION.SDK_INT >= LOLLIPOP){
            return setProxySettings5(wifiConfiguration, proxyHost, proxyPort, wifiManager);
        } else {
            if (mMSetHttpProxy == null) {
                Logging.d(TAG, "Proxy configuration support is not available");
                return false;
            }

            try {
                // Sets the mode to STATIC first, then installs the host and port. If
                // mFProxySettings or mFLinkProperties is null, the write throws and the method
                // returns false.
                mFProxySettings.set(wifiConfiguration, Enum.valueOf((Class<Enum>) mCProxySettings, "STATIC"));

                // The third argument, an empty string, is the exclusion list.
                ProxyProperties proxyProperties = new ProxyProperties(proxyHost, proxyPort, "");
                Object linkProperties = mFLinkProperties.get(wifiConfiguration);

                // setHttpProxy changes the LinkProperties object read from the field, so the
                // configuration sees the proxy without the field being written back.
                mMSetHttpProxy.invoke(linkProperties, proxyProperties);

                Logging.d(TAG, "Configuration after enabling proxy " + wifiConfiguration.toString());
                return true;
            } catch (Exception e) {
                Logging.e(TAG, "Could not set proxy fields", e);
            }

            return false;
        }

    }


    /**
     * Sets only the mode, to NONE, through the hidden setProxySettings, finding the enum type as
     * setProxySettings5 does. It neither clears the stored ProxyInfo nor calls updateNetwork, and
     * it returns false after logging if any reflective step throws.
     */
    public boolean resetProxySettings5(WifiConfiguration wifiConfiguration) {

        try {
            Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
            Field field = ipConfigurationClass.getField("proxySettings");
            Class proxySettingsClass = field.getType();

            Method setProxySettings = WifiConfiguration.class.getDeclaredMethod("setProxySettings", proxySettingsClass);
            setProxySettings.setAccessible(true);
            setProxySettings.invoke(wifiConfiguration, Enum.valueOf((Class<Enum>) proxySettingsClass, "NONE"));

            return true;
        } catch (Exception e) {
            Logging.e(TAG, "Could not reset proxy fields", e);
        }
        return false;

    }

    /**
     * Below SDK 21 this returns false when the write fails, and that failure is logged.
     */
    public boolean resetProxySettings(WifiConfiguration wifiConfiguration) {

        // Both paths change only the mode to NONE; a host and port written earlier stay in place.
        if (Build.VERSION.SDK_INT >= LOLLIPOP){
            return resetProxySettings5(wifiConfiguration);
        } else {
            try {
                mFProxySettings.set(wifiConfiguration, Enum.valueOf((Class<Enum>) mCProxySettings, "NONE"));
                Logging.d(TAG, "Configuration after resetting proxy " + wifiConfiguration.toString());

            } catch (Exception e) {
                Logging.e(TAG, "Could not reset proxy fields", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Below SDK 18 the EAP name is stored as a string through setValue; from 18 the matching Eap
     * int goes to the cached setter. A null eapType makes the switch throw inside the try, so it
     * too ends in false.
     */
    public boolean setEapType(WifiConfiguration wifiConfiguration, EAP eapType) {

        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                switch (eapType) {
                    case PEAP: {
                        // mFEap.get returns this configuration's EnterpriseField holder, and
                        // setValue is invoked on that holder, not on the configuration.
                        mMSetValue.invoke(mFEap.get(wifiConfiguration), EAP_PEAP);
                        break;
                    }

                    case TLS: {
                        mMSetValue.invoke(mFEap.get(wifiConfiguration), EAP_TLS);
                        break;
                    }
                    case TTLS: {
                        mMSetValue.invoke(mFEap.get(wifiConfiguration), EAP_TTLS);
                        break;
                    }
                    default: break;
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        } else {
            try {
                // The WifiEnterpriseConfig object is fetched again from the given configuration on
                // each call, so the write lands on that configuration.
                Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
                enterpriseConfig = field.get(wifiConfiguration);
                Logging.d(TAG, enterpriseConfig.getClass().getName());
                switch (eapType) {
                    case PEAP: {
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.PEAP);
                        break;
                    }

                    case TLS: {
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.TLS);
                        break;
                    }
                    case TTLS: {
                        mSetEapType.invoke(enterpriseConfig, WifiEnterpriseConfig.Eap.TTLS);
                        break;
                    }
                    default: break;
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }

        }
        return true;
    }

    /**
     * isHidden matters only below SDK 18, where each string is first passed through
     * ConfigParams.quote; from 18 it is ignored.
     */
    public boolean setPhase2Type(WifiConfiguration wifiConfiguration, EAP_PHASE2 phase2, boolean isHidden) {

        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                switch (phase2) {
                    case MSCHAPV2: {
                        // For example, MSCHAPV2 with isHidden false writes auth=MSCHAPV2 into the
                        // phase2 holder.
                        mMSetValue.invoke(mFPhase2.get(wifiConfiguration), isHidden ? ConfigParams.quote(MSCHAPV2) : MSCHAPV2);
                        break;
                    }
                    case TTLS_MSCHAPV2: {
                        mMSetValue.invoke(mFPhase2.get(wifiConfiguration), isHidden ? ConfigParams.quote(TTLS_MSCHAPV2) : TTLS_MSCHAPV2);
                        break;
                    }

                    case PAP: {
                        mMSetValue.invoke(mFPhase2.get(wifiConfiguration), isHidden ? ConfigParams.quote(PAP) : PAP);
                        break;
                    }
                    case GTC: {
                        mMSetValue.invoke(mFPhase2.get(wifiConfiguration), isHidden ? ConfigParams.quote(GTC) : GTC);
                        break;
                    }
                    case TTLS_GTC: {
                        mMSetValue.invoke(mFPhase2.get(wifiConfiguration), isHidden ? ConfigParams.quote(TTLS_GTC) : TTLS_GTC);
                        break;
                    }
                    default: break;
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        } else {
            try {
                Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
                enterpriseConfig = field.get(wifiConfiguration);

                // MSCHAPV2 and TTLS_MSCHAPV2 both pass Phase2.MSCHAPV2, GTC and TTLS_GTC both pass
                // Phase2.GTC. NONE and anything else fall to Phase2.NONE.
                switch (phase2) {
                    case MSCHAPV2: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    }
                    case TTLS_MSCHAPV2: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.MSCHAPV2);
                        break;
                    }

                    case PAP: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.PAP);
                        break;
                    }
                    case GTC: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    }
                    case TTLS_GTC: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.GTC);
                        break;
                    }
                    default: {
                        mSetPhase2Type.invoke(enterpriseConfig, WifiEnterpriseConfig.Phase2.NONE);
                    }
                }
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Uses only mMSetValue and mFCaCert, which init fills only below SDK 18. From 18 they stay
     * null, the call throws and the method returns false. The string is written as given, never
     * quoted.
     */
    public boolean setCACert(WifiConfiguration wifiConfiguration, String caCert) {
        try {
            mMSetValue.invoke(mFCaCert.get(wifiConfiguration), caCert);
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field CA Cert", e);
            return false;
        }
        return true;
    }
    
    public boolean setClientCert(WifiConfiguration wifiConfiguration, String alias, boolean isHidden){
         try {
             String certvalue = "keystore://USRCERT_" + alias;
             String pKeyValue = "keystore://USRPKEY_" + alias;
             String keyId = "USRPKEY_" + alias;
             mMSetValue.invoke(mFClientCert.get(wifiConfiguration), isHidden ? ConfigParams.quote(certvalue) : certvalue);
             if (mFPrivateKey != null) {
                 Logging.d(TAG, "Setting PrivateKey");
                 mMSetValue.invoke(mFPrivateKey.get(wifiConfiguration), isHidden ? ConfigParams.quote(pKeyValue) : pKeyValue);
             }
             else {
                 Logging.d(TAG, "Setting keystore and private key id");
                 mMSetValue.invoke(mFTLSClientKeyId.get(wifiConfiguration), isHidden ? ConfigParams.quote(keyId) : keyId);
                 mMSetValue.invoke(mFTLSClientEngine.get(wifiConfiguration), isHidden ? ConfigParams.quote("1") : "1");
                 mMSetValue.invoke(mFTLSClientEngineId.get(wifiConfiguration), isHidden ? ConfigParams.quote("keystore") : "keystore");
             }
         } catch (Exception e) {
             Logging.e(TAG, "Could not set enterprise field Client Cert", e);
             return false;
        }
        return true;
    }
    
    /**
     * Takes the same two routes as setEapType: setValue on the identity holder below SDK 18, or
     * the cached setIdentity from 18. A null identity is passed to the writer as is.
     */
    public boolean setIdentity(WifiConfiguration wifiConfiguration, String identity) {

        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFIdentity.get(wifiConfiguration), identity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        } else {
            try {
                Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
                enterpriseConfig = field.get(wifiConfiguration);

                mSetIdentity.invoke(enterpriseConfig, identity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Follows setIdentity step for step, using the password holder or setPassword.
     */
    public boolean setPassword(WifiConfiguration wifiConfiguration, String password) {

        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFPassword.get(wifiConfiguration), password);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        } else {
            try {
                Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
                enterpriseConfig = field.get(wifiConfiguration);

                mSetPassword.invoke(enterpriseConfig, password);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Follows setIdentity step for step, using the anonymous_identity holder or
     * setAnonymousIdentity.
     */
    public boolean setAnonymousIdentity(WifiConfiguration wifiConfiguration, String anonymousIdentity) {

        if ( Build.VERSION.SDK_INT < JELLY_BEAN_MR2) {
            try {
                mMSetValue.invoke(mFAnonymousId.get(wifiConfiguration), anonymousIdentity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }
        } else {
            try {
                Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
                enterpriseConfig = field.get(wifiConfiguration);
                mSetAnonymousIdentity.invoke(enterpriseConfig, anonymousIdentity);
            } catch (Exception e) {
                Logging.e(TAG, "Could not set enterprise field", e);
                return false;
            }

        }
        return true;
    }

    /* Jelly Bean MR2 specific configuration */

    public boolean setClientCert(WifiConfiguration wifiConfiguration, PrivateKey key, X509Certificate certificate){
        // SDK 18 route only. Key and certificate go together to setClientKeyEntry on the fetched
        // WifiEnterpriseConfig; below 18 the field lookup or the null handle throws and the method
        // returns false.
        try {
            Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
            enterpriseConfig = field.get(wifiConfiguration);
            mSetClientCert.invoke(enterpriseConfig, key, certificate);

        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field", e);
            return false;
        }
        return true;
    }

    /**
     * The SDK 18 counterpart of setCACert. It passes an X509Certificate to setCaCertificate and
     * returns false in the same way below 18.
     */
    public boolean setCaCert(WifiConfiguration wifiConfiguration, X509Certificate x509Certificate) {
        try {
            Field field = wifiConfiguration.getClass().getField(WIFIENTERPRISECONFIG_FIELD);
            enterpriseConfig = field.get(wifiConfiguration);


            mSetCACert.invoke(enterpriseConfig, x509Certificate);
        } catch (Exception e) {
            Logging.e(TAG, "Could not set enterprise field", e);
            return false;
        }
        return true;

    }

}
