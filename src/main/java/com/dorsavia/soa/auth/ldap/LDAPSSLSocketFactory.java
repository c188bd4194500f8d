/*
 * Static setters record the key and trust store paths and passwords. getDefault, which JNDI calls
 * by reflection on the configured socket factory class, builds a new TLS context from whatever is
 * set at that moment and wraps its socket factory. Every createSocket overload delegates to that
 * factory unchanged.
 */
package com.dorsavia.soa.auth.ldap;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

/**
 * SSL socket factory that JNDI uses for ldaps and EXTERNAL binds, built from the configured key and trust stores
 */
public class LDAPSSLSocketFactory extends SocketFactory {
    /**
     * These fields are static and shared by the whole JVM: values set here apply to factories
     * created afterwards, while factories already created keep their context.
     */
    private static String keyStore, keyStorePassword, trustStore, trustStorePassword;

    public static synchronized void setKeyStore(String path, String password) {
        keyStore = path;
        keyStorePassword = password;
    }

    public static synchronized void setTrustStore(String path, String password) {
        trustStore = path;
        trustStorePassword = password;
    }

    /**
     * Every call builds a new SSLContext and reads the store files again, so changes made through
     * the setters apply from the next getDefault call.
     */
    public static synchronized SocketFactory getDefault() {
        try {
            KeyManagerFactory kmf = null;
            if (keyStore != null) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key store password also serves to recover the keys, so keys protected by a
                // different password make init fail.
                kmf.init(load(keyStore, keyStorePassword), chars(keyStorePassword));
            }
            TrustManagerFactory tmf = null;
            if (trustStore != null) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(trustStore, trustStorePassword));
            }
            SSLContext sc = SSLContext.getInstance("TLS");
            // A null key or trust manager array lets SSLContext fall back to the provider defaults
            // for that side.
            sc.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            return new LDAPSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // Any failure, such as a missing file or a wrong password, is rethrown unchecked,
            // because getDefault declares no checked exception.
            throw new IllegalStateException("Cannot create LDAP SSL socket factory: " + e, e);
        }
    }

    private static KeyStore load(String path, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            // A null password loads the store without checking its integrity.
            ks.load(in, chars(password));
        }
        return ks;
    }

    private static char[] chars(String s) {
        // Keeps null as null, so absent passwords reach the key store APIs unchanged.
        return s == null ? null : s.toCharArray();
    }

    private final SocketFactory delegate;

    private LDAPSSLSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
