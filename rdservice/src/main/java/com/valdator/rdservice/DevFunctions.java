package com.valdator.rdservice;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device helpers shared by the screens: the log file, the certificate files and device.p12 in the
 * files dir, the key pair and its CSR, the reader's password and the integrity check.
 */
public class DevFunctions {

    String devSerial = "";
    String devServiceID = "";

    private static final byte[] DEFAULT_PASSWORD = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * Appends the text and a line break to filePath/log.file. Nothing is written before a screen
     * has set filePath.
     */
    public static synchronized void appendLog(String text) {
        if (MainActivity.filePath == null) {
            return;
        }
        try (BufferedWriter log = new BufferedWriter(new FileWriter(new File(MainActivity.filePath, "log.file"), true))) {
            log.append(text);
            log.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64 (NO_WRAP) of the SHA-256 of the UTF-8 bytes; the server checks the same rule.
     */
    public static String getAuthData(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(md.digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * A fresh RSA key pair in DeviceSetup.keyGen/pair and a PKCS#10 request over it, as Base64
     * (NO_WRAP) of its DER form, so that it fits in the csr attribute.
     */
    public String getCSR(int aCode, Activity act) throws NoSuchAlgorithmException, OperatorCreationException, IOException {
        DeviceSetup.keyGen = KeyPairGenerator.getInstance("RSA");
        DeviceSetup.keyGen.initialize(2048);
        DeviceSetup.pair = DeviceSetup.keyGen.generateKeyPair();

        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, devSerial.trim())
                .addRDN(BCStyle.OU, devServiceID)
                .addRDN(BCStyle.O, "ValdaTor");
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject.build(), DeviceSetup.pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(DeviceSetup.pair.getPrivate()));
        appendLog("CSR created");
        return Base64.encodeToString(csr.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Writes the provisioning certificate to cert_3.pem and the key pair of getCSR with the signed
     * chain to device.p12 (PKCS12), whose password is serial + service id + CI of cert 3.
     */
    public void setCertificatetoPEM(String chain, String provCert, int aCode, Activity act) {
        String path = act.getFilesDir().getPath();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(chain.getBytes(StandardCharsets.UTF_8)));
            Certificate prov = cf.generateCertificate(new ByteArrayInputStream(provCert.getBytes(StandardCharsets.UTF_8)));
            writePEM(new File(path, "cert_3.pem"), prov);

            String devCi = getCI(3, act);
            String secret = devSerial.trim() + devServiceID + devCi;
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("device", DeviceSetup.pair.getPrivate(), secret.toCharArray(), certs.toArray(new Certificate[0]));
            try (FileOutputStream out = new FileOutputStream(new File(path, "device.p12"))) {
                ks.store(out, secret.toCharArray());
            }

            PreferrenceConnector.writeString(act, "dpcertexpiry", devCi);
            PreferrenceConnector.writeString(act, "dcertexpiry", ci((X509Certificate) certs.iterator().next()));
            appendLog("Device certificates stored");
        } catch (Exception e) {
            appendLog("Error storing device certificates : " + e.getMessage());
        }
    }

    /**
     * certtype is the wire type 1..3 and goes to cert_0.pem .. cert_2.pem. The text is Base64 of
     * a certificate in PEM or DER form; the file is always PEM.
     */
    public static void WriteUIDAICertToPEM(int certtype, String base64cert, Activity act) {
        try {
            byte[] data = Base64.decode(base64cert, Base64.DEFAULT);
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            writePEM(new File(act.getFilesDir(), "cert_" + (certtype - 1) + ".pem"), cert);
            appendLog("UIDAI certificate " + certtype + " stored");
        } catch (Exception e) {
            appendLog("Error storing UIDAI certificate " + certtype + " : " + e.getMessage());
        }
    }

    /**
     * The CI (yyyyMMdd expiry) of cert_index.pem as the reader's library reads it, "" when the file
     * is not there yet.
     */
    public static String getCI(int index, Activity act) {
        if (MainActivity.masterjsgfplib == null) {
            return "";
        }
        MainActivity.masterjsgfplib.setCertFilePEM(index);
        return new String(MainActivity.masterjsgfplib.getCI(index));
    }

    /**
     * "Y" when the reader's password is not the default one, "N" when it is or can't be read.
     */
    public static String ispasswordprotected() {
        byte[] pass = new byte[16];
        if (MainActivity.masterjsgfplib == null || MainActivity.masterjsgfplib.ReadPassword(pass) != 0) {
            return "N";
        }
        return Arrays.equals(pass, DEFAULT_PASSWORD) ? "N" : "Y";
    }

    /**
     * Sets the reader's password back to the default; returns the reader's result.
     */
    public static long resetDevPassword() {
        byte[] pass = new byte[16];
        long ret = MainActivity.masterjsgfplib.ReadPassword(pass);
        if (ret != 0) {
            return ret;
        }
        return MainActivity.masterjsgfplib.setPassword(pass, DEFAULT_PASSWORD.clone());
    }

    /**
     * The integrity check before a sync. This build has no attestation service
     * (bSafetynetBuild false), so it is a root check: a su binary or a test-keys build marks the
     * device invalid. The result (0 passed, 1 failed) goes to the caller chosen by aCode (0 Info,
     * 1 Capture).
     */
    public void gclientSetup(Activity act, Activity caller, int aCode) {
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/su/bin/su", "/system/app/Superuser.apk"};
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String su : suPaths) {
            if (new File(su).exists()) {
                rooted = true;
            }
        }
        PreferrenceConnector.writeString(act, "invalidDevice", rooted ? "True" : "False");
        appendLog("Root check : " + (rooted ? "rooted" : "not rooted"));

        int result = rooted ? 1 : 0;
        if (aCode == 0) {
            ((Info) caller).onSafetyNetCompleted(result);
        } else if (aCode == 1) {
            ((Capture) caller).onSafetyNetCompleted(result);
        }
    }

    /**
     * yyyyMMdd of the expiry in UTC, as the reader's library gives a CI.
     */
    private static String ci(X509Certificate cert) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(cert.getNotAfter());
    }

    private static void writePEM(File file, Certificate cert) throws IOException, CertificateEncodingException {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
