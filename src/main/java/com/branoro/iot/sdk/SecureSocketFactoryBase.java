package com.branoro.iot.sdk;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Supplies the TLS socket factory and host name check for encrypted cloud calls.
 */
public abstract class SecureSocketFactoryBase implements HostnameVerifier {

    /**
     * @return the factory to use, or null to keep the JVM's default trust
     */
    public abstract SSLSocketFactory createSocketFactory();

    /**
     * A TLS context that trusts what the given managers trust; null when it cannot be built.
     */
    protected SSLContext createTrustContext(TrustManager[] trustManagers) {
        try {
            // "TLS" leaves the protocol version to the installed provider.
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            context.init(null, trustManagers, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Any failure returns null instead of throwing, so callers must check the result.
            Logger.error("Create TLS context failed: " + e.getMessage());
            return null;
        }
    }
}
