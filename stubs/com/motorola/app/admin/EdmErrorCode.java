// Stand-in for the device vendor's EDM API (com.motorola.app.admin), which only its devices have.
package com.motorola.app.admin;

/**
 * Dummy
 *
 */
public class EdmErrorCode {

    // A key for result code values check from Intent.
    public static final String ERROR_CODE = "error_code";

    // Result code values.
    public final static int EDM_ERROR_STATUS_SUCCESS                          = 0;
    /**
     * Failure codes are negative and run from -5001 to -5009 while success is 0, so a non-zero
     * check catches every failure; the code is read from the Intent extra named ERROR_CODE.
     */
    public final static int EDM_ERROR_STATUS_CERT_INVALID_ARGUMENTS           = -5001;
    public final static int EDM_ERROR_STATUS_CERT_CANCELLED                   = -5002;
    public final static int EDM_ERROR_STATUS_CERT_WRONG_PASSWORD_OR_INVALID_DATA = -5003;
    public final static int EDM_ERROR_STATUS_CERT_INVALID_CERTNAME            = -5004;
    public final static int EDM_ERROR_STATUS_CERT_EMPTY_CERTDATA              = -5005;
    public final static int EDM_ERROR_STATUS_CERT_INVALID_CERTTYPE            = -5006;
    public final static int EDM_ERROR_STATUS_CERT_UNABLE_TO_SAVE_CERTIFICATE  = -5007;
    public final static int EDM_ERROR_STATUS_CERT_TOO_LARGE_CERTIFICATE       = -5008;
    public final static int EDM_ERROR_STATUS_CERT_DELETION_FAILED             = -5009;

}
