package com.motorola.app.admin;

/**
 * Every setter here has an empty body, so nothing set on this object is stored or can be read
 * back.
 */
public class CertificateConfig {

    /**
     * set Certificate password
     * @param certificatePwd Certificate password
     */
    public void setPassword(String certificatePwd) {
        
    }

    /**
     * set Certificate name
     * @param certificateName Certificate name
     */
    public void setCertificateId(String certificateName) {
        
    }
    
    public void setCertType(String certificateType){
        
    }
    
    /**
     * set Certificate data bytes
     * @param certificateData Certificate data bytes
     */
    public void setData(byte[] certificateData) {
        
    }

}
