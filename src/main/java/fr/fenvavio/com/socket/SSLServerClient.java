package fr.fenvavio.com.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

/**
 * One TLS connection. Lines are read byte by byte, so nothing is held back from a relay that reads
 * the same stream afterwards.
 */
public class SSLServerClient {
    private final SSLSocket _socket;
    private final InputStream m_inputstream;
    private final OutputStream m_outputstream;

    public SSLServerClient(SSLSocket socket) throws IOException {
        _socket = socket;
        m_inputstream = socket.getInputStream();
        m_outputstream = socket.getOutputStream();
    }

    public boolean isConnected() {
        return _socket.isConnected() && !_socket.isClosed();
    }

    public void write(String line) throws IOException {
        m_outputstream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        m_outputstream.flush();
    }

    /** The next line, without its line end; SocketTimeoutException when none comes in time. */
    public String read(int timeoutMs) throws IOException {
        _socket.setSoTimeout(timeoutMs);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = m_inputstream.read()) != '\n'; ) {
            if (c < 0) throw new SocketException("Connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public void close() {
        try {
            _socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public SSLSocket get_socket() {
        return _socket;
    }

    public InputStream getM_inputstream() {
        return m_inputstream;
    }

    public OutputStream getM_outputstream() {
        return m_outputstream;
    }
}
