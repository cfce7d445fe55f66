/*
 * Reads an XML string whose root element is data into a feed URL (the rssimg text), a title and a
 * list of ImageItem objects, one per img element filled from its own title, description and url
 * children. The constructor only stores the string, so parse must run before the getters return
 * anything but their empty defaults. The android.sax callbacks share the item field: an img start
 * creates it, the child text listeners fill it, and the img end appends it to items and clears it.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class EntityParser {

    /**
     * Filled in document order and never cleared, so calling parse twice appends the same items a
     * second time.
     */
    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    private String xml = "";
    private String feed = "";
    private String title = "";
    private ImageItem item = null;

    EntityParser(String xml) {
        this.xml = xml;
    }

    public String getFeedUrl() {
        return feed;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ImageItem> getItems() {
        return items;
    }

    public void parse() {
        // Initialize variables
        RootElement root = new RootElement("data");
        // This local shadows the title field, which is why every listener writes through
        // EntityParser.this.
        Element title = root.getChild("title");
        Element rssimg = root.getChild("rssimg");
        Element img = root.getChild("img");

        root.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
            }
        });

        // Create a listener for the title
        title.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Fires only for data/title, because android.sax matches by path; a title inside
                // an img element goes to the item listener below instead.
                EntityParser.this.title = body;
            }
        });

        // Create a listener for the rssimg
        rssimg.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                EntityParser.this.feed = body;
            }
        });

        // Create a listener for the img item
        img.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                EntityParser.this.item = new ImageItem();
            }
        });
        img.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The item is appended even when none of its children were present, keeping the
                // empty-string defaults of ImageItem.
                EntityParser.this.items.add(EntityParser.this.item);
                EntityParser.this.item = null;
            }
        });
        img.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Under data/img the start listener has already created the item before any child
                // text arrives, so this check only guards text with no open item.
                if (EntityParser.this.item != null) {
                    EntityParser.this.item.setTitle(body);
                }
            }
        });
        img.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (EntityParser.this.item != null) {
                    EntityParser.this.item.setDescription(body);
                }
            }
        });
        img.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (EntityParser.this.item != null) {
                    EntityParser.this.item.setUrl(body);
                }
            }
        });

        // Any parse failure is swallowed, so the getters keep whatever was set before the failure,
        // or their empty defaults.
        try {
            // Parse the data passed as a parameter
            Xml.parse(new ByteArrayInputStream(xml.getBytes()), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
        }

    }

}
