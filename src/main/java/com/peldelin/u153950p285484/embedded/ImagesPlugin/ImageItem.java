/*
 * Serializable record of one image: title and description as plain text, source URL, local file
 * path, download status and attempt count.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import java.io.Serializable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ImageItem implements Serializable {

    /**
     * Items are written to cache.data with ObjectOutputStream, so changing the fields or this
     * value decides whether earlier files can still be deserialized.
     */
    private static final long serialVersionUID = 1L;
    private String title = "";
    private String description = "";
    private String url = "";
    private String path = "";
    private DownloadStatus status = DownloadStatus.EMPTY;
    private int downloadAttempts = 0;
    private boolean canSaveToSD = false;

    public static enum DownloadStatus {
        EMPTY, SUCCESS, PROGRESS, FAILED
    };

    ImageItem() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setTitle(String title) {
        // Jsoup parses the string as HTML and text() keeps only the visible text, so tags are
        // dropped and entities decoded.
        Document doc = Jsoup.parse(title);
        this.title = doc.text();
    }

    /**
     * Above 30, three characters are held back so the text plus the ellipsis fits maxWidth: with
     * maxWidth 40, a 50-character title becomes 37 characters plus ..., 40 in all. At 30 or below
     * there is no allowance, so maxWidth 20 turns a 25-character title into 23 characters.
     */
    public String getTitle(int maxWidth) {
        int length = maxWidth;

        if (length > 30) {
            length -= 3;
        }

        return (this.title.length() > length) ? this.title.substring(0, length) + "..." : this.title;
    }

    public void setDescription(String description) {
        Document doc = Jsoup.parse(description);
        this.description = doc.text();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDownloadStatus(DownloadStatus status) {
        this.status = status;
    }

    public DownloadStatus getDownloadStatus() {
        return this.status;
    }

    public void setDownloadAttempts(int value) {
        this.downloadAttempts = value;
    }

    public int getDownloadAttempts() {
        return this.downloadAttempts;
    }

}
