/*
 * Tests IcyStreamMeta: reading a StreamTitle from a local StationServer, splitting it into artist
 * and title, reading a title that fills its metadata block exactly, closing a stream that has no
 * metadata interval, and parseMetadata on raw strings. Each test that starts a server stops it in
 * a finally block, so a failed assertion doesn't leave the port bound for the next test.
 */
package com.fenroto.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {

    /** Artist and title of what the station's server plays, read as RadioActivity reads them. */
    private static String[] read(String url) throws Exception {
        // read() follows the same call order RadioActivity uses: set the URL, refresh, then read
        // the artist and the title.
        IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL(url));
        meta.refreshMeta();
        return new String[] {meta.getArtist(), meta.getTitle()};
    }

    @Test
    public void theTitleIsSplitIntoArtistAndTitleAtTheFirstDash() throws Exception {
        File data = TestSupport.dataWith("title.txt", "");
        StationServer server = StationServer.start(8002, data, true);
        try {
            // Each case gives the raw title, the expected artist and the expected title. The split
            // happens at the first " - " only, "&amp;" is decoded to "&", and a title with no dash
            // fills both fields.
            String[][] cases = {{"Daft Punk - One More Time", "Daft Punk", "One More Time"},
                    {"Underworld - Born Slippy - Nuxx", "Underworld", "Born Slippy - Nuxx"},
                    {"Simon &amp; Garfunkel - Cecilia", "Simon & Garfunkel", "Cecilia"},
                    {"Station Jingle", "Station Jingle", "Station Jingle"}};
            for (String[] c : cases) {
                // The file is rewritten before every read, so each case relies on the server
                // reading title.txt per request.
                Files.write(new File(data, "title.txt").toPath(), c[0].getBytes(StandardCharsets.UTF_8));
                String[] read = read("http://localhost:8002/house/stream");
                assertEquals(c[1], read[0]);
                assertEquals(c[2], read[1]);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTitleFillingItsMetadataBlockExactlyIsReadWhole() throws Exception {
        // "StreamTitle='" + 33 characters + "';" makes 48 bytes: three 16-byte units with no padding.
        StationServer server = StationServer.start(8003,
                TestSupport.dataWith("title.txt", "Daft Punk - Harder Better Faster!"), false);
        try {
            String[] read = read("http://localhost:8003/house/stream");
            assertEquals("Daft Punk", read[0]);
            assertEquals("Harder Better Faster!", read[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamWithoutAMetadataIntervalIsClosed() throws Exception {
        final IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL("http://localhost:8003/live"));
        try (ServerSocket station = new ServerSocket(8003)) {
            // refreshMeta blocks on the network, so it runs on its own thread while this thread
            // acts as the server. Its exceptions are ignored, and only isError is checked.
            new Thread(() -> { try { meta.refreshMeta(); } catch (Exception e) { } }).start();
            // The first connection is taken to be the status page request and is answered 404,
            // which sends the client on to the stream itself.
            try (Socket statusPage = station.accept()) {
                statusPage.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            }
            try (Socket stream = station.accept()) {
                // The stream is answered 200 with no metadata interval header, followed by 6000
                // zero characters.
                stream.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + new String(new char[6000])).getBytes());
                // The five-second timeout makes a client that never closes the socket fail the
                // test with an exception instead of hanging it.
                stream.setSoTimeout(5000);
                InputStream fromApp = stream.getInputStream();
                // Reads the request, then the end of the stream once the app closes it.
                while (fromApp.read() != -1) { }
            }
        }
        assertTrue(meta.isError());
    }

    @Test
    public void parseMetadataTakesTheStreamTitleAlone() {
        // Only StreamTitle is kept. Apostrophes inside the title survive, and a missing final ';'
        // still parses.
        assertEquals("A - B", IcyStreamMeta.parseMetadata("StreamTitle='A - B';StreamUrl='http://x.example/';").get("StreamTitle"));
        assertTrue(IcyStreamMeta.parseMetadata("StreamUrl='http://x.example/';").isEmpty());
        assertEquals("Guns N' Roses - Don't Cry", IcyStreamMeta.parseMetadata("StreamTitle='Guns N' Roses - Don't Cry';").get("StreamTitle"));
        assertEquals("A - B", IcyStreamMeta.parseMetadata("StreamTitle='A - B'").get("StreamTitle"));
    }
}
