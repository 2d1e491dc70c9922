/*
 * Stand-in for the maker's management server that DeviceSetup talks to (RD status, device-cert
 * status, UIDAI-cert status, activation, key signing, capture and lock logs). Plain HTTP on
 * 127.0.0.1: production paths at /..., staging paths at /staging/... . Request bodies are the raw
 * XML text DeviceSetup posts; every answer is computed from the request and the in-memory state.
 * Its CA and UIDAI certificates are made at start with BouncyCastle.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class ManagementServer {

    /** What the server knows and is told about one device (keyed by its serial). */
    private static class Device {
        String whitelist = "";
        String rdsMsg;
        String logCapture = "N";
        String resetPassword = "0";
        String updateType = "NONE";
        String customer = "";
        String activatedServiceID;
        final Map<String, String> errors = new HashMap<>();
    }

    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

    private final int requestedPort;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final X500Name caName = new X500Name("CN=Management Server CA");
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final KeyPair[] uidaiKeys = new KeyPair[4];
    private final X509Certificate[] uidaiCerts = new X509Certificate[4];
    private final Map<String, Device> devices = new HashMap<>();
    /** dc -> {serial, serviceID} of the device it was issued to. */
    private final Map<String, String[]> issuedDc = new HashMap<>();
    private final List<String> captureStatusBodies = new ArrayList<>();
    private final List<String> lockStatusBodies = new ArrayList<>();

    public ManagementServer(int port) throws Exception {
        requestedPort = port;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, random);
        caKeys = gen.generateKeyPair();
        caCert = issue(caName, caKeys.getPublic(), 3650, true);
        String[] names = {"", "UIDAI Staging", "UIDAI Pre-Production", "UIDAI Production"};
        for (int type = 1; type <= 3; type++) {
            uidaiKeys[type] = gen.generateKeyPair();
            uidaiCerts[type] = issue(new X500Name("CN=" + names[type]), uidaiKeys[type].getPublic(), 365 * type, false);
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The production base URL (the app's "server" setting); the staging base is this + "staging/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** type 1 staging, 2 pre-production, 3 production (the wire Type of CheckSCStatusReq). */
    public PrivateKey getUidaiPrivateKey(int type) {
        return uidaiKeys[type].getPrivate();
    }

    public X509Certificate getUidaiCertificate(int type) {
        return uidaiCerts[type];
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    public synchronized List<String> getCaptureStatusBodies() {
        return new ArrayList<>(captureStatusBodies);
    }

    public synchronized List<String> getLockStatusBodies() {
        return new ArrayList<>(lockStatusBodies);
    }

    public synchronized void setWhitelist(String serial, String list) {
        device(serial).whitelist = list;
    }

    public synchronized void setRdsMsg(String serial, String msg) {
        device(serial).rdsMsg = msg;
    }

    public synchronized void setLogCapture(String serial, String flag) {
        device(serial).logCapture = flag;
    }

    public synchronized void setResetPassword(String serial, String flag) {
        device(serial).resetPassword = flag;
    }

    public synchronized void setUpdateType(String serial, String type) {
        device(serial).updateType = type;
    }

    public synchronized void setCustomer(String serial, String customer) {
        device(serial).customer = customer;
    }

    /** Answers the given request (its root element name, e.g. "ActivateDeviceV2Req") with this error text; null clears it. */
    public synchronized void setError(String serial, String request, String error) {
        device(serial).errors.put(request, error);
    }

    /** Revokes every device certificate issued to the reader: CheckDCStatus answers Invalid. */
    public synchronized void revoke(String serial) {
        issuedDc.values().removeIf(owner -> owner[0].equals(key(serial)));
    }

    public static void main(String[] args) throws Exception {
        ManagementServer s = new ManagementServer(Integer.parseInt(args[0]));
        s.start();
        System.out.println("Management server at " + s.getBaseUrl() + " (staging at " + s.getBaseUrl() + "staging/)");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // staging paths are /staging/rest/..., production ones /<prefix>/rest/...
        String rest = path.matches("/[^/]+/rest/.*") ? path.substring(path.indexOf("/rest/") + 1) : "";
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            try {
                switch (rest) {
                    case "rest/common/checkrdstatusv2req": answer = checkRDStatus(body); break;
                    case "rest/common/checkdcstatusreq": answer = checkDCStatus(body); break;
                    case "rest/common/checkscstatusreq": answer = checkSCStatus(body); break;
                    case "rest/register/activatedevicev2req": answer = activate(body); break;
                    case "rest/common/signdevicekeyv2": answer = signDeviceKey(body); break;
                    case "rest/common/setcapturestatusreq": answer = record(body, "SetCaptureStatus", captureStatusBodies); break;
                    case "rest/common/setlockstatusreq": answer = record(body, "SetLockStatus", lockStatusBodies); break;
                    default: answer = null;
                }
            } catch (Exception e) {
                answer = "";
                e.printStackTrace();
            }
        }
        int code = answer == null ? 404 : answer.isEmpty() ? 500 : 200;
        byte[] out = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String checkRDStatus(String body) {
        Map<String, String> root = attrs(body, "CheckRDStatusV2Req");
        Map<String, String> rds = attrs(body, "RDS");
        Device d = device(attrs(body, "Device").get("Serial"));
        String error = error(d, "CheckRDStatusV2Req", "0");
        // The app escapes every '&' of this answer itself before parsing, so '&' goes out as is.
        return "<CheckRDStatusV2Resp error=\"" + esc(error, false) + "\"" + stamp(root) + ">"
                + "<RDS Status=\"Active\" rdsID=\"" + esc(rds.get("rdsID"), false)
                + "\" rdsVer=\"" + esc(rds.get("rdsVer"), false) + "\" rdsUrl=\"market://details?id=com.valdator.rdservice\""
                + (d.rdsMsg == null ? "" : " rdsMsg=\"" + esc(d.rdsMsg, false) + "\"")
                + " rdsExp=\"" + ci(caCert) + "\" Cust=\"" + esc(d.customer, false)
                + "\" updateType=\"" + esc(d.updateType, false) + "\"/>"
                + "<DeviceFlags Wlen=\"" + d.whitelist.length() + "\"/></CheckRDStatusV2Resp>";
    }

    private String checkDCStatus(String body) {
        Map<String, String> root = attrs(body, "CheckDCStatusReq");
        Map<String, String> dev = attrs(body, "Device");
        String[] owner = issuedDc.get(dev.getOrDefault("dc", ""));
        boolean valid = owner != null && owner[1].equals(dev.get("ServiceID"));
        Device d = owner != null ? device(owner[0]) : new Device();
        return "<CheckDCStatusResp error=\"" + error(d, "CheckDCStatusReq", "0") + "\"" + stamp(root) + ">"
                + "<DeviceCert Status=\"" + (valid ? "Valid" : "Invalid") + "\"/>"
                + "<DeviceFlags LogCapture=\"" + esc(d.logCapture) + "\"/></CheckDCStatusResp>";
    }

    private String checkSCStatus(String body) throws Exception {
        Map<String, String> root = attrs(body, "CheckSCStatusReq");
        Map<String, String> cert = attrs(body, "Cert");
        Device d = device(attrs(body, "Device").get("Serial"));
        String head = "<CheckSCStatusResp error=\"";
        int type;
        try {
            type = Integer.parseInt(cert.getOrDefault("Type", ""));
        } catch (NumberFormatException e) {
            type = 0;
        }
        if (type < 1 || type > 3) {
            return head + "Invalid certificate type\"" + stamp(root) + "/>";
        }
        String error = error(d, "CheckSCStatusReq", "0");
        if (!error.equals("0")) {
            return head + esc(error) + "\"" + stamp(root) + "/>";
        }
        X509Certificate c = uidaiCerts[type];
        String status = ci(c).equals(cert.get("ci")) ? "Valid" : "Invalid";
        return head + "0\"" + stamp(root) + "><Cert Type=\"" + type + "\" Status=\"" + status + "\" ci=\"" + ci(c)
                + "\" pem=\"" + b64(pem(c)) + "\"/></CheckSCStatusResp>";
    }

    private String activate(String body) {
        Map<String, String> root = attrs(body, "ActivateDeviceV2Req");
        String serial = attrs(body, "Device").get("Serial");
        String serviceID = attrs(body, "Service").get("ID");
        Device d = device(serial);
        String error = error(d, "ActivateDeviceV2Req", authOk(body, root, serial, serviceID) ? "0" : "Invalid Auth Data");
        String head = "<ActivateDeviceV2Resp error=\"" + esc(error) + "\"" + stamp(root) + ">";
        if (!error.equals("0")) {
            return head + "</ActivateDeviceV2Resp>";
        }
        d.activatedServiceID = serviceID;
        String dc = null;
        for (Map.Entry<String, String[]> e : issuedDc.entrySet()) {
            if (e.getValue()[0].equals(key(serial)) && e.getValue()[1].equals(serviceID)) {
                dc = e.getKey();
            }
        }
        if (dc == null) {
            dc = UUID.randomUUID().toString();
            issuedDc.put(dc, new String[]{key(serial), serviceID});
        }
        return head + "<DeviceFlags LogCapture=\"" + esc(d.logCapture) + "\" ResetPassword=\"" + esc(d.resetPassword) + "\"/>"
                + "<DeviceApps List=\"" + esc(d.whitelist) + "\"/>"
                + "<Device dc=\"" + dc + "\"/></ActivateDeviceV2Resp>";
    }

    private String signDeviceKey(String body) throws Exception {
        Map<String, String> root = attrs(body, "SignDeviceKeyV2Req");
        String serial = attrs(body, "Device").get("Serial");
        String serviceID = attrs(body, "Service").get("ID");
        Device d = device(serial);
        String error;
        PKCS10CertificationRequest csr = null;
        if (!authOk(body, root, serial, serviceID)) {
            error = "Invalid Auth Data";
        } else if (serviceID == null || !serviceID.equals(d.activatedServiceID)) {
            error = "Device not activated";
        } else {
            csr = csr(attrs(body, "Key").getOrDefault("csr", ""));
            error = csr == null ? "Invalid CSR" : "0";
        }
        error = error(d, "SignDeviceKeyV2Req", error);
        String head = "<SignDeviceKeyV2Resp error=\"" + esc(error) + "\"" + stamp(root) + ">";
        if (!error.equals("0")) {
            return head + "</SignDeviceKeyV2Resp>";
        }
        X509Certificate deviceCert = issue(csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey(), 365, false);
        return head + "<Device Cert=\"" + b64(pem(deviceCert) + pem(caCert)) + "\" ProvCert=\"" + b64(pem(caCert))
                + "\"/></SignDeviceKeyV2Resp>";
    }

    private String record(String body, String name, List<String> into) {
        into.add(body);
        Map<String, String> root = attrs(body, name + "Req");
        String serial = attrs(body, "Device").get("Serial");
        if (serial == null) {
            String[] owner = issuedDc.get(attrs(body, "Device").getOrDefault("dc", ""));
            serial = owner == null ? null : owner[0];
        }
        String error = serial == null ? "0" : error(device(serial), name + "Req", "0");
        return "<" + name + "Resp error=\"" + esc(error) + "\"" + stamp(root) + "/>";
    }

    /** Auth Data = Base64 (standard) of SHA-256 over the UTF-8 bytes of serviceID + ts + serial. */
    private static boolean authOk(String body, Map<String, String> root, String serial, String serviceID) {
        String data = attrs(body, "Auth").get("Data");
        if (data == null || serial == null || serviceID == null || root.get("ts") == null) {
            return false;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((serviceID + root.get("ts") + serial).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash).equals(data.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /** A CSR as PEM text, Base64 of DER, or Base64 of PEM text; null unless it parses and its signature verifies. */
    private static PKCS10CertificationRequest csr(String text) {
        try {
            String s = text;
            if (!s.contains("-----BEGIN")) {
                byte[] raw = Base64.getMimeDecoder().decode(s);
                String asText = new String(raw, StandardCharsets.US_ASCII);
                if (!asText.contains("-----BEGIN")) {
                    return verified(new PKCS10CertificationRequest(raw));
                }
                s = asText;
            }
            // Newlines in an attribute value may arrive as spaces: keep the Base64 between the markers.
            String b = s.replaceAll("(?s).*-----BEGIN[^-]*-----", "").replaceAll("(?s)-----END.*", "");
            return verified(new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(b)));
        } catch (Exception e) {
            return null;
        }
    }

    private static PKCS10CertificationRequest verified(PKCS10CertificationRequest csr) throws Exception {
        return csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())) ? csr : null;
    }

    private X509Certificate issue(X500Name subject, java.security.PublicKey key, int days, boolean isCa) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                caName,
                new BigInteger(64, random).abs().add(BigInteger.ONE), new Date(now - 60_000L),
                new Date(now + days * 86_400_000L), subject, key);
        if (isCa) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(b.build(signer));
    }

    private static String pem(X509Certificate c) throws IOException {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
            pw.writeObject(c);
        }
        return w.toString();
    }

    /** The CI: a certificate's expiry date as yyyyMMdd. */
    private static String ci(X509Certificate c) {
        return new SimpleDateFormat("yyyyMMdd").format(c.getNotAfter());
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Attributes of the first element with this name (values as sent, not unescaped). */
    private static Map<String, String> attrs(String xml, String element) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("<" + element + "((?:\\s+[\\w:.-]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>").matcher(xml);
        if (m.find()) {
            Matcher a = ATTR.matcher(m.group(1));
            while (a.find()) {
                out.put(a.group(1), a.group(2));
            }
        }
        return out;
    }

    private static String stamp(Map<String, String> root) {
        return " ts=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\" txn=\""
                + esc(root.getOrDefault("txn", "")) + "\"";
    }

    private String error(Device d, String request, String otherwise) {
        String e = d.errors.get(request);
        return e != null ? e : otherwise;
    }

    /** Devices are keyed by serial without NULs and outer spaces. */
    private static String key(String serial) {
        return serial == null ? "" : serial.replace("\0", "").trim();
    }

    private Device device(String serial) {
        return devices.computeIfAbsent(key(serial), k -> new Device());
    }

    private static String esc(String s) {
        return esc(s, true);
    }

    private static String esc(String s, boolean amp) {
        return s == null ? "" : (amp ? s.replace("&", "&amp;") : s).replace("\"", "&quot;").replace("<", "&lt;");
    }
}
