/*
 * Wraps the default TLS socket factory and restricts every SSL socket it creates to TLSv1.1 and
 * TLSv1.2; non-SSL sockets pass through unchanged, and cipher suite queries are delegated as they
 * are.
 */
package by.renvitro.hdrezka;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make SSLContext use the default key managers, trust managers and random
        // source, so certificate checking stays the platform's usual one.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * setEnabledProtocols replaces the enabled list, so exactly these two versions are offered,
     * and it throws IllegalArgumentException if the provider doesn't support one of them.
     */
    private Socket enableTls(final Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even the unconnected socket is restricted, since its handshake happens only after it
        // connects.
        return enableTls(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host,
                               final int port, final boolean autoClose) throws IOException {
        // Layering TLS over an existing socket, as through a proxy, gets the same restriction;
        // autoClose is passed on unchanged.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port)
            throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localHost, final int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port)
            throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
