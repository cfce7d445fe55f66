package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.peldelin.u153950p285484.plugin.PluginInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host app's part: loads the plug-in class through PluginInterface, hands it a loader and
 * the application package, and starts the activity it names with the data XML.
 */
class Host {

    final PluginInterface plugin;
    final Intent intent;
    final Activity activity;
    final GridView grid;
    private final PausedExecutorService downloads = new PausedExecutorService();

    Host(String xml) throws Exception {
        // AsyncTask work is queued on this paused executor, so it waits until finishDownloads runs
        // it.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        // Loaded by name and used only through PluginInterface, as the host app does.
        plugin = (PluginInterface) Class.forName("com.peldelin.u153950p285484.embedded.ImagesPlugin.ImagesPlugin")
                .getDeclaredConstructor().newInstance();
        // This loader always answers 0.
        plugin.SetPluginLoader((activity, name, packageName, dexPathName, dexPathJar) -> 0);
        plugin.SetApplicationPackage("com.peldelin.u153950p285484");
        intent = new Intent().setClassName("com.peldelin.u153950p285484", plugin.getPluginMainActivityName())
                .putExtra("data", xml);
        activity = Robolectric.buildActivity(Class.forName(plugin.getPluginMainActivityName()).asSubclass(Activity.class), intent)
                .setup().get();
        // The grid is the only view given to setContentView.
        grid = (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the grid's adapter, which comes after the feed is read. */
    void showGrid() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; the feed runs on a real thread, and its
        // runOnUiThread post only runs when the main looper is idled.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void finishDownloads() throws InterruptedException {
        // The downloads are queued by the adapter, so the grid must have one first.
        showGrid();
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
