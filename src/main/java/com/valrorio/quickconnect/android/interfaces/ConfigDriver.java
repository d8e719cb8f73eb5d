package com.valrorio.quickconnect.android.interfaces;

import android.content.Intent;

/**
 * Config Driver is the interface to the activity from Configurator in an Abstract independent way.
 * For getting anything from Android activity from configurator or vice versa, this interface is used
 * 
 * Activity and fragments interface:
 * 		Activity and Fragments implements this config driver which is interfaced to configurator,
 * 		several methods from configurator calls config driver to get some information from Activity
 * 		or to show status meassages on the Activity/Fragments 
 * 
 */
public interface ConfigDriver {
	/*
	 * @category UI
	 * ConfigDriver should implement a method which will update status ON activity
	 */
	/**
	 * it updates the status on Activity/Fragment
	 * @param message
	 */
	void updateStatusMessage(String message);
	
	/*
	 * @category UI
	 * ConfigDriver should implement a method which will show the status ON activity
	 * as and when progress happens
	 */
	/**
	 * It shows error alert dialog ON activity 
	 * @param message
	 * @param callback , can handle the OK event 
	 */
	void showInfoDialog(final String message, final ResultCallback callback);
	
	/**
	 * @category UI
	 * @param id
	 * @return String as per id from resources
	 */
	String getResourceString(int id);

	/**
	 * Returns at once; the outcome arrives later through callback, as with the other callback
	 * methods in this interface.
	 */
	void waitNetworkConnect(final ResultCallback callback);
	
	/**
	 * Unlocks the key store if needed. Called before attempting to install a certificate
	 * and may take the form of a dialog requiring the user to input a password.
	 * @param callback called once the Key Store has been unlocked
	 */
	void unlockKeyStore(final ResultCallback callback);
	
	/**
	 * Trigger intent
	 * @param intent
	 */
	void triggerIntent(final Intent intent, final ResultCallback callback);
	
	/**
	 * Completion is reported through callback, so steps that depend on the Wi-Fi state belong
	 * inside it.
	 */
	void enableWifi(final ResultCallback callback);

	void disableWifi(final ResultCallback callback);
	
	void startConfigurationConnectTimeout();
	
	void raiseAlertToForgetNetwork(String networkName);
	
	void configSuccess();

	void configFailure();

	void retryConfiguration();

	/**
	 * Performed after all configuration files or intents
	 * have been installed. Used to install the final profile
	 * in environments where that has to happen after all the
	 * other configuration steps.
	 */
	void configSuccessOnQandAbove();

	void runDelayed(Runnable r, long delay);

	/**
	 * The configurator reads this installer's wouldMangleCertName and wouldNotPopulateCertName
	 * flags to decide how to interpret install results.
	 */
	CertificateInstaller getCertificateInstaller();

}
