/*
 * An SSLSocketFactory that passes every call to the default TLS context's factory and limits each
 * SSLSocket it creates to the TLSv1.2 protocol. ApiClient installs it on its OkHttp client.
 */
package app.twofactor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory
    extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() {

        try {
            SSLContext sslContext =
                    SSLContext.getInstance("TLS");

            // Null arguments select the default key managers, trust managers and random source.
            sslContext.init(null, null, null);

            delegate = sslContext.getSocketFactory();

        } catch (NoSuchAlgorithmException e) {
            // The checked exceptions are wrapped so the constructor declares none; a failure
            // appears when ApiClient is built.
            throw new RuntimeException(e);

        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null and non-SSL sockets are returned unchanged. setEnabledProtocols throws
     * IllegalArgumentException if the platform does not support TLSv1.2.
     */
    private Socket enableTls12(Socket socket) {

        if (socket != null
                && socket instanceof SSLSocket) {

            ((SSLSocket) socket).
                    setEnabledProtocols(new String[]{"TLSv1.2"});
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket; the protocol limit is set before the handshake happens.
        return enableTls12(delegate.createSocket());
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket, for example one opened through a proxy; the same
        // limit applies.
        return enableTls12(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
