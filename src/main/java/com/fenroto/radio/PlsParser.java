/*
 * Downloads a playlist and runs one regular expression over each trimmed line, collecting every
 * captured URL in reading order. Each getUrls call fetches the playlist again and returns a new
 * list.
 */
package com.fenroto.radio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a playlist and lists the stream URLs in it, in order: .pls FileN= entries, .xspf
 * locations and the plain URL lines of .m3u, .m3u8 and .txt lists. An unreachable playlist gives
 * an empty list.
 */
public class PlsParser {
    private static final Pattern STREAM_URL = Pattern.compile("(?:^File\\d+=|^|<location>)\\s*(https?://[^<\\s]+)");
    private final String playlistUrl;

    public PlsParser(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(playlistUrl).openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = STREAM_URL.matcher(line.trim());
                while (m.find()) urls.add(m.group(1));
            }
            reader.close();
        } catch (Exception e) {
            Log.w("PlsParser", "Playlist " + playlistUrl + ": " + e.getMessage());
        }
        return urls;
    }
}
