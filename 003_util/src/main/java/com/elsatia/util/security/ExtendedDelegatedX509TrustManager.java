/*
 * Forwards every trust check and the accepted-issuer list to one swappable delegate, adding the
 * hostname- and algorithm-aware checks of the internal extended trust manager to the plain
 * two-argument ones. The delegate sits in a volatile field, so a replacement set on one thread is
 * seen by checks on others. setDelegate must run before any check, since the field starts null.
 */
package com.elsatia.util.security;

import com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class ExtendedDelegatedX509TrustManager extends X509ExtendedTrustManager
        implements DelegatedX509TrustManager
{
    private volatile X509ExtendedTrustManager _delegate;

    ExtendedDelegatedX509TrustManager()
    {
        super();
    }

    @Override
    public X509TrustManager getDelegate()
    {
        return _delegate;
    }

    @Override
    public void setDelegate(X509TrustManager tm)
    {
        // The cast throws ClassCastException for any delegate that is not this extended type, so
        // the delegate passed in must match this wrapper's type.
        _delegate = (X509ExtendedTrustManager) tm;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, String hostname, String algorithm)
            throws CertificateException
    {
        _delegate.checkClientTrusted(chain, authType, hostname, algorithm);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, String hostname, String algorithm)
            throws CertificateException
    {
        _delegate.checkServerTrusted(chain, authType, hostname, algorithm);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        _delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        _delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return _delegate.getAcceptedIssuers();
    }
}
