/*
 * Stand-in for the NSAS game server, a server that can't be had here. It connects to the proxy's
 * NSAS side (127.0.0.1:2443 unless given as arguments: host, port, keystore, store password, key
 * password) over TLS with the keystore's certificate, answers the heartbeat "still there ?" with
 * "yes i am", and on "new client" answers "ok" and opens a new connection for that player, whose
 * bytes it echoes back. It connects again whenever the proxy drops it.
 */
package stubs;

import fr.fenvavio.com.socket.SSLServerClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class NsasServerStub implements Runnable {
    public static final String KEYSTORE = "stubs/test.keystore.jks", STORE_PASS = "ndsstorepass", KEY_PASS = "ndskeypass";

    private final String host;
    private final int port;
    private final SSLContext context;
    private volatile boolean running = true;
    private volatile SSLServerClient main;

    public NsasServerStub(String host, int port, String keystore, String storePass, String keyPass) throws Exception {
        this.host = host;
        this.port = port;
        this.context = context(keystore, storePass, keyPass);
    }

    /** A TLS context whose key and trusted certificates come from the keystore. */
    public static SSLContext context(String keystore, String storePass, String keyPass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, storePass.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(ks, keyPass.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        new NsasServerStub(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 2443,
                args.length > 2 ? args[2] : KEYSTORE, args.length > 3 ? args[3] : STORE_PASS, args.length > 4 ? args[4] : KEY_PASS).run();
    }

    public SSLServerClient connect() throws Exception {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        socket.startHandshake();
        return new SSLServerClient(socket);
    }

    public void stop() {
        running = false;
        SSLServerClient m = main;
        if (m != null) m.close();
    }

    @Override
    public void run() {
        while (running) {
            try {
                main = connect();
                System.out.println("NSAS stand-in connected to " + host + ":" + port);
                while (running) {
                    String line = main.read(0);
                    System.out.println("proxy says: " + line);
                    if (line.equals("still there ?")) main.write("yes i am");
                    else if (line.equals("new client")) {
                        main.write("ok");
                        SSLServerClient player = connect();
                        new Thread(() -> echo(player), "nsas-stub-player").start();
                    }
                }
            } catch (Exception e) {
                if (main != null) main.close();
                if (running) System.out.println("NSAS stand-in: " + e.getMessage() + ", connecting again");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static void echo(SSLServerClient player) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = player.getM_inputstream();
            OutputStream out = player.getM_outputstream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            // the proxy closed the relay
        } finally {
            player.close();
        }
    }
}
