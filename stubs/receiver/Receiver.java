// Stand-in for the cast receiver board (a device): answers discovery, takes one cast
// session at a time on TCP port 47800 (same line/frame protocol as stubs/castsenderjni),
// and serves the HTTP endpoints the app uses on ports 5000 and 5505.
// Run: java stubs/receiver/Receiver.java --name "Room A" --bind 127.0.0.2 [--pin 1234] [--bt "Speaker A"] [--dir /tmp/uploads]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emulates the receiver on one loopback address: main parses the flags, builds the entry string
 * (last address byte, name, then the address as hex) and opens the cast socket plus two HTTP
 * servers, printing progress lines to standard output. Each cast connection runs on its own daemon
 * thread. A PROBE line gets the entry back. An OPEN line claims the single session unless one is
 * already open or the pin differs, and frames are then read until a 'B' frame or the end of the
 * stream. The session and castMode are shared under sessionLock: touchback sets castMode, ping
 * reports it, and a session's end clears both. Uploads are saved into dir by their leaf name.
 */
public class Receiver {
    static final int CAST_PORT = 47800;

    static String name, bind = "127.0.0.1", pin, bt = "", entry;
    static Path dir;
    static final Object sessionLock = new Object();
    static Socket session; // the one open cast session, or null
    static boolean castMode; // set by enableWifiTouchback, ended by its disable or a session's end

    static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--bind": bind = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--bt": bt = args[i + 1]; break;
                case "--dir": dir = Paths.get(args[i + 1]); break;
                default: usage("unknown option " + args[i]);
            }
        }
        if (args.length % 2 != 0) usage("missing value for " + args[args.length - 1]);
        if (name == null || name.isEmpty()) usage("--name is required");
        if (name.matches(".*[|\t\r\n].*") || bt.matches(".*[\t\r\n].*")) usage("name must not hold '|', tab or newline");
        if (!bind.matches("127\\.0\\.0\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) usage("--bind must be 127.0.0.x");
        if (dir == null) dir = Files.createTempDirectory("receiver-uploads");
        Files.createDirectories(dir);

        InetAddress addr = InetAddress.getByName(bind);
        byte[] a = addr.getAddress();
        entry = (a[3] & 0xff) + "|" + name + "|" + String.format("%02X%02X%02X%02X",
                a[0] & 0xff, a[1] & 0xff, a[2] & 0xff, a[3] & 0xff);

        ServerSocket cast = new ServerSocket(CAST_PORT, 50, addr);
        HttpServer http5000 = HttpServer.create(new InetSocketAddress(addr, 5000), 0);
        http5000.createContext("/enableWifiTouchback", Receiver::touchback);
        http5000.createContext("/pingServerWithIP", Receiver::ping);
        http5000.setExecutor(Executors.newCachedThreadPool());
        http5000.start();
        HttpServer http5505 = HttpServer.create(new InetSocketAddress(addr, 5505), 0);
        http5505.createContext("/uploadfile", Receiver::upload);
        http5505.createContext("/ws", Receiver::ws);
        http5505.setExecutor(Executors.newCachedThreadPool());
        http5505.start();

        out("READY " + entry);
        out("QR castrcv:" + entry);
        while (true) {
            Socket s = cast.accept();
            Thread t = new Thread(() -> handleCast(s));
            t.setDaemon(true);
            t.start();
        }
    }

    static void usage(String why) {
        System.err.println("Receiver: " + why);
        System.err.println("usage: java Receiver.java --name NAME [--bind 127.0.0.x] [--pin PIN] [--bt BTNAME] [--dir DIR]");
        System.exit(2);
    }

    // ---------- cast port ----------

    static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            if (c != '\r') bo.write(c);
            if (bo.size() > 4096) throw new IOException("line too long");
        }
        return bo.toString(StandardCharsets.UTF_8);
    }

    static void send(Socket s, String line) throws IOException {
        OutputStream o = s.getOutputStream();
        o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
    }

    static void handleCast(Socket s) {
        try (s) {
            s.setSoTimeout(5000); // the first line must come quickly
            InputStream in = s.getInputStream();
            String line = readLine(in);
            if (line == null) return;
            String[] f = line.split("\t", -1);
            if (f[0].equals("PROBE")) {
                send(s, "RECV\t" + entry + "\t" + bt);
                return;
            }
            if (!f[0].equals("OPEN")) return;
            String given = f.length > 2 ? f[2] : "";
            synchronized (sessionLock) {
                if (session != null) {
                    out("SESSION REFUSED busy");
                    send(s, "BUSY");
                    return;
                }
                if (pin != null && !pin.equals(given)) {
                    out("SESSION REFUSED pin");
                    send(s, "PIN");
                    return;
                }
                session = s;
            }
            out("SESSION OPEN " + entry);
            send(s, "OK\t" + entry + "\t" + bt);
            s.setSoTimeout(0);
            runSession(new DataInputStream(in));
        } catch (IOException e) {
            // connection dropped; handled below
        } finally {
            synchronized (sessionLock) {
                if (session == s) {
                    session = null;
                    castMode = false;
                    out("SESSION CLOSED");
                }
            }
        }
    }

    static void runSession(DataInputStream in) throws IOException {
        Map<Character, Integer> counts = new HashMap<>();
        try {
            while (true) {
                char kind = (char) in.readUnsignedByte();
                int len = in.readInt();
                int w = in.readInt(), h = in.readInt();
                in.readLong(); // timestamp
                if (kind == 'B') return;
                if (len < 0) throw new IOException("bad length");
                byte[] data = new byte[len];
                in.readFully(data);
                int n = counts.merge(kind, 1, Integer::sum);
                switch (kind) {
                    case 'V': out("FRAME VIDEO " + n + " " + len + " " + w + "x" + h); break;
                    case 'A': out("FRAME AUDIO " + n + " " + len); break;
                    case 'I':
                        Files.write(dir.resolve("last-image"), data);
                        out("FRAME IMAGE " + n + " " + len);
                        break;
                    default: throw new IOException("unknown frame kind " + (int) kind);
                }
            }
        } catch (EOFException e) {
            // sender went away
        }
    }

    // ---------- HTTP ----------

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static void touchback(HttpExchange ex) throws IOException {
        String enable = query(ex).getOrDefault("enable", "");
        synchronized (sessionLock) { castMode = enable.equals("true"); }
        out("TOUCHBACK enable=" + enable);
        reply(ex, 200, "Success");
    }

    static void ping(HttpExchange ex) throws IOException {
        String state;
        synchronized (sessionLock) { state = castMode ? "CAST_ON" : "CAST_OFF"; }
        out("PING " + state + " " + query(ex).get("ip"));
        reply(ex, 200, state);
    }

    static void ws(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, "POST only"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        out("WS " + (m.find() ? m.group(1) : ""));
        reply(ex, 200, bind);
    }

    static void upload(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, "POST only"); return; }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = ct == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (bm == null || !bm.find()) { reply(ex, 400, "not multipart"); return; }
        // ISO-8859-1 maps every byte to one char, so file bytes survive the round trip
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        String fileName = null, action = null;
        byte[] fileData = null;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (body.startsWith("--", start)) break; // closing delimiter
            int headEnd = body.indexOf("\r\n\r\n", start);
            int next = body.indexOf("\r\n" + delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = body.substring(start, headEnd);
            String content = body.substring(headEnd + 4, next);
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bfilename=\"([^\"]*)\"").matcher(head);
            String part = nm.find() ? nm.group(1) : "";
            if (part.equals("my-file")) {
                fileName = fm.find() ? fm.group(1) : "upload.bin";
                fileData = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (part.equals("action")) {
                action = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            pos = next + 2;
        }
        if (fileData == null) { reply(ex, 400, "no my-file part"); return; }
        Path leaf = Paths.get(fileName.replace('\\', '/')).getFileName(); // keep it inside dir
        if (leaf == null || leaf.toString().equals("..")) leaf = Paths.get("upload.bin");
        Files.write(dir.resolve(leaf.toString()), fileData);
        String type = ex.getRequestHeaders().getFirst("filetype");
        out("UPLOAD " + leaf + " " + fileData.length + " " + (type == null ? "-" : type));
        reply(ex, 200, "OK " + leaf + " " + fileData.length + (action == null ? "" : " " + action));
    }
}
