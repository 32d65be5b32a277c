/*
 * Trust manager that accepts a server chain when the chain leads to one pinned certificate's
 * public key. checkServerTrusted walks the chain from its first certificate, and
 * getAcceptedIssuers reports the pinned chain passed in at construction.
 */
package com.branoro.iot.sdk;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class PinnedTrustManager implements X509TrustManager {

    final Certificate certificate;
    final X509Certificate[] certificateChain;

    PinnedTrustManager(Certificate pinnedCertificate, X509Certificate[] pinnedChain) {
        this.certificate = pinnedCertificate;
        this.certificateChain = pinnedChain;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) {
            throw new CertificateException("X509Certificate array is null");
        } else if (chain.length <= 0) {
            throw new CertificateException("X509Certificate is empty");
        } else {
            PublicKey pinnedKey = this.certificate.getPublicKey();
            String pinnedKeyText = pinnedKey.toString();
            boolean trusted = false;
            // Each certificate must be currently valid. It is trusted at once if its key's string
            // form equals the pinned key's; otherwise it must be signed by the next certificate,
            // and the last one by the pinned key. For [leaf, intermediate] with neither key
            // pinned, leaf is verified by intermediate and intermediate by the pinned key.
            for (int i = 0; i < chain.length; i++) {
                X509Certificate certificate = chain[i];
                try {
                    certificate.checkValidity();
                    PublicKey candidateKey = certificate.getPublicKey();
                    if (candidateKey.toString().equals(pinnedKeyText)) {
                        trusted = true;
                        break;
                    }
                    if (i + 1 < chain.length) {
                        certificate.verify(chain[i + 1].getPublicKey());
                    } else {
                        certificate.verify(pinnedKey);
                        trusted = true;
                        break;
                    }
                } catch (Exception exception) {
                    // Any failed check, such as expiry or a bad signature, stops the walk with
                    // trusted still false, so the exception below is thrown.
                    exception.printStackTrace();
                    break;
                }
            }

            if (!trusted) {
                throw new CertificateException("PublicKey is Invalid.");
            }
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.certificateChain;
    }
}
