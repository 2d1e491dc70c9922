/*
 * Posts a plain-text body to a server over TLS and hands the answer to DeviceSetup through onReply
 * or onError, which subclasses can override. post builds a fresh OkHttp client for each call. Its
 * socket factory uses trustAllCerts, a trust manager that accepts the server only when the leaf
 * certificate's public key equals the key embedded in checkServerTrusted, and its hostname check
 * accepts a single fixed host. The request is enqueued, so post returns "ok" at once and the reply
 * comes later on an OkHttp worker thread. The static load, keyStoreForCerts and
 * trustManagerForKeyStore helpers build a trust manager from certificate files instead.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.xmlpull.v1.XmlPullParserException;

class RDServerStatus {

    /**
     * Content type sent with every post; the jsonBody parameter goes out as text/plain whatever it
     * holds.
     */
    public static final MediaType STRING = MediaType.parse("text/plain");

    final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                    // Certificate Pinning
                    final String expectedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1oGi47HKbZvSz0qvFAxsKyflMbkPBeQfLlHOK1sy+qBKwAjmds0zHIFW+VacPU6hrxQaxeChgXiNldaiDh7cBhIc2KuFCwROnYFtCap3ZYnhuHV9TrDYJqeH5Qf36noQpAJMG7/dJMWfacHlXe90WvgLki3W+5VMegf33+XsdQmRA3qPJ/BTfzQMoZ5/CWHU8xOUbR4ElUZE6six/mJf1KNMlRa8ogG9UmgA2QWyFsUk+R+Ji+ZcxiME+yhX76DCBVHv+PfOtzCFFd94rzM4OrAuJgzF0zTkdUONoLxD4VVIZ9Upq1UlgVBZkK2USFYjyM1t/WXN2dF9WhM3zGXjeQIDAQAB";
                    // The leaf certificate is chain[0]; its key is Base64-encoded with the same
                    // DEFAULT flag as the expected key, so line breaks line up and a plain string
                    // comparison works.
                    String serverPublicKey = Base64.encodeToString(chain[0].getPublicKey().getEncoded(), Base64.DEFAULT);
                    // The embedded key is decoded, rebuilt as an RSA public key and encoded again,
                    // so both sides of the comparison have the same DER and Base64 form.
                    byte[] certBytes = Base64.decode(expectedPublicKey, Base64.DEFAULT);
                    X509EncodedKeySpec x509publicKey = new X509EncodedKeySpec(certBytes);
                    KeyFactory kf = null;
                    try {
                        kf = KeyFactory.getInstance("RSA");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A mismatch throws CertificateException, which fails the TLS handshake
                        // and ends the call in onFailure.
                        if (!serverPublicKey.equals(Base64.encodeToString(kf.generatePublic(x509publicKey).getEncoded(), Base64.DEFAULT))){
                            throw new CertificateException("Certificate is not valid or trusted");
                        }
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Empty array: no issuers are advertised.
                    return new X509Certificate[0];
                }
            }
    };

    OkHttpClient client = new OkHttpClient();

    /**
     * Builds a trust manager that trusts exactly the CA certificates in caFiles.
     */
    public static X509TrustManager load(List<File> caFiles)
            throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        KeyStore keyStore = keyStoreForCerts(caFiles);
        return trustManagerForKeyStore(keyStore);
    }

    public static X509TrustManager trustManagerForKeyStore(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();
        // The cast assumes the first manager from the factory is an X509TrustManager.
        return (X509TrustManager) trustManagers[0];
    }

    public static KeyStore keyStoreForCerts(List<File> caFiles)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty store to fill.
        ks.load(null);

        for (int i = 0; i < caFiles.size(); i++) {
            File caFile = caFiles.get(i);
            try (InputStream in = new FileInputStream(caFile)) {
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
                // Aliases are "cacrt." plus the list index, e.g. cacrt.0 and cacrt.1 for two
                // files, so each file keeps its own entry; each file must hold one X.509
                // certificate.
                ks.setCertificateEntry("cacrt." + i, cert);
            }
        }
        return ks;
    }

    /**
     * Returns "ok" as soon as the call is queued, not when the server answers; results only reach
     * onReply or onError. The activity is only used to open the raw key store resource.
     */
    String post(String url, String jsonBody, Activity activity) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {

        final KeyStore trusted = KeyStore.getInstance("BKS");
        try (InputStream in = activity.getResources().openRawResource(R.raw.valdator_)) {
            trusted.load(in, "valdator".toCharArray());
        }
        SSLContext sc = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        // The SSL context is built on trustAllCerts, so whether the server is accepted rests on
        // the key comparison in checkServerTrusted.
        sc.init(null, trustAllCerts, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

        RequestBody body = RequestBody.create(STRING, jsonBody);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // A new client for each post, with 60-second read and connect timeouts; the trust manager
        // passed here must be the one the SSL context was built with.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Only one host name passes; any other name fails the connection even when
                        // the key matches.
                        if (hostname.equals("203.0.113.10"))
                            return true;
                        else return false;
                    }
                })
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        // enqueue runs the call on OkHttp's dispatcher thread, and both callbacks run there too,
        // not on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("out", String.valueOf(e.getMessage()));
                onError("Socket Error");
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Non-2xx answers send the response headers to onError and close the response,
                // since its body is never read.
                if(!response.isSuccessful()){
                    onError(response.headers().toString());
                    response.close();
                    return;
                }
                try {
                    // string() reads and closes the body; an XmlPullParserException from onReply
                    // is only printed.
                    onReply(response.body().string());
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
        });

        return "ok";

    }

    // the other posting classes share this setup and override where the answer goes
    void onError(String error) {
        DeviceSetup.onRDServerError(error);
    }

    /**
     * Default reply target: forwards the raw body to DeviceSetup.onRDServerStatus.
     */
    void onReply(String data) throws XmlPullParserException, IOException {
        DeviceSetup.onRDServerStatus(data);
    }
}
