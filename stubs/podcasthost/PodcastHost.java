// Stand-in for the podcast servers that can't be had here: serves a folder (feeds, episode files) by path, an endless
// live MP3 stream at /live and its SHOUTCAST v1-style status page /7.html, computed from the stream's own listeners.
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public final class PodcastHost {
    public static final int DEFAULT_PORT = 8089;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final String TITLE = "Live Session";
    /** Ten silent MPEG-1 layer III frames, mono, 128 kbit/s, 44.1 kHz (417 bytes, 1152 samples each): 261 ms. */
    private static final byte[] CHUNK = new byte[10 * 417];
    private static final long CHUNK_MILLIS = 10 * 1152 * 1000L / 44100;
    private static PodcastHost running;

    private final int port;
    private final Path folder;
    private final Set<String> seen = new HashSet<>();
    private int current;
    private int peak;

    static {
        for (int i = 0; i < CHUNK.length; i += 417) {
            CHUNK[i] = (byte) 0xFF;
            CHUNK[i + 1] = (byte) 0xFB;
            CHUNK[i + 2] = (byte) 0x90;
            CHUNK[i + 3] = (byte) 0xC0;
        }
    }

    private PodcastHost(final int port, final File folder) {
        this.port = port;
        this.folder = folder == null ? null : folder.toPath().toAbsolutePath().normalize();
    }

    /** Starts the host on DEFAULT_PORT serving stubs/podcasthost/www, or returns the one already running in this JVM. */
    public static synchronized PodcastHost start() throws IOException {
        if (running == null) {
            // Each Robolectric sandbox loads this class anew: a system property tells that this JVM serves already.
            if (System.getProperty("podcasthost.running") != null) {
                running = new PodcastHost(DEFAULT_PORT, null);
            } else {
                running = start(DEFAULT_PORT, new File("stubs/podcasthost/www"));
                System.setProperty("podcasthost.running", "true");
            }
        }
        return running;
    }

    /** Starts a host on the port serving the folder; its threads are daemons, so it never keeps a JVM alive. */
    public static PodcastHost start(final int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final PodcastHost host = new PodcastHost(port, folder);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "podcasthost");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", host::handle);
        final Thread starter = new Thread(server::start); // the dispatcher thread inherits its daemon flag
        starter.setDaemon(true);
        starter.start();
        return host;
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** Starts a host (optional args: port, folder), prints its base url and keeps running. */
    public static void main(final String[] args) throws IOException {
        final PodcastHost host = args.length == 0 ? start() : start(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/podcasthost/www"));
        System.out.println(host.baseUrl());
        while (true) {
            LockSupport.park();
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if ("/live".equals(path)) {
                live(exchange);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html", status());
            } else {
                final Path file = folder.resolve(path.substring(1)).normalize();
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, type(file.getFileName().toString()), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not found");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void live(final HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // Unlike a SHOUTCAST server, which turns listeners away once it is full, this never checks
        // MAX_LISTENERS, so more than 32 still get the stream.
        join(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(CHUNK);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the host stopped.
        } finally {
            leave();
        }
    }

    private synchronized void join(final String client) {
        current++;
        peak = Math.max(peak, current);
        seen.add(client);
    }

    private synchronized void leave() {
        current--;
    }

    private synchronized String status() {
        // The stream-status field is fixed at 1 and the title never changes; a SHOUTCAST server
        // reports its source's state and current song.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + seen.size() + "," + BITRATE + ","
                + TITLE + "</body></html>";
    }

    private static String type(final String name) {
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "rss":
                return "application/rss+xml";
            case "wav":
                return "audio/wav";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final String body)
            throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
