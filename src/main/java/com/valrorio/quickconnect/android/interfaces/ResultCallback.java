package com.valrorio.quickconnect.android.interfaces;

public interface ResultCallback {
	/**
	 * Codes passed to processResult as its Object argument; RESULT_BADINTENT marks an intent that
	 * ran but did not yield the expected certificate.
	 */
	public static int RESULT_SUCCESS   = 0;
	public static int RESULT_FAILURE   = 1;
	public static int RESULT_BADINTENT = 2;
	
	/**
	 * The argument can represent three different results: Success, Failure (user cancelled flow), and BAD Intent (etc. did not get certificate after intent)
	 * @param result
	 */
    public void processResult(Object result);
}
