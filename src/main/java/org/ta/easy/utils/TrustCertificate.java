/*
 * Builds a TLS context whose only trust manager accepts every certificate chain. It makes that
 * context's socket factory the default for HttpsURLConnection, along with a host name verifier
 * that returns true for every host. The change reaches every such connection opened afterwards in
 * the process. All the work happens in the constructor, so creating the object is the whole call.
 */
package org.ta.easy.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HttpsURLConnection, and so Glide's image loads, accept the taxi services' own
 * certificates: from here on every certificate and host name is accepted.
 */
public class TrustCertificate {

    public TrustCertificate() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array names no issuers; it does not limit what checkServerTrusted
                // accepts.
                return new X509Certificate[0];
            }
        }};

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @SuppressLint("BadHostnameVerifier")
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // If the TLS context can't be created or initialised, the error is only logged and the
            // previous defaults stay in place.
            Log.e("TrustCertificate", e.toString());
        }
    }
}
