package com.pelvitix.henriqueejulianooffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the track lists name (http://localhost:8765): the podcast host
 * (/podcast.xml), the remote media host (/media/NAME) and the Shoutcast radio server (/stream and
 * its /7.html status page). Serves the placeholder mp3 files of stubs/test/media.
 *
 * /podcast.xml is an RSS 2.0 feed with one item per file of stubs/test/media/podcast (title,
 * description and enclosure from the file and its ID3v1 tag). /stream sends stubs/test/media/radio.mp3
 * over and over until the client goes. /7.html answers in Shoutcast v1 form
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE from the listeners of /stream.
 */
public class StubMediaServer {
    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT;
    /** Configured maximum of listeners and bitrate (kbps) reported by /7.html. */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 8;

    private static final File MEDIA = new File(System.getProperty("user.dir"), "stubs/test/media");
    private static final File STREAM_FILE = new File(MEDIA, "radio.mp3");

    private static HttpServer server;
    /** Open /stream connections per client address. */
    private static final Map<String, Integer> listeners = new HashMap<String, Integer>();
    private static int currentListeners;
    private static int peakListeners;

    /** Starts the server unless it runs already (here or, bound to the port, in another class loader). */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubMediaServer");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/media/", StubMediaServer::media);
        s.createContext("/podcast.xml", StubMediaServer::podcast);
        s.createContext("/stream", StubMediaServer::stream);
        s.createContext("/7.html", StubMediaServer::status);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        File file = new File(MEDIA, name);
        if (name.contains("..") || !file.isFile())
            send(ex, 404, "text/plain", new byte[0]);
        else
            send(ex, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
    }

    private static void podcast(HttpExchange ex) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Placeholder podcast</title><link>" + BASE_URL + "/</link>"
                + "<description>Stand-in feed</description>\n");
        File[] files = new File(MEDIA, "podcast").listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String[] tag = id3v1(Files.readAllBytes(f.toPath()));
            rss.append("<item><title>").append(xml(tag[0])).append("</title><description>")
                    .append(xml(tag[1] + ", " + tag[2] + " (" + tag[3] + ")")).append("</description><enclosure url=\"")
                    .append(BASE_URL).append("/media/podcast/").append(f.getName()).append("\" length=\"")
                    .append(f.length()).append("\" type=\"audio/mpeg\"/></item>\n");
        }
        send(ex, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void stream(HttpExchange ex) throws IOException {
        byte[] mp3 = Files.readAllBytes(STREAM_FILE.toPath());
        // the audio frames only: without the ID3v2 header and the ID3v1 tail
        int start = mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'
                ? 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f)) : 0;
        int end = mp3.length - (id3v1(mp3) != null ? 128 : 0);
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (StubMediaServer.class) {
            listeners.merge(client, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The client's Icy-MetaData request header is ignored and no icy-metaint is sent, so
        // titles never arrive in-stream, unlike a Shoutcast server, which interleaves metadata
        // blocks when asked.
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            while (true) {
                out.write(mp3, start, end - start);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (StubMediaServer.class) {
                currentListeners--;
                if (listeners.merge(client, -1, Integer::sum) == 0)
                    listeners.remove(client);
            }
        }
    }

    private static void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (StubMediaServer.class) {
            // STATUS is always 1 here, whereas a Shoutcast v1 server reports 0 while no source is
            // connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
                    + BITRATE + "," + id3v1(Files.readAllBytes(STREAM_FILE.toPath()))[0];
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Title, artist, album and year of an ID3v1 tag, or null without one. */
    private static String[] id3v1(byte[] mp3) {
        int t = mp3.length - 128;
        if (t < 0 || mp3[t] != 'T' || mp3[t + 1] != 'A' || mp3[t + 2] != 'G')
            return null;
        return new String[] { field(mp3, t + 3, 30), field(mp3, t + 33, 30), field(mp3, t + 63, 30), field(mp3, t + 93, 4) };
    }

    private static String field(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
