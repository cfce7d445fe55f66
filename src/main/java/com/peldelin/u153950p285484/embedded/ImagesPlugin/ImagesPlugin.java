/*
 * Reads the data XML from the intent, titles the activity from it and shows its image items in a
 * grid whose column count fits the screen. An MD5 digest of the XML is compared with the one saved
 * in the cache folder. On a match, the saved item list is read back and shown at once, with no
 * network. Otherwise a background thread puts the feed's items after the data's own items and
 * hands the list back to the UI thread. Either way, showItems gives the adapter the cache folder
 * and the digest.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;

import com.peldelin.u153950p285484.plugin.PluginInterface;
import com.peldelin.u153950p285484.plugin.PluginLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The plug-in's main activity: shows the images of its "data" XML, and of the image feed that the
 * data names, in a grid, and keeps them in a cache folder for the next start.
 */
public class ImagesPlugin extends Activity implements PluginInterface {

    private PluginLoader loader = null;
    private String applicationPackage = "";
    private GridView grid;
    private File cacheFolder;
    private String md5 = "";

    public String getPluginMainActivityName() {
        return ImagesPlugin.class.getName();
    }

    public void SetPluginLoader(PluginLoader loader) {
        this.loader = loader;
    }

    public void SetApplicationPackage(String name) {
        this.applicationPackage = name;
    }

    /**
     * Needed for the cast of the deserialized object to a list of ImageItem, which the compiler
     * can't check.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String xml = getIntent().getStringExtra("data");
        final EntityParser parser = new EntityParser(xml);
        parser.parse();
        setTitle(parser.getTitle());

        this.grid = new GridView(this);
        this.grid.setColumnWidth(75);
        this.grid.setNumColumns(GridView.AUTO_FIT);
        setContentView(this.grid);

        this.cacheFolder = new File(getCacheDir(), "images");
        this.cacheFolder.mkdirs();
        try {
            // Signum 1 keeps the number positive and %032x pads it with zeros, so the 16-byte
            // digest always gives 32 hex digits, even when its first byte is 0x0a.
            this.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(xml.getBytes())));
        } catch (Exception e) {
            Log.w("IMAGES PLUGIN MD5", e);
        }

        // The same data as last time: its items, with the paths of their files, are in cache.data
        ArrayList<ImageItem> cached = null;
        // A missing cache.md5 reads as an empty string, so a first start with a computed digest
        // never matches.
        if (this.md5.equals(readFileToString(this.cacheFolder + "/cache.md5"))) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(this.cacheFolder + "/cache.data"));
                cached = (ArrayList<ImageItem>) ois.readObject();
                ois.close();
            } catch (Exception e) {
                Log.w("IMAGES PLUGIN CACHE DATA", e);
            }
        }
        // Returning here skips the thread, so a repeat start with the same XML makes no requests.
        if (cached != null) {
            showItems(cached);
            return;
        }

        // The feed is read off the UI thread, where Android allows no network
        new Thread() {
            @Override
            public void run() {
                final ArrayList<ImageItem> items = parser.getItems();
                // An empty feed URL means the data names no feed. Feed items are added after the
                // data's items, so they take the last cells.
                if (parser.getFeedUrl().length() > 0) {
                    items.addAll(new FeedParser(parser.getFeedUrl()).parseFeed());
                }
                // setAdapter touches views, so it has to run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showItems(items);
                    }
                });
            }
        }.start();
    }

    private void showItems(ArrayList<ImageItem> items) {
        ImagesAdapter adapter = new ImagesAdapter(this, items);
        adapter.setCachePath(this.cacheFolder.getPath(), this.md5);
        this.grid.setAdapter(adapter);
    }

    /**
     * Any failure, a missing file included, gives an empty string. The bytes are decoded with the
     * default charset.
     */
    private String readFileToString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
