package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an RSS 2.0 image feed: each item gives an ImageItem with its title, description
 * and the address of its image, from the enclosure or else from Media RSS content.
 */
public class FeedHandler extends DefaultHandler {

    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    private ImageItem item = null;
    private StringBuilder text = new StringBuilder();

    public ArrayList<ImageItem> getItems() {
        return items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Text is reset at every element start, so a title or description keeps only the
        // characters after its last child tag.
        text.setLength(0);
        if (localName.equals("item")) {
            item = new ImageItem();
        } else if (item != null && attributes.getValue("url") != null) {
            // The enclosure wins over media:content, whichever comes first.
            if (localName.equals("enclosure") || (localName.equals("content") && item.getUrl().length() == 0)) {
                item.setUrl(attributes.getValue("url"));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // One text may arrive in several chunks, so they are appended, not assigned.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Titles and descriptions outside an item, such as the channel's, are ignored.
        if (item == null) {
            return;
        }
        if (localName.equals("item")) {
            items.add(item);
            // Cleared so that elements after this item are not added to it.
            item = null;
        } else if (localName.equals("title")) {
            item.setTitle(text.toString().trim());
        } else if (localName.equals("description")) {
            item.setDescription(text.toString().trim());
        }
    }
}
