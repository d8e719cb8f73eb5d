/*
 * Reads a JSON configuration from a file path, a content URI or a web URL, then records the
 * organization and its networks in the database adapter and refreshes the organization's local
 * directory. getNetworkConfig picks the stream source by intent scheme, reads it into a string,
 * captures the mode, onboarding URL and OTP, and hands the parsed object to
 * parseAndStoreOrganizationConfig. That method also fetches logo.bin and per-network .pem files
 * through getFileFromUrl, which needs both mWebPath and mOrgDir to be set first. HTTPS connections
 * opened here accept any server certificate and hostname.
 */
package com.valrorio.quickconnect.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Download JSON configuration from file system, http or https. It then parses
 * configuration data and stores it to local on-device storage for further
 * processing. If we are downloading from http/https then further files
 * (logo, certificates) are fetched from the same web path.
 */
public class ConfigDownloader {

	private final static String TAG = "ConfigDownloader";

	private Quick1XDbAdapter mDbHelper;
	private Context ctx;
	// The base web path from where configuration was downloaded
	private String mWebPath;
	// The local path to store the organizations files
	private String mOrgDir;

	/**
	 * networkUrl and otp stay null unless a configuration contained their keys; they are never
	 * reset, so a later configuration without these keys leaves the earlier values in place.
	 */
	private String networkUrl;
	private String otp;
	/**
	 * Defaults to standalone mode; it is overwritten only when the configuration has the
	 * network.mode key.
	 */
	private String qcMode = ConfigParams.CFG_QC_MODE_STANDALONE;

	/**
	 * Pass the database used to persist the configuration and the context
	 * 
	 * @param dbHelper
	 * @param ctx
	 */
	public ConfigDownloader(Quick1XDbAdapter dbHelper, Context ctx) {
		mDbHelper = dbHelper;
		this.ctx = ctx;
	}

	/**
	 * The main callback for configuration downloader The uri passed to it as
	 * part of intent can be either a file read from the file system or from a
	 * remote host using http/https web path
	 * 
	 * @param intent
	 * @return String representing organisation name
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 * @throws JSONException
	 */
	public String getNetworkConfig(Intent intent) throws MalformedURLException,
			FileNotFoundException, IOException, JSONException,
			Quick1XException, URISyntaxException {
		InputStream is;
		String scheme = intent.getScheme();

		// Without a scheme there is nothing to read, so null is returned and the database is left
		// untouched.
		if (scheme == null) {
			Logging.i(TAG, "Application is not invoked with config URI");
			return null;
		} else {
			Logging.i(TAG, "Application invoked with Intent scheme - " + scheme);
			if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
				/* File based uri embedded in the path */
				String fileUri = intent.getData().getEncodedPath();
				// The encoded path may hold percent escapes, so it is decoded before use as a file
				// system path; for example "%20" becomes a space.
				String decodedUri = URLDecoder.decode(fileUri);
				Logging.i(TAG, "Invoked with SCHEME_FILE file= " + fileUri
						+ " decoded= " + decodedUri);
				is = getNetworkConfigFromFile(decodedUri);
			} else if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
				/* with content resolver to attachments */
				Uri uri = intent.getData();
				Logging.i(TAG, "Invoked with SCHEME_CONTENT uri= " + uri);
				is = getNetworkConfigFromContentUri(uri);
			} else {
				// Any scheme other than file or content is treated as a URL, and that branch also
				// records mWebPath for the later logo and certificate downloads.
				String intentUri = intent.getDataString();
				Logging.i(TAG, "Invoked with SCHEME_URL url= " + intentUri);
				is = getNetworkConfigFromUrl(intentUri);
			}
		}
        // The whole stream is buffered into one string and closed before JSON parsing starts.
        String jsonConfig = convertStreamToString(is);
		Logging.d(TAG, "Configuration is " + jsonConfig);
		JSONObject rawData = new JSONObject(jsonConfig);

		// These top-level keys are optional; has() guards each one because getString would throw
		// JSONException on a missing key.
		if (rawData.has(ConfigParams.CFG_MODE)) {
			qcMode = rawData.getString(ConfigParams.CFG_MODE);
		}

		if (rawData.has(ConfigParams.CFG_ONBOARD_NETWORK_URL)) {
			networkUrl = rawData.getString(ConfigParams.CFG_ONBOARD_NETWORK_URL);
		}
		if (rawData.has(ConfigParams.CFG_OTP)) {
			otp = rawData.getString(ConfigParams.CFG_OTP);
		}

		// The returned value is the organization name, which falls back to the default name when
		// the configuration's name is empty.
		return parseAndStoreOrganizationConfig(rawData);
	}

	/* This function creates an input stream from input file */
	public InputStream getNetworkConfigFromFile(String fileUri)
			throws FileNotFoundException {
		return new FileInputStream(fileUri);
	}

	/*
	 * Android specific method to get to file stream without URL This is
	 * required for Android email attachments
	 */
	public InputStream getNetworkConfigFromContentUri(Uri uri)
			throws FileNotFoundException {
		// Grants this package read access to the URI before opening it through the content
		// resolver.
		ctx.grantUriPermission(ctx.getPackageName(), uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return ctx.getContentResolver().openInputStream(uri);
	}

	public InputStream getNetworkConfigFromUrl(String intentUri)
			throws MalformedURLException, IOException, JSONException,
			Quick1XException, URISyntaxException {
		URL url;
		// A null URL gives a null stream rather than an exception.
		if (intentUri == null) {
			Logging.i(TAG, "Config URL is empty");
			return null;
		} else {
			Logging.i(TAG, "Fetching config file from " + intentUri);
			// The base path keeps everything up to and including the last slash, so
			// "a/b/config.json" gives "a/b/"; with no slash, lastIndexOf returns -1 and the base
			// becomes an empty string.
			mWebPath = intentUri.substring(0, intentUri.lastIndexOf("/") + 1);
			String configUri = mWebPath + "quick1x.networkconfig";
			Logging.i(TAG, "Fetching config file from " + configUri);
			// The connection is opened on the URL exactly as received; configUri above is only
			// logged.
			url = new URL(intentUri);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			String protocol = url.getProtocol();
			// The protocol is compared case-insensitively, and only HTTPS connections get the
			// all-trusting socket factory and hostname verifier.
			if (protocol.toLowerCase().equals("https")) {
				Logging.d(TAG,
						"Processing https connection, trusting server certificate");
				urlConnection = getAllTrustingURLConnection((HttpsURLConnection) urlConnection);
			}
			// Relaxes the calling thread's StrictMode policy so that the blocking network read
			// below is not flagged; the relaxed policy remains in force on that thread afterwards.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			return new BufferedInputStream(urlConnection.getInputStream());
		}
	}

	/**
	 * These getters expose values captured by getNetworkConfig, so they are meaningful only after
	 * it has run.
	 */
	public String getOTP() {
		return otp;
	}

	public String getQcMode() {
		return qcMode;
	}

	public String getOnboardNetworkUrl() {
		return networkUrl;
	}

	/**
	 * Replaces the connection's socket factory and hostname verifier in place and returns the same
	 * object typed as HttpURLConnection.
	 */
	private HttpURLConnection getAllTrustingURLConnection(HttpsURLConnection huc)
			throws Quick1XException {
		huc.setSSLSocketFactory(getAllTrustingSSLContext().getSocketFactory());
		// The verifier returns true for every hostname, so a name mismatch never stops the
		// connection.
		huc.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		return huc;
	}

	/**
	 * Builds a TLS context whose only trust manager accepts any certificate chain; it is public
	 * and static, so it can be used without an instance.
	 */
	public static SSLContext getAllTrustingSSLContext()
			throws Quick1XException {
		// Both check methods return without throwing, which the TLS stack treats as acceptance,
		// and the accepted-issuers list is empty.
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
			}
		} };

		SSLContext sslContext = null;
		try {
			// Any failure from getInstance or init is wrapped in Quick1XException, so callers
			// handle a single exception type.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
		} catch (Exception e) {
			throw new Quick1XException(e);
		}
		return sslContext;
	}

	/**
	 * The organization record is written first, then its directory is emptied or created, then the
	 * logo is fetched, and finally each listed network is stored and has its certificate fetched;
	 * the file fetches rely on mOrgDir being set at the start of this method.
	 */
	private String parseAndStoreOrganizationConfig(
			JSONObject deviceConfiguration) throws JSONException, IOException,
			Quick1XException, URISyntaxException {

		JSONArray networks = new JSONArray();
		// The q1x.organization object is required; getJSONObject throws JSONException when it is
		// missing.
		JSONObject organizationConfig = deviceConfiguration.getJSONObject("q1x.organization");

		if (deviceConfiguration.has(ConfigParams.CFG_MODE)) {
			qcMode = deviceConfiguration.getString(ConfigParams.CFG_MODE);
		}
		String organization = organizationConfig
				.getString(ConfigParams.CFG_ORG_NAME);
		// An empty name is replaced with the default name and written back into the object, so the
		// stored JSON carries the same name that is used as the key.
		if (organization.equals("")) {
			organization = ConfigParams.CFG_ORG_DEFAULTNAME;
			organizationConfig.put(ConfigParams.CFG_ORG_NAME, organization);
		}

		// The directory path ends with a slash, which lets getFileFromUrl append file names to it
		// directly.
		mOrgDir = ConfigParams.getOrganizationDir(organization);
		Logging.d(TAG, mOrgDir);

		// Re-importing a known organization keeps its id but deletes all of its networks first, so
		// the loop below rebuilds the network list from scratch instead of merging it.
		Quick1XDbAdapter.DBObject dbOrgObj = mDbHelper
				.getOrganization(organization);
		long organizationId;
		if (dbOrgObj != null) {
			Logging.d(TAG, "Updating config for organization " + organization);
			organizationId = dbOrgObj.id;
			mDbHelper.deleteNetworksForOrganization(dbOrgObj.id);
			mDbHelper.updateOrganization(organization,
					organizationConfig.toString());
		} else {
			Logging.d(TAG, "Creating config for organization " + organization);
			organizationId = mDbHelper.createOrganization(organization,
					organizationConfig.toString());
			// A negative id from createOrganization signals a failed insert, and processing stops
			// before any files are touched.
			if (organizationId < 0)
				throw new Quick1XException(
						"Could not create orginiation in DB");
		}

		// Cleanup existing organization directory if any, otherwise create it
		File existingOrgDir = new File(mOrgDir);
		// Only direct entries are deleted; a subdirectory that still has content cannot be removed
		// this way and stays behind.
		if (existingOrgDir.isDirectory()) {
			File[] fileList = existingOrgDir.listFiles();
			for (File fileToRemove : fileList)
				fileToRemove.delete();
		} else {
			// mkdir creates a single level, so the base path must already exist; a failure is only
			// logged, and later file writes into the directory will then fail.
			if (!existingOrgDir.mkdir())
				Logging.e(TAG, "Creating organization directory failed");
		}

		try {
			// When the logo flag is true and logoUrl is present, the logo is loaded from the
			// logoUrl's directory, and mWebPath is overwritten with it, so the network
			// certificates below are also fetched from that directory.
			if (organizationConfig.has(ConfigParams.CFG_ORG_LOGO)
					&& organizationConfig
							.getBoolean(ConfigParams.CFG_ORG_LOGO)
					&& organizationConfig.has(ConfigParams.CFG_ORG_LOGO_URL)) {
				String org_logo_url = organizationConfig
						.getString(ConfigParams.CFG_ORG_LOGO_URL);
				mWebPath = org_logo_url.substring(0,
						org_logo_url.lastIndexOf("/") + 1);
				getFileFromUrl("logo.bin");
			} else if (organizationConfig
					.has(ConfigParams.CFG_ORG_LOGO_URL)
					&& mWebPath != null && mWebPath.isEmpty() == false) {
				// Otherwise a logoUrl key alone triggers a fetch from the configuration's own web
				// path, which is set only when the configuration came over a URL.
				getFileFromUrl("logo.bin");
			} else {
				Logging.i(TAG, "logoUrl key is not present");
			}
		} catch (MalformedURLException url_e) {
			// A bad logo URL is only logged, so the networks are still imported; other
			// IOExceptions from the fetch propagate.
			Logging.e(TAG, "Exception handled: URL to get logo file incorrect");
			url_e.printStackTrace();
		}

		// A missing network list leaves the empty array, so no networks are created.
		if (organizationConfig.has(ConfigParams.CFG_NETWORKS))
			networks = organizationConfig
					.getJSONArray(ConfigParams.CFG_NETWORKS);
		for (int i = 0; i < networks.length(); i++) {
			String networkName = networks.getString(i);
			// Each entry in the list names a top-level key of the configuration, and that key must
			// hold an object, otherwise JSONException aborts the import after the earlier rows
			// were written.
			JSONObject networkConfigObject = deviceConfiguration
					.getJSONObject(networkName);
			mDbHelper.createNetwork(organizationId, networkName,
					networkConfigObject.toString());
			// A certificate is fetched only when the flag key exists and is true; the file name is
			// the network name followed by .pem.
			if (networkConfigObject
					.has(ConfigParams.CFG_NWCERTIFICATE)
					&& networkConfigObject
							.getBoolean(ConfigParams.CFG_NWCERTIFICATE)) {
				getFileFromUrl(networkName + ".pem");
			}
		}

		return organization;
	}

	private String convertStreamToString(InputStream is)
			throws IOException {

		// Reads line by line with the platform default charset.
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			// Every line is followed by a newline, so CRLF input becomes LF and the text always
			// ends with a newline, even if the source did not.
			total.append(line + "\n");
		}
		// Closing the original stream also releases the resource behind it, such as a connection
		// or a file.
		is.close();
        return total.toString();
	}

	private void getFileFromUrl(String fileName) throws IOException,
			URISyntaxException, Quick1XException {
		Logging.i(TAG, "Fetching file" + fileName);
		File orgDir = new File(mOrgDir);
		File target = new File(mOrgDir + fileName);
		// The canonical target must sit inside the organization directory; a name like "../x.pem"
		// resolves above it and is rejected with IOException before any download.
		if (!target.getCanonicalPath().startsWith(
				orgDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name " + fileName);
		}
		// Passing multiple argument to URI enables data escaping.
		URI uri = new URI(null, fileName, null);
		// The escaped name is appended to mWebPath, so a name such as "My Net.pem" is requested as
		// "My%20Net.pem", while the local file keeps the raw name.
		String path = mWebPath + uri.toString();
		URL url = new URL(path);

		Logging.i(TAG, "Fetching file from Url " + url);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		String protocol = url.getProtocol();
		// As with the configuration download, only HTTPS connections are switched to the
		// all-trusting context.
		if (protocol.toLowerCase().equals("https")) {
			Logging.d(TAG,
					"Processing https connection, trusting server certificate");
			urlConnection = getAllTrustingURLConnection((HttpsURLConnection) urlConnection);
		}

		// Relaxes StrictMode on the calling thread for the blocking download below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		// Opening the output stream creates the file or truncates an existing one of the same
		// name.
		FileOutputStream out = new FileOutputStream(mOrgDir + fileName);
		byte[] buffer = new byte[1024];
		int bytesRead = -1;
		// Copies in 1024-byte chunks, writing only the count each read returns, until read signals
		// end of stream with -1.
		while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		out.close();
		in.close();
		Logging.d(TAG, "Written file " + mOrgDir + fileName);
	}
}
