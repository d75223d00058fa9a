package com.elsatia.util.security;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that forwards its checks to a delegate which can be replaced at run time.
 */
public interface DelegatedX509TrustManager extends X509TrustManager
{
    /**
     * Get the configured delegate
     *
     * @return the delegate
     */
    X509TrustManager getDelegate();

    /**
     * Set the configured delegate
     *
     * @param tm the trust manager to delegate to
     */
    void setDelegate(X509TrustManager tm);
}
