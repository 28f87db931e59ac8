/*
 * Runs MultiViewChange synchronously against three kinds of peer and reads its result from an
 * Outcome. The peers are a switcher stub whose multiviewer windows are inspected afterwards, a
 * port with nothing listening, and a socket that answers every packet but never sends its state.
 * The two failures are told apart by their reason strings.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import stubs.AtemSwitcherStub;

class MultiViewChangeTest {
    @Test
    void reassignsWindowsTwoToNineOfMultiviewerOne() throws Exception {
        AtemSwitcherStub atem = new AtemSwitcherStub(0);
        try {
            Outcome outcome = new Outcome();
            new MultiViewChange("127.0.0.1", atem.port(), outcome).run();
            assertEquals("success", outcome.result);
            // Input 2, Input 3, Input 4, ME1 Program, Input 5, Input 6, Super Source, Aux 1
            int[] expected = { 2, 3, 4, 10010, 5, 6, 6000, 8001 };
            // Window w is checked against expected[w - 2], so window 2 must hold source 2 and
            // window 9 must hold source 8001.
            for (int window = 2; window <= 9; window++) assertEquals(expected[window - 2], atem.source(1, window));
        } finally {
            atem.close();
        }
    }

    @Test
    void failsWithTheDisconnectionReasonWhenNoSwitcherAnswers() throws Exception {
        int port;
        // Binding and then closing a socket yields a loopback port that nothing listens on, so no
        // reply ever comes.
        try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        Outcome outcome = new Outcome();
        new MultiViewChange("127.0.0.1", port, outcome).run();
        assertEquals("fail", outcome.result);
        assertEquals("L'ATEM à été déconnecté durant le transfert", outcome.reason);
    }

    @Test
    void failsWithTheTimeOutReasonWhenTheSwitcherNeverFinishesConnecting() throws Exception {
        try (DatagramSocket slow = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // answers the handshake and keeps the session alive, but never sends its state
            Thread answers = new Thread(() -> {
                byte[] hello = new byte[20];
                hello[0] = 0x10;
                hello[1] = 20;
                hello[12] = 0x02;
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                        slow.receive(p);
                        // Each reply goes back to the sender of the received packet after 100 ms;
                        // the loop ends only when closing the socket makes receive throw.
                        Thread.sleep(100);
                        slow.send(new DatagramPacket(hello, hello.length, p.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            // Daemon so a thread still blocked in receive cannot keep the JVM alive.
            answers.setDaemon(true);
            answers.start();
            Outcome outcome = new Outcome();
            new MultiViewChange("127.0.0.1", slow.getLocalPort(), outcome).run();
            assertEquals("fail", outcome.result);
            assertEquals("Le délai d'attente à expiré", outcome.reason);
        }
    }
}
