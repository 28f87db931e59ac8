/*
 * Stand-in for an ATEM video switcher, a device that can't be had here. It speaks the switcher's
 * UDP control protocol (port 9910, or the port given as first argument): handshake, a short
 * initial state ending with InCm, acknowledgements, keep-alive packets, the multiviewer routing
 * (CMvI, answered with MvIn), the media store locks (LOCK, LKOB, LKST) and still uploads (FTSD,
 * FTCD, FTDa, FTFD, FTDC, FTDE) into 20 stills slots, checking size and MD5. It prints each change.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AtemSwitcherStub {
    private static final int RELIABLE = 0x08, HELLO = 0x10, ACK = 0x80;
    private static final int SLOTS = 20, CHUNK = 1376, CHUNKS_PER_ASK = 64;

    private final DatagramSocket socket;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final int[][] multiviewers = new int[4][16];
    private final Map<Integer, Session> storeOwners = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> stills = new ConcurrentHashMap<>();
    private int nextSession = 1;

    private class Session {
        final SocketAddress address;
        final int id;
        boolean open = false;
        int sent = 0, expected = 1;
        long lastHeard = System.currentTimeMillis();
        Upload upload;

        Session(SocketAddress address, int id) {
            this.address = address;
            this.id = id;
        }
    }

    private static class Upload {
        int id, slot, received, sinceAsk, asked;
        byte[] data, md5;
    }

    public AtemSwitcherStub(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        socket.setReceiveBufferSize(1 << 20);
        Thread receiver = new Thread(this::receive, "atem-stub");
        receiver.setDaemon(true);
        receiver.start();
        Thread keepAlive = new Thread(this::keepAlive, "atem-stub-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    public static void main(String[] args) throws Exception {
        AtemSwitcherStub stub = new AtemSwitcherStub(args.length > 0 ? Integer.parseInt(args[0]) : 9910);
        System.out.println("ATEM switcher stand-in listening on UDP " + stub.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The source shown in a multiviewer window. */
    public synchronized int source(int multiviewer, int window) {
        return multiviewers[multiviewer][window];
    }

    /** The still held in a slot, or null. */
    public byte[] still(int slot) {
        return stills.get(slot);
    }

    public boolean isLocked(int store) {
        return storeOwners.containsKey(store);
    }

    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                handle(p.getSocketAddress(), Arrays.copyOf(buffer, p.getLength()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void keepAlive() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(500);
                synchronized (this) {
                    for (Session s : sessions.values()) {
                        if (System.currentTimeMillis() - s.lastHeard > 5000) drop(s, "went silent");
                        else if (s.open) sendReliable(s, new byte[0]);
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private synchronized void handle(SocketAddress from, byte[] b) throws IOException {
        if (b.length < 12) return;
        int flags = b[0] & 0xF8, length = Math.min(b.length, u16(b, 0) & 0x7FF);
        Session s = sessions.get(from);
        if ((flags & HELLO) != 0) {
            if (b.length > 12 && b[12] == 0x01) {
                Session created = new Session(from, nextSession++ & 0x7FFF);
                sessions.put(from, created);
                byte[] answer = new byte[8];
                answer[0] = 0x02;
                answer[2] = (byte) (created.id >> 8);
                answer[3] = (byte) created.id;
                send(from, packet(HELLO, u16(b, 2), 0, 0, answer));
            } else if (s != null && b.length > 12 && b[12] == 0x04) {
                send(from, packet(HELLO, s.id | 0x8000, 0, 0, new byte[] { 0x05, 0, 0, 0, 0, 0, 0, 0 }));
                drop(s, "said goodbye");
            }
            return;
        }
        if (s == null) return;
        s.lastHeard = System.currentTimeMillis();
        if ((flags & ACK) != 0 && !s.open) {
            s.open = true;
            System.out.println("client " + s.id + " connected from " + from);
            // Only a version block and InCm follow the handshake here, while a real switcher sends
            // its full state (inputs, sources and the rest) before InCm, so a client that waits
            // for those fields finds them unset.
            sendReliable(s, block("_ver", new byte[] { 0, 2, 0, 30 }));
            sendReliable(s, block("InCm", new byte[4]));
        }
        if ((flags & RELIABLE) == 0) return;
        int id = u16(b, 10);
        if (id != s.expected) {
            if (((s.expected - id) & 0x7FFF) < 0x4000) send(from, packet(ACK, s.id | 0x8000, (s.expected - 1) & 0x7FFF, 0, new byte[0]));
            return;
        }
        s.expected = (s.expected + 1) & 0x7FFF;
        send(from, packet(ACK, s.id | 0x8000, id, 0, new byte[0]));
        for (int o = 12; o + 8 <= length; ) {
            int size = u16(b, o);
            if (size < 8 || o + size > length) break;
            command(s, new String(b, o + 4, 4, StandardCharsets.US_ASCII), b, o + 8);
            o += size;
        }
    }

    private void command(Session s, String name, byte[] b, int p) throws IOException {
        switch (name) {
            case "CMvI" -> {
                int mv = b[p] & 0xFF, window = b[p + 1] & 0xFF, src = u16(b, p + 2);
                multiviewers[mv][window] = src;
                System.out.println("multiviewer " + mv + " window " + window + " = " + sourceName(src));
                byte[] mvIn = ByteBuffer.allocate(8).put((byte) mv).put((byte) window).putShort((short) src).array();
                for (Session other : sessions.values()) if (other.open) sendReliable(other, block("MvIn", mvIn));
            }
            case "LOCK" -> {
                int store = u16(b, p);
                Session owner = storeOwners.get(store);
                if (b[p + 2] != 0 && (owner == null || owner == s)) {
                    storeOwners.put(store, s);
                    System.out.println("store " + store + " locked by client " + s.id);
                    sendReliable(s, block("LKOB", ByteBuffer.allocate(4).putShort((short) store).array()));
                    lockState(store, true);
                } else if (b[p + 2] != 0) {
                    System.out.println("store " + store + " refused to client " + s.id + ": held by client " + owner.id);
                    sendReliable(s, block("LKST", ByteBuffer.allocate(4).putShort((short) store).put((byte) 1).array()));
                } else if (owner == s) {
                    release(store);
                }
            }
            case "FTSD" -> {
                Upload u = new Upload();
                u.id = u16(b, p);
                u.slot = u16(b, p + 6);
                int size = ByteBuffer.wrap(b, p + 8, 4).getInt();
                if (u16(b, p + 2) != 0 || u.slot >= SLOTS || size <= 0) {
                    System.out.println("upload " + u.id + " refused: no slot " + u.slot);
                    sendReliable(s, block("FTDE", new byte[] { b[p], b[p + 1], 2, 0 }));
                    return;
                }
                u.data = new byte[size];
                s.upload = u;
                ask(s);
            }
            case "FTDa" -> {
                Upload u = s.upload;
                if (u == null || u.id != u16(b, p)) return;
                int n = Math.min(u16(b, p + 2), u.data.length - u.received);
                System.arraycopy(b, p + 4, u.data, u.received, n);
                u.received += n;
                if (u.received == u.data.length) finish(s);
                else if (++u.sinceAsk == u.asked) ask(s);
            }
            case "FTFD" -> {
                Upload u = s.upload;
                if (u == null || u.id != u16(b, p)) return;
                u.md5 = Arrays.copyOfRange(b, p + 194, p + 210);
                finish(s);
            }
            default -> {
            }
        }
    }

    private void ask(Session s) throws IOException {
        Upload u = s.upload;
        int left = (u.data.length - u.received + CHUNK - 1) / CHUNK;
        u.asked = Math.min(CHUNKS_PER_ASK, left);
        u.sinceAsk = 0;
        sendReliable(s, block("FTCD", ByteBuffer.allocate(12).putShort((short) u.id).putInt(0)
                .putShort((short) CHUNK).putShort((short) u.asked).array()));
    }

    /** Stores the still once all its bytes and its MD5 have come, if they agree. */
    private void finish(Session s) throws IOException {
        Upload u = s.upload;
        if (u.md5 == null || u.received < u.data.length) return;
        s.upload = null;
        byte[] id = { (byte) (u.id >> 8), (byte) u.id, 0, 0 };
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(u.data);
            if (!Arrays.equals(md5, u.md5)) {
                System.out.println("upload " + u.id + " rejected: MD5 mismatch");
                sendReliable(s, block("FTDE", new byte[] { id[0], id[1], 1, 0 }));
                return;
            }
            stills.put(u.slot, u.data);
            System.out.println("slot " + u.slot + " holds " + u.data.length + " bytes, MD5 " + HexFormat.of().formatHex(md5) + " matches");
            sendReliable(s, block("FTDC", id));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void release(int store) throws IOException {
        storeOwners.remove(store);
        System.out.println("store " + store + " unlocked");
        lockState(store, false);
    }

    private void lockState(int store, boolean locked) throws IOException {
        byte[] state = ByteBuffer.allocate(4).putShort((short) store).put((byte) (locked ? 1 : 0)).array();
        for (Session other : sessions.values()) if (other.open) sendReliable(other, block("LKST", state));
    }

    private void drop(Session s, String why) throws IOException {
        sessions.remove(s.address);
        System.out.println("client " + s.id + " " + why);
        for (Map.Entry<Integer, Session> e : storeOwners.entrySet()) if (e.getValue() == s) release(e.getKey());
    }

    private static byte[] block(String name, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(name.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    private static byte[] packet(int flags, int session, int ackId, int packetId, byte[] payload) {
        int length = 12 + payload.length;
        return ByteBuffer.allocate(length).putShort((short) (flags << 8 | length)).putShort((short) session)
                .putShort((short) ackId).putInt(0).putShort((short) packetId).put(payload).array();
    }

    private void sendReliable(Session s, byte[] payload) throws IOException {
        s.sent = (s.sent + 1) & 0x7FFF;
        send(s.address, packet(RELIABLE, s.id | 0x8000, 0, s.sent, payload));
    }

    private void send(SocketAddress to, byte[] p) throws IOException {
        socket.send(new DatagramPacket(p, p.length, to));
    }

    private static String sourceName(int src) {
        if (src > 0 && src < 1000) return "Input " + src;
        if (src > 8000 && src < 8100) return "Aux " + (src - 8000);
        return switch (src) {
            case 0 -> "Black";
            case 1000 -> "Color Bars";
            case 3010 -> "Media Player 1";
            case 3020 -> "Media Player 2";
            case 6000 -> "Super Source";
            case 10010 -> "ME1 Program";
            case 10011 -> "ME1 Preview";
            default -> "source " + src;
        };
    }
}
