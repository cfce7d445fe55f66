/*
 * Drives the plug-in through Host against a LocalServer that serves two PNGs and a one-item feed.
 * The tests check the title, one cell per data and feed item, placeholders before downloads
 * finish, and 71-pixel square thumbnails after. They check cache files named by the MD5 of each
 * image URL, no new requests on a repeat start, and pruning of other data's files. Host pauses the
 * AsyncTask executor, so downloads run only when finishDownloads releases them.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peldelin.u153950p285484.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImagesPluginTest {

    private final LocalServer server = new LocalServer();

    public ImagesPluginTest() throws Exception {
        // A 300x200 and a 90x160 image, so the square thumbnail check covers both a wide and a
        // tall source.
        server.files.put("/wide.png", png(300, 200));
        server.files.put("/tall.png", png(90, 160));
        server.files.put("/feed.xml", ("<rss version=\"2.0\"><channel><title>Feed</title><item><title>From the feed</title>"
                + "<enclosure url=\"" + server.url("/tall.png") + "\" type=\"image/png\"/></item></channel></rss>").getBytes());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theHostStartsTheActivityThePluginNames() throws Exception {
        Host host = new Host(data("Named", "/wide.png"));

        assertEquals(host.plugin.getPluginMainActivityName(), host.activity.getClass().getName());
        // Resolves only if the manifest declares the activity the plug-in names.
        assertNotNull(host.activity.getPackageManager().resolveActivity(host.intent, 0));
    }

    @Test
    public void theGridShowsTheTitleAndACellForEachItemAndFeedItem() throws Exception {
        Host host = new Host(withFeed(data("Holidays", "/wide.png", "/missing.png")));
        host.showGrid();

        assertEquals("Holidays", host.activity.getTitle().toString());
        // Two data items plus the feed's one item. Downloads are still paused, so all three cells
        // show the placeholder.
        assertEquals(3, host.grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertPlaceholder((ImageView) host.grid.getChildAt(i));
        }
    }

    @Test
    public void downloadedImagesAreCachedAndShownAsSquareThumbnails() throws Exception {
        // Four items, in this order: wide (cell 0), missing and empty URL (cells 1 and 2), then
        // the feed's tall image (cell 3). The 404 and the empty URL leave no cache file and keep
        // the placeholder.
        Host host = new Host(withFeed(data("Holidays", "/wide.png", "/missing.png", "")));
        host.finishDownloads();

        File cache = new File(host.activity.getCacheDir(), "images");
        // The cached file holds the served bytes unchanged, named by the MD5 of its URL.
        assertArrayEquals(server.files.get("/wide.png"), Files.readAllBytes(new File(cache, md5(server.url("/wide.png"))).toPath()));
        assertTrue(new File(cache, md5(server.url("/tall.png"))).exists());
        assertFalse(new File(cache, md5(server.url("/missing.png"))).exists());
        assertThumbnail((ImageView) host.grid.getChildAt(0));
        assertPlaceholder((ImageView) host.grid.getChildAt(1));
        assertPlaceholder((ImageView) host.grid.getChildAt(2));
        assertThumbnail((ImageView) host.grid.getChildAt(3));
    }

    @Test
    public void downloadsStartOnlyOnceTheCacheFolderIsKnown() throws Exception {
        // Runs tasks inline, so a file that exists after setCachePath proves it started the
        // download.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        cache.mkdirs();
        ImageItem item = new ImageItem();
        item.setUrl(server.url("/wide.png"));

        new ImagesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(item))).setCachePath(cache.getPath(), "");

        assertTrue(new File(cache, md5(server.url("/wide.png"))).exists());
    }

    @Test
    public void aSecondStartReusesTheCacheAndOtherDataPrunesIt() throws Exception {
        new Host(data("Holidays", "/wide.png", "/tall.png")).finishDownloads();
        int requests = server.requests.size();

        // Identical XML gives the same digest, so the request count must not grow, and the
        // thumbnail comes from the cache.
        Host again = new Host(data("Holidays", "/wide.png", "/tall.png"));
        again.finishDownloads();
        assertEquals(requests, server.requests.size());
        assertThumbnail((ImageView) again.grid.getChildAt(1));

        // Different data leaves only its own image and the two cache files; the wide image's file
        // is removed.
        Host other = new Host(data("Other", "/tall.png"));
        other.finishDownloads();
        File cache = new File(other.activity.getCacheDir(), "images");
        assertEquals(new HashSet<>(Arrays.asList("cache.data", "cache.md5", md5(server.url("/tall.png")))),
                new HashSet<>(Arrays.asList(cache.list())));
    }

    private String data(String title, String... paths) {
        StringBuilder xml = new StringBuilder("<data><title>" + title + "</title>");
        for (String path : paths) {
            // The path is both the title and the URL; an empty path gives an empty url element.
            xml.append("<img><title>").append(path).append("</title><url>").append(path.isEmpty() ? "" : server.url(path)).append("</url></img>");
        }
        return xml.append("</data>").toString();
    }

    private String withFeed(String data) {
        // Puts the rssimg element just before the closing data tag.
        return data.replace("</data>", "<rssimg>" + server.url("/feed.xml") + "</rssimg></data>");
    }

    private static void assertThumbnail(ImageView cell) {
        assertEquals("loaded", cell.getTag());
        assertEquals(71, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
        assertEquals(71, ((BitmapDrawable) cell.getDrawable()).getBitmap().getHeight());
    }

    private static void assertPlaceholder(ImageView cell) {
        // Identifies the placeholder by the resource it was created from.
        assertEquals(R.drawable.no_image, shadowOf(cell.getDrawable()).getCreatedFromResId());
    }

    private static String md5(String text) throws Exception {
        // The same formula the plug-in uses, so the names match the cache files.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
