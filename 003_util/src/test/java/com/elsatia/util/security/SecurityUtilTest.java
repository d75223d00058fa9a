/*
 * Tests of the trust helpers. createDelegatedTrustManager wraps a delegate in an extended or a
 * simple wrapper, chosen by the delegate's type or its absence, and the extended one forwards each
 * overload to the matching delegate method. loadCaCerts puts the default trust manager's accepted
 * issuers into a keystore under the aliases "cacert_0" to "cacert_(n-1)". The TLS 1.2 context, the
 * socket factory helper and the factory wrapper are also checked.
 */
package com.elsatia.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class SecurityUtilTest
{
    /**
     * One empty chain shared by every call; the recording manager does no checking, so an empty
     * chain is enough.
     */
    private static final X509Certificate[] NO_CERTS = new X509Certificate[0];

    /** Records which check the wrapper handed on. */
    private static final class RecordingTrustManager extends X509ExtendedTrustManager
    {
        final List<String> calls = new ArrayList<String>();

        /**
         * Each overload records which variant ran and the algorithm passed, so the test can see
         * that each call reached its own counterpart.
         */
        public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { calls.add("client/socket " + a); }
        public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { calls.add("server/socket " + a); }
        public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { calls.add("client/engine " + a); }
        public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { calls.add("server/engine " + a); }
        public void checkClientTrusted(X509Certificate[] c, String a) { calls.add("client " + a); }
        public void checkServerTrusted(X509Certificate[] c, String a) { calls.add("server " + a); }
        public X509Certificate[] getAcceptedIssuers() { return NO_CERTS; }
    }

    @Test
    public void testDefaultTrustManagerIsWrappedAndItsCaCertsLoaded() throws Exception
    {
        X509TrustManager tm = SecurityUtil.getDefaultTrustManager();
        DelegatedX509TrustManager delegated = SecurityUtil.createDelegatedTrustManager(tm);
        // The test expects the default trust manager to get the extended wrapper and to be kept as
        // its delegate.
        assertTrue(delegated instanceof Java7DelegatedX509TrustManager);
        assertSame(tm, delegated.getDelegate());
        X509Certificate[] issuers = delegated.getAcceptedIssuers();
        assertTrue(issuers.length > 0);

        KeyStore trustStore = SecurityUtil.loadCaCerts();
        // One keystore entry per accepted issuer, so with n issuers the aliases run from
        // "cacert_0" to "cacert_(n-1)".
        assertEquals(issuers.length, trustStore.size());
        assertTrue(trustStore.getCertificateAlias(issuers[0]).startsWith("cacert_"));
        assertTrue(trustStore.isCertificateEntry("cacert_" + (issuers.length - 1)));
        assertEquals("TLSv1.2", SecurityUtil.getTLS12Context().getProtocol());
    }

    @Test
    public void testLoadCaCertsKeepsOtherEntriesAndReplacesSameAlias() throws Exception
    {
        KeyStore trustStore = KeyStore.getInstance(SecurityUtil.JKS_KEYSTORE_TYPE);
        // A KeyStore must be loaded before entries can be set; loading from null creates an empty
        // one.
        trustStore.load(null, null);
        KeyStore caCerts = SecurityUtil.loadCaCerts();
        // "mine" is an alias loadCaCerts does not use; "cacert_0" is deliberately given the wrong
        // certificate.
        trustStore.setCertificateEntry("mine", caCerts.getCertificate("cacert_1"));
        trustStore.setCertificateEntry("cacert_0", caCerts.getCertificate("cacert_1"));

        assertSame(trustStore, SecurityUtil.loadCaCerts(trustStore));
        // Same store returned, with every CA alias plus "mine"; the wrong "cacert_0" is replaced,
        // not added.
        assertEquals(caCerts.size() + 1, trustStore.size());
        assertEquals(caCerts.getCertificate("cacert_0"), trustStore.getCertificate("cacert_0"));
        assertEquals(caCerts.getCertificate("cacert_1"), trustStore.getCertificate("mine"));
    }

    @Test
    public void testExtendedDelegateGetsEveryVariantOfCheck() throws Exception
    {
        RecordingTrustManager rec = new RecordingTrustManager();
        X509ExtendedTrustManager tm = (X509ExtendedTrustManager) SecurityUtil.createDelegatedTrustManager(rec);
        // The null arguments are cast so the Socket and SSLEngine overloads are chosen.
        tm.checkClientTrusted(NO_CERTS, "RSA", (Socket) null);
        tm.checkServerTrusted(NO_CERTS, "RSA", (Socket) null);
        tm.checkClientTrusted(NO_CERTS, "EC", (SSLEngine) null);
        tm.checkServerTrusted(NO_CERTS, "EC", (SSLEngine) null);
        tm.checkClientTrusted(NO_CERTS, "DSA");
        tm.checkServerTrusted(NO_CERTS, "DSA");
        assertEquals("[client/socket RSA, server/socket RSA, client/engine EC, server/engine EC, client DSA, server DSA]",
                rec.calls.toString());
    }

    @Test
    public void testPlainOrMissingDelegateGetsTheSimpleWrapper() throws Exception
    {
        final RecordingTrustManager rec = new RecordingTrustManager();
        // Implements only the plain interface, so the simple wrapper is expected, and it still
        // forwards the server check.
        X509TrustManager plain = new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] c, String a) { rec.checkClientTrusted(c, a); }
            public void checkServerTrusted(X509Certificate[] c, String a) { rec.checkServerTrusted(c, a); }
            public X509Certificate[] getAcceptedIssuers() { return NO_CERTS; }
        };
        DelegatedX509TrustManager tm = SecurityUtil.createDelegatedTrustManager(plain);
        assertTrue(tm instanceof SimpleDelegatedX509TrustManager);
        tm.checkServerTrusted(NO_CERTS, "RSA");
        assertEquals("[server RSA]", rec.calls.toString());

        // Without a delegate the simple wrapper is used; a delegate can be set later and then
        // answers getAcceptedIssuers.
        DelegatedX509TrustManager none = SecurityUtil.createDelegatedTrustManager(null);
        assertTrue(none instanceof SimpleDelegatedX509TrustManager);
        assertNull(none.getDelegate());
        none.setDelegate(plain);
        assertArrayEquals(NO_CERTS, none.getAcceptedIssuers());
    }

    @Test
    public void testTls12FactoryOnlyOnJava7AndWrapForwards() throws Exception
    {
        // openConnection does not connect; an https URL yields an HttpsURLConnection whose factory
        // can be compared.
        URLConnection conn = new URL("https://localhost/").openConnection();
        SSLSocketFactory before = ((HttpsURLConnection) conn).getSSLSocketFactory();
        // The test expects false on this runtime, with the connection's factory left as it was.
        assertFalse(SecurityUtil.setTls12SocketFactory(conn));
        assertSame(before, ((HttpsURLConnection) conn).getSSLSocketFactory());

        SSLSocketFactory wrapped = SecurityUtil.wrap(before);
        // The wrapper reports the same supported cipher suites as the factory it wraps.
        assertArrayEquals(before.getSupportedCipherSuites(), wrapped.getSupportedCipherSuites());
    }
}
