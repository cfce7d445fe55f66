/*
 * Runs the plug-in the way the host app does, on an XML file passed as -Ddata, and prints a
 * report. The report gives the title, one line per grid cell saying whether it shows a loaded
 * thumbnail or the placeholder, and the files in the image cache. It then renders the window to a
 * PNG.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the host app starts the plug-in with the data XML of the file named by
 * -Ddata, lets the downloads finish, prints what the grid shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void start() throws Exception {
        // Throws if -Ddata isn't set, because the property is read with no default.
        Host host = new Host(new String(Files.readAllBytes(Paths.get(System.getProperty("data")))));
        // Waits for the grid, then runs the queued downloads and lets their results reach the
        // cells.
        host.finishDownloads();

        System.out.println("Title: " + host.activity.getTitle());
        ImagesAdapter adapter = (ImagesAdapter) host.grid.getAdapter();
        for (int i = 0; i < host.grid.getChildCount(); i++) {
            ImageView cell = (ImageView) host.grid.getChildAt(i);
            // A cell tagged "loaded" holds a thumbnail; any other cell still shows the
            // placeholder.
            System.out.println("Cell " + i + " " + adapter.getItem(i).getTitle(40) + ": " + ("loaded".equals(cell.getTag())
                    ? "thumbnail " + cell.getDrawable().getIntrinsicWidth() + "x" + cell.getDrawable().getIntrinsicHeight() : "placeholder"));
        }
        // Lists both the digest-named image files and the cache.data and cache.md5 files.
        for (File file : new File(host.activity.getCacheDir(), "images").listFiles()) {
            System.out.println("Cache: " + file.getName() + " " + file.length() + " bytes");
        }

        View screen = host.activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels. target must exist under the working
        // directory, or the stream fails.
        screen.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screenshot.png");
    }
}
