// Stand-in for the organization's onboard server, which can't be had here: serves config files,
// device credentials, signed onboard profiles and EST enrollment over HTTPS on localhost.
package onboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Usage: OnboardServer [--port N] [--folder DIR] [--ca DIR] [--account USER:PASSWORD]...
 * [--otp OTP]... [--ssid SSID]... [--radius NAME] [--credential est|pkcs12] [--init]
 *
 * GET serves the files of --folder. POST /onboard/device hands out device credentials to the
 * accounts given, POST /onboard/profile a signed onboard profile for a one-time password (each good
 * once), POST /onboard/est a certificate for a PKCS#10 request. The CA is kept in --ca
 * (ca.p12; trust.p12 and ca.pem for the clients) and made there when missing; --init only does that.
 */
public class OnboardServer {

    private static final String STORE_PASSWORD = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();

    private int port = 8443;
    private File folder = new File(".");
    private File caDir = new File("target/onboard");
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Set<String> otps = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> ssids = new ArrayList<String>();
    private String radius = "radius.localhost";
    private String credential = "est";
    private boolean init;

    private PrivateKey caKey;
    private X509Certificate caCert;

    public static void main(String[] args) throws Exception {
        OnboardServer server = new OnboardServer(args);
        if (!server.init) {
            server.start();
        }
    }

    public OnboardServer(String... args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--init")) {
                init = true;
                continue;
            }
            String value = args[++i];
            if (arg.equals("--port")) {
                port = Integer.parseInt(value);
            } else if (arg.equals("--folder")) {
                folder = new File(value);
            } else if (arg.equals("--ca")) {
                caDir = new File(value);
            } else if (arg.equals("--account")) {
                accounts.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
            } else if (arg.equals("--otp")) {
                otps.add(value);
            } else if (arg.equals("--ssid")) {
                ssids.add(value);
            } else if (arg.equals("--radius")) {
                radius = value;
            } else if (arg.equals("--credential")) {
                credential = value;
            } else {
                throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        loadOrCreateCa();
    }

    /** Starts serving; prints the URLs and one-time passwords. */
    public void start() throws Exception {
        KeyPair serverKeys = newKeyPair();
        X509Certificate serverCert = issue(new X500Name("CN=localhost"), serverKeys.getPublic(), false, "localhost");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKeys.getPrivate(), STORE_PASSWORD.toCharArray(), new Certificate[]{serverCert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, RANDOM);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serveFile);
        server.createContext("/onboard/device", this::deviceCredentials);
        server.createContext("/onboard/profile", this::profile);
        server.createContext("/onboard/est", this::est);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("Onboard server stand-in at " + url("/") + " serving " + folder.getAbsolutePath());
        System.out.println("  device credentials (mdps_url): " + url("/onboard/device"));
        System.out.println("  onboard profile (network.url): " + url("/onboard/profile"));
        System.out.println("  EST enrollment:                " + url("/onboard/est"));
        System.out.println("  one-time passwords: " + otps);
    }

    public String url(String path) {
        return "https://localhost:" + port + path;
    }

    private void loadOrCreateCa() throws Exception {
        File store = new File(caDir, "ca.p12");
        KeyStore ca = KeyStore.getInstance("PKCS12");
        if (store.exists()) {
            try (FileInputStream in = new FileInputStream(store)) {
                ca.load(in, STORE_PASSWORD.toCharArray());
            }
            caKey = (PrivateKey) ca.getKey("ca", STORE_PASSWORD.toCharArray());
            caCert = (X509Certificate) ca.getCertificate("ca");
            return;
        }
        caDir.mkdirs();
        KeyPair caKeys = newKeyPair();
        caKey = caKeys.getPrivate();
        caCert = issue(new X500Name("CN=Onboard stand-in CA"), caKeys.getPublic(), true, null);
        ca.load(null, null);
        ca.setKeyEntry("ca", caKey, STORE_PASSWORD.toCharArray(), new Certificate[]{caCert});
        save(ca, store);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        save(trust, new File(caDir, "trust.p12"));
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(caCert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.write(new File(caDir, "ca.pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static void save(KeyStore store, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, STORE_PASSWORD.toCharArray());
        }
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    /** A certificate for subject and key, signed by the CA (self-signed while making the CA). */
    private X509Certificate issue(X500Name subject, PublicKey key, boolean isCa, String dnsName) throws Exception {
        X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                new Date(now.getTime() - 86400000L), new Date(now.getTime() + 3650L * 86400000L), subject, key);
        builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (dnsName != null) {
            builder.addExtension(X509Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.dNSName, dnsName), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /** A PKCS12, as base64 text, with a new key and a certificate for username, protected by password. */
    private String pkcs12(String username, String password) throws Exception {
        KeyPair keys = newKeyPair();
        X509Certificate cert = issue(new X500Name("CN=" + username), keys.getPublic(), false, null);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("device", keys.getPrivate(), password.toCharArray(), new Certificate[]{cert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String newPassword() {
        return new BigInteger(80, RANDOM).toString(36);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void deviceCredentials(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(body(exchange));
        } catch (JSONException e) {
            replyJson(exchange, "{\"error\": 1, \"message\": " + JSONObject.quote("Request is not JSON: " + e.getMessage()) + "}");
            return;
        }
        String user = request.optString("auth_username", null);
        if (user == null || !request.optString("auth_password", "").equals(accounts.get(user))) {
            reply(exchange, 403, "text/plain", "Invalid username or password.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String device = request.optString("device_udid", "");
            if (device.isEmpty() && request.optJSONArray("network_interfaces") != null) {
                device = request.getJSONArray("network_interfaces").getJSONObject(0).optString("mac_address", "");
            }
            String username = user + "-" + (device.isEmpty() ? "device" : device.replaceAll("[^A-Za-z0-9]", ""));
            String password = newPassword();
            JSONObject payload = new JSONObject().put("username", username).put("password", password);
            if (request.optInt("certificate", 0) == 1) {
                payload.put("certificate", pkcs12(username, password));
            }
            replyJson(exchange, new JSONObject().put("error", 0).put("payload", payload).toString());
        } catch (Exception e) {
            replyJson(exchange, "{\"error\": 2, \"message\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void profile(HttpExchange exchange) throws IOException {
        String otp;
        try {
            otp = new JSONObject(body(exchange)).optString("otp", "");
        } catch (JSONException e) {
            otp = "";
        }
        if (!otps.remove(otp)) {
            reply(exchange, 403, "text/plain", "One-time password is invalid or already used.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String signed = plist(otp);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey), caCert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(caCert)));
            byte[] profile = generator.generate(new CMSProcessableByteArray(signed.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
            reply(exchange, 200, "application/x-apple-aspen-config", profile);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The profile: the CA, the client credential (EST or PKCS12) and a Wi-Fi payload per SSID. */
    private String plist(String otp) throws Exception {
        String caUuid = UUID.randomUUID().toString();
        String clientUuid = UUID.randomUUID().toString();
        String username = "onboard-" + otp.replaceAll("[^A-Za-z0-9]", "");
        String password = newPassword();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
        xml.append("<key>allowRootedDevice</key>\n<true/>\n");
        xml.append("<key>LandingPage</key>\n<string>").append(url("/")).append("</string>\n");
        xml.append("<key>PayloadContent</key>\n<array>\n");
        xml.append("<dict>\n<key>PayloadType</key>\n<string>com.apple.security.root</string>\n<key>PayloadUUID</key>\n<string>")
                .append(caUuid).append("</string>\n<key>PayloadContent</key>\n<data>")
                .append(Base64.getEncoder().encodeToString(caCert.getEncoded())).append("</data>\n</dict>\n");
        if (credential.equals("pkcs12")) {
            xml.append("<dict>\n<key>PayloadType</key>\n<string>com.apple.security.pkcs12</string>\n<key>PayloadUUID</key>\n<string>")
                    .append(clientUuid).append("</string>\n<key>Password</key>\n<string>").append(password)
                    .append("</string>\n<key>PayloadContent</key>\n<data>").append(pkcs12(username, password)).append("</data>\n</dict>\n");
        } else {
            xml.append("<dict>\n<key>PayloadType</key>\n<string>com.valrorio.est</string>\n<key>PayloadUUID</key>\n<string>")
                    .append(clientUuid).append("</string>\n<key>ESTURL</key>\n<string>").append(url("/onboard/est"))
                    .append("</string>\n<key>ESTKeyType</key>\n<string>rsa_2048</string>\n</dict>\n");
        }
        for (String ssid : ssids) {
            xml.append("<dict>\n<key>PayloadType</key>\n<string>com.apple.wifi.managed</string>\n<key>SSID_STR</key>\n<string>")
                    .append(ssid).append("</string>\n<key>EncryptionType</key>\n<string>WPA2</string>\n")
                    .append("<key>HIDDEN_NETWORK</key>\n<false/>\n<key>PayloadCertificateUUID</key>\n<string>").append(clientUuid)
                    .append("</string>\n<key>EAPClientConfiguration</key>\n<dict>\n")
                    .append("<key>AcceptEAPTypes</key>\n<array><integer>13</integer></array>\n")
                    .append("<key>TLSTrustedServerNames</key>\n<array><string>").append(radius).append("</string></array>\n")
                    .append("<key>UserName</key>\n<string>").append(username).append("</string>\n")
                    .append("<key>UserPassword</key>\n<string>").append(password).append("</string>\n")
                    .append("<key>PayloadCertificateAnchorUUID</key>\n<array><string>").append(caUuid).append("</string></array>\n")
                    .append("</dict>\n</dict>\n");
        }
        return xml.append("</array>\n</dict>\n</plist>\n").toString();
    }

    private void est(HttpExchange exchange) throws IOException {
        try {
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(body(exchange)));
            PublicKey key = request.getPublicKey();
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) {
                throw new IllegalArgumentException("Request signature is not valid");
            }
            X509Certificate cert = issue(request.getSubject(), key, false, null);
            // In this stub, the reply is the base64 of the bare DER certificate under the
            // pkcs7-mime type. A standard EST enrollment reply instead carries a certs-only PKCS#7
            // holding the certificate.
            reply(exchange, 200, "application/pkcs7-mime", Base64.getEncoder().encode(cert.getEncoded()));
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", ("Bad certificate request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
