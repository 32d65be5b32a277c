/*
 * Builds an SSL socket factory that judges servers against one certificate loaded from the app's
 * assets, and checks host names with the platform's default verifier. createSocketFactory reads
 * and parses the certificate, rejects it unless it is currently valid, wraps it in a
 * PinnedTrustManager and asks the base class for a context. Any failure along the way yields null.
 */
package com.branoro.iot.sdk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class PinnedSslSocketFactory extends SecureSocketFactoryBase {
    private String certAssetName = "";

    @Override
    public final SSLSocketFactory createSocketFactory() {
        InputStream certInput = null;
        try {
            certInput = AppConfig.getInstance().context.getAssets().open(certAssetName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Rebinding certInput to the buffered wrapper lets the finally block close the
            // wrapper, which also closes the asset stream beneath it.
            certInput = new BufferedInputStream(certInput);
            Certificate certificate = cf.generateCertificate(certInput);
            if (certificate == null) {
                return null;
            }

            X509Certificate x509Certificate = (X509Certificate) certificate;
            // An expired or not-yet-valid certificate throws a CertificateException subtype,
            // caught below, so the method returns null.
            x509Certificate.checkValidity();
            X509Certificate[] x509Certificates = new X509Certificate[]{x509Certificate};

            SSLContext sslContext = createTrustContext(new TrustManager[]{new PinnedTrustManager(certificate, x509Certificates)});
            if (sslContext == null) {
                return null;
            }

            return sslContext.getSocketFactory();
        } catch (CertificateException | IOException exception) {
            exception.printStackTrace();
        } finally {
            if (certInput != null) {
                try {
                    certInput.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
