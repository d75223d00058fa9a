/*
 * Forwards the two-argument client and server trust checks and the accepted-issuer list to a
 * swappable delegate given at construction. The volatile field lets a delegate replaced on one
 * thread be used by checks on another.
 */
package com.elsatia.util.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class SimpleDelegatedX509TrustManager
        implements DelegatedX509TrustManager
{
    private volatile X509TrustManager _delegate;

    SimpleDelegatedX509TrustManager(X509TrustManager delegate)
    {
        super();
        // A null delegate is stored as is, and any later check then throws NullPointerException
        // until setDelegate supplies one.
        _delegate = delegate;
    }

    @Override
    public X509TrustManager getDelegate()
    {
        return _delegate;
    }

    @Override
    public void setDelegate(X509TrustManager tm)
    {
        _delegate = tm;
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
