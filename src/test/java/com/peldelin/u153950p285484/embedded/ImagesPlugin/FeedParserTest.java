/*
 * Serves RSS feeds from a LocalServer and checks that FeedParser gives one ImageItem per item. The
 * image address comes from the enclosure or from media:content. A feed that can't be fetched gives
 * an empty list.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * Each test gets its own server on a free port, and the After method stops it.
     */
    private final LocalServer server = new LocalServer();

    /**
     * Declared because the LocalServer field initializer can throw IOException.
     */
    public FeedParserTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachFeedItemGivesAnImageItem() {
        // The channel's own description lies outside any item, so it must not make an item. The
        // CDATA description holds markup that the test expects stripped. The second item has only
        // media:content, which FeedHandler sees under the local name "content" because the parser
        // is namespace-aware.
        server.files.put("/feed.xml", ("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Channel</title><description>Not an item</description>"
                + "<item><title>Harbour</title><description><![CDATA[<p>Boats at <b>noon</b></p>]]></description>"
                + "<enclosure url=\"http://127.0.0.1/harbour.png\" type=\"image/png\"/></item>"
                + "<item><title>Forest</title><description>Tall trees</description>"
                + "<media:content url=\"http://127.0.0.1/forest.png\" medium=\"image\"/></item>"
                + "</channel></rss>").getBytes());

        ArrayList<ImageItem> items = new FeedParser(server.url("/feed.xml")).parseFeed();

        assertEquals(2, items.size());
        assertEquals("Harbour", items.get(0).getTitle(40));
        assertEquals("Boats at noon", items.get(0).getDescription());
        assertEquals("http://127.0.0.1/harbour.png", items.get(0).getUrl());
        assertEquals("Forest", items.get(1).getTitle(40));
        assertEquals("Tall trees", items.get(1).getDescription());
        assertEquals("http://127.0.0.1/forest.png", items.get(1).getUrl());
    }

    @Test
    public void anUnreadableFeedGivesNoItems() {
        // This path isn't in files, so the server answers 404.
        assertTrue(new FeedParser(server.url("/missing.xml")).parseFeed().isEmpty());
    }
}
