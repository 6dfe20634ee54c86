/*
 * Tests PlsParser on the four playlist formats, read from local files, and on an unreachable
 * address. Also tests StationListXmlParser's defaults, its skipping of unknown elements and its
 * refusal of a wrong root element.
 */
package com.fenroto.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAndStationListParsersTest {

    /**
     * The playlist is written to a data directory and passed as a file: URI, so URL.openStream
     * reads it without any network access.
     */
    private static List<String> urlsOf(String name, String playlist) throws Exception {
        File dir = TestSupport.dataWith(name, playlist);
        return new PlsParser(new File(dir, name).toURI().toString()).getUrls();
    }

    @Test
    public void playlistsGiveTheirStreamUrlsInOrder() throws Exception {
        // The same two URLs must come out of every format. .pls ignores the Title, Length and
        // count lines, .m3u skips '#' and blank lines, .xspf uses only <location>, and .txt has
        // its CRLF endings trimmed.
        List<String> both = Arrays.asList("http://a.example/live", "http://b.example/live");
        assertEquals(both, urlsOf("x.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://a.example/live\n"
                + "Title1=A\nLength1=-1\nFile2=http://b.example/live\nVersion=2\n"));
        assertEquals(both, urlsOf("x.m3u", "#EXTM3U\n#EXTINF:-1,A\nhttp://a.example/live\n\nhttp://b.example/live\n"));
        assertEquals(both, urlsOf("x.xspf", "<playlist><trackList>\n<track><location>http://a.example/live</location></track>\n"
                + "<track><title>B</title>\n<location>http://b.example/live</location></track>\n</trackList></playlist>"));
        assertEquals(both, urlsOf("x.txt", "http://a.example/live\r\nhttp://b.example/live\r\n"));
    }

    @Test
    public void anUnreachablePlaylistGivesNoUrl() {
        // Port 1 is expected to have no listener, so the connection fails and the result is empty.
        assertTrue(new PlsParser("http://localhost:1/none.pls").getUrls().isEmpty());
    }

    private static List<StationListXmlParser.Item> parse(String xml) throws Exception {
        return new StationListXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void stationsTakeDefaultsAndUnknownElementsAreSkipped() throws Exception {
        // The first item has no codec and an empty <image/>, so it gets "mp3" and "". The second
        // has no <title>, so its title stays null. The nested unknown elements <description><b>
        // and <extra><x> are skipped without losing the fields after them.
        List<StationListXmlParser.Item> items = parse("<channel><description><b>House</b></description>"
                + "<item><title>One</title><extra><x>1</x></extra><link>http://one.example/</link><image/></item>"
                + "<item><link>http://two.example/</link><image>http://two.example/logo.png</image><codec>aac</codec></item>"
                + "</channel>");
        assertEquals(2, items.size());
        assertEquals("One", items.get(0).title);
        assertEquals("http://one.example/", items.get(0).link);
        assertEquals("", items.get(0).image);
        assertEquals("mp3", items.get(0).codec);
        assertEquals(null, items.get(1).title);
        assertEquals("http://two.example/logo.png", items.get(1).image);
        assertEquals("aac", items.get(1).codec);
    }

    /**
     * The root element must be <channel>; an <rss> root makes parse throw XmlPullParserException.
     */
    @Test(expected = XmlPullParserException.class)
    public void aListWhoseRootIsNotChannelIsRefused() throws Exception {
        parse("<rss><item><title>One</title></item></rss>");
    }
}
