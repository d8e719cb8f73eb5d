/*
 * Holds four string fields, all null until assigned; it has no methods.
 */
package com.valrorio.quickconnect.android;

class Certificate {
	String UUID = null;
	String data = null;
	String certtype = null;
	String private_Key = null;

}
