/*
 * Speaks a reliable-over-UDP control protocol with a video switcher. Every outgoing command gets a
 * 15-bit packet id and stays in _unacked until an acknowledgement at or past it arrives; watch()
 * resends it on each 100 ms tick once it is 200 ms old. Incoming reliable packets are acknowledged
 * at once, dropped unless their id is ahead of the last one taken, and split into 4-letter
 * commands that update lock state, drive still uploads and fire listener events. Three single
 * threads share the work: the receiver runs receiveLoop, the timer runs watch, and the sender
 * pushes upload chunks. connect() must come first, since it sets the session id and starts both
 * loops.
 */
package fr.sollafen.blackmagic;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Client of the ATEM switcher's UDP control protocol (port 9910): handshake, acknowledgements,
 * resending, keep-alive watch, multiviewer routing, media locks and still uploads.
 */
public class BMDClient {

    public interface BMDListener {
        void connected(BMDClient client);

        void disconnected(BMDClient client);

        void transfertFinished(int transfertId, BMDClient client);

        void transfertError(int transfertId, BMDClient client);
    }

    /**
     * Flag bits of the first header byte; handle() keeps only its top five bits (0xF8), since the
     * low three are the top of the 11-bit length.
     */
    private static final int RELIABLE = 0x08, HELLO = 0x10, RETRANSMISSION = 0x20, ACK = 0x80;
    /**
     * SILENCE_MS: no packet for this long counts as a lost switcher. RESEND_MS: age after which an
     * unacknowledged packet is resent on every watch tick.
     */
    private static final int SILENCE_MS = 5000, RESEND_MS = 200;

    /**
     * The full datagram as first sent and when; watch() sets the retransmission bit in this same
     * array before resending it.
     */
    private record Sent(byte[] packet, long time) {}

    /**
     * One still upload: offset counts the bytes of data already sent, and described records that
     * the FTFD description went out before the first chunk.
     */
    private static class Transfer {
        final int id;
        final String name;
        final byte[] data, md5;
        int offset = 0;
        boolean described = false;

        Transfer(int id, String name, byte[] data, byte[] md5) {
            this.id = id;
            this.name = name;
            this.data = data;
            this.md5 = md5;
        }
    }

    private final DatagramSocket _socket;
    private final InetAddress _address;
    private final int _port;
    private final ExecutorService _receiver;
    private final ExecutorService _sender;
    private final ScheduledExecutorService _timer;

    private final List<BMDListener> _listeners = new CopyOnWriteArrayList<>();
    private final Object _listenerLock = new Object();
    /**
     * True for stores another client locks, false for stores this client owns; a store leaves the
     * map when LKST reports it free.
     */
    private final ObservableConcurrentHashMap<Integer, Boolean> _mediaLocks = new ObservableConcurrentHashMap<>();
    /**
     * Stores reported ours by LKOB, so a later nonzero LKST for them is not shown as a foreign
     * lock.
     */
    private final Set<Integer> _ownedStores = ConcurrentHashMap.newKeySet();
    /**
     * Slot to the store locked for it, so unlockMediaLock needs only the slot.
     */
    private final Map<Integer, Integer> _slotStores = new ConcurrentHashMap<>();
    private final Map<Integer, Transfer> _transfers = new ConcurrentHashMap<>();
    /**
     * Packet id to unacknowledged command; emptied by incoming ACKs and polled by watch() and
     * disconnect().
     */
    private final Map<Integer, Sent> _unacked = new ConcurrentHashMap<>();

    /**
     * Set in connect(), then overwritten from every received packet, so later packets carry the
     * switcher's session id.
     */
    private volatile int _sessionId;
    /**
     * Only changed inside synchronized sendCommand; wraps within 15 bits, so 0x7FFF is followed by
     * 0.
     */
    private int _packetId = 0;
    /**
     * Last remote packet id taken; only the receiver thread reads or writes it.
     */
    private int _lastRemoteId = 0;
    private volatile long _lastReceived;
    private volatile boolean _connected = false;
    private volatile boolean _closing = false;
    private volatile boolean _serialOutput = false;

    public BMDClient(String ip, int port, String name) throws SocketException, UnknownHostException {
        _address = InetAddress.getByName(ip);
        _port = port;
        _socket = new DatagramSocket();
        // The three executors share one factory, so their threads carry the same name with
        // different numbers.
        NameableThreadFactory threads = new NameableThreadFactory(name == null ? "BMDClient" : name);
        _receiver = Executors.newSingleThreadExecutor(threads);
        _sender = Executors.newSingleThreadExecutor(threads);
        _timer = Executors.newSingleThreadScheduledExecutor(threads);
    }

    public void addEventListener(BMDListener listener) {
        _listeners.add(listener);
    }

    public void remEventListener(BMDListener listener) {
        _listeners.remove(listener);
    }

    /** Store id to whether that store is locked against this client. */
    public ObservableConcurrentHashMap<Integer, Boolean> getMediaLocks() {
        return _mediaLocks;
    }

    public void serialOutput(boolean on) {
        _serialOutput = on;
    }

    /** Starts the handshake and returns; connected() follows once the initial state has come. */
    public void connect() {
        // A random id from 1 to 0x7FFF for the HELLO; handle() replaces it with the switcher's.
        _sessionId = new Random().nextInt(0x7FFF) + 1;
        // Starting the silence clock here gives the switcher SILENCE_MS to answer before watch()
        // reports it gone.
        _lastReceived = System.currentTimeMillis();
        _receiver.execute(this::receiveLoop);
        _timer.scheduleWithFixedDelay(this::watch, 100, 100, TimeUnit.MILLISECONDS);
        byte[] open = new byte[8];
        open[0] = 0x01;
        try {
            send(packet(HELLO, 0, 0, open));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Lets the commands sent be acknowledged (at most 2 s), says goodbye and closes. */
    public void disconnect() throws IOException {
        // Setting _closing under the listener lock keeps watch() from firing disconnected
        // afterwards.
        synchronized (_listenerLock) {
            _closing = true;
        }
        // Polls every 10 ms for at most 2 s, and stops early once the link is already down.
        long end = System.currentTimeMillis() + 2000;
        try {
            while (_connected && !_unacked.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // The goodbye goes only to a live switcher and is not tracked for acknowledgement; the
            // finally block closes the socket even if this send fails, which also ends
            // receiveLoop.
            if (_connected) send(packet(HELLO, 0, 0, new byte[] { 0x04, 0, 0, 0, 0, 0, 0, 0 }));
        } finally {
            _connected = false;
            _socket.close();
        }
    }

    /**
     * Interrupts all three threads; disconnect() alone leaves the timer running watch().
     */
    public void stopAllExecutorService() {
        _timer.shutdownNow();
        _sender.shutdownNow();
        _receiver.shutdownNow();
    }

    public void changeMultiViewInput(int multiView, int window, int source) throws IOException {
        // Multiviewer byte, window byte, then the source as a big-endian 16-bit number; e.g. (0,
        // 3, 10010) gives 00 03 27 1A.
        sendCommand("CMvI", ByteBuffer.allocate(4).put((byte) multiView).put((byte) window).putShort((short) source).array());
    }

    public void aquireMediaLock(int storeId, int slot) throws IOException {
        // Recorded before sending so unlockMediaLock(slot) finds the store even before the
        // switcher answers.
        _slotStores.put(slot, storeId);
        // Store id, the byte 1, then one zero pad byte; unlockMediaLock sends the same layout with
        // a zero byte instead.
        sendCommand("LOCK", ByteBuffer.allocate(4).putShort((short) storeId).put((byte) 1).array());
    }

    public void unlockMediaLock(int slot) throws IOException {
        Integer store = _slotStores.remove(slot);
        // A slot never locked through aquireMediaLock sends nothing.
        if (store != null) sendCommand("LOCK", ByteBuffer.allocate(4).putShort(store.shortValue()).array());
    }

    /**
     * Announces the still (FTSD); the chunks go out from another thread as the switcher asks for
     * them, and transfertFinished or transfertError tell the end.
     */
    public void sendDataToSwitcher(int storeId, int slot, int transferId, String name, byte[] data, byte[] md5) throws IOException {
        // Registered before FTSD goes out, so an FTCD reply handled on the receiver thread already
        // finds the transfer.
        _transfers.put(transferId, new Transfer(transferId, name, data, md5));
        // Transfer id, store, a zero, slot, data length as 32 bits, then 1; the last two of the 16
        // bytes stay zero.
        sendCommand("FTSD", ByteBuffer.allocate(16).putShort((short) transferId).putShort((short) storeId)
                .putShort((short) 0).putShort((short) slot).putInt(data.length).putShort((short) 1).array());
    }

    /**
     * Runs on the sender thread for each FTCD: sends the description once, then up to count chunks
     * of at most chunkSize bytes from offset, stopping early when the data runs out or FTDC or
     * FTDE removed the transfer. E.g. 10000 bytes, chunkSize 4096, count 5 sends 4096, 4096 and
     * 1808.
     */
    private void sendChunks(Transfer t, int chunkSize, int count) {
        try {
            if (!t.described) {
                t.described = true;
                ByteBuffer desc = ByteBuffer.allocate(212).putShort((short) t.id);
                byte[] name = t.name.getBytes(StandardCharsets.UTF_8);
                // The name is cut to 63 bytes after the 2-byte id, and md5 is written from byte
                // 194 of the 212-byte block.
                desc.put(name, 0, Math.min(name.length, 63)).position(194);
                sendCommand("FTFD", desc.put(t.md5).array());
            }
            for (int i = 0; i < count && t.offset < t.data.length && _transfers.containsKey(t.id); i++) {
                int n = Math.min(chunkSize, t.data.length - t.offset);
                sendCommand("FTDa", ByteBuffer.allocate(4 + n).putShort((short) t.id).putShort((short) n)
                        .put(t.data, t.offset, n).array());
                t.offset += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so ids are handed out in send order and each _unacked entry exists before its
     * packet leaves; both caller threads and the sender thread come through here.
     */
    private synchronized void sendCommand(String name, byte[] payload) throws IOException {
        // Total length (8 + payload) as 16 bits, two zero bytes, the 4-letter ASCII name, then the
        // payload; e.g. CMvI with 4 payload bytes is 12 bytes.
        byte[] block = ByteBuffer.allocate(8 + payload.length).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(name.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
        _packetId = (_packetId + 1) & 0x7FFF;
        byte[] p = packet(RELIABLE, 0, _packetId, block);
        // Recorded before sending so even a very fast acknowledgement finds the entry to remove.
        _unacked.put(_packetId, new Sent(p, System.currentTimeMillis()));
        if (_serialOutput) System.out.println("ATEM > " + name + " #" + _packetId);
        send(p);
    }

    /**
     * 12-byte header: flags in the top 5 bits of the first word with the total length in the low
     * 11, then session id, ack id, a zero word, a word that is 0x3A only for HELLO, and the packet
     * id. E.g. a bare ACK starts 0x80 << 8 | 12 = 0x800C.
     */
    private byte[] packet(int flags, int ackId, int packetId, byte[] payload) {
        int length = 12 + payload.length;
        return ByteBuffer.allocate(length).putShort((short) (flags << 8 | length)).putShort((short) _sessionId)
                .putShort((short) ackId).putShort((short) 0).putShort((short) (flags == HELLO ? 0x3A : 0))
                .putShort((short) packetId).put(payload).array();
    }

    private void send(byte[] p) throws IOException {
        _socket.send(new DatagramPacket(p, p.length, _address, _port));
    }

    /** Resends what the switcher has not acknowledged, and reports a switcher gone silent. */
    private void watch() {
        long now = System.currentTimeMillis();
        // Silence beyond SILENCE_MS ends the link; disconnected fires at most once, and not after
        // disconnect() set _closing.
        if (now - _lastReceived > SILENCE_MS) {
            boolean notify;
            synchronized (_listenerLock) {
                notify = !_closing;
                _closing = true;
            }
            _connected = false;
            if (notify) fire(l -> l.disconnected(this));
            return;
        }
        // A packet's time is never refreshed, so once older than RESEND_MS it goes out on every
        // tick until an ACK removes it.
        for (Sent s : _unacked.values()) {
            if (now - s.time() < RESEND_MS) continue;
            // 0x20 lies inside the flag bits of the first byte, so the length bits are untouched.
            s.packet()[0] |= RETRANSMISSION;
            try {
                send(s.packet());
            } catch (IOException e) {
                // A send failure, such as on a closed socket, skips the rest of this tick.
                return;
            }
        }
    }

    private void receiveLoop() {
        // One 2048-byte buffer is reused; each datagram is copied at its own length before
        // handle() sees it.
        byte[] buffer = new byte[2048];
        while (!_socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                _socket.receive(p);
                handle(Arrays.copyOf(buffer, p.getLength()));
            } catch (IOException e) {
                // Closing the socket is how this loop ends, so errors after close are not printed.
                if (!_socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /**
     * Big-endian unsigned 16-bit read; e.g. bytes 0x27 0x1A give 10010.
     */
    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private void handle(byte[] b) throws IOException {
        if (b.length < 12) return;
        // The declared length is capped by the bytes actually received, so command parsing stays
        // within the datagram.
        int flags = b[0] & 0xF8, length = Math.min(b.length, u16(b, 0) & 0x7FF);
        _lastReceived = System.currentTimeMillis();
        // Every packet, the HELLO reply included, sets the session id used for later sends.
        _sessionId = u16(b, 2);
        if ((flags & HELLO) != 0) {
            // Only a HELLO reply whose first payload byte is 0x02 is answered, with an empty ACK.
            if (b.length > 12 && b[12] == 0x02) send(packet(ACK, 0, 0, new byte[0]));
            return;
        }
        if ((flags & ACK) != 0) {
            int acked = u16(b, 4);
            // Drops each pending id equal to or up to 0x3FFF behind the acknowledged one, mod
            // 0x8000; e.g. acked 3 also clears 0x7FFF, since (3 - 0x7FFF) & 0x7FFF is 4.
            _unacked.keySet().removeIf(id -> ((acked - id) & 0x7FFF) < 0x4000);
        }
        if ((flags & RELIABLE) == 0) return;
        int remoteId = u16(b, 10);
        // Every reliable packet is acknowledged, repeats included, so the switcher stops resending
        // even those skipped below.
        send(packet(ACK, remoteId, 0, new byte[0]));
        // Forward distance in 15-bit ids: 0 is a repeat and 0x4000 or more counts as behind, both
        // skipped; e.g. last 0x7FFE and new 1 gives 3 and is taken.
        int ahead = (remoteId - _lastRemoteId) & 0x7FFF;
        if (ahead == 0 || ahead >= 0x4000) return;
        _lastRemoteId = remoteId;
        StringBuilder trace = new StringBuilder();
        // Commands sit back to back; each needs an 8-byte header within length and a size of at
        // least 8 that fits, or parsing stops.
        for (int o = 12; o + 8 <= length; ) {
            int size = u16(b, o);
            if (size < 8 || o + size > length) break;
            String name = new String(b, o + 4, 4, StandardCharsets.US_ASCII);
            trace.append(' ').append(name);
            // Points past the 8-byte header, at the command's own data.
            command(name, b, o + 8);
            o += size;
        }
        if (_serialOutput && trace.length() > 0) System.out.println("ATEM <" + trace + " #" + remoteId);
    }

    /**
     * Runs on the receiver thread; names not listed are ignored.
     */
    private void command(String name, byte[] b, int p) {
        switch (name) {
            case "InCm" -> {
                // connected fires only for the first InCm of the link.
                if (!_connected) {
                    _connected = true;
                    fire(l -> l.connected(this));
                }
            }
            case "LKOB" -> {
                _ownedStores.add(u16(b, p));
                _mediaLocks.put(u16(b, p), false);
            }
            case "LKST" -> {
                int store = u16(b, p);
                // The byte after the store id is the lock state: zero clears the store from both
                // maps, nonzero marks it foreign unless it is ours.
                if (b[p + 2] == 0) {
                    _ownedStores.remove(store);
                    _mediaLocks.remove(store);
                } else if (!_ownedStores.contains(store)) {
                    _mediaLocks.put(store, true);
                }
            }
            case "FTCD" -> {
                Transfer t = _transfers.get(u16(b, p));
                // Chunk size is rounded down to a multiple of 8, e.g. 1020 becomes 1016; count
                // caps the chunks sent for this request.
                int chunkSize = u16(b, p + 6) & ~7, count = u16(b, p + 8);
                // Handed to the sender thread so the receive loop keeps acknowledging while chunks
                // go out; an unknown transfer id is ignored.
                if (t != null) _sender.execute(() -> sendChunks(t, chunkSize, count));
            }
            case "FTDC" -> {
                int id = u16(b, p);
                // Removing the transfer also ends any chunk loop still running for it, and only
                // the first FTDC fires.
                if (_transfers.remove(id) != null) fire(l -> l.transfertFinished(id, this));
            }
            case "FTDE" -> {
                int id = u16(b, p);
                if (_transfers.remove(id) != null) fire(l -> l.transfertError(id, this));
            }
            default -> {
            }
        }
    }

    /** Listeners are called one event at a time; disconnect() waits for the call under way. */
    private void fire(Consumer<BMDListener> event) {
        synchronized (_listenerLock) {
            // The list is copy-on-write, so listeners added or removed during a call are not seen
            // by that call.
            for (BMDListener l : _listeners) event.accept(l);
        }
    }
}
