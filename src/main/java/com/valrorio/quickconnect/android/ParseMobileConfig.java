/*
 * Reads a signed configuration profile (a CMS signed-data wrapper around an XML property list),
 * checks each signature and certificate chain, and turns its payloads into stored Wi-Fi networks.
 * parseConfig verifies and parses the document, reads the top-level flags, then makes two passes
 * over the payload array. The first pass collects certificates into the static mCerts list,
 * enrolling over EST where asked, which generates the key pair kept in key. The second pass builds
 * a JSON network configuration per Wi-Fi payload, resolves certificate UUIDs against mCerts,
 * writes certificate files under the organization directory and saves the network through
 * dbHelper. getValidatingHttpClient separately builds an HTTP client whose HTTPS sockets use the
 * platform trust anchors and strict hostname checks.
 */
package com.valrorio.quickconnect.android;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.Store;
import org.spongycastle.util.io.Streams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance handles one profile for the organization named by orgName; callers run parseConfig
 * and then read isDeviceCertRcvd.
 */
public class ParseMobileConfig {
	private static final String TAG = "ParseMobileConfig";
	/**
	 * These three codes are compared with the entries of AcceptEAPTypes to choose the eaptype
	 * string in the JSON.
	 */
	private static final String PEAP = "25";
	private static final String EAP_TLS = "13";
	private static final String EAP_TTLS = "21";
	/**
	 * Accepted ESTKeyType values; any other value skips initialize, so the provider's default key
	 * size applies.
	 */
	private static final String RSA_1024 = "rsa_1024";
	private static final String RSA_2048 = "rsa_2048";
	private static final String FALSE = "false";
	private static final String WIFI = "WIFI";
	private static final String CERTIFICATE = "CERTIFICATE";
	private static final String CACERT = "ca";
	private static final String CLIENTCERT = "client";
	private static final String CLIENTCERT_EST = "est";
	private static final String CERT_CONTENT_TYPE = "application/pkcs7-mime";
	/**
	 * Static, so every instance shares one list; parseConfig replaces it before the certificate
	 * pass and the network pass reads it.
	 */
	private static ArrayList<Certificate> mCerts;
	private String mNetworkName;
	/**
	 * Set only when a client credential file is written, either copied from a pkcs12 payload or
	 * built from an EST certificate.
	 */
	private boolean mDeviceCertRcvd;
	private boolean allowRootedDevice = true;
	/**
	 * Filled by fetchClientCertificateForEST and read after the network dictionary loop to build
	 * the PKCS12 store; a later EST payload replaces an earlier key.
	 */
	private KeyPair key;
	/**
	 * Stays empty unless the top-level dict has a LandingPage key; copied into every Wi-Fi JSON.
	 */
	private String landingPageUrl = "";
	// passed in
	private String orgName;

	/**
	 * PayloadType values that decide how each payload dict is handled.
	 */
	private static final String WIFI_TYPE = "com.apple.wifi.managed";
	private static final String CACERT_TYPE = "com.apple.security.root";
	private static final String CLIENTCERT_TYPE = "com.apple.security.pkcs12";
	private static final String EST_TYPE = "com.valrorio.est";

	private Quick1XDbAdapter dbHelper;

	public ParseMobileConfig(Quick1XDbAdapter dbHelper, String orgName) {
		this.dbHelper = dbHelper;
		this.orgName = orgName;
	}

	public boolean isDeviceCertRcvd() {
		return mDeviceCertRcvd;
	}

	/**
	 * Throws on any verification or parse failure before anything is stored; network rows are
	 * created one by one during the second pass.
	 */
	public void parseConfig(InputStream profileToValidate) throws Exception {
		Log.d(TAG, "Starting to parse");
		InputStream is;
		BufferedInputStream input = new BufferedInputStream(profileToValidate);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and external DTD loading are turned off so parsing never fetches
			// outside resources; a parser that rejects a feature throws, and that is ignored.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document dom;
		// Registers the provider under the name "SC" used by extractSignedData and the EST key
		// generator; addProvider returns -1 without change when it is already installed, so repeat
		// calls do no harm.
		Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
		try {
			is = extractSignedData(input);
			dom = db.parse(is);
		} catch (Exception e) {
			Log.d(TAG, "Data is unsigned or not signed by a trusted signer");
			throw e;
		}

		Element docEl = dom.getDocumentElement();

		// getElementsByTagName returns elements in document order, so item(0) is the outermost
		// dict of the property list.
		NodeList list = docEl.getElementsByTagName("dict");
		Node dict = list.item(0);
		NodeList child = dict.getChildNodes();
		Node pair;
		String nodeValue;

		for (int i = 0; i < child.getLength(); i++) {
			pair = child.item(i);
			if (pair.getNodeType() == Element.ELEMENT_NODE) {
				if (pair.getNodeName().equalsIgnoreCase("key")) {
					if (getTextForNode(pair).equalsIgnoreCase(
							"allowRootedDevice")) {
						// In a plist a key element is followed by its value, so the next sibling
						// is passed to getValue, which steps past one whitespace text node.
						nodeValue = getValue(pair.getNextSibling());
						Logging.d(TAG, "Rooted Allowed or not" + nodeValue);
						// getValue returns the tag name for boolean elements, so <false/> gives
						// "false"; any other value, <true/> included, allows rooted devices.
						if (nodeValue.equals(FALSE)) {
							allowRootedDevice = false;
						} else {
							allowRootedDevice = true;
						}
					}
					if (getTextForNode(pair).equalsIgnoreCase("LandingPage")) {
						nodeValue = getValue(pair.getNextSibling());
						Logging.d(TAG, "Landing Page url " + nodeValue);
						landingPageUrl = nodeValue;
					}
				}
			}
		}
		// The first array in document order is taken as the payload list, whose dict children are
		// the individual payloads.
		NodeList payloadchild = docEl.getElementsByTagName("array");
		Node payloadContent = payloadchild.item(0);
		NodeList pcd = payloadContent.getChildNodes();
		Node dictionary;
		// Reset per parse so certificates from an earlier profile can't match UUIDs in this one.
		mCerts = new ArrayList<Certificate>();
		for (int i = 0; i < pcd.getLength(); i++) {
			dictionary = pcd.item(i);
			if (dictionary.getNodeType() == Element.ELEMENT_NODE) {
				if (dictionary.getNodeName().equalsIgnoreCase("dict")) {
					parseCertificateDictionary(dictionary);
				}
			}
		}
		// A separate pass after all certificates are collected lets a Wi-Fi payload refer to a
		// certificate payload that appears later in the array.
		for (int i = 0; i < pcd.getLength(); i++) {
			dictionary = pcd.item(i);
			if (dictionary.getNodeType() == Element.ELEMENT_NODE) {
				if (dictionary.getNodeName().equalsIgnoreCase("dict")) {
					parseNetworkDictionary(dictionary);
				}
			}
		}
	}

	// The content is read whole, then each signer's signature over it is verified with the
	// signer's certificate, which must chain, through the profile's certificates, to a CA that the
	// device trusts.
	private InputStream extractSignedData(InputStream profileToValidate)
			throws Exception {
		// The parser streams the input; the certificates and signer infos are only available after
		// the content has been read.
		CMSSignedDataParser signedDataParser = new CMSSignedDataParser(
				new JcaDigestCalculatorProviderBuilder().setProvider("SC")
						.build(), profileToValidate);
		CMSTypedStream signedContent = signedDataParser.getSignedContent();
		// The whole content is kept in memory because the stream is used up here and is parsed
		// again as XML after verification.
		byte[] content = Streams.readAll(signedContent.getContentStream());
		Store certs = signedDataParser.getCertificates();
		Collection signers = signedDataParser.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new CMSException("The profile has no signer");
		}
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("SC");
		// Initialising with a null KeyStore loads the platform's default trust anchors.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (Object signer : signers) {
			SignerInformation info = (SignerInformation) signer;
			// Takes the first profile certificate that matches the signer identifier as the key to
			// verify with.
			X509Certificate signerCert = converter.getCertificate(
					(X509CertificateHolder) certs.getMatches(info.getSID()).iterator().next());
			if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(signerCert))) {
				throw new CMSException("The profile signature is not valid");
			}
			ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
			chain.add(signerCert);
			// getMatches(null) returns every certificate; the signer's is placed first and the
			// rest follow, giving the leaf-first order the trust manager expects.
			for (Object holder : certs.getMatches(null)) {
				X509Certificate cert = converter.getCertificate((X509CertificateHolder) holder);
				if (!cert.equals(signerCert)) {
					chain.add(cert);
				}
			}
			((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(
					chain.toArray(new X509Certificate[chain.size()]), "RSA");
		}
		// Hands back the verified content as a fresh stream for the XML parser.
		return new ByteArrayInputStream(content);
	}

	/**
	 * Maps a plist value element to a string: string, integer and data give their text, true and
	 * false give the tag name, array gives space-joined values, and anything else, such as dict,
	 * gives null.
	 */
	private String getValue(Node currentNode) {
		if (currentNode.getNodeType() == Element.TEXT_NODE) {
			currentNode = currentNode.getNextSibling();
		}
		if (currentNode.getNodeName().equals("string")
				|| currentNode.getNodeName().equals("integer")
				|| currentNode.getNodeName().equals("data")) {
			return getTextForNode(currentNode);
		} else if (currentNode.getNodeName().equals("true")
				|| currentNode.getNodeName().equals("false")) {
			return currentNode.getNodeName();
		} else if (currentNode.getNodeName().equals("array")) {
			// Example: <array><integer>13</integer><integer>25</integer></array> gives "13 25 ",
			// with a trailing space.
			return getElementsForArray(currentNode);
		}
		return null;
	}

	private String getElementsForArray(Node arrayNode) {
		NodeList arrElements = arrayNode.getChildNodes();
		Node arr;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < arrElements.getLength(); i++) {
			arr = arrElements.item(i);
			// Only element children count, so whitespace text between items is skipped; each value
			// is followed by one space.
			if (arr.getNodeType() == Element.ELEMENT_NODE) {
				String nodeText = getValue(arr);
				buf.append(nodeText + " ");
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the value of the first child only, which is the text of an element holding plain
	 * text; an empty element, or one whose first child has no value, gives "".
	 */
	private String getTextForNode(Node nd) {
		String nodeValue = "";
		if (nd.hasChildNodes()) {

			NodeList text = nd.getChildNodes();
			nodeValue = text.item(0).getNodeValue();
		}
		if (nodeValue == null) {
			return "";
		} else {
			return nodeValue;
		}
	}

	// Return the certificate for the UUID from the certificate list
	private Certificate getCertificateForUUID(String UUID) {
		Certificate cert = null;
		for (int i = 0; i < mCerts.size(); i++) {
			if (mCerts.get(i).UUID.equals(UUID)) {
				cert = mCerts.get(i);
				break;
			}
		}
		return cert;
	}

	/**
	 * String.split drops trailing empty strings, so "13 25 " gives {"13", "25"}.
	 */
	private String[] getElementsForArr(String value) {
		return value.split(" ");
	}

	/**
	 * Builds a PKCS#10 request for the pair's public key with a fixed subject, signed with
	 * SHA1withRSA by the lightweight signer built from the private key's encoding, and carries an
	 * extensions attribute holding basicConstraints.
	 */
	private PKCS10CertificationRequest generateRequest(KeyPair pair)
			throws Exception {
		org.spongycastle.crypto.params.AsymmetricKeyParameter asymKeyParam = org.spongycastle.crypto.util.PrivateKeyFactory
				.createKey(pair.getPrivate().getEncoded());
		org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder sigAlgFinder = new org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder();
		AlgorithmIdentifier sigAlgId = sigAlgFinder.find("SHA1WITHRSA");
		org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder digAlgFinder = new org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder();
		AlgorithmIdentifier digAlgId = digAlgFinder.find("SHA-1");
		org.spongycastle.operator.ContentSigner sigGen = new org.spongycastle.operator.bc.BcRSAContentSignerBuilder(
				sigAlgId, digAlgId).build(asymKeyParam);

		PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
				new X500Name("CN=company1, OU=company1, O=company1, C=GB"),
				pair.getPublic());

		org.spongycastle.asn1.x509.ExtensionsGenerator extGen = new org.spongycastle.asn1.x509.ExtensionsGenerator();
		extGen.addExtension(
				org.spongycastle.asn1.x509.X509Extension.basicConstraints,
				true, new org.spongycastle.asn1.x509.BasicConstraints(true));
		builder.addAttribute(
				org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9,
				extGen.generate());

		return builder.build(sigGen);

	}

	// Generates key pair and posts to EST URL
	private void fetchClientCertificateForEST(String ESTURL, String keytype,
			String uuid) throws Exception {
		// Needs the "SC" provider that parseConfig registers before it gets here.
		KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA", "SC");
		if (keytype.equals(RSA_1024)) {
			keygen.initialize(1024);
		} else if (keytype.equals(RSA_2048)) {
			keygen.initialize(2048);
		}
		// Stored in the field because the network pass later pairs this private key with the
		// returned certificate.
		key = keygen.generateKeyPair();

		String derCSR;
		// Generate the CSR
		PKCS10CertificationRequest csr = generateRequest(key);

		// The DER request is Base64 text without padding and is sent as the raw POST body.
		derCSR = Base64.encodeToString(csr.getEncoded(), Base64.NO_PADDING);
		Log.d(TAG,
				"CSR Generated By Device Posting it to ESTURL" + ESTURL);


        URL url = new URL(ESTURL);
        String protocol =   url.getProtocol();
        protocol = protocol.toLowerCase();
        HttpClient httpClient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ESTURL);
		StringEntity bodyEntity = new StringEntity(derCSR);
		httppost.setEntity(bodyEntity);
		// The request runs synchronously on the calling thread.
		HttpResponse res = httpClient.execute(httppost);

		Logging.i(TAG, "Status from Onboard server: " + res.getStatusLine());
		int statusCode = res.getStatusLine().getStatusCode();
		HttpEntity resEntity = res.getEntity();
		String bodyResp = EntityUtils.toString(resEntity);

		Log.d(TAG, resEntity.getContentType().getValue());
		// Only status 200 with exactly this content type is accepted; anything else throws, which
		// ends parseConfig.
		if (statusCode == 200
				&& resEntity.getContentType().getValue()
						.equals(CERT_CONTENT_TYPE)) {
			// Wrap the response as PEM and add it to the certificate list

			Certificate c = new Certificate();
			// The body is put between PEM header and footer lines unchanged so PEMReader can read
			// it in the network pass.
			String pem = "-----BEGIN CERTIFICATE-----\n" + bodyResp + "\n";
			pem += "-----END CERTIFICATE-----";

			// The payload UUID lets a Wi-Fi payload's PayloadCertificateUUID find this entry.
			c.UUID = uuid;
			c.data = pem;
			c.certtype = CLIENTCERT_EST;
			mCerts.add(c);
		} else {
			throw new Exception(
					"The Client Certificate is not generated properly");

		}

	}

	/**
	 * Classifies one payload dict by its PayloadType: root and pkcs12 payloads become Certificate
	 * entries, EST payloads trigger enrollment, and other types are ignored.
	 */
	private void parseCertificateDictionary(Node dict) throws Exception {
		Node pair;
		String certtype = null;
		NodeList child = dict.getChildNodes();
		for (int i = 0; i < child.getLength(); i++) {
			pair = child.item(i);
			if (pair.getNodeType() == Element.ELEMENT_NODE) {
				// Every element is tested, values included, but only a key element whose text is
				// PayloadType leads to a value check.
				if (getTextForNode(pair).equals("PayloadType")) {
					if (getValue(pair.getNextSibling()).equals(CACERT_TYPE)
							|| getValue(pair.getNextSibling()).equals(
									CLIENTCERT_TYPE)) {
						certtype = CERTIFICATE;
						break;
					}

					else if (getValue(pair.getNextSibling()).equals(EST_TYPE)) {
						certtype = "est";
						break;
					}
				}
			}
		}
		if (certtype != null && certtype.equals("est")) {
			Log.d(TAG, "Downloading EST Certificate");
			String ESTURL = null;
			String keytype = null;
			String uuid = null;

			// Key order inside the dict doesn't matter because all three values are gathered
			// before the fetch.
			for (int i = 0; i < child.getLength(); i++) {
				pair = child.item(i);
				if (pair.getNodeType() == Element.ELEMENT_NODE) {
					if (getTextForNode(pair).equals("ESTURL")) {
						ESTURL = getValue(pair.getNextSibling());
					}
					if (getTextForNode(pair).equals("ESTKeyType")) {
						keytype = getValue(pair.getNextSibling());
					}
					if (getTextForNode(pair).equals("PayloadUUID")) {
						uuid = getValue(pair.getNextSibling());
					}

				}
			}
			// Without an ESTURL the EST payload is skipped and no certificate or key is produced.
			if (ESTURL != null) {
				fetchClientCertificateForEST(ESTURL, keytype, uuid);
			}
		}
		if (certtype != null && certtype.equals(CERTIFICATE)) {
			Log.d(TAG, "CERTIFICATE_DATA");
			Certificate c = new Certificate();
			// Collects the fields of a root or pkcs12 payload; keys missing from the dict leave
			// the matching fields unset, and the entry is added regardless.
			for (int index = 0; index < child.getLength(); index++) {
				pair = child.item(index);
				if (pair.getNodeType() == Element.ELEMENT_NODE) {

					if (getTextForNode(pair).equals("PayloadContent")) {
						// For root and pkcs12 payloads this is the Base64 text of the data
						// element, trimmed of surrounding whitespace.
						c.data = getValue(pair.getNextSibling()).trim();
					}
					if (getTextForNode(pair).equals("PayloadType")) {
						String payloadType = getValue(pair.getNextSibling());
						if (payloadType.equals(CACERT_TYPE)) {
							c.certtype = CACERT;
						} else if (payloadType.equals(CLIENTCERT_TYPE)) {
							c.certtype = CLIENTCERT;
						} else {
							c.certtype = "";
						}
						Log.d("CERTTYPE", c.certtype);
					}
					// The payload's Password value is kept in the private_Key field.
					if (getTextForNode(pair).equals("Password")) {
						c.private_Key = getValue(pair.getNextSibling());
					}
					if (getTextForNode(pair).equals("PayloadUUID")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						c.UUID = getValue(pair.getNextSibling());
					}
				}
			}
			mCerts.add(c);
		}
	}

	private void parseNetworkDictionary(Node dict) throws Exception {
		Node pair;
		NodeList child = dict.getChildNodes();
		String networktype = null;
		// Sets mNetworkName from SSID_STR during this scan, before the second loop needs it to
		// name the CA file; a certificate PayloadType ends the scan at once.
		for (int i = 0; i < child.getLength(); i++) {
			pair = child.item(i);
			if (pair.getNodeType() == Element.ELEMENT_NODE) {
				if (getTextForNode(pair).equals("PayloadType")) {
					if (getValue(pair.getNextSibling()).equals(WIFI_TYPE)) {
						networktype = WIFI;
					}
				}
				if (getTextForNode(pair).equals("SSID_STR")) {
					Log.d(TAG, getValue(pair.getNextSibling()));
					mNetworkName = getValue(pair.getNextSibling());
				}
				if (getTextForNode(pair).equals("PayloadType")) {
					if (getValue(pair.getNextSibling()).equals(CLIENTCERT_TYPE)
							|| getValue(pair.getNextSibling()).equals(
									CACERT_TYPE)) {
						networktype = CERTIFICATE;
						break;
					}
				}
			}
		}

		if (networktype != null && networktype.equals(WIFI)) {
			String eapPassword = null;
			X509Certificate userCertEST = null;
			boolean isESTClientCertFound = false;
			Log.d(TAG, "WIFI_DATA");
			// Each recognised plist key maps to one dotted JSON key; later values for the same key
			// overwrite earlier ones.
			JSONObject wificonfig = new JSONObject();
			for (int j = 0; j < child.getLength(); j++) {
				pair = child.item(j);
				if (pair.getNodeType() == Element.ELEMENT_NODE) {
					if (getTextForNode(pair).equals("certificatestore")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("device.certificatestore",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("EncryptionType")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("network.ssid.networktype",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("SSID_STR")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("network.ssid.name",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("PayloadOrganization")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("HIDDEN_NETWORK")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						// Only the string "false" leaves the network broadcast visible; any other
						// value hides it.
						if (getValue(pair.getNextSibling()).equals(FALSE)) {
							wificonfig.put("network.ssid.broadcast.hide", false);
						} else {
							wificonfig.put("network.ssid.broadcast.hide", true);
						}
					}
					if (getTextForNode(pair).equals("ProxyServer")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("network.ssid.proxy.manual.server",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("ProxyServerPort")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("network.ssid.proxy.manual.port",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("ProxyType")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						wificonfig.put("network.ssid.proxy",
								getValue(pair.getNextSibling()));
					}
					if (getTextForNode(pair).equals("PayloadCertificateUUID")) {
						Log.d(TAG, getValue(pair.getNextSibling()));
						// Resolves the UUID against the certificates gathered in the first pass.
						Certificate c = getCertificateForUUID(getValue(pair
								.getNextSibling()));
						if (c.certtype.equals(CLIENTCERT)) {
							Log.d(TAG, "Found  Client Certificate");
							String orgDir = ConfigParams
									.getOrganizationDir(orgName);
							// Replaces any earlier file with the payload's Base64 text, written as
							// it stands without decoding.
							File outputFile = new File(orgDir
									+ "certificate.p12");
							if (outputFile.exists()) {
								outputFile.delete();
							}
							FileOutputStream os = new FileOutputStream(
									outputFile);
							byte[] b = c.data.getBytes();
							os.write(b, 0, b.length);
							os.close();
							mDeviceCertRcvd = true;
						} else if (c.certtype.equals(CLIENTCERT_EST)) {
							// The EST certificate is only parsed here; the keystore is built after
							// the loop because UserPassword may appear later in the dict.
							StringReader stringReader = new StringReader(c.data);
							userCertEST = (X509Certificate) new PEMReader(
									stringReader).readObject();
							isESTClientCertFound = true;
						}

					}
					if (getTextForNode(pair).equals("EAPClientConfiguration")) {
						// The value dict may be preceded by a whitespace text node, which is
						// skipped as getValue does.
						Node eapDict = pair.getNextSibling();
						if (eapDict.getNodeType() == Element.TEXT_NODE) {
							eapDict = eapDict.getNextSibling();
						}
						NodeList childArrEap = eapDict.getChildNodes();
						Node pairEap;
						for (int k = 0; k < childArrEap.getLength(); k++) {
							pairEap = childArrEap.item(k);
							if (pairEap.getNodeType() == Element.ELEMENT_NODE) {
								if (getTextForNode(pairEap).equals(
										"AcceptEAPTypes")) {
									Log.d(TAG, getValue(pairEap
											.getNextSibling()));
									String[] eaptypes = getElementsForArr(getValue(pairEap
											.getNextSibling()));
									// Each recognised code overwrites the same key, so the last
									// one wins; "13 25" gives PEAP.
									for (int index = 0; index < eaptypes.length; index++) {
										if (eaptypes[index].equals(EAP_TLS)) {
											wificonfig.put(
													"authentication.dot1x.eaptype",
													"TLS");
										} else if (eaptypes[index]
												.equals(EAP_TTLS)) {
											wificonfig.put(
													"authentication.dot1x.eaptype",
													"TTLS");
										} else if (eaptypes[index]
												.equals(PEAP)) {
											wificonfig.put(
													"authentication.dot1x.eaptype",
													"PEAP");
										}
									}
								}

								if (getTextForNode(pairEap).equals(
										"TTLSInnerAuthentication")) {
									Log.d(TAG, getValue(pairEap
											.getNextSibling()));
									String[] ttlstypes = getElementsForArr(getValue(pairEap
											.getNextSibling()));
									// Same last-wins rule for the inner method; "PAP MSCHAPv2"
									// gives MSCHAPv2.
									for (int index = 0; index < ttlstypes.length; index++) {
										if (ttlstypes[index]
												.equals("MSCHAPv2")) {
											wificonfig.put(
													"authentication.dot1x.eap.phase2",
													"MSCHAPv2");
										} else if (ttlstypes[index]
												.equals("PAP")) {
											wificonfig.put(
													"authentication.dot1x.eap.phase2",
													"PAP");
										} else if (ttlstypes[index]
												.equals("GTC")) {
											wificonfig.put(
													"authentication.dot1x.eap.phase2",
													"GTC");
										}
									}
								}
								if (getTextForNode(pairEap).equals(
										"TLSTrustedServerNames")) {
									Log.d(TAG, getValue(pairEap
											.getNextSibling()));
									String[] tlsTrustedStrings = getElementsForArr(getValue(pairEap
											.getNextSibling()));
									// Every name goes to the same key, so only the last trusted
									// server name is kept.
									for (int i = 0; i < tlsTrustedStrings.length; i++) {
										wificonfig.put(
												"authentication.dot1x.eap.san",
												tlsTrustedStrings[i]);
									}
								}
								if (getTextForNode(pairEap)
										.equals("UserName")) {
									Log.d(TAG, getValue(pairEap
											.getNextSibling()));
									wificonfig.put(
											"authentication.dot1x.eap.identity",
											getValue(pairEap.getNextSibling()));
								}
								if (getTextForNode(pairEap).equals(
										"UserPassword")) {
									// Kept in a local as well, because it becomes the password of
									// the PKCS12 store built after the loop.
									eapPassword = getValue(pairEap
											.getNextSibling());
									wificonfig.put(
											"authentication.dot1x.eap.password",
											eapPassword);
								}
								if (getTextForNode(pairEap).equals(
										"PayloadCertificateAnchorUUID")) {
									Log.d(TAG, getValue(pairEap
											.getNextSibling()));
									String[] anchorUUIDs = getElementsForArr(getValue(pairEap
											.getNextSibling()));
									Certificate c = null;
									// Each CA anchor is written to the same file, named after
									// mNetworkName, and the stream truncates it, so with several
									// anchors only the last one remains.
									for (int index = 0; index < anchorUUIDs.length; index++) {
										c = getCertificateForUUID(anchorUUIDs[index]);
										if (c.certtype.equals(CACERT)) {
											Log.d(TAG,
													"Extracting CA Certificate");
											String orgDir = ConfigParams
													.getOrganizationDir(orgName);
											File outputFile = new File(
													orgDir + mNetworkName
															+ ".pem");
											if (!outputFile.exists()) {
												outputFile
														.createNewFile();
											}
											StringBuffer buf = new StringBuffer();
											buf.append("-----BEGIN CERTIFICATE-----\n");
											buf.append(c.data + "\n");
											buf.append("-----END CERTIFICATE-----");
											FileOutputStream os = new FileOutputStream(
													outputFile);
											byte[] b = buf.toString().getBytes();
											os.write(b, 0, b.length);
											os.close();
											// Marks that a CA file exists for this network; the
											// default false is set only when this key is absent.
											wificonfig
													.put("authentication.dot1x.eap.certificates",
															true);
										}
									}
								}

							}

						}
					}
				}
			}
			// Bundles the EST private key and certificate into a PKCS12 store protected by the EAP
			// password, then writes it Base64-encoded with line breaks to certificate.p12.
			if (isESTClientCertFound) {
				String orgDir = ConfigParams
						.getOrganizationDir(orgName);
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(null, null);
				X509Certificate[] chain = { userCertEST };
				// With no UserPassword in the profile, a fixed password is used and also put in
				// the JSON so the store can be opened later.
				if (eapPassword == null) {
					eapPassword = "1234";
					wificonfig.put("authentication.dot1x.eap.password",
							eapPassword);
				}
				String alias = "UserCredentials";
				store.setKeyEntry(alias, key.getPrivate(),
						eapPassword.toCharArray(), chain);
				File pkcs12File = new File(orgDir + "certificate.p12");
				FileOutputStream fos = new FileOutputStream(pkcs12File);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				store.store(bos, eapPassword.toCharArray());

				byte[] encodedData = Base64.encode(bos.toByteArray(),
						Base64.DEFAULT);
				fos.write(encodedData);
				fos.close();
				mDeviceCertRcvd = true;

			}
			// These keys are added to every Wi-Fi network; the rooted flag is stored inverted as a
			// disallow setting.
			wificonfig.put("IsOnboard", true);
			wificonfig.put("LandingPage", landingPageUrl);
			wificonfig.put("network.global.disallowrooteddevices",
					!allowRootedDevice);
			if(!wificonfig.has("authentication.dot1x.eap.certificates")){
				wificonfig.put("authentication.dot1x.eap.certificates", false);
			}

			// Looks the organization up by name and stores one network row under mNetworkName
			// holding the JSON text.
			Quick1XDbAdapter.DBObject organization = dbHelper.getOrganization(orgName);
			dbHelper.createNetwork(organization.id, mNetworkName, wificonfig.toString());
		}
	}

	/**
	 * Builds an HTTP client whose HTTPS scheme uses {@link MySSLSocketFactory}.
	 */
	public HttpClient getValidatingHttpClient() {

		// The empty trust store only satisfies the parent constructor; trust for HTTPS sockets
		// comes from the context MySSLSocketFactory builds with the default anchors.
		try {
			Logging.d(TAG, "Creating HTTP client which validates server certificate");
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory factory = new MySSLSocketFactory(trustStore);
			// Strict matching requires the certificate's names to match the host exactly, allowing
			// at most a single-level wildcard.
			factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			// Change registry to one that uses our Socket Factory.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", factory, 443));

			// Default parameters come from a temporary client so the new client keeps standard
			// settings.
			HttpParams params = new DefaultHttpClient().getParams();

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Logging.e(TAG, "Exception: ", e);
			return new DefaultHttpClient();
		}
	}

	private class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * A field initialiser runs before the constructor body, so getInstance's
		 * NoSuchAlgorithmException is thrown from the constructor, which declares it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			// Null key managers mean no client certificate is offered during the handshake.
			sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, such as a proxy tunnel, using this
			// context rather than the parent's.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			// SSLSocket does not check host names, so the verifier is called here and throws an
			// SSLException on a mismatch.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same context, so it uses the same trust
			// managers.
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
