/*
 * Stand-in for a HyperDeck recorder, a device that can't be had here. It speaks the deck's TCP
 * text protocol (port 9993, or the port given as first argument) to one client at a time, from a
 * small state of its own: transport status, one mounted slot, the clips that record makes,
 * timecode, play range, preview and format token. It reports changes with 508, 502 and 513 once
 * they are asked for with notify, answers what it does not know with 100 syntax error, closes on
 * quit and prints each command it gets.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperDeckStub {
    private static final Pattern KEY = Pattern.compile("(?:^|\\s)(name|speed|loop|single clip|clip id|clip|timecode preset|"
            + "display timecode|timecode|in|out|slot id|enable|prepare|confirm|remote|transport|slot|configuration|dropped frames|period): ");

    private final ServerSocket server;
    private volatile Socket client;
    /** Every command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private String status = "stopped";
    private int speed = 0, clip = 0;
    private boolean loop = false, singleClip = false;
    private String timecode = "00:00:00:00", rangeIn = "", rangeOut = "", token = null;
    private final List<String> clips = new ArrayList<>();
    private final Set<String> notify = new HashSet<>();

    public HyperDeckStub(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "hyperdeck-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        HyperDeckStub stub = new HyperDeckStub(args.length > 0 ? Integer.parseInt(args[0]) : 9993);
        System.out.println("HyperDeck stand-in listening on TCP " + stub.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The transport state, as "transport info" reports it. */
    public synchronized Map<String, String> transport() {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("status", status);
        t.put("speed", String.valueOf(speed));
        t.put("slot id", "1");
        t.put("clip id", clip == 0 ? "none" : String.valueOf(clip));
        t.put("single clip", String.valueOf(singleClip));
        t.put("loop", String.valueOf(loop));
        t.put("display timecode", timecode);
        t.put("timecode", timecode);
        // Both formats are fixed at 1080p25 here, whereas a real deck reports the format of its
        // actual input and clips.
        t.put("video format", "1080p25");
        t.put("input video format", "1080p25");
        return t;
    }

    public synchronized List<String> clips() {
        return new ArrayList<>(clips);
    }

    public synchronized String playRange() {
        return rangeIn + "-" + rangeOut;
    }

    public void close() throws IOException {
        server.close();
        Socket c = client;
        if (c != null) c.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (client != null) {
                    s.getOutputStream().write("120 connection rejected\r\n".getBytes(StandardCharsets.UTF_8));
                    s.close();
                    continue;
                }
                client = s;
                new Thread(() -> serve(s), "hyperdeck-stub-client").start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            send(out, "500 connection info:\r\nprotocol version: 1.11\r\nmodel: HyperDeck stand-in\r\n\r\n");
            synchronized (this) {
                notify.clear();
            }
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("< " + line);
                received.add(line);
                if (line.equals("quit")) break;
                synchronized (this) {
                    Map<String, String> before = transport();
                    boolean slotChanged = line.startsWith("format: confirm") && line.endsWith(": " + token);
                    String reply;
                    try {
                        reply = answer(line);
                    } catch (RuntimeException e) {
                        reply = "102 invalid value\r\n";
                    }
                    send(out, reply);
                    StringBuilder changes = new StringBuilder();
                    transport().forEach((k, v) -> {
                        if (!v.equals(before.get(k))) changes.append(k).append(": ").append(v).append("\r\n");
                    });
                    if (changes.length() > 0 && notify.contains("transport")) send(out, "508 transport info:\r\n" + changes + "\r\n");
                    if (slotChanged && notify.contains("slot")) send(out, "502 slot info:\r\nslot id: 1\r\nstatus: mounted\r\n\r\n");
                    if (!timecode.equals(before.get("timecode")) && notify.contains("display timecode"))
                        send(out, "513 display timecode:\r\ndisplay timecode: " + timecode + "\r\n\r\n");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            client = null;
            System.out.println("client gone");
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Map<String, String> parameters(String text) {
        Map<String, String> p = new HashMap<>();
        Matcher m = KEY.matcher(text);
        String key = null;
        int valueStart = 0;
        while (m.find()) {
            if (key != null) p.put(key, text.substring(valueStart, m.start()).trim());
            key = m.group(1);
            valueStart = m.end();
        }
        if (key != null) p.put(key, text.substring(valueStart).trim());
        return p;
    }

    private static String start(int clip) {
        return String.format("00:%02d:00:00", clip - 1);
    }

    private String answer(String line) {
        int colon = line.indexOf(':');
        String command = colon < 0 ? line : line.substring(0, colon);
        Map<String, String> p = parameters(colon < 0 ? "" : line.substring(colon + 1));
        switch (command) {
            case "ping" -> {
            }
            case "playrange clear" -> rangeIn = rangeOut = "";
            case "notify" -> p.forEach((k, v) -> {
                if (v.equals("true")) notify.add(k);
                else notify.remove(k);
            });
            case "record" -> {
                clips.add(p.getOrDefault("name", "Clip " + (clips.size() + 1)));
                clip = clips.size();
                status = "record";
                speed = 0;
                // The timecode is set once to the clip's start and never advances while recording
                // or playing, unlike a real deck, whose timecode runs with the transport.
                timecode = start(clip);
            }
            case "stop" -> {
                status = "stopped";
                speed = 0;
            }
            case "play" -> {
                status = "play";
                speed = Integer.parseInt(p.getOrDefault("speed", "100"));
                loop = Boolean.parseBoolean(p.getOrDefault("loop", "false"));
                singleClip = Boolean.parseBoolean(p.getOrDefault("single clip", "false"));
            }
            case "playrange set" -> {
                rangeIn = p.getOrDefault("in", "");
                rangeOut = p.getOrDefault("out", "");
            }
            case "goto" -> {
                if (clips.isEmpty()) return "107 timeline empty\r\n";
                String id = p.get("clip id"), where = p.get("clip"), tc = p.get("timecode");
                if (id != null) {
                    int target = id.startsWith("+") || id.startsWith("-") ? clip + Integer.parseInt(id) : Integer.parseInt(id);
                    clip = Math.max(1, Math.min(clips.size(), target));
                    timecode = start(clip);
                } else if ("start".equals(where) || "end".equals(where)) {
                    // The clip end is a fixed offset per clip here, not the recorded length a real
                    // deck would use.
                    timecode = where.equals("start") ? start(clip) : String.format("00:%02d:09:24", clip - 1);
                } else if (tc != null) {
                    timecode = tc;
                } else {
                    return "101 unsupported parameter\r\n";
                }
            }
            case "preview" -> {
                status = "true".equals(p.get("enable")) ? "preview" : "stopped";
                speed = 0;
            }
            case "configuration" -> {
                if (!p.containsKey("timecode preset")) return "101 unsupported parameter\r\n";
                timecode = p.get("timecode preset");
            }
            case "format" -> {
                if (p.containsKey("prepare")) {
                    token = UUID.randomUUID().toString().substring(0, 8);
                    return "216 format ready\r\n" + token + "\r\n\r\n";
                }
                if (token == null) return "162 format not prepared\r\n";
                if (!token.equals(p.get("confirm"))) return "161 invalid token\r\n";
                token = null;
                clips.clear();
                clip = 0;
                timecode = "00:00:00:00";
            }
            case "slot info" -> {
                String slot = p.getOrDefault("slot id", "1");
                return "202 slot info:\r\nslot id: " + slot + "\r\nstatus: " + (slot.equals("1") ? "mounted\r\nvolume name: stand-in\r\n"
                        + "recording time: 3600\r\nvideo format: 1080p25\r\n\r\n" : "empty\r\n\r\n");
            }
            case "device info" -> {
                return "204 device info:\r\nprotocol version: 1.11\r\nmodel: HyperDeck stand-in\r\nunique id: 0001\r\nslot count: 2\r\n\r\n";
            }
            case "transport info" -> {
                StringBuilder t = new StringBuilder("208 transport info:\r\n");
                transport().forEach((k, v) -> t.append(k).append(": ").append(v).append("\r\n"));
                return t.append("\r\n").toString();
            }
            case "clips get", "disk list" -> {
                boolean disk = command.equals("disk list");
                StringBuilder c = new StringBuilder(disk ? "206 disk list:\r\nslot id: 1\r\n" : "205 clips info:\r\nclip count: " + clips.size() + "\r\n");
                // Every clip is listed with a fixed duration of 00:00:10:00, and the disk list
                // gives every clip the same fixed codec and format, whatever was recorded.
                for (int i = 1; i <= clips.size(); i++)
                    c.append(i).append(": ").append(clips.get(i - 1)).append(disk ? " QuickTimeProRes 1080p25 " : " " + start(i) + " ")
                            .append("00:00:10:00\r\n");
                return c.append("\r\n").toString();
            }
            default -> {
                return "100 syntax error\r\n";
            }
        }
        return "200 ok\r\n";
    }
}
