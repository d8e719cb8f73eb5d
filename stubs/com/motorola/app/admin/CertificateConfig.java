// Stand-in for the device vendor's EDM API (com.motorola.app.admin), which only its devices have.
package com.motorola.app.admin;

/**
 * What a certificate install is given; DevicePolicyManagerExt reads it back.
 */
public class CertificateConfig {

    String password;
    String certificateId;
    String certType;
    byte[] data;

    /**
     * set Certificate password
     * @param certificatePwd Certificate password
     */
    public void setPassword(String certificatePwd) {
        password = certificatePwd;
    }

    /**
     * set Certificate name
     * @param certificateName Certificate name
     */
    public void setCertificateId(String certificateName) {
        certificateId = certificateName;
    }
    
    public void setCertType(String certificateType){
        certType = certificateType;
    }
    
    /**
     * set Certificate data bytes
     * @param certificateData Certificate data bytes
     */
    public void setData(byte[] certificateData) {
        data = certificateData;
    }

}
