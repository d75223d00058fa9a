/*
 * Stand-in for the JDK 6 internal com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager, which
 * JDK 17 lacks: the type with the hostname and algorithm checks the project calls. Compile-time
 * only; at run time the code's own fallback picks javax.net.ssl.X509ExtendedTrustManager.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public abstract class X509ExtendedTrustManager implements X509TrustManager {

    public abstract void checkClientTrusted(X509Certificate[] chain, String authType, String hostname,
            String algorithm) throws CertificateException;

    public abstract void checkServerTrusted(X509Certificate[] chain, String authType, String hostname,
            String algorithm) throws CertificateException;
}
