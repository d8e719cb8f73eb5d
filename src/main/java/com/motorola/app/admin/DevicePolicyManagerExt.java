package com.motorola.app.admin;

import android.app.admin.DevicePolicyManager;

/**
 * Dummy
 *
 */
public class DevicePolicyManagerExt {
    /**
     * Empty body: no certificate is installed and no result is reported to the caller.
     */
    public void installCertificate(final CertificateConfig certConfig, final DevicePolicyManager mDPM) {
    }
}
