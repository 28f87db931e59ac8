/*
 * Runs the proxy end to end over TLS on the loopback: each test starts NDSProxy.run on its own
 * thread, plays players on port 443 and the NSAS side on 2443. The tests observe that the proxy
 * asks the first NSAS connection "still there ?" and expects "yes i am", announces each player
 * with "new client", and pairs a player with the next NSAS connection only after "ok"; any other
 * answer or silence closes the player. The last test drives the byte relay directly between two
 * accepted connections.
 */
package fr.fenvavio.nds.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;

import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.NsasServerStub;

class NDSProxyTest {
    @BeforeAll
    static void useTheTestKeystore() throws Exception {
        String[][] settings = { { "keystorePath", NsasServerStub.KEYSTORE }, { "keystorePass", NsasServerStub.STORE_PASS },
                { "keyPass", NsasServerStub.KEY_PASS } };
        for (String[] s : settings) {
            var field = NDSProxy.class.getDeclaredField(s[0]);
            field.setAccessible(true);
            field.set(null, s[1]);
        }
    }

    private static NsasServerStub nsas(int port) throws Exception {
        return new NsasServerStub("127.0.0.1", port, NsasServerStub.KEYSTORE, NsasServerStub.STORE_PASS, NsasServerStub.KEY_PASS);
    }

    /** A TLS connection to the port, once something listens there. */
    private static SSLServerClient connect(int port) throws Exception {
        // Retries every 100 ms, about 10 s in all, while the port refuses, since the proxy opens
        // its servers on its own thread.
        for (int i = 0; ; i++) {
            try {
                return nsas(port).connect();
            } catch (SocketException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static Thread start(NDSProxy proxy) {
        Thread thread = new Thread(proxy::run);
        thread.start();
        return thread;
    }

    private static void stop(NDSProxy proxy, Thread thread) throws Exception {
        // Closes whichever of the proxy's three sockets exist, then waits at most 30 s for its
        // thread.
        if (proxy.playerSideServer != null) proxy.playerSideServer.close();
        if (proxy.nsasMainSocket != null) proxy.nsasMainSocket.close();
        if (proxy.nsasSideServer != null) proxy.nsasSideServer.close();
        thread.join(30000);
    }

    @Test
    void relaysEachPlayerToItsOwnNsasConnectionUntilIdle() throws Exception {
        NDSProxy proxy = NDSProxy.getInstance();
        Thread thread = start(proxy);
        NsasServerStub nsas = nsas(2443);
        new Thread(nsas).start();
        try {
            SSLServerClient a = connect(443);
            SSLServerClient b = connect(443);
            a.write("from a");
            b.write("from b");
            // Read in the reverse order of the writes, so each player must get back its own line,
            // not the other's.
            assertEquals("from b", b.read(10000));
            assertEquals("from a", a.read(10000));
            // With no more traffic, the idle player must be closed within 60 s.
            assertThrows(SocketException.class, () -> a.read(60000));
        } finally {
            stop(proxy, thread);
            nsas.stop();
        }
    }

    @Test
    void dropsAWrongNsasAndAPlayerTheNsasDoesNotAnswerFor() throws Exception {
        NDSProxy proxy = new NDSProxy();
        Thread thread = start(proxy);
        try {
            SSLServerClient wrong = connect(2443);
            assertEquals("still there ?", wrong.read(10000));
            // Any answer other than "yes i am" gets this NSAS connection closed.
            wrong.write("no");
            assertThrows(SocketException.class, () -> wrong.read(10000));

            // after a restart the proxy waits for a player before the next heartbeat
            SSLServerClient server = connect(2443);
            // Announced to the server, which never answers, so this player must be dropped.
            SSLServerClient silent = connect(443);
            assertEquals("new client", server.read(10000));
            assertThrows(SocketException.class, () -> silent.read(10000));

            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");
            SSLServerClient refused = connect(443);
            assertEquals("new client", server.read(10000));
            // An answer other than ok refuses the player, as the final read shows.
            server.write("busy");
            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");
            assertThrows(SocketException.class, () -> refused.read(10000));
        } finally {
            stop(proxy, thread);
        }
    }

    @Test
    void endsARelayWhenOneSideClosesAndStillTracksARelayAfterAFailedOne() throws Exception {
        NDSProxy proxy = new NDSProxy();
        Thread thread = start(proxy);
        try {
            SSLServerClient server = connect(2443);
            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");
            SSLServerClient player = connect(443);
            assertEquals("new client", server.read(10000));
            server.write("ok");
            // This second NSAS connection becomes the relay partner of the player just accepted.
            SSLServerClient closing = connect(2443);
            closing.write("last line");
            assertEquals("last line", player.read(10000));
            closing.close();
            // Closing one side of the relay must close the other.
            assertThrows(SocketException.class, () -> player.read(10000));

            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");
            SSLServerClient kept = connect(443);
            assertEquals("new client", server.read(10000));
            server.write("ok");
            SSLServerClient keptNsas = connect(2443);
            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");
            // the NSAS says ok but never opens the connection for this player
            SSLServerClient lost = connect(443);
            assertEquals("new client", server.read(10000));
            server.write("ok");
            assertThrows(SocketException.class, () -> lost.read(10000));
            assertEquals("still there ?", server.read(10000));
            server.write("yes i am");

            kept.write("still relayed");
            assertEquals("still relayed", keptNsas.read(10000));
            // Reads the private static nbClients by reflection and passes it to terminateClient;
            // the kept player must then be closed.
            var keptNumber = NDSProxy.class.getDeclaredField("nbClients");
            keptNumber.setAccessible(true);
            proxy.terminateClient((long) keptNumber.get(null));
            assertThrows(SocketException.class, () -> kept.read(10000));
        } finally {
            stop(proxy, thread);
        }
    }

    @Test
    void relaysBytesBothWaysBetweenTwoClientsUntilOneCloses() throws Exception {
        SSLServerClient[] ends = new SSLServerClient[2];
        SSLServerClient[] relayed = new SSLServerClient[2];
        for (int i = 0; i < 2; i++) {
            int port;
            // Binding port 0 and closing it again gives a free port for this round.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // 10 s accept timeout, no client authentication, TCP no-delay on, keep-alive off.
            SSLServer server = new SSLServer(port, 10000, NsasServerStub.KEYSTORE, NsasServerStub.STORE_PASS, NsasServerStub.KEY_PASS, false, true, false);
            // Connects on another thread because accept() blocks until the handshake that this
            // connection drives.
            CompletableFuture<SSLServerClient> end = CompletableFuture.supplyAsync(() -> {
                try {
                    return connect(port);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            relayed[i] = server.accept();
            ends[i] = end.get();
            // Only the listening socket closes; the accepted connection stays open.
            server.close();
        }
        // Only construction is needed: the assertions below rely on bytes flowing both ways from
        // then on.
        new SockMeetingPointThread_ToRemove(relayed[0], relayed[1]);
        ends[0].write("ping");
        assertEquals("ping", ends[1].read(10000));
        ends[1].write("pong");
        assertEquals("pong", ends[0].read(10000));
        ends[0].close();
        // Closing one far end must also end the other side of the relay.
        assertThrows(SocketException.class, () -> ends[1].read(10000));
    }
}
