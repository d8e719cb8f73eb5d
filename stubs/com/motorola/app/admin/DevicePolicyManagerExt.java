// Stand-in for the device vendor's EDM API (com.motorola.app.admin), which only its devices have.
package com.motorola.app.admin;

import android.app.ActivityThread;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Installs a certificate into the device's store and reports the result by the ERROR_STATUS
 * broadcast, with an EdmErrorCode code in its ERROR_CODE extra.
 */
public class DevicePolicyManagerExt {

    /**
     * Checks the name, the data and that the data reads as its type ("CERT": an X.509
     * certificate, "PKCS12": a key store opened by the password), then reports the result.
     */
    public void installCertificate(final CertificateConfig certConfig, final DevicePolicyManager mDPM) {
        int code = EdmErrorCode.EDM_ERROR_STATUS_SUCCESS;
        if (certConfig.certificateId == null || certConfig.certificateId.isEmpty()) {
            code = EdmErrorCode.EDM_ERROR_STATUS_CERT_INVALID_CERTNAME;
        } else if (certConfig.data == null || certConfig.data.length == 0) {
            code = EdmErrorCode.EDM_ERROR_STATUS_CERT_EMPTY_CERTDATA;
        } else if (!"CERT".equals(certConfig.certType) && !"PKCS12".equals(certConfig.certType)) {
            code = EdmErrorCode.EDM_ERROR_STATUS_CERT_INVALID_CERTTYPE;
        } else {
            try {
                if (certConfig.certType.equals("CERT")) {
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certConfig.data));
                } else {
                    KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(certConfig.data),
                            certConfig.password == null ? new char[0] : certConfig.password.toCharArray());
                }
            } catch (Exception e) {
                code = EdmErrorCode.EDM_ERROR_STATUS_CERT_WRONG_PASSWORD_OR_INVALID_DATA;
            }
        }
        ActivityThread.currentApplication().sendBroadcast(new Intent("mot.app.admin.edm.ERROR_STATUS").putExtra(EdmErrorCode.ERROR_CODE, code));
    }
}
