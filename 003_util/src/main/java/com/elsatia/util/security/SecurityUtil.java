package com.elsatia.util.security;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.SystemUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecurityUtil
{
    private static final Logger LOG = LogUtil.getLogger(SecurityUtil.class);

    public static final String JKS_KEYSTORE_TYPE = "JKS";

    /**
     * Order matters: the first JDK type the delegate is an instance of picks the wrapper. Names
     * are strings so a type absent on this JDK does not stop the class loading.
     */
    private static final List<Map.Entry<String,String>> TM_DELEGATE_TYPES = new ArrayList<Map.Entry<String,String>>();
    private static final String CACERT_ALIAS = "cacert_";
    /**
     * Volatile for the double-checked lazy load in getCaCerts; null until the first call, then
     * never reset.
     */
    private static volatile X509Certificate[] CACERTS;

    static
    {
        TM_DELEGATE_TYPES.add(CollectionUtil.newImmutableEntry(
                "javax.net.ssl.X509ExtendedTrustManager", "com.elsatia.util.security.Java7DelegatedX509TrustManager"));
        TM_DELEGATE_TYPES.add(CollectionUtil.newImmutableEntry(
                "com.sun.net.ssl.internal.ssl.X509ExtendedTrustManager","com.elsatia.util.security.ExtendedDelegatedX509TrustManager"));
    }

    private SecurityUtil()
    {
        super();
    }

    /**
     * Load all detected <i>trusted CA certs</i> into a <i>TrustStore</i>.
     *
     * @return the new truststore
     * @throws GeneralSecurityException
     */
    public static KeyStore loadCaCerts() throws GeneralSecurityException
    {
        KeyStore trustStore = null;
        try
        {
            trustStore = KeyStore.getInstance(JKS_KEYSTORE_TYPE);
            // Loading with a null stream creates an empty keystore.
            trustStore.load(null, null);
        }
        catch(Exception e)
        {
            throw new UnsupportedOperationException(e); //should never happen
        }
        return loadCaCerts(trustStore);
    }

    /**
     * Load all detected <i>trusted CA certs</i> into the specified <i>TrustStore</i>.
     *
     * @param trustStore the truststore to add the certs to
     * @return the updated truststore
     * @throws GeneralSecurityException
     */
    public static KeyStore loadCaCerts(KeyStore trustStore) throws GeneralSecurityException
    {
        X509Certificate[] certs = getCaCerts();

        for(int i=0;i<certs.length;i++)
        {
            // Aliases run cacert_0, cacert_1 and so on; an existing trusted-cert entry under the
            // same alias is replaced. No certs means no entries are added.
            trustStore.setCertificateEntry(CACERT_ALIAS+i, certs[i]);
        }
        return trustStore;
    }

    /**
     * Get the default trust manager
     *
     * @return the default trust manager, or <code>null</code> if it could not be loaded
     */
    public static X509TrustManager getDefaultTrustManager()
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default trust store.
            tmf.init((KeyStore)null);
            TrustManager[] tms = tmf.getTrustManagers();
            if(tms!=null)
            {
                for(TrustManager tm : tms)
                {
                    if(tm instanceof X509TrustManager)
                    {
                        // Only the first X509 trust manager is returned; any others are ignored.
                        return (X509TrustManager) tm;
                    }
                }
            }
        }
        catch(Exception e)
        {
            //should never happen, but if it does, just have no trust manager...
            LogUtil.warnDebug(LOG, "Could not load default TrustManagerFactory", e);
        }
        return null;
    }

    /**
     * Create a delegated trust manager to wrap the specified delegate.
     *
     * @param tm the delegate
     * @return the delegated trust manager wrapping the delegate (never <code>null</code>)
     */
    public static DelegatedX509TrustManager createDelegatedTrustManager(final X509TrustManager tm)
    {
        // Privileged so the reflective class loading runs with this class's permissions rather
        // than the caller's when a security manager is active.
        return AccessController.doPrivileged(
            new PrivilegedAction<DelegatedX509TrustManager>()
            {
                @Override
                public DelegatedX509TrustManager run()
                {
                    return createDelegatedTrustManagerImpl(tm);
                }
            }
        );
    }

    /*
     * Internal implementation for creating a delegated trust manager.
     * If the java version can support extended/improved trust managers, delegates to such type.
     *
     * @param tm the delegate
     * @return the delegated trust manager wrapping the delegate (never <code>null</code>)
     */
    private static DelegatedX509TrustManager createDelegatedTrustManagerImpl(final X509TrustManager tm)
    {
        DelegatedX509TrustManager impl;
        for(Map.Entry<String,String> e : TM_DELEGATE_TYPES)
        {
            Class<?> jdkClazz = null;
            String jdkClName = e.getKey();
            try
            {
                // A type missing on this JDK leaves jdkClazz null and the entry is skipped.
                jdkClazz = Class.forName(jdkClName);
            }
            catch(Exception ignored){}

            // isInstance is false for a null tm, so null always falls through to the simple
            // wrapper.
            if(jdkClazz!=null && jdkClazz.isInstance(tm))
            {
                String implClName = e.getValue();
                impl = null;
                try
                {
                    Class<?> implClazz = Class.forName(implClName);
                    impl = (DelegatedX509TrustManager) implClazz.newInstance();
                    impl.setDelegate(tm);
                    return impl;
                }
                catch(Exception ex)
                {
                    // A failed instantiation is logged and the loop moves on to the next entry,
                    // ending at the simple wrapper.
                    LogUtil.warnDebug(LOG, "Failed instantiating delegate impl for "+implClName,ex);
                }
            }
        }

        // Fallback forwards only the two-argument checks.
        return new SimpleDelegatedX509TrustManager(tm);
    }

    /**
     * Get the set of detected trusted CA certs.
     *
     * @return the set of trusted CA certs
     */
    private static X509Certificate[] getCaCerts()
    {
        X509Certificate[] certs = CACERTS;

        if(certs==null)
        {
            // Double-checked locking: the second read under the lock keeps two threads from both
            // loading the certs.
            synchronized(SecurityUtil.class)
            {
                certs = CACERTS;
                if(certs==null)
                {
                    /*
                     * Check to see if default trust manager can give us a collection of the trusted CA certs.
                     * If it can, then these are what we will return; but if not,
                     * we revert back to an empty set of certs.
                     */
                    X509TrustManager tm = getDefaultTrustManager();
                    if(tm!=null)
                    {
                        // This array is cached and shared by every later caller.
                        certs = tm.getAcceptedIssuers();
                    }
                    else
                    {
                        // With no default trust manager the cache holds an empty array, so
                        // truststores built from it have no entries.
                        certs = new X509Certificate[0];
                    }
                    CACERTS = certs;
                }
            }
        }

        return certs;
    }

    public static boolean setTls12SocketFactory(URLConnection urlConnection) {
        try {
            // Only Java 7 gets the TLSv1.2 factory; on any other version the connection is left
            // unchanged and false is returned.
            if (SystemUtil.JAVA_VERSION != SystemUtil.JavaVersion.JAVA_7) {
                return false;
            }

            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(SecurityUtil.getTLS12Context().getSocketFactory());
                return true;
            }
        } catch (Exception e) {
            // Any failure, including building the context, leaves the connection unchanged and
            // returns false.
            LOG.log(Level.WARNING, "Unable to load SSLContext for java version 1.7. Using default values instead.");
        }
        return false;
    }

    public static SSLContext getTLS12Context() throws GeneralSecurityException {
        // Each call builds a new keystore and context, but from the cached CA certs.
        KeyStore trustStore = loadCaCerts();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext;
    }

    /**
     * Wraps a {@link SSLSocketFactory} instance in a facade that delegates all calls to it.
     *
     * @param sslSocketFactory The {@link SSLSocketFactory} instance to be wrapped
     * @return the wrapped implementation of the {@link SSLSocketFactory}
     */
    public static SSLSocketFactory wrap(SSLSocketFactory sslSocketFactory) {
        return new SSLSocketFactoryFacade(sslSocketFactory);
    }

    /**
     * Forwards every call unchanged to the wrapped factory.
     */
    private static class SSLSocketFactoryFacade extends SSLSocketFactory {

        private final SSLSocketFactory _sslSocketFactory;

        public SSLSocketFactoryFacade(SSLSocketFactory sslSocketFactory) {
            _sslSocketFactory = sslSocketFactory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return _sslSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return _sslSocketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return _sslSocketFactory.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return _sslSocketFactory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
            return _sslSocketFactory.createSocket(host, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return _sslSocketFactory.createSocket(address, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return _sslSocketFactory.createSocket(address, port, localAddress, localPort);
        }

    }

}
