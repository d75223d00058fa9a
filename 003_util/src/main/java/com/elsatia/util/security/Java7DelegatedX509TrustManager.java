/*
 * Adapts an X509ExtendedTrustManager supplied after construction so that it can stand wherever a
 * trust manager is expected, passing every certificate check and the accepted-issuer query
 * straight through. The delegate is installed by setDelegate and read again on each call, so it
 * can be swapped while the object is in use; every method dereferences it without a null check.
 */
package com.elsatia.util.security;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Forwards every check, including the socket and engine variants, to a delegate of the
 * {@link javax.net.ssl.X509ExtendedTrustManager} type that the JDK has had since Java 7.
 */
public final class Java7DelegatedX509TrustManager extends X509ExtendedTrustManager
        implements DelegatedX509TrustManager
{
    /**
     * Volatile so that a delegate set by one thread is seen by threads running handshake checks
     * without further locking; it stays null until setDelegate runs.
     */
    private volatile X509ExtendedTrustManager _delegate;

    /**
     * Package-private no-arg constructor so SecurityUtil can build it by reflection; checks throw
     * NullPointerException until setDelegate is called.
     */
    Java7DelegatedX509TrustManager()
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
        // Throws ClassCastException unless tm is an X509ExtendedTrustManager;
        // createDelegatedTrustManagerImpl calls this only after an isInstance check.
        _delegate = (X509ExtendedTrustManager) tm;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException
    {
        // The delegate's CertificateException, or any runtime exception it throws, reaches the
        // caller unchanged; this class adds no checks of its own.
        _delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException
    {
        _delegate.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException
    {
        _delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException
    {
        _delegate.checkServerTrusted(chain, authType, engine);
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
        // Returned as the delegate gives it, with no copy made in this method.
        return _delegate.getAcceptedIssuers();
    }
}
