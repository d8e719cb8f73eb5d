package com.android.certinstaller;

import android.content.Intent;

public class CredentialHelper {
    /**
     * Helper object to wrap the intent into.
     *
     * @param intent Intent passed to our activity.
     */
    public CredentialHelper(Intent intent) {
    }

    /**
     * Did the intent from which we built this contain a private&public key pair?
     *
     * @return always false
     */
    boolean hasUserCertificate() {
        return false;
    }
}
