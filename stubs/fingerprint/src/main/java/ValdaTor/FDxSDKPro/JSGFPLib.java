// Stand-in for the vendor fingerprint SDK ValdaTor.FDxSDKPro.JSGFPLib and the reader behind it:
// a simulated ValdaTor reader found among UsbManager's devices, with a synthetic finger, a
// per-serial device password, template extraction/signing and the PID encryption calls.
package ValdaTor.FDxSDKPro;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSGFPLib {
    private static final int VALDATOR_VID = 0x1162;
    /** Device type (as ISensor numbers them) per product id. */
    private static final int[][] MODELS = {
            {0x2200, 6, 300, 400}, {0x22BA, 6, 300, 400}, {0x2203, 8, 260, 300},
            {0x2240, 10, 300, 400}, {0x2220, 11, 300, 400}, {0x2360, 17, 300, 400}};

    /** Device passwords, per serial number, for the life of the process. */
    private static final Map<String, byte[]> passwords = new HashMap<>();
    private static volatile boolean fingerOnReader = true;

    private final UsbManager usbManager;
    private String filesDir;
    private UsbDevice device;
    private boolean ledOn;
    private int captures;
    private final String[] certPem = new String[4];
    private int currentUidaiCert = -1;
    private PrivateKey deviceKey;
    private byte[] sessionKey;

    public JSGFPLib(Context context, UsbManager usbManager, String filesDir) {
        this.usbManager = usbManager;
        this.filesDir = filesDir;
    }

    /** Puts a finger on every simulated reader (true) or lifts it (false). */
    public static void setFingerOnReader(boolean on) {
        fingerOnReader = on;
    }

    public long Open(String dir) {
        filesDir = dir;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    /** Finds an attached reader of the type (SG_DEV_AUTO any); permission is not needed yet. */
    public long Init(long devType) {
        device = null;
        if (usbManager == null)
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            int[] m = model(d);
            if (m != null && (devType == SGFDxDeviceName.SG_DEV_AUTO || devType == m[1])) {
                device = d;
                return SGFDxErrorCode.SGFDX_ERROR_NONE;
            }
        }
        return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
    }

    /** Opens the reader found by Init (device 0 or SG_DEV_AUTO); needs USB permission. */
    public long OpenDevice(long devId) {
        if (device == null && Init(SGFDxDeviceName.SG_DEV_AUTO) != 0)
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        if (devId != 0 && devId != SGFDxDeviceName.SG_DEV_AUTO)
            return SGFDxErrorCode.SGFDX_ERROR_INVALID_PARAM;
        if (!usbManager.getDeviceList().containsValue(device))
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        if (!usbManager.hasPermission(device))
            return SGFDxErrorCode.SGFDX_ERROR_NO_PERMISSION;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long Close() {
        ledOn = false;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        return device;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    /** The reader answers while it is attached, found and permitted. */
    private boolean ready() {
        return device != null && usbManager.getDeviceList().containsValue(device) && usbManager.hasPermission(device);
    }

    private String serial() {
        String s = device.getSerialNumber();
        return s == null ? "" : s;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        int[] m = model(device);
        info.imageWidth = m[2];
        info.imageHeight = m[3];
        info.serial = new byte[16];
        byte[] sn = serial().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, info.serial, 0, Math.min(sn.length, 15));
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long ReadSerialNumber(byte[] sn) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        byte[] s = serial().getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(sn, (byte) 0);
        System.arraycopy(s, 0, sn, 0, Math.min(s.length, Math.min(sn.length, 15)));
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long SetLedOn(boolean on) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        ledOn = on;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    private byte[] password() {
        synchronized (passwords) {
            byte[] p = passwords.get(serial());
            if (p == null) {
                p = new byte[16];
                Arrays.fill(p, (byte) 0xFF);
                passwords.put(serial(), p);
            }
            return p;
        }
    }

    public long ReadPassword(byte[] pass) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        System.arraycopy(password(), 0, pass, 0, Math.min(16, pass.length));
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long setPassword(byte[] oldPass, byte[] newPass) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        if (oldPass == null || newPass == null || oldPass.length != 16 || newPass.length != 16)
            return SGFDxErrorCode.SGFDX_ERROR_PASSWORD_LENGTH;
        synchronized (passwords) {
            if (!Arrays.equals(oldPass, password()))
                return SGFDxErrorCode.SGFDX_ERROR_WRONG_PASSWORD;
            passwords.put(serial(), newPass.clone());
        }
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long GetImage(byte[] img, byte[] pass) {
        if (!ready())
            return SGFDxErrorCode.SGFDX_ERROR_DEVICE_NOT_FOUND;
        if (pass == null || pass.length != 16)
            return SGFDxErrorCode.SGFDX_ERROR_PASSWORD_LENGTH;
        if (!Arrays.equals(pass, password()))
            return SGFDxErrorCode.SGFDX_ERROR_WRONG_PASSWORD;
        int[] m = model(device);
        if (img == null || img.length < m[2] * m[3])
            return SGFDxErrorCode.SGFDX_ERROR_INVALID_PARAM;
        if (fingerOnReader)
            SimulatedFinger.render(img, m[2], m[3], serial().hashCode() * 31L + captures++);
        else
            Arrays.fill(img, 0, m[2] * m[3], (byte) 0xFF);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long GetImageEx(byte[] img, int timeout, int quality, byte[] pass) {
        return GetImage(img, pass);
    }

    public long GetImageQuality(int width, int height, byte[] img, int[] quality) {
        quality[0] = SimulatedFinger.quality(img, width, height);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    /** Size of the template held in the buffer (an FMR record's length field), 0 for none. */
    public long GetTemplateSize(byte[] template, int[] size) {
        size[0] = Minutiae.recordLength(template);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    /**
     * Sizes zlib Deflate output of the raw pixels, and WSQEncode writes that same Deflate output,
     * with ratio, bpp and ppi ignored. A WSQ encoder instead writes a wavelet-compressed WSQ image
     * whose size depends on the ratio.
     */
    public long WSQGetEncodedImageSize(int[] size, float ratio, byte[] img, int width, int height, int bpp, int ppi) {
        size[0] = compress(img, width * height).length;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long WSQEncode(byte[] out, float ratio, byte[] img, int width, int height, int bpp, int ppi) {
        byte[] c = compress(img, width * height);
        if (out.length < c.length)
            return SGFDxErrorCode.SGFDX_ERROR_INVALID_PARAM;
        System.arraycopy(c, 0, out, 0, c.length);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    private static byte[] compress(byte[] img, int len) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(img, 0, Math.min(len, img.length));
        d.finish();
        byte[] buf = new byte[len + 64];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    /**
     * Extracts the minutiae template (ISO 19794-2 record) from the image and signs it with the
     * device key: returns the PID block's Bio element, size[0] = the minutiae count.
     */
    public byte[] extractAndSign(byte[] img, byte[] ts, byte[] dc, byte[] posh, int quality, int[] size) {
        int[] m = model(device);
        if (m == null || img == null || img.length < m[2] * m[3])
            return null;
        String position = new String(posh, StandardCharsets.US_ASCII);
        int nul = position.indexOf('\0');
        if (nul >= 0)
            position = position.substring(0, nul);
        int q = SimulatedFinger.quality(img, m[2], m[3]);
        if (q < quality)
            return null;
        int[][] minutiae = Minutiae.extract(img, m[2], m[3]);
        byte[] fmr = Minutiae.record(minutiae, m[2], m[3], Minutiae.isoPosition(position), q);
        size[0] = minutiae.length;
        byte[] bs = encSignTemplate(fmr, ts, dc);
        if (bs == null)
            return null;
        String bio = " <Bio type=\"FMR\" posh=\"" + position + "\" bs=\"" + new String(bs, StandardCharsets.US_ASCII)
                + "\">" + Base64.encodeToString(fmr, Base64.NO_WRAP) + "</Bio>";
        return bio.getBytes(StandardCharsets.US_ASCII);
    }

    /** Base64 of a SHA256withRSA signature by the device key over data, ts and dc. */
    public byte[] encSignTemplate(byte[] data, byte[] ts, byte[] dc) {
        if (deviceKey == null)
            return null;
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(deviceKey);
            s.update(data);
            if (ts != null)
                s.update(ts);
            if (dc != null)
                s.update(dc);
            return Base64.encode(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] computeSha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    public void genSessionKey() {
        sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);
    }

    public void clearSessionKey() {
        if (sessionKey != null)
            Arrays.fill(sessionKey, (byte) 0);
        sessionKey = null;
    }

    /** The session key, RSA/ECB/PKCS1-encrypted under the current UIDAI certificate, base64. */
    public byte[] encEncryptSession_key() {
        X509Certificate cert = certificate(currentUidaiCert);
        if (cert == null || sessionKey == null)
            return null;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            return Base64.encode(c.doFinal(sessionKey), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encEncryptPid(byte[] pid, int len, byte[] ts) {
        return gcm(Arrays.copyOf(pid, len), ts);
    }

    public byte[] encEncryptHmac(byte[] sha256, byte[] ts) {
        return gcm(sha256, ts);
    }

    /** AES-256-GCM under the session key: IV = ts's last 12 bytes, AAD = its last 16; base64. */
    private byte[] gcm(byte[] data, byte[] ts) {
        if (sessionKey == null || data == null || ts == null || ts.length < 16)
            return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
            c.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
            return Base64.encode(c.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads cert_i.pem from the files dir: 0 staging, 1 pre-production, 2 production, 3 device. */
    public long setCertFilePEM(int i) {
        if (i < 0 || i >= certPem.length)
            return SGFDxErrorCode.SGFDX_ERROR_INVALID_PARAM;
        try {
            certPem[i] = new String(Files.readAllBytes(new File(filesDir, "cert_" + i + ".pem").toPath()), StandardCharsets.US_ASCII);
            return SGFDxErrorCode.SGFDX_ERROR_NONE;
        } catch (Exception e) {
            certPem[i] = null;
            return SGFDxErrorCode.SGFDX_ERROR_FUNCTION_FAILED;
        }
    }

    private X509Certificate certificate(int i) {
        if (i < 0 || i >= certPem.length)
            return null;
        if (certPem[i] == null)
            setCertFilePEM(i);
        if (certPem[i] == null)
            return null;
        try (InputStream in = new ByteArrayInputStream(certPem[i].getBytes(StandardCharsets.US_ASCII))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate's expiry date (UTC) as yyyyMMdd, empty when it can't be read. */
    public byte[] getCI(int i) {
        X509Certificate cert = certificate(i);
        if (cert == null)
            return new byte[0];
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(cert.getNotAfter()).getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] getPEMstr(int i) {
        if (i >= 0 && i < certPem.length && certPem[i] == null)
            setCertFilePEM(i);
        return i < 0 || i >= certPem.length || certPem[i] == null ? new byte[0] : certPem[i].getBytes(StandardCharsets.US_ASCII);
    }

    public long setCurrentUIdAICert(int i) {
        if (certificate(i) == null)
            return SGFDxErrorCode.SGFDX_ERROR_FUNCTION_FAILED;
        currentUidaiCert = i;
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    /** Opens device.p12 with the secret (less its trailing NUL); 0 when it opens. */
    public long readKeyStore(byte[] secret) {
        deviceKey = null;
        String pass = new String(secret, StandardCharsets.US_ASCII);
        int nul = pass.indexOf('\0');
        if (nul >= 0)
            pass = pass.substring(0, nul);
        try (FileInputStream in = new FileInputStream(new File(filesDir, "device.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass.toCharArray());
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    deviceKey = (PrivateKey) ks.getKey(alias, pass.toCharArray());
                    return SGFDxErrorCode.SGFDX_ERROR_NONE;
                }
            }
        } catch (Exception e) {
            // wrong secret or no key store
        }
        return SGFDxErrorCode.SGFDX_ERROR_KEYSTORE;
    }

    private static int[] model(UsbDevice d) {
        if (d == null || d.getVendorId() != VALDATOR_VID)
            return null;
        for (int[] m : MODELS)
            if (m[0] == d.getProductId())
                return m;
        return null;
    }
}
