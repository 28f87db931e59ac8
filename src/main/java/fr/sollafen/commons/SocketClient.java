package fr.sollafen.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A line-based TCP client: a reader thread queues the lines as they come, without their line end.
 */
public class SocketClient {
    private Socket _socket;
    private final BlockingQueue<String> _lines = new LinkedBlockingQueue<>();
    private volatile boolean _closed = true;

    public void connect(String ip, int port, int timeoutMs) throws IOException {
        _lines.clear();
        _socket = new Socket();
        _socket.connect(new InetSocketAddress(ip, port), timeoutMs);
        BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
        _closed = false;
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) _lines.add(line);
            } catch (IOException e) {
                // the connection is gone: same as its end
            }
            _closed = true;
        }, "SocketClient-" + ip + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one command line. */
    public synchronized void write(String line) throws IOException {
        if (_socket == null || _closed) throw new IOException("Not connected");
        OutputStream out = _socket.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line, waiting for it; an empty string for a blank line. */
    public String read() throws IOException {
        try {
            String line;
            while ((line = _lines.poll(100, TimeUnit.MILLISECONDS)) == null) checkSocket();
            return line;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /** True while no line is waiting. */
    public boolean isBufferEmpty() {
        return _lines.isEmpty();
    }

    /** Throws once the other end has closed the connection and every line has been read. */
    public void checkSocket() throws IOException {
        if (_closed && _lines.isEmpty()) throw new IOException("Connection closed");
    }

    public void close() throws IOException {
        _closed = true;
        if (_socket != null) _socket.close();
    }
}
