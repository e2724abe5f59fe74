// STAND-IN: a small local media server that stands in for the app's remote media (podcast feed,
// remote audio files, a SHOUTcast live stream), which can't be had here. Not part of the app.
//
// Run from the project folder:  java stubs/MediaServer.java [port] [media folder]
// (defaults: port 8765, folder stubs/media). It listens on the loopback address only and serves:
//   /feed.xml   the RSS 2.0 feed stubs/media/feed.xml, with ${base} replaced by this server's
//               address as the request reached it (its Host header), so its enclosures point here
//   /live       a live stream: each listener gets live_loop.wav's sound looped without end, in real time
//   /7.html     SHOUTcast v1 statistics of the live stream, from its own listeners:
//               <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
//   /<file>     any other file of the media folder (GET or HEAD; single byte ranges)
// The app reaches it through the string resource media_server_url (res/values/strings_playlist.xml).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in live loop";
    static final String LIVE_FILE = "live_loop.wav";

    static Path media;
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peakListeners = new AtomicInteger();
    static final Map<String, Integer> listenerAddresses = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        media = Paths.get(args.length > 1 ? args[1] : Files.isDirectory(Paths.get("stubs/media")) ? "stubs/media" : "media")
                .toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MediaServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer (stand-in): serving " + media + " at http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/7.html"))
                sendStats(ex);
            else if (path.equals("/live"))
                sendLive(ex);
            else if (path.equals("/feed.xml"))
                sendFeed(ex);
            else
                sendFile(ex, path);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0)
            ex.getResponseBody().write(body);
    }

    static void sendStats(HttpExchange ex) throws IOException {
        byte[] wav = Files.readAllBytes(media.resolve(LIVE_FILE));
        int bitrate = (int) (wavFormat(wav).getInt(8) * 8L / 1000); // byte rate -> kbit/s
        String stats = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + bitrate + "," + SONG_TITLE;
        send(ex, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void sendFeed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        String feed = new String(Files.readAllBytes(media.resolve("feed.xml")), StandardCharsets.UTF_8)
                .replace("${base}", "http://" + host + "/");
        send(ex, 200, "application/rss+xml; charset=utf-8", feed.getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange ex, String path) throws IOException {
        Path file = media.resolve(path.substring(1)).normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = contentType(file.getFileName().toString());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] ends = range.substring(6).split("-", -1);
            int start = Integer.parseInt(ends[0]);
            int end = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(data, start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 206, type, part);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, 200, type, data);
    }

    /** Loops the sound of live_loop.wav to this listener, paced in real time, until it goes away. */
    static void sendLive(HttpExchange ex) throws IOException {
        byte[] wav = Files.readAllBytes(media.resolve(LIVE_FILE));
        int byteRate = wavFormat(wav).getInt(8);
        int[] fmt = findChunk(wav, "fmt ");
        int[] data = findChunk(wav, "data");
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", SONG_TITLE);
        ex.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        listenerAddresses.merge(address, 1, Integer::sum);
        try {
            OutputStream out = ex.getResponseBody();
            // a header whose sizes say "as long as can be": the stream has no end
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0x7ffffff0)
                    .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                    .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).put(wav, fmt[0], 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0x7fffffc8);
            out.write(header.array());
            int chunk = Math.max(byteRate / 10, 1); // a tenth of a second
            int offset = 0;
            long start = System.nanoTime();
            long sent = 0;
            while (true) {
                int n = Math.min(chunk, data[1] - offset);
                out.write(wav, data[0] + offset, n);
                out.flush();
                offset = (offset + n) % data[1];
                sent += n;
                // keep at most one second ahead of real time
                long aheadMillis = sent * 1000 / byteRate - (System.nanoTime() - start) / 1_000_000;
                if (aheadMillis > 1000)
                    Thread.sleep(aheadMillis - 1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
            listenerAddresses.computeIfPresent(address, (k, v) -> v > 1 ? v - 1 : null);
        }
    }

    /** The 16 bytes of the "fmt " chunk, little-endian (byte rate at offset 8). */
    static ByteBuffer wavFormat(byte[] wav) throws IOException {
        int[] fmt = findChunk(wav, "fmt ");
        return ByteBuffer.wrap(wav, fmt[0], 16).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** {start, length} of a RIFF chunk's body. */
    static int[] findChunk(byte[] wav, String id) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int pos = 12; pos + 8 <= wav.length; ) {
            String name = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int length = b.getInt(pos + 4);
            if (name.equals(id))
                return new int[]{pos + 8, Math.min(length, wav.length - pos - 8)};
            pos += 8 + length + (length & 1);
        }
        throw new IOException("No " + id + " chunk in " + LIVE_FILE);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
