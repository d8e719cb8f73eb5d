package com.valrorio.quickconnect.android.interfaces;

/**
 * Certificate installer interface
 * 
 */
public interface CertificateInstaller {

	/**
	 * @category Certificate Installer
	 * The following methods determine who is responsible for reporting errors.
	 * 
	 * @return true if this implementation only checks for certificate
	 * problems when KeyChain returns false, and makes a guess at what 
	 * happened so that meaningful feedback can be provided.
	 */
	public abstract boolean wouldNotPopulateCertName();

	/**
	 * @category Certificate Installer
	 * @return true if this implementation will mangle the certificate
	 * title by adding a number or similar suffix when installing it.
	 */
	public abstract boolean wouldMangleCertName();

	/**
	 * @category Certificate Installer
	 * This method is used when installing Client and Server certificates
	 * 
	 * @param title name of the certificate
	 * @param certType type of the certificate
	 * @param certData certificate bytes
	 */
	public abstract void installCertificate(String title, String certType,
			byte[] certData, ResultCallback callback);
	
	/**
	 * @category Certificate Installer
	 * This method is used for installing TLS certificates.
	 */
	public abstract void installTlsCertificate(String name, byte[] bytes,
			String passwd, ResultCallback callback);

}
