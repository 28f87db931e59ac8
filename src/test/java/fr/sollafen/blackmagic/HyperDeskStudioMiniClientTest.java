/*
 * Exercises the HyperDeck client against a stub deck and against a bare server socket that writes
 * reply text by hand. Each test registers an Events listener that turns callbacks into strings.
 * Replies arrive asynchronously, so the tests poll with await until the expected string or getter
 * value appears. Commands are checked from both ends: the client's getters and events, and the
 * stub's received command list and transport state.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.sollafen.blackmagic.HyperDeskStudioMiniClient.HDSListener;
import fr.sollafen.blackmagic.HyperDeskStudioMiniClient.HyperDeckSlot;
import fr.sollafen.blackmagic.HyperDeskStudioMiniClient.HyperDeckStatus;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import stubs.HyperDeckStub;

class HyperDeskStudioMiniClientTest {

    /** Records the client's events as text. */
    static class Events implements HDSListener {
        /**
         * Copy-on-write so await can scan the list from the test thread while callbacks append to
         * it; entries keep arrival order and repeats are kept.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        public void connected(HyperDeskStudioMiniClient c) { seen.add("connected"); }
        public void disconnected(HyperDeskStudioMiniClient c) { seen.add("disconnected"); }
        public void clip(HyperDeskStudioMiniClient c, String name) { seen.add("clip " + name); }
        public void preview(HyperDeskStudioMiniClient c) { seen.add("preview"); }
        public void stopped(HyperDeskStudioMiniClient c) { seen.add("stopped"); }
        public void play(HyperDeskStudioMiniClient c) { seen.add("play"); }
        public void forward(HyperDeskStudioMiniClient c) { seen.add("forward"); }
        public void rewind(HyperDeskStudioMiniClient c) { seen.add("rewind"); }
        public void jog(HyperDeskStudioMiniClient c) { seen.add("jog"); }
        public void shuttle(HyperDeskStudioMiniClient c) { seen.add("shuttle"); }
        public void record(HyperDeskStudioMiniClient c) { seen.add("record"); }
        /**
         * The text form lets a test wait for an exact combination, such as "input false unknown"
         * after a no-input reply.
         */
        public void input(HyperDeskStudioMiniClient c, boolean valid, String format) { seen.add("input " + valid + " " + format); }
        public void slot(HyperDeskStudioMiniClient c, HyperDeckSlot slot) { seen.add("slot " + slot); }
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, then asserts once more so a
     * condition that turned true during the last sleep still passes; what is the failure message.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean(), what);
    }

    static void await(Events events, String event) throws InterruptedException {
        // The failure message lists every event seen so far, which shows what arrived instead of
        // the awaited one.
        await(event + " in " + events.seen, () -> events.seen.contains(event));
    }

    static HyperDeskStudioMiniClient connect(int port, Events events) throws InterruptedException {
        HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", port, "deck", 0, false);
        // Registered before connect so the connected event cannot be missed; the helper returns
        // only once that event has been recorded.
        client.addEventListener(events);
        client.connect();
        await(events, "connected");
        return client;
    }

    @Test
    void followsTheDeckStateUntilItGoes() throws Exception {
        HyperDeckStub deck = new HyperDeckStub(0);
        Events events = new Events();
        connect(deck.port(), events);
        await(events, "slot SLOT1");
        await(events, "input true 1080p25");
        await(events, "stopped");
        deck.close();
        await(events, "disconnected");

        Events nobody = new Events();
        // The stub's port is closed by now, so this client never gets connected and the test
        // expects only the disconnected event.
        HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", deck.port(), "none", 0, false);
        client.addEventListener(nobody);
        client.connect();
        await(nobody, "disconnected");
    }

    @Test
    void drivesTheDeck() throws Exception {
        HyperDeckStub deck = new HyperDeckStub(0);
        Events events = new Events();
        HyperDeskStudioMiniClient client = connect(deck.port(), events);
        await(events, "stopped");

        client.record("interview");
        await(events, "record");
        client.stopAndRecord("take 2");
        await("second clip recorded", () -> deck.clips().equals(List.of("interview", "take 2")) && client.getCurrentClip().equals("take 2"));
        // Checks that stopAndRecord sends a stop before the named record command, not the record
        // alone.
        assertTrue(deck.received.indexOf("stop") < deck.received.indexOf("record: name: take 2"));
        client.stop();
        await("stopped", () -> client.getStatus() == HyperDeckStatus.STOPPED);

        client.gotoPreviousClip();
        // The timecodes expected here and below are the positions the stub reports for its two
        // clips, so moving back from take 2 lands on interview at zero.
        await("previous clip", () -> client.getCurrentClip().equals("interview") && client.getTimecode().equals("00:00:00:00"));
        client.gotoNextClip();
        await("next clip", () -> client.getCurrentClip().equals("take 2") && client.getTimecode().equals("00:01:00:00"));
        client.gotoClipStartEnd(true);
        await("clip end", () -> client.getTimecode().equals("00:01:09:24"));
        client.jogTimecode("00:01:02:00");
        await("jog", () -> client.getTimecode().equals("00:01:02:00"));
        // Waiting for each jog first puts the in and out points at 00:01:02:00 and 00:01:05:00,
        // which the stub then reports as its range.
        client.setPlayRangeIn();
        client.jogTimecode("00:01:05:00");
        await("jog", () -> client.getTimecode().equals("00:01:05:00"));
        client.setPlayRangeOut();
        client.playRange(50);
        await("play range", () -> deck.playRange().equals("00:01:02:00-00:01:05:00") && client.getStatus() == HyperDeckStatus.PLAY);
        assertEquals("true", deck.transport().get("loop"));
        client.playRangeClear();
        client.play(200);
        // After playRangeClear the stub reports its range as "-".
        await("speed", () -> deck.transport().get("speed").equals("200") && deck.playRange().equals("-"));
        client.playLoop();
        await("single clip", () -> deck.transport().get("single clip").equals("true"));
        client.setTimeCode("10:00:00:00");
        await("timecode preset", () -> client.getTimecode().equals("10:00:00:00"));
        client.switchToPreview(true);
        await("preview", () -> client.getStatus() == HyperDeckStatus.PREVIEW);
        client.format();
        await("formatted", () -> deck.clips().isEmpty());
        client.getDiskList(1);
        client.writeToHyperDeck("ping");
        await("raw command", () -> deck.received.contains("ping") && deck.received.contains("disk list: slot id: 1"));

        // With active control off, the control commands and raw write below must not reach the
        // deck, while the transport info query still does.
        client.setActiveControl(false);
        int count = deck.received.size();
        client.record("x");
        client.stop();
        client.play();
        client.format();
        client.writeToHyperDeck("ping");
        client.getTransportInfo();
        // The query is sent last on the same connection, so once it arrives any earlier command
        // would already be in received; the sublist check then proves none were sent.
        await("fence", () -> deck.received.size() > count);
        assertEquals(List.of("transport info"), deck.received.subList(count, deck.received.size()));

        client.quit();
        await(events, "disconnected");
        deck.close();
    }

    @Test
    void readsMultiLineRepliesErrorsAndUnknownValues() throws Exception {
        // A bare socket with a backlog of one lets the test write reply blocks by hand, including
        // ones the stub would not produce.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Events events = new Events();
            HyperDeskStudioMiniClient client = new HyperDeskStudioMiniClient("127.0.0.1", server.getLocalPort(), "deck", 0, false);
            client.addEventListener(events);
            client.connect();
            try (Socket deck = server.accept()) {
                OutputStream out = deck.getOutputStream();
                // Each block is a code line, field lines and a closing blank line; the clip name
                // "My clip: cut" holds a colon and spaces, and the transport info points at clip
                // 1, so getCurrentClip shows whether the name is kept whole.
                out.write(("500 connection info:\r\nprotocol version: 1.11\r\n\r\n"
                        + "205 clips info:\r\nclip count: 2\r\n1: My clip: cut 00:00:00:00 00:00:10:00\r\n2: b 00:00:10:00 00:00:10:00\r\n\r\n"
                        + "208 transport info:\r\nstatus: jog\r\nslot id: 1\r\nclip id: 1\r\n\r\n"
                        + "202 slot info:\r\nslot id: 1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                await(events, "jog");
                await(events, "slot SLOT1");
                assertEquals("My clip: cut", client.getCurrentClip());

                // Single-line replies with no body: no disk resets the slot to NONE, and no input
                // marks the input invalid with format unknown.
                out.write("105 no disk\r\n110 no input\r\n".getBytes(StandardCharsets.UTF_8));
                await(events, "slot NONE");
                await(events, "input false unknown");

                // Every value here is one the client does not know or cannot parse; the assertion
                // below checks the fallback for each: STOPPED, NONE, "?" and an invalid input.
                out.write("508 transport info:\r\nstatus: dancing\r\nslot id: 3\r\nclip id: x\r\ninput video format: none\r\n\r\n"
                        .getBytes(StandardCharsets.UTF_8));
                await("fallbacks", () -> client.getStatus() == HyperDeckStatus.STOPPED && client.getActiveSlot() == HyperDeckSlot.NONE
                        && client.getCurrentClip().equals("?") && !client.isValidInput());
            }
            // Leaving the inner try closes the accepted socket, which the client reports as
            // disconnected.
            await(events, "disconnected");
        }
    }
}
