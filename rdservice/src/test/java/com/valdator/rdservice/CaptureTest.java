/*
 * Robolectric tests run the Capture activity through RdRig with a PID_OPTIONS extra and check the
 * PID_DATA XML it answers with. Rejections are checked only by the Resp errCode. Successful
 * captures are checked through Resp attributes and the Skey certificate identifier. The Pid block
 * itself is checked by decrypting Skey with the matching UIDAI private key and then opening Data
 * and Hmac with AES-GCM. Static switches such as MainActivity.bisManaged and the JSGFPLib finger
 * flag are set inside try blocks and reset in finally, so later tests start with the defaults.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import ValdaTor.FDxSDKPro.JSGFPLib;

import in.gov.uidai.authserver.protobuf.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * The caller whose package the service sees; the log capture test looks for this package in
     * the capture status body.
     */
    static final ComponentName CALLER = new ComponentName("com.example.aua", "com.example.aua.Login");

    static String pidOptions(String opts) {
        return pidOptions(opts, "");
    }

    static String pidOptions(String opts, String custOpts) {
        // The custom part goes after Opts inside PidOptions. For example,
        // pidOptions("fCount=\"1\"", "<CustOpts/>") gives <PidOptions ver="1.0"><Opts fCount="1"
        // /><CustOpts/></PidOptions>.
        return "<PidOptions ver=\"1.0\"><Opts " + opts + " />" + custOpts + "</PidOptions>";
    }

    static String errCode(String pidData) throws Exception {
        // Reads errCode from the first Resp element. A PID_DATA with no Resp gives a null element
        // here, and the test fails with a NullPointerException.
        return element(xml(pidData.getBytes(StandardCharsets.UTF_8)), "Resp").getAttribute("errCode");
    }

    /** The PidData a caller app gets back from a capture on the reader with this serial. */
    static String capture(String serial, String pidOptions) {
        return capture(serial, pidOptions, null);
    }

    /** capture, with the reader's library made by make (null: the app makes its own). */
    static String capture(String serial, String pidOptions, Function<Application, JSGFPLib> make) {
        // The reader is attached already permitted, so no USB permission prompt has to be
        // answered.
        Application app = RdRig.start();
        RdRig.attachReader(serial, true);
        if (make != null) {
            // The replacement library is installed after start and attach and before the activity
            // runs, so the capture uses its overridden methods.
            MainActivity.masterjsgfplib = make.apply(app);
        }
        Intent answer = RdRig.answerOf(Capture.class,
                new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions), CALLER);
        // The answer carries PID_DATA both on success and on rejection; the tests tell the two
        // apart only by errCode.
        return answer.getStringExtra("PID_DATA");
    }

    static Document xml(byte[] text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text));
    }

    static Element element(Document d, String name) {
        // Returns only the first match, or null when the tag is absent.
        return (Element) d.getElementsByTagName(name).item(0);
    }

    static String ci(X509Certificate c) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // UTC keeps the day fixed whatever zone the test machine uses. For example, an expiry at
        // 23:30 UTC would format as the next day in a zone one hour ahead.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getNotAfter());
    }

    static X509Certificate bundledUidaiCert() throws Exception {
        // The production UIDAI certificate comes from the app's own raw resources, while its
        // private key comes only from the test resources.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.uidai_auth_prod)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static PrivateKey bundledUidaiKey() throws Exception {
        try (InputStream in = CaptureTest.class.getResourceAsStream("/uidai_auth_prod_key.pem")) {
            // The regex strips the armour lines and all whitespace, leaving the Base64 body. The
            // decoded bytes go straight into a PKCS8EncodedKeySpec, so the file must hold a PKCS#8
            // key.
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    static byte[] pidBlock(Document pidData, PrivateKey uidaiKey, long from) throws Exception {
        return open(pidData, "Data", uidaiKey, from);
    }

    /**
     * Data or Hmac opened: the session key from Skey under the UIDAI key, then AES-256-GCM with IV and
     * AAD from the last bytes of the Pid's ts, a second between from and the end of the run.
     */
    static byte[] open(Document pidData, String name, PrivateKey uidaiKey, long from) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, uidaiKey);
        // The session key is the Skey text, Base64 decoded and then RSA PKCS#1 v1.5 decrypted with
        // the UIDAI key.
        byte[] skey = rsa.doFinal(Base64.getDecoder().decode(element(pidData, "Skey").getTextContent()));
        byte[] data = Base64.getDecoder().decode(element(pidData, name).getTextContent());
        // The ts that feeds the IV and AAD sits inside the encrypted Pid, so every whole second
        // from the start of the test to now is tried. For example, from = 12345 ms starts the loop
        // at t = 12000, then tries 13000, and so on.
        for (long t = from / 1000 * 1000; t <= System.currentTimeMillis(); t += 1000) {
            // The pattern gives 19 ASCII bytes in the JVM default zone. The IV is then bytes 7 to
            // 18 and the AAD is bytes 3 to 18 of that text.
            byte[] ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(t)).getBytes(StandardCharsets.US_ASCII);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(skey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
            gcm.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
            try {
                // A wrong second makes the tag check throw, and the loop moves on to the next
                // second.
                return gcm.doFinal(data);
            } catch (AEADBadTagException e) {
                // another second
            }
        }
        // fail throws, so the return below is never reached; Java still requires a return after
        // the loop.
        fail(name + " does not open with the session key");
        return null;
    }

    @Test
    public void captureGivesPidDataWithThePidBlockEncryptedForUidai() throws Exception {
        // The time is taken before the capture so that the second of the Pid's ts lies inside the
        // range open() searches.
        long start = System.currentTimeMillis();
        // Two positions with fCount 2 and fType 2, environment P, an OTP, and a Demo element
        // passed in the custom slot. The Pi lname is non-ASCII to check that UTF-8 survives into
        // the Pid.
        Document pidData = xml(capture("H20000008001", pidOptions("fCount=\"2\" fType=\"2\" format=\"0\" pidVer=\"2.0\""
                + " timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_THUMB\" env=\"P\" otp=\"123456\"",
                "<Demo><Pi ms=\"E\" mv=\"100\" name=\"Ram Kumar\" lname=\"राम कुमार\" lmv=\"90\" /></Demo>")).getBytes(StandardCharsets.UTF_8));

        Element resp = element(pidData, "Resp");
        assertEquals("0", resp.getAttribute("errCode"));
        assertEquals("2", resp.getAttribute("fType"));
        assertEquals("2", resp.getAttribute("fCount"));
        // Each of nmPoints and qScore must hold exactly two comma-separated numbers, one per
        // finger. nmPoints must also be nonzero for each finger.
        assertTrue(resp.getAttribute("nmPoints"), resp.getAttribute("nmPoints").matches("[1-9]\\d*,[1-9]\\d*"));
        assertTrue(resp.getAttribute("qScore"), resp.getAttribute("qScore").matches("\\d+,\\d+"));
        assertEquals("SGI.AND.001", element(pidData, "DeviceInfo").getAttribute("rdsId"));
        // With env P, the ci must be the expiry of the production certificate bundled with the
        // app.
        assertEquals(ci(bundledUidaiCert()), element(pidData, "Skey").getAttribute("ci"));
        assertEquals("X", element(pidData, "Data").getAttribute("type"));

        byte[] block = pidBlock(pidData, bundledUidaiKey(), start);
        // Hmac opens with the same session key and the same ts to the SHA-256 digest of the plain
        // Pid block.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(block), open(pidData, "Hmac", bundledUidaiKey(), start));
        Document pid = xml(block);
        assertEquals("2.0", element(pid, "Pid").getAttribute("ver"));
        assertEquals("123456", element(pid, "Pv").getAttribute("otp"));
        assertEquals("राम कुमार", element(pid, "Pi").getAttribute("lname"));
        String bios = "";
        for (int i = 0; i < pid.getElementsByTagName("Bio").getLength(); i++) {
            Element bio = (Element) pid.getElementsByTagName("Bio").item(i);
            bios += bio.getAttribute("type") + " " + bio.getAttribute("posh") + ";";
        }
        // With fType 2, each position gives an FMR and then an FIR Bio, in the order the positions
        // appear in posh.
        assertEquals("FMR LEFT_INDEX;FIR LEFT_INDEX;FMR RIGHT_THUMB;FIR RIGHT_THUMB;", bios);
    }

    @Test
    public void format1GivesAProtobufPidUnderThePreProductionCertificate() throws Exception {
        long start = System.currentTimeMillis();
        // format 1 makes Data type P, a protobuf Auth.Pid. env PP puts it under the server's
        // certificate 2, which is opened with that certificate's private key.
        Document pidData = xml(capture("H20000008002", pidOptions("fCount=\"1\" fType=\"1\" format=\"1\" pidVer=\"2.0\""
                + " timeout=\"10000\" posh=\"RIGHT_INDEX\" env=\"PP\"")).getBytes(StandardCharsets.UTF_8));

        assertEquals("0", element(pidData, "Resp").getAttribute("errCode"));
        assertEquals(ci(RdRig.server.getUidaiCertificate(2)), element(pidData, "Skey").getAttribute("ci"));
        assertEquals("P", element(pidData, "Data").getAttribute("type"));
        Auth.Pid pid = Auth.Pid.parseFrom(pidBlock(pidData, RdRig.server.getUidaiPrivateKey(2), start));
        assertEquals("2.0", pid.getVer());
        assertEquals(1, pid.getBios().getBioCount());
        assertEquals(Auth.BioType.FIR, pid.getBios().getBio(0).getType());
        assertEquals(Auth.Position.RIGHT_INDEX, pid.getBios().getBio(0).getPosh());
        assertTrue(pid.getBios().getBio(0).getContent().size() > 0);
    }

    @Test
    public void noFingersInStagingGiveAPidWithoutBios() throws Exception {
        long start = System.currentTimeMillis();
        RdRig.start();
        // Staging is switched on after start and before attach, and the Skey is then expected
        // under server certificate 1.
        MainActivity.tstEnv = "Staging";
        RdRig.attachReader("H20000008003", true);
        // The intent here has no action; Capture still answers from PID_OPTIONS alone.
        Document pidData = xml(RdRig.answerOf(Capture.class, new Intent().putExtra("PID_OPTIONS",
                pidOptions("fCount=\"0\" format=\"0\" pidVer=\"2.0\"")), CALLER).getStringExtra("PID_DATA")
                .getBytes(StandardCharsets.UTF_8));

        assertEquals("0", element(pidData, "Resp").getAttribute("errCode"));
        assertEquals(ci(RdRig.server.getUidaiCertificate(1)), element(pidData, "Skey").getAttribute("ci"));
        Document pid = xml(pidBlock(pidData, RdRig.server.getUidaiPrivateKey(1), start));
        assertEquals("Pid", pid.getDocumentElement().getNodeName());
        // With fCount 0 the Pid still decrypts, but it carries no Bios element.
        assertEquals(0, pid.getElementsByTagName("Bios").getLength());
    }

    @Test
    public void pidOptionsTheCodeRejects() throws Exception {
        String serial = "H20000008004";
        // Each case gets its own code: XML cut off gives 100, fCount 11 gives 120, pidVer 1.0
        // gives 150, and two fingers with only one posh position gives 170.
        assertEquals("100", errCode(capture(serial, "<PidOptions ver=\"1.0\"><Opts fCount=\"1\"")));
        assertEquals("120", errCode(capture(serial, pidOptions("fCount=\"11\" format=\"0\" pidVer=\"2.0\""))));
        assertEquals("150", errCode(capture(serial, pidOptions("fCount=\"1\" format=\"0\" pidVer=\"1.0\""))));
        assertEquals("170", errCode(capture(serial, pidOptions("fCount=\"2\" fType=\"2\" format=\"0\" pidVer=\"2.0\" posh=\"LEFT_INDEX\""))));
    }

    @Test
    public void readerRefusesWrongPasswordsAndTimesOutWithoutAFinger() throws Exception {
        String serial = "H20000008005";
        String opts = "fCount=\"1\" format=\"0\" pidVer=\"2.0\" timeout=\"1000\"";
        String wrong = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        // A 16-byte password gives 301, while a short pass value gives 987.
        assertEquals("301", errCode(capture(serial, pidOptions(opts, "<CustOpts><Param name=\"pass\" value=\"" + wrong + "\"/></CustOpts>"))));
        assertEquals("987", errCode(capture(serial, pidOptions(opts, "<CustOpts><Param name=\"pass\" value=\"MTIz\"/></CustOpts>"))));
        // The finger flag is static on the library, so the finally block puts the finger back for
        // later tests. The one-second timeout keeps the 700 case short.
        JSGFPLib.setFingerOnReader(false);
        try {
            assertEquals("700", errCode(capture(serial, pidOptions(opts))));
        } finally {
            JSGFPLib.setFingerOnReader(true);
        }
    }

    @Test
    public void noCaptureForAnUnregisteredReaderTheServerRefusesOrAnAppOffTheWhitelist() throws Exception {
        RdRig.serverUp();
        // Errors are keyed by serial and request name. A blocked activation gives 720, and a
        // whitelist naming another package gives 999 to CALLER.
        RdRig.server.setError("H20000008006", "ActivateDeviceV2Req", "Device blocked");
        RdRig.server.setWhitelist("H20000008007", "com.example.other");
        String opts = pidOptions("fCount=\"1\" format=\"0\" pidVer=\"2.0\"");

        assertEquals("720", errCode(capture("H20000008006", opts)));
        assertEquals("999", errCode(capture("H20000008007", opts)));
    }

    @Test
    public void logCaptureSendsEachCaptureToTheServer() throws Exception {
        RdRig.serverUp();
        RdRig.server.setLogCapture("H20000008008", "Y");
        assertEquals("0", errCode(capture("H20000008008", pidOptions("fCount=\"1\" format=\"0\" pidVer=\"2.0\""))));

        // The capture status body reaches the server apart from the capture answer, so the test
        // polls for it after the capture returns.
        RdRig.waitFor(() -> RdRig.server.getCaptureStatusBodies().stream().anyMatch(b -> b.contains("app=\"com.example.aua\"")));
        assertTrue(RdRig.server.getCaptureStatusBodies().stream().anyMatch(b -> b.contains("app=\"com.example.aua\"")));
    }

    @Test
    public void aTemplateOrSessionKeyThatCannotBeMadeFailsTheCapture() throws Exception {
        String opts = pidOptions("fCount=\"1\" format=\"0\" pidVer=\"2.0\"");
        // A library whose template extraction throws gives 989, and one whose session key
        // encryption throws gives 997.
        assertEquals("989", errCode(capture("H20000008009", opts, app -> new JSGFPLib(app,
                (UsbManager) app.getSystemService(Context.USB_SERVICE), app.getFilesDir().getPath()) {
            @Override
            public byte[] extractAndSign(byte[] img, byte[] ts, byte[] dc, byte[] posh, int quality, int[] size) {
                throw new IllegalStateException("template extraction failed");
            }
        })));
        assertEquals("997", errCode(capture("H20000008009", opts, app -> new JSGFPLib(app,
                (UsbManager) app.getSystemService(Context.USB_SERVICE), app.getFilesDir().getPath()) {
            @Override
            public byte[] encEncryptSession_key() {
                throw new IllegalStateException("session key encryption failed");
            }
        })));
    }

    @Test
    public void aCancelledSerialScreenAnswersDeviceNotReady() throws Exception {
        RdRig.start();
        RdRig.attachReader("H20000008019", true);
        // With bisManaged set, capture starts a serial screen activity first. The callback answers
        // that activity with RESULT_CANCELED, which must give 720.
        MainActivity.bisManaged = true;
        try {
            Intent answer = RdRig.answerOf(Capture.class, new Intent("in.gov.uidai.rdservice.fp.CAPTURE")
                    .putExtra("PID_OPTIONS", pidOptions("fCount=\"1\" format=\"0\" pidVer=\"2.0\"")), CALLER,
                    a -> shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null));
            assertEquals("720", errCode(answer.getStringExtra("PID_DATA")));
        } finally {
            MainActivity.bisManaged = false;
        }
    }
}
