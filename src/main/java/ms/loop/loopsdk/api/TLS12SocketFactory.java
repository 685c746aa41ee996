/*
 * Wraps another SSLSocketFactory: cipher suite lists come straight from the delegate, and all five
 * createSocket overrides build the socket with the delegate and pass it through enableTLS12 before
 * returning it.
 */
package ms.loop.loopsdk.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands on to the given factory and enables TLSv1.2 on every socket it makes.
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    /**
     * Does all the real socket work; it is fixed at construction.
     */
    private final SSLSocketFactory delegate;

    public TLS12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites pass through unchanged; only the protocols are narrowed.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * setEnabledProtocols replaces the delegate's protocol list, so afterwards only TLSv1.2 can be
     * negotiated on the socket.
     */
    private Socket enableTLS12(Socket socket) {
        // A delegate may hand back a plain Socket, which is returned as it came rather than cast.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.2" });
        }
        return socket;
    }
}
