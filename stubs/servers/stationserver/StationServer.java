/*
 * Stand-in for the two servers the app talks to and can't reach here: the station's web server
 * (station list, playlists, the SHOUTcast v1 status page /7.html and the ICY stream) and the
 * Last.fm API's artist.getinfo with the pictures it names. Every answer comes from its data folder
 * (stubs/data by default):
 *   any file, such as stations.xml or a playlist   served as it is;
 *   title.txt        the current "Artist - Title", on /7.html and in the stream's ICY metadata;
 *   stream.mp3       the audio, looped for as long as a listener stays, on every path ending in /stream;
 *   artists/NAME.png the artists Last.fm knows, each with its picture.
 * Requests for the Last.fm host reach it through the JVM's proxy settings:
 * -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8000.
 * Run: java stubs/servers/stationserver/StationServer.java [port] [data folder] [--no-status-page]
 * (--no-status-page: a server without /7.html, whose title is only in the stream).
 */
package stationserver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
    private static final int METAINT = 8192;
    private static final int BYTES_PER_MS = 16;
    private final ServerSocket serverSocket;
    private final File dataDir;
    private final boolean statusPage;
    private final AtomicInteger listeners = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, dataDir, !Arrays.asList(args).contains("--no-status-page"));
        System.out.println("Station server and Last.fm stand-in on localhost:" + port + ", data " + dataDir);
        Thread.currentThread().join();
    }

    public static StationServer start(int port, File dataDir, boolean statusPage) throws Exception {
        final StationServer server = new StationServer(port, dataDir, statusPage);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                server.accept();
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private StationServer(int port, File dataDir, boolean statusPage) throws Exception {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress("localhost", port));
        this.dataDir = dataDir;
        this.statusPage = statusPage;
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = new URI(in.readLine().split(" ")[1]);
            boolean icyMetadata = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                String[] header = line.split(":", 2);
                icyMetadata |= header[0].trim().equalsIgnoreCase("Icy-MetaData") && header[1].trim().equals("1");
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String path = uri.getPath();
            File file = new File(dataDir, path);
            if (path.startsWith("/2.0")) {
                // Any path under /2.0 gets the artist.getinfo answer, and method and api_key are
                // never read, whereas Last.fm requires an api_key and answers according to the
                // method.
                send(out, "200 OK", "application/json", artistInfo(uri.getRawQuery(), socket.getLocalPort()));
            } else if (path.equals("/7.html") && statusPage) {
                int count = listeners.get();
                String title = title().replace("&", "&amp;").replace("<", "&lt;");
                // The seven fields keep /7.html's order, but peak and unique listeners here are
                // always the current count, the status always 1, the maximum always 100 and the
                // bitrate always 128, where a SHOUTcast server reports its own figures.
                send(out, "200 OK", "text/html", "<html><body>" + count + ",1," + count + ",100," + count + ",128," + title + "</body></html>");
            } else if (path.endsWith("/stream")) {
                stream(out, icyMetadata);
            } else if (!path.contains("..") && file.isFile()) {
                send(out, "200 OK", "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(out, "404 Not Found", "text/plain", "Not found");
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    private void send(OutputStream out, String status, String type, String body) throws Exception {
        send(out, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(OutputStream out, String status, String type, byte[] body) throws Exception {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private String title() throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, "title.txt").toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Audio at 128 kbit/s until the listener hangs up, with a metadata block every METAINT bytes if asked. */
    private void stream(OutputStream out, boolean icyMetadata) throws Exception {
        byte[] audio = Files.readAllBytes(new File(dataDir, "stream.mp3").toPath());
        // The status line is HTTP/1.0 and there are no icy-name or other station headers, whereas
        // a SHOUTcast v1 server answers a stream request with ICY 200 OK and its station headers.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: 128\r\n"
                + (icyMetadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        listeners.incrementAndGet();
        try {
            for (int position = 0; ; position += METAINT) {
                for (int i = 0; i < METAINT; i++) {
                    out.write(audio[(position + i) % audio.length]);
                }
                if (icyMetadata) {
                    byte[] text = ("StreamTitle='" + title() + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    byte[] metadata = Arrays.copyOf(new byte[] {(byte) blocks}, 1 + blocks * 16);
                    System.arraycopy(text, 0, metadata, 1, text.length);
                    out.write(metadata);
                }
                out.flush();
                Thread.sleep(METAINT / BYTES_PER_MS);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** Last.fm's artist.getinfo answer in JSON: the artist with five picture sizes, or error 6. */
    private String artistInfo(String query, int port) throws Exception {
        String artist = "";
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("artist=")) artist = URLDecoder.decode(parameter.substring(7), "UTF-8");
        }
        if (artist.isEmpty() || artist.contains("/") || !new File(dataDir, "artists/" + artist + ".png").isFile()) {
            return "{\"error\":6,\"message\":\"The artist you supplied could not be found\",\"links\":[]}";
        }
        String picture = "http://localhost:" + port + "/artists/" + URLEncoder.encode(artist, "UTF-8").replace("+", "%20") + ".png";
        StringBuilder images = new StringBuilder();
        for (String size : new String[] {"small", "medium", "large", "extralarge", "mega"}) {
            images.append(images.length() > 0 ? "," : "").append("{\"#text\":\"").append(picture)
                    .append("\",\"size\":\"").append(size).append("\"}");
        }
        String name = artist.replace("\\", "\\\\").replace("\"", "\\\"");
        // Only the name and the images are returned, whereas Last.fm's artist.getinfo also carries
        // fields such as url, stats, tags and bio.
        return "{\"artist\":{\"name\":\"" + name + "\",\"image\":[" + images + "]}}";
    }
}
