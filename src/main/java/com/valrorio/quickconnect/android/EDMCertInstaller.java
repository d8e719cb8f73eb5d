/*
 * Installs certificates through the vendor device-policy extension, after first asking the user to
 * activate the device-admin component. Each install method fills a shared certificate config and
 * stores the caller's callback, then launches the admin-enable intent through the config driver.
 * When that intent returns, the stored config is handed to the extension. The result arrives later
 * as a broadcast, which the constructor's receiver turns into success or failure on the stored
 * callback. Config and callback each live in a single field, so an install started before the
 * previous broadcast arrives replaces both.
 */
package com.valrorio.quickconnect.android;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrorio.quickconnect.android.interfaces.CertificateInstaller;
import com.valrorio.quickconnect.android.interfaces.ConfigDriver;
import com.valrorio.quickconnect.android.interfaces.ResultCallback;
import com.motorola.app.admin.CertificateConfig;
import com.motorola.app.admin.DevicePolicyManagerExt;
import com.motorola.app.admin.EdmErrorCode;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EDMCertInstaller implements CertificateInstaller
{
	private static final String TAG = "EDMCertificateInstaller";

	DeviceManagementReceiver mDeviceManagementReceiver;
	/**
	 * Component of the admin receiver, sent as the device-admin extra of each enable intent.
	 */
	ComponentName mDeviceManager;
	
	DevicePolicyManager mDPM;
	DevicePolicyManagerExt mDPMExt;
	
	Context mContext;
	ConfigDriver mDriver;
	
	/**
	 * Read only when the driver's callback fires, so it holds whatever the latest install call
	 * stored, not necessarily the call that launched that intent.
	 */
	CertificateConfig mCertConfig;
	ResultCallback mResultCb;
	BroadcastReceiver mResultStatusReceiver;

	public EDMCertInstaller(Context context, ConfigDriver driver)
	{
		mDriver = driver;
		mContext = context;
		
		// A null manager is only logged here; it is still passed to the extension on every
		// install.
		mDPM = (DevicePolicyManager)context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM == null) 
        {
            Logging.e(TAG, "Device Policy Manager is null");
        }
        else
        {
            Logging.d(TAG, "Acquired Device Policy Manager");
        }
		
        mDPMExt = new DevicePolicyManagerExt();
        
        mDeviceManager = new ComponentName(mContext, DeviceManagementReceiver.class);
        
        Logging.d(TAG, "Registering ERROR_STATUS Receiver");
        // Every ERROR_STATUS broadcast reaches handleResultStatus, whichever install caused it.
        mResultStatusReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				handleResultStatus(intent);
			}
		};
		
		mContext.registerReceiver(mResultStatusReceiver, new IntentFilter("mot.app.admin.edm.ERROR_STATUS"));
	}
	
	@Override
	public void installCertificate(String certificateId, String credStore, byte[] cert, ResultCallback cb)
	{
		Logging.d(TAG, "Installing Certificate " + certificateId);
		byte[] certData = null;
		try
		{
			// The EDM config gets the DER encoding of the parsed certificate
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// A parse failure reports FAILURE at once and returns before any state changes or any
			// intent is launched.
			X509Certificate optCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
			certData = optCert.getEncoded();
		} catch (CertificateException e)
		{
			Logging.w(TAG, "parseCert(): " + e);
			cb.processResult(ResultCallback.RESULT_FAILURE);
			return;
		}
		
		mCertConfig = new CertificateConfig();
		mCertConfig.setCertificateId(certificateId);
		mCertConfig.setCertType(credStore);
		mCertConfig.setData(certData);
        mCertConfig.setPassword("");
        
        mResultCb = cb;
        
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceManager);
        Logging.d(TAG, "Launching admin enable intent");
        // The result object from the driver is ignored, so the install is attempted whatever the
        // user chose; its outcome is reported only through the broadcast.
        mDriver.triggerIntent(intent, new ResultCallback() 
		{
			@Override
			public void processResult(Object result)
			{
		        Logging.d(TAG, "Handling admin enabling result");
				mDPMExt.installCertificate(mCertConfig, mDPM);
			}
		});
	}

	@Override
	public void installTlsCertificate(String certificateId, byte[] cert, String password, ResultCallback cb) 
	{
		Logging.d(TAG, "Installing TLS certificate using device admin");
		mCertConfig = new CertificateConfig();
		mCertConfig.setCertificateId(certificateId);
		// Unlike installCertificate, the PKCS12 bytes are passed on unparsed, together with the
		// caller's password.
		mCertConfig.setCertType("PKCS12"); 
		mCertConfig.setData(cert);
        mCertConfig.setPassword(password);
        
        mResultCb = cb;

        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceManager);
        Logging.d(TAG, "Launching admin enable intent");
        mDriver.triggerIntent(intent, new ResultCallback() 
		{
			@Override
			public void processResult(Object result)
			{
		        Logging.d(TAG, "Handling admin enabling result");
				mDPMExt.installCertificate(mCertConfig, mDPM);
			}
		});
	}

	
	/**
	 * Maps the broadcast's error code to the stored callback: success reports RESULT_SUCCESS,
	 * while every other code reports RESULT_FAILURE, including codes the switch does not list. The
	 * one exception is invalid cert type, which sends no report.
	 */
	private void handleResultStatus(Intent intent)
	{
		// A broadcast without the extra counts as success.
		final int error_code = intent.getIntExtra(EdmErrorCode.ERROR_CODE, EdmErrorCode.EDM_ERROR_STATUS_SUCCESS); 
		switch(error_code) 
		{
			case EdmErrorCode.EDM_ERROR_STATUS_SUCCESS:
				Logging.d(TAG, "Successfully installed cert");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_INVALID_ARGUMENTS:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_INVALID_ARGUMENTS");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_CANCELLED:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_CANCELLED");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_WRONG_PASSWORD_OR_INVALID_DATA:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_WRONG_PASSWORD_OR_INVALID_DATA");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_INVALID_CERTNAME:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_INVALID_CERTNAME");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_EMPTY_CERTDATA:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_EMPTY_CERTDATA");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_INVALID_CERTTYPE:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_INVALID_CERTTYPE");
				Logging.d(TAG,"Ignoring this error as it is being fired because of Moto bug");
				// Returning here skips the callback, so the caller gets no result for this code.
				return;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_TOO_LARGE_CERTIFICATE:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_TOO_LARGE_CERTIFICATE");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_UNABLE_TO_SAVE_CERTIFICATE:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_UNABLE_TO_SAVE_CERTIFICATE");
				break;
			case EdmErrorCode.EDM_ERROR_STATUS_CERT_DELETION_FAILED:
				Logging.e(TAG,"EDM_ERROR_STATUS_CERT_DELETION_FAILED");
				break;
		}
		
		// Null until the first install stores a callback; a broadcast arriving before that is only
		// logged.
		if (mResultCb != null)
		{
			if (error_code == EdmErrorCode.EDM_ERROR_STATUS_SUCCESS)
			{
				mResultCb.processResult(ResultCallback.RESULT_SUCCESS);
			}
			else
			{
				mResultCb.processResult(ResultCallback.RESULT_FAILURE);
			}
		}
	}  

	/**
	 * Fixed answers for this installer, given without looking at any certificate.
	 */
	@Override
	public boolean wouldNotPopulateCertName() 
	{
		return false;
	}

	@Override
	public boolean wouldMangleCertName() 
	{
		return true;
	}
}
