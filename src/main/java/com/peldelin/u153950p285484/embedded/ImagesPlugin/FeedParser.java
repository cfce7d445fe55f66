/*
 * Downloads an XML feed from a URL and parses it with FeedHandler into a list of ImageItem
 * objects.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FeedParser {

    /**
     * Stays null when the string is malformed or the no-argument constructor is used.
     */
    private URL feedUrl = null;

    FeedParser() {
    }

    FeedParser(String feedUrl) {
        try {
            this.feedUrl = new URL(feedUrl);
        } catch (MalformedURLException e) {
        }
    }

    public ArrayList<ImageItem> parseFeed() {
        // Create the handler
        FeedHandler handler = new FeedHandler();
        // A null URL, network error or parse error is caught, logged, and the handler's items are
        // still returned.
        try (InputStream stream = this.feedUrl.openStream()) {
            // Parse the xml and obtain the data
            Xml.parse(stream, Xml.Encoding.UTF_8, handler);
        } catch (Exception e) {
            Log.w("IMAGE FEED PARSER", e);
        }

        // Return the data
        return handler.getItems();
    }

}
