/*
 * Sets process-wide defaults for HttpsURLConnection: a host name verifier that accepts one fixed
 * name, and a TLS socket factory. The factory is built from a PKCS12 client key store and a BKS
 * trust store read from raw resources. init is the entry point; createKeyManagers and
 * createTrustManagers each load one store, log its aliases and hand it to the platform's default
 * factory. Once trustManagers is set, later init calls skip the key-store work and only replace
 * the verifier.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;

import com.quaravia.xiuxiu.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class SSLConnection {
    private static final String keyStoreFileName = "client.p12";
    private static final String trustStoreFileName = "server.bks";
    private static final String keyStorePassword = "KEYSTORE_PASSWORD";
    private static final String trustStorePassword = "TRUSTSTORE_PASSWORD";

    private static TrustManager[] trustManagers;

    private static final String KEY_STORE_TYPE_BKS = "bks";
    private static final String KEY_STORE_TYPE_P12 = "PKCS12";

    private static KeyManager[] createKeyManagers(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The stream is closed in the finally block even when load throws, for example on a wrong
        // password.
        InputStream is = context.getResources().openRawResource(R.raw.client);
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KEY_STORE_TYPE_P12);
            // The same password unlocks the store here and the private keys inside it in kmf.init
            // below.
            ks.load(is, keyStorePassword.toCharArray());
        } finally {
            is.close();
        }
        printKeystoreInfo(ks);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePassword.toCharArray());

        return kmf.getKeyManagers();
    }

    private static TrustManager[] createTrustManagers(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        InputStream is = context.getResources().openRawResource(R.raw.server);
        KeyStore ks1;
        try {
            ks1 = KeyStore.getInstance(KEY_STORE_TYPE_BKS);
            ks1.load(is, trustStorePassword.toCharArray());
        } finally {
            is.close();
        }
        printKeystoreInfo(ks1);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // Every certificate in this store becomes a trust anchor for checking server certificate
        // chains.
        tmf.init(ks1);

        return tmf.getTrustManagers();
    }

    /**
     * Prints each alias to standard output, showing which entries each store holds.
     */
    private static void printKeystoreInfo(KeyStore ks) throws KeyStoreException {
        final Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            System.out.println("xiuxiu:Alias: " + aliases.nextElement());
        }
    }

    static void init(Context context) {
        // Replaced on every call, before the null check below, and used by every
        // HttpsURLConnection that does not set its own verifier.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                // contentEquals compares the exact characters, so any other host name, including
                // one that differs only in case, returns false.
                return s.contentEquals("www.server.example");
            }
        });

        if (trustManagers == null) {

            try {
                KeyManager[] keyManagers = createKeyManagers(context);
                trustManagers = createTrustManagers(context);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(keyManagers, trustManagers, new SecureRandom());

                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException | UnrecoverableKeyException e) {
                e.printStackTrace();
            }
        }
    }
}
