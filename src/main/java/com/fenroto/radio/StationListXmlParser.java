/*
 * Reads a station feed with an XML pull parser: a root channel element holding item elements, each
 * with title, link, image and codec children. readFeed walks the children of channel and readItem
 * walks each item's children. skip steps over any unknown element with all its contents, so the
 * walk stays at the right depth. The result is a list of immutable Item values in feed order.
 */
package com.fenroto.radio;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StationListXmlParser {
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Closes the stream on every path. nextTag moves past the prolog to the root element, which
     * readFeed requires to be channel, else XmlPullParserException.
     */
    public List<Item> parse (InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readFeed(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Raw List, passed back as List<Item>; only Item objects are added. The loop stops at
     * channel's END_TAG because each child is consumed through its own END_TAG.
     */
    private List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException{
        List items = new ArrayList ();
        parser.require(XmlPullParser.START_TAG, ns, "channel");
        while (parser.next() != XmlPullParser.END_TAG){
            if (parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")){
                items.add(readItem (parser));
            } else {
                skip (parser);
            }
        }
        return items;
    }


    /**
     * One station entry; its fields are public and final and are set only by readItem.
     */
    public static class Item {
        public final String title;
        public final String link;
        public final String image;
        public final String codec;

        private Item (String title, String link, String image, String codec){
            this.title = title;
            this.link = link;
            this.image = image;
            this.codec = codec;
        }
    }

    private Item readItem (XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require (XmlPullParser.START_TAG, ns, "item");
        // Defaults: title and link stay null if missing, image is "" and codec is "mp3". A
        // repeated child overwrites the earlier value.
        String title = null;
        String link = null;
        String image = "";
        String codec = "mp3";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = read (parser, "title");
            } else if (name.equals("link")) {
                link = read (parser, "link");
            } else if (name.equals("image")) {
                image = read (parser, "image");
            } else if (name.equals("codec")) {
                codec = read (parser, "codec");
            } else {
                skip (parser);
            }
        }
        return new Item(title,link, image, codec);
    }

    private String read (XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String result = readText (parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return result;
    }

    /**
     * Returns "" for an empty element such as <image/>, where next() already gives the END_TAG.
     * After text, nextTag moves onto the END_TAG that read then checks.
     */
    private String readText (XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT){
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and its subtree by counting depth. For <a><b/></a> the count
     * goes 1, then 2 at b, 1 at /b and 0 at /a. The parser is left on a's END_TAG, so the caller's
     * next() reaches the following sibling.
     */
    private void skip (XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG){
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0){
            switch (parser.next()){
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
