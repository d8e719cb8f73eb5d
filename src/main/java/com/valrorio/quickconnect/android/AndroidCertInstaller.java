package com.valrorio.quickconnect.android;

import android.content.Intent;
import android.os.Build;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.openssl.PEMWriter;

/**
 * This class abstracts the details of certificate install
 * Android Honeycomb onwards use Credentials install
 * to install both DER and P12 certificates
 *
 * It is assumed that the input will either be DER encoded CA certificate
 * or PKCS12 for TLS configuration. Note that only the first private key entry
 * found in the PKCS12 file is used.
 */
public class AndroidCertInstaller implements CertificateInstaller {

    private final static String TAG = "CertificateInstaller";
    ResultCallback mCertInstallCb = null;
    ConfigDriver mConfigDriver = null;
    Intent mInstallIntent = null;
    String mCertName = null;

    /*
     * Initialise certificate installer with ConfigDriver
     */
    public AndroidCertInstaller(ConfigDriver mConfigDriver) {
        this.mConfigDriver = mConfigDriver;
    }

    /**
     * This function installs CA certificate based on Android platform
     *
     * Having mInstallIntent and name as class variables is kind of smell
     * However unlock the keystore on Android is asynchronous operation and we want to avoid
     * public exposure of intent or certName.
     *
     * @param name: Certificate name
     * @param type: Type of certificate
     * @param data: Certificate data
     * @param cb: Callback receiving the install result
     */
    @Override
    public void installCertificate(final String name, String type, byte[] data, ResultCallback cb) {
        Logging.d(TAG,"Installing certificate "+name);
        mCertInstallCb = cb;
        mCertName = name;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            Logging.d(TAG, "Android version <= 2.3.3 using SYSTEM_INSTALL to install certificate");
            mInstallIntent = new Intent("android.credentials.SYSTEM_INSTALL");
            mInstallIntent.putExtra("CACERT_"+name, data);
        } else {
            Logging.d(TAG, "Android version >= 3.0 using CREDENTIALS_INSTALL to install certificate");
            mInstallIntent = new Intent("android.credentials.INSTALL");
            mInstallIntent.putExtra("CERT", data);
            mInstallIntent.putExtra("name", name);
        }
        if ( wouldNotPopulateCertName() ) {
            mConfigDriver.unlockKeyStore(new ResultCallback() {
                @Override
                public void processResult(Object result) {
                    Logging.d(TAG, "Showing infodialog to enter certificate name");
                    String msg = mConfigDriver.getResourceString(R.string.enter_cert_name).replace("$1",mCertName);
                    mConfigDriver.showInfoDialog(msg, new ResultCallback() {
                        @Override
                        public void processResult(Object result) {
                            mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
                        }
                    });
                }
            });
        } else {
            mConfigDriver.unlockKeyStore(new ResultCallback() {
                @Override
                public void processResult(Object result) {
                    mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
                }
            });
        }
    }

    /**
     * This function installs PKCS12 keystore
     *
     * On Android 3.0 and higher it uses Android credentials install intent.
     * On Android 2.3.3 and lower it extracts the key pair and uses the system install intent.
     * @param name
     * @param data
     * @param password
     * @param cb
     */
    @Override
    public void installTlsCertificate(final String name, byte[] data, String password, ResultCallback cb) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            Logging.d(TAG, "Android version <= 2.3.3 using SYSTEM_INSTALL to install certificate");
            installTlsCertificateLegacy(name, data, cb);
        } else {
            Logging.d(TAG, "Android version >= 3.0 using CREDENTIALS_INSTALL to install certificate");
            mCertInstallCb = cb;
            mCertName = name;
            mInstallIntent = new Intent("android.credentials.INSTALL");
            mInstallIntent.putExtra("PKCS12", data);
            mInstallIntent.putExtra("name", name);
            Logging.d(TAG,mCertName);
            mConfigDriver.unlockKeyStore(new ResultCallback() {
                @Override
                public void processResult(Object result) {
                    Logging.d(TAG, "Trying TLS certificate installation with credentials install intent");
                    String msg = mConfigDriver.getResourceString(R.string.personal_cert_install);
                    if ( wouldNotPopulateCertName() ) {
                        msg = msg + " " + mConfigDriver.getResourceString(R.string.enter_pkcs12_name).replace("$1",mCertName);
                    }
                    mConfigDriver.showInfoDialog(msg,
                            new ResultCallback() {
                                @Override
                                public void processResult(Object result) {
                                    mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
                                }
                            });
                }
            });
        }
    }

    /**
     * This function uses the system install intent for installing certificates
     * on Android 2.3.3 and lower
     */
    private void installTlsCertificateLegacy(String name, byte[] data, ResultCallback cb) {
        mCertInstallCb = cb;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            KeyStore.PasswordProtection params = new KeyStore.PasswordProtection("".toCharArray());
            keyStore.load(new ByteArrayInputStream(data), params.getPassword());
            Enumeration<String> aliases = keyStore.aliases();
            PrivateKey privateKey = null;
            X509Certificate userCertificate = null;
            //Only the first private key entry is used
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                KeyStore.Entry entry = keyStore.getEntry(alias, params);
                Logging.d(TAG, "extracted alias = "+ alias +" entry = "+entry.getClass());
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    userCertificate = (X509Certificate) ((KeyStore.PrivateKeyEntry) entry).getCertificate();
                    break;
                }
            }
            if (userCertificate == null || privateKey == null) {
                Logging.e(TAG, "Could not extract certificate and private key");
                cb.processResult(ResultCallback.RESULT_FAILURE);
            } else {
                mInstallIntent = new Intent("android.credentials.SYSTEM_INSTALL");
                mInstallIntent.putExtra("USRCERT_" + name, convertToPem(userCertificate));
                mInstallIntent.putExtra("USRPKEY_" + name, convertToPem(privateKey));
                mConfigDriver.unlockKeyStore(new ResultCallback() {
                    @Override
                    public void processResult(Object result) {
                        Logging.d(TAG, "Trying TLS certificate installation with system install intent");
                        mConfigDriver.triggerIntent(mInstallIntent, mCertInstallCb);
                    }
                });
            }
        } catch (Exception e) {
            Logging.e(TAG, "Error in extracting certificates",e);
            cb.processResult(ResultCallback.RESULT_FAILURE);
        }
    }

    /**
     * Check if name is mangled or not
     *
     * @return true if running on Android 3.X or higher, where cert name gets mangled
     */
    @Override
    public boolean wouldMangleCertName() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            Logging.d(TAG, "Running on >=3.X. CertInstaller will mangle cert name");
            return true;
        }
        return false;
    }

    /**
     * Certificate name won't be populated on HTC Android >= 3.X
     * Need to show info dialog
     */
    @Override
    public boolean wouldNotPopulateCertName() {
        //HTC
        if ( Build.MANUFACTURER.equals("HTC") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            Logging.d(TAG, "Running on HTC Android >=3.X certificate name won't be populated. Need to show info dialog");
            return true;
        }
        return false;
    }

    /**
     * This function converts java PrivateKey or Certificate object to PEM format
     * @param o : Object to convert
     * @return Converted PEM encoding
     * @throws IOException
     */
    private byte[] convertToPem(Object o) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(bos);
            PEMWriter pw = new PEMWriter(out);
            pw.writeObject(o);
            //Flush and convert to byte array
            pw.close();
            return bos.toByteArray();
        } catch (IOException e) {
            Logging.e(TAG, "Error in converting to PEM");
            throw e;
        }
    }


}
