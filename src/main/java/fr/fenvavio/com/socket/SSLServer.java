/*
 * Opens a TLS listening socket from one JKS keystore and hands out connected clients. The keystore
 * supplies both this server's key and the certificates it trusts, so a client certificate is
 * checked against that same file when needClientAuth asks for one. accept() reuses the listening
 * timeout as a handshake deadline and then clears it, so each returned SSLServerClient starts with
 * no read timeout.
 */
package fr.fenvavio.com.socket;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** A TLS server socket whose key and trusted certificates come from one JKS keystore file. */
public class SSLServer {
    private final SSLServerSocket _server;
    /**
     * Applied to each accepted socket, not to the listening socket.
     */
    private final boolean _tcpNoDelay;
    private final boolean _keepAlive;

    public SSLServer(int port, int timeoutMs, String keystorePath, String keystorePass, String keyPass,
            boolean needClientAuth, boolean tcpNoDelay, boolean keepAlive) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystorePath)) {
            // keystorePass opens the file; keyPass, given to the key manager below, unlocks the
            // private key, so the two may differ.
            keystore.load(in, keystorePass.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore, keyPass.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        _server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        _server.setNeedClientAuth(needClientAuth);
        // The same value bounds the wait in accept() and, through the copy made there, each
        // client's handshake.
        _server.setSoTimeout(timeoutMs);
        _tcpNoDelay = tcpNoDelay;
        _keepAlive = keepAlive;
    }

    /**
     * The next client, its TLS handshake done within the timeout; null when the handshake fails.
     * SocketTimeoutException when no client comes in time.
     */
    public SSLServerClient accept() throws IOException {
        SSLSocket socket = (SSLSocket) _server.accept();
        try {
            socket.setTcpNoDelay(_tcpNoDelay);
            socket.setKeepAlive(_keepAlive);
            // Copies the accept timeout so a client that connects but never finishes the handshake
            // cannot hold accept() past it.
            socket.setSoTimeout(_server.getSoTimeout());
            socket.startHandshake();
            // Zero means no timeout, so later reads block until SSLServerClient.read sets its own.
            socket.setSoTimeout(0);
            return new SSLServerClient(socket);
        } catch (IOException e) {
            socket.close();
            return null;
        }
    }

    public void setTimeout(int timeoutMs) throws IOException {
        _server.setSoTimeout(timeoutMs);
    }

    public void close() throws IOException {
        _server.close();
    }
}
