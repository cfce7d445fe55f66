/*
 * Parses a data XML with a title, a feed address and two img entries, and checks what EntityParser
 * gives back.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityParserTest {

    @Test
    public void itemsKeepPlainTextAndLongTitlesAreCut() {
        EntityParser parser = new EntityParser("<data><title>Trips</title><rssimg>http://127.0.0.1/feed</rssimg>"
                + "<img><title>&lt;b&gt;Sea&lt;/b&gt; at dawn</title><description>&lt;p&gt;Calm &lt;i&gt;water&lt;/i&gt;&lt;/p&gt;</description><url>http://127.0.0.1/a.png</url></img>"
                + "<img><title>A mountain path that climbs far above the clouds</title><description>Plain</description></img></data>");
        parser.parse();

        assertEquals("Trips", parser.getTitle());
        assertEquals("http://127.0.0.1/feed", parser.getFeedUrl());
        ArrayList<ImageItem> items = parser.getItems();
        assertEquals(2, items.size());
        // The title arrives as escaped markup; the test expects the tags to be gone.
        assertEquals("Sea at dawn", items.get(0).getTitle(40));
        assertEquals("Calm water", items.get(0).getDescription());
        assertEquals("http://127.0.0.1/a.png", items.get(0).getUrl());
        // The second img has no url element, and the test expects an empty string, not null.
        assertEquals("", items.get(1).getUrl());
        // With a limit of 38, the first 35 characters plus "..." make 38. The whole title is 48
        // characters, so a limit of 60 keeps it uncut.
        assertEquals("A mountain path that climbs far abo...", items.get(1).getTitle(38));
        assertEquals("A mountain path that climbs far above the clouds", items.get(1).getTitle(60));
    }
}
