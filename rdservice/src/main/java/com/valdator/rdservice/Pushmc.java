/*
 * Sends a text body to a URL by HTTP POST without waiting for the reply. It also has helpers that
 * build an X509TrustManager from certificate files. load chains keyStoreForCerts, which reads each
 * file into an in-memory key store, and trustManagerForKeyStore, which builds a trust manager from
 * that store. post queues the request on its own client and logs the response body when it
 * arrives.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class Pushmc {
    /**
     * Media type for the POST body, so post sends its json argument as text/plain.
     */
    public static final MediaType STRING = MediaType.parse("text/plain");
    final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

    OkHttpClient client = new OkHttpClient();
    public Pushmc() {

    }
    public static X509TrustManager load(List<File> certFiles) throws NoSuchAlgorithmException, KeyStoreException,IOException, CertificateException {
        return trustManagerForKeyStore(keyStoreForCerts(certFiles));
    }
    public static X509TrustManager trustManagerForKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Takes the first manager the factory returns and casts it. If that manager is not an
        // X509TrustManager, this throws ClassCastException.
        return (X509TrustManager) trustManagers[0];
    }
    public static KeyStore keyStoreForCerts(List<File> files) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // Put the certificates into a key store.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which must be done before setCertificateEntry
        // can be called.
        keyStore.load(null);
        for (int i = 0; i < files.size(); i++) {
            try (InputStream in = new FileInputStream(files.get(i))) {
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(in);
                // Aliases come from the list index (cacrt.0, cacrt.1, ...), so each file gets its
                // own entry. A file that is not an X.509 certificate throws and ends the loop.
                keyStore.setCertificateEntry("cacrt."+i, cert);
            }
        }
        return keyStore;
    }
    String post(String url, String json, final Activity activity) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        RequestBody body = RequestBody.create(STRING, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Builds a new client for each call, with 60-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()

                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();


        // enqueue runs the call on OkHttp's background threads. Failures are only printed, and the
        // response body is read once and logged under 'mcresp'.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("mcresp",response.body().string());
            }
        });

        // Returned right after queuing and before any response, so it does not show whether the
        // POST worked.
        return  "ok";
    }

}
