/*
 * Supplies square thumbnail ImageViews for a list of ImageItem objects and fills them from images
 * it downloads into a cache folder. Nothing downloads until setCachePath is called: it saves the
 * list and its MD5 to that folder and starts ImageDownloadTask, which prunes stale files,
 * downloads each missing image to a file named by the MD5 of its URL, and records the path on the
 * item while rewriting cache.data. Progress and completion post UPDATE_VIEW to the handler, whose
 * notifyDataSetChanged makes the list call getView again, which decodes each file once and keeps
 * the bitmap by position.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.peldelin.u153950p285484.ErrorLogger.DeviceConfig;
import com.peldelin.u153950p285484.ErrorLogger.ErrorLogger;
import com.peldelin.u153950p285484.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class ImagesAdapter extends BaseAdapter {
    public enum states {

        FREE, BUSY
    };
    private states state = states.FREE;
    private Context context;
    /**
     * Replaced by the caller's list in the constructor; the download task sets paths on these same
     * objects, and getView reads them.
     */
    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    /**
     * Decoded thumbnails keyed by list position; entries are never removed, so a position keeps
     * its first result even if the item's path changes later.
     */
    private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Target thumbnail size in pixels; decodeImageFile derives its sampling and final scale from
     * these, so setImageSize only affects bitmaps not yet decoded.
     */
    private int imageWidth = 75;
    private int imageHeight = 75;
    private String cachePath = "";
    /**
     * Created once with the adapter; an AsyncTask can be executed only once, so a second
     * setCachePath call throws from execute, and the outer catch reports and rethrows it.
     */
    private ImageDownloadTask downloadTask = null;
    private final int UPDATE_VIEW = 0;
    /**
     * Created with the adapter so the Handler binds to the thread building it, normally the UI
     * thread, where notifyDataSetChanged must run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIEW:
                    updateView();
                    break;
            }
        }
    };
    private int progressUpdates = 0;
    private int invoke = 0;

    public ImagesAdapter(Context context, ArrayList<ImageItem> items) {
        super();

        // Initialize variables
        this.context = context;
        this.items = items;

        this.downloadTask = new ImageDownloadTask();
    }

    /**
     * Stores the cache folder and writes cache.md5 and cache.data there; each write fails
     * independently and is only logged. Then the downloading starts, into that folder.
     */
    public void setCachePath(String path, String md5) {
        try {
            this.cachePath = path;
            // Create the file that contains the MD5 and Data
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(new File(path + "/cache.md5")));
                bw.write(md5);
                bw.close();
                Log.d("IMAGES PLUGIN CACHE MD5", "SUCCESS");
            } catch (Exception e) {
                Log.w("IMAGES PLUGIN CACHE MD5", e);
            }
            // Write the Data
            try {
                FileOutputStream fos = new FileOutputStream(path + "/cache.data");
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(this.items);
                    oos.flush();
                    oos.close();
                } finally {
                    fos.close();
                }
                Log.d("IMAGES PLUGIN CACHE DATA", "SUCCESS");
            } catch (Exception e) {
                Log.w("IMAGES PLUGIN CACHE DATA", e);
            }
            // Started only after cachePath is assigned, because doInBackground lists and writes
            // files in that folder.
            this.downloadTask.execute(this.items);
        } catch (Exception ex) {
            // Builds an error record with the time, exception text, device configuration, OS
            // release and SDK level, ANDROID_ID and package name, and hands it to ErrorLogger
            // before failing.
            com.peldelin.u153950p285484.ErrorLogger.Error err = new com.peldelin.u153950p285484.ErrorLogger.Error();
            err.setDate(new Date(System.currentTimeMillis()));
            if (ex.getMessage() != null) {
                err.setDescription("ImagesAdapter.setCachePath() " + ex.toString() + " " + ex.getMessage());
            } else {
                err.setDescription("ImagesAdapter.setCachePath() " + ex.toString());
            }
            err.setDeviceConfiguration(DeviceConfig.get());
            err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
            err.setDeviceUID(android.provider.Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            err.setProjectID(this.context.getPackageName());
            ErrorLogger.newError(this.context, err);
            // The new exception carries no message or cause; the details exist only in the logged
            // record.
            throw new RuntimeException();
        }
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public int getCount() {
        return this.items.size();
    }

    public ImageItem getItem(int index) {
        return items.get(index);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns an ImageView showing either the placeholder or the cached thumbnail for the item's
     * file; any failure after configuring the view still returns the view, showing the
     * placeholder.
     */
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;
        Bitmap image = null;
        try {
            // Initialize Variables
            if (convertView == null) {
                // If it's not possible to reuse a convertView, create a new one
                imageView = new ImageView(this.context);
                // The tag becomes loaded once a bitmap is shown; the shown code only writes it.
                imageView.setTag("");
            } else {
                // Reuse convertView
                imageView = (ImageView) convertView;
            }

            // Configure the image
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.WHITE);
            // Two pixels on each side, which decodeImageFile subtracts from the width when
            // scaling.
            imageView.setPadding(2, 2, 2, 2);
        } catch (Exception ex) {
            com.peldelin.u153950p285484.ErrorLogger.Error err = new com.peldelin.u153950p285484.ErrorLogger.Error();
            err.setDate(new Date(System.currentTimeMillis()));
            if (ex.getMessage() != null) {
                err.setDescription("ImagesAdapter.getView() " + ex.toString() + " " + ex.getMessage());
            } else {
                err.setDescription("ImagesAdapter.getView() " + ex.toString());
            }
            err.setDeviceConfiguration(DeviceConfig.get());
            err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
            err.setDeviceUID(android.provider.Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            err.setProjectID(this.context.getPackageName());
            ErrorLogger.newError(this.context, err);
            throw new RuntimeException();
        }

        try {
            // Set the NO_IMAGE image and the success image if the download thread is working and the image is already downloaded
            imageView.setImageResource(R.drawable.no_image);
            // An empty path means the download task has not registered a file for this item yet.
            if (this.items.get(position).getPath().length() > 0) {
                Integer key = position;
                if (this.bitmaps.containsKey(key)) {
                    image = this.bitmaps.get(key);
                } else {
                    try {
                        image = decodeImageFile(this.items.get(position).getPath());
                        // A null result is stored too, so that position keeps the placeholder on
                        // later calls instead of decoding again.
                        this.bitmaps.put(key, image);
                    } catch (Exception e) {
                        Log.w("IMAGE ADAPTER", e);
                    }
                }
                if (image != null) {
                    imageView.setImageBitmap(image);
                    imageView.setTag("loaded");
                }
            }
        } catch (Exception e) {
        }

        // Return the Image View
        return imageView;
    }

    private void updateView() {
        this.notifyDataSetChanged();
    }

    /**
     * Called from the background task: sets the item's path and rewrites the whole list to
     * cache.data, so the file always holds every registration made so far; a failed write is only
     * logged and the path stays set in memory.
     */
    private void downloadRegistration(int index, String path) {
        this.items.get(index).setPath(path);
        try {
            FileOutputStream fos = new FileOutputStream(this.cachePath + "/cache.data");
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(this.items);
                oos.flush();
                oos.close();
            } finally {
                fos.close();
            }
            Log.d("IMAGES PLUGIN CACHE DATA", "SUCCESS");
        } catch (Exception e) {
            Log.w("IMAGES PLUGIN CACHE DATA", e);
        }
    }

    private void downloadComplete() {
        handler.sendEmptyMessageDelayed(UPDATE_VIEW, 500);
    }

    /**
     * Decodes in two passes, first only the bounds and then the pixels with a power-of-two sample
     * size, then crops the centered square and scales it to the width minus padding; any failure
     * returns null.
     */
    private Bitmap decodeImageFile(String path) {
        try {
            /**
             * Reads the image, then scales it to fit inside the ImageView and
             * then converts it to a square
             */
            Bitmap image = null;

            // Read the image
            File file = new File(path);

            // Decode BOUNDS
            BitmapFactory.Options optBounds = new BitmapFactory.Options();
            optBounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds no bitmap is returned; only outWidth and outHeight are
            // filled, so the file is opened again below for the pixels.
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, optBounds);
            boundsStream.close();

            // Initialize the width and height
            int w = optBounds.outWidth;
            int h = optBounds.outHeight;

            // Resize the image
            int scale = 1;
            // Halves while both halves stay at or above the target: an 800x600 file with a 75x75
            // target goes 400x300, 200x150, 100x75, stopping because 50 is below 75, so scale is 8
            // and w and h end as 100 and 75.
            while (true) {
                if (((w / 2) < this.imageWidth) || ((h / 2) < this.imageHeight)) {
                    break;
                }
                w /= 2;
                h /= 2;
                scale *= 2;
            }

            // Decode IMAGE
            BitmapFactory.Options optSize = new BitmapFactory.Options();
            // w and h now estimate the sampled size, which the crop below relies on.
            optSize.inSampleSize = scale;
            FileInputStream imageStream = new FileInputStream(file);
            image = BitmapFactory.decodeStream(imageStream, null, optSize);
            imageStream.close();

            int l; // Square side
            int x; // Image x position
            int y; // Image y position

            // Create the square
            if (w > h) {
                x = (w - h) / 2;
                y = 0;
                l = h;
            } else {
                x = 0;
                y = (h - w) / 2;
                l = w;
            }
            // Only the width is used; with width 75 the 75-pixel square is scaled by 71/75, giving
            // about 71 pixels inside the 2-pixel padding.
            float scaleSize = (float) (this.imageWidth - 4) / l;

            Matrix matrix = new Matrix();
            // Resize the square
            matrix.postScale(scaleSize, scaleSize);
            return Bitmap.createBitmap(image, x, y, l, l, matrix, true);
        } catch (Exception e) {
            Log.w("IMAGE TRANSFORMATION", e);
            return null;
        }
    }

    /**
     * Receives the adapter's list as params[0] and reads cachePath from the enclosing adapter;
     * each registration goes back through downloadRegistration.
     */
    private class ImageDownloadTask extends AsyncTask<ArrayList<ImageItem>, String, Void> {

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(ArrayList<ImageItem>... params) {

            try {
                // Remove cached files that don't belong to any item
                File cache = new File(cachePath);
                // listFiles returns null when cachePath is not a listable folder; the loop then
                // throws and the outer catch reports it.
                File[] files = cache.listFiles();
                for (int i = 0; i < files.length; i++) {
                    String currentFile = files[i].getName();
                    // The two metadata files are always kept; any other file survives only if its
                    // name equals the MD5 of some item's URL, which is how downloads are named
                    // below.
                    if (!currentFile.equals("cache.md5") && !currentFile.equals("cache.data")) {
                        boolean used = false;
                        for (int j = 0; j < params[0].size(); j++) {
                            String filename = this.md5(params[0].get(j).getUrl());
                            if (currentFile.equals(filename)) {
                                used = true;
                            }
                        }
                        if (!used) {
                            files[i].delete();
                        }
                    }
                }

                // Read all images and check if they are already downloaded
                for (int i = 0; i < params[0].size(); i++) {
                    // Only continue if the task is running
                    if (this.isCancelled()) {
                        // Cancellation is seen only between items, never during a download.
                        break;
                    }

                    // The image must have some url
                    if (params[0].get(i).getUrl().length() != 0) {

                        // Check if the file is already downloaded
                        if (params[0].get(i).getPath().length() > 0) {
                            // Items with an empty URL are skipped entirely. An item whose path
                            // names an existing file is only registered again, rewriting
                            // cache.data without a download and without publishing progress.
                            File file = new File(params[0].get(i).getPath());

                            // If the file is already downloaded, register it now
                            if (file.exists()) {
                                downloadRegistration(i, params[0].get(i).getPath());

                                // Finish this download and continue with the next
                                continue;
                            }
                        }

                        // Download the image
                        try {
                            // The whole response is buffered in memory byte by byte before being
                            // written to cachePath plus the 32-digit hex MD5 of the URL, replacing
                            // any file of that name.
                            URL imageUrl = new URL(params[0].get(i).getUrl());
                            String filename = cachePath + "/" + this.md5(params[0].get(i).getUrl());
                            SystemClock.sleep(10);
                            BufferedInputStream bis = new BufferedInputStream(imageUrl.openConnection().getInputStream());
                            ByteArrayBuffer baf = new ByteArrayBuffer(32);
                            int current = 0;
                            try {
                                while ((current = bis.read()) != -1) {
                                    baf.append((byte) current);
                                }
                            } finally {
                                bis.close();
                            }
                            FileOutputStream fos = new FileOutputStream(new File(filename));
                            try {
                                fos.write(baf.toByteArray());
                            } finally {
                                fos.close();
                            }

                            // Register the image
                            downloadRegistration(i, filename);
                        } catch (Exception e) {
                            // A failed item is only logged and keeps its old path; the loop goes
                            // on and still publishes progress for it.
                            Log.e("IMAGE ADAPTER", "An error has occurred downloading the image: " + params[0].get(i).getUrl() + " " + e);
                        }

                        // Publish progress
                        publishProgress();
                    }
                }

                // Return the result
                return null;
            } catch (Exception ex) {
                // Same report as in setCachePath, but the rethrow happens on the background
                // thread.
                com.peldelin.u153950p285484.ErrorLogger.Error err = new com.peldelin.u153950p285484.ErrorLogger.Error();
                err.setDate(new Date(System.currentTimeMillis()));
                if (ex.getMessage() != null) {
                    err.setDescription("ImagesPlugin.readFileToString() " + ex.toString() + " " + ex.getMessage());
                } else {
                    err.setDescription("ImagesPlugin.readFileToString() " + ex.toString());
                }
                err.setDeviceConfiguration(DeviceConfig.get());
                err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
                err.setDeviceUID(android.provider.Settings.Secure.getString(ImagesAdapter.this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                err.setProjectID(ImagesAdapter.this.context.getPackageName());
                ErrorLogger.newError(ImagesAdapter.this.context, err);
                throw new RuntimeException();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread; the message makes the handler call notifyDataSetChanged, so
            // getView picks up newly set paths.
            progressUpdates++;
            handler.sendEmptyMessage(UPDATE_VIEW);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Final refresh, which also covers items that were only re-registered and never
            // published progress.
            handler.sendEmptyMessage(UPDATE_VIEW);
        }

        /**
         * Method to create a MD5 string
         * @param in Input
         * @return MD5 string
         */
        public String md5(String in) {
            MessageDigest digest;
            String str = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(in.getBytes());
                byte[] a = digest.digest();
                int len = a.length;
                // Each digest byte gives two lowercase hex digits, high nibble first, so the
                // 16-byte MD5 becomes a 32-character name.
                StringBuilder sb = new StringBuilder(len << 1);
                for (int i = 0; i < len; i++) {
                    sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                    sb.append(Character.forDigit(a[i] & 0x0f, 16));
                }
                str = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.w("WebPlugin CREATE MD5", e);
            }
            // Stays null if MD5 is unavailable; the input is hashed as bytes in the platform
            // default charset.
            return str;

        }
    }
}
