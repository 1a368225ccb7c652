/*
 * Loads a bitmap for an ImageView off the UI thread, sharing one static cache of decoded bitmaps
 * keyed by URL string across all instances. tryLoadFromCache answers synchronously from that
 * cache; on a miss, doInBackground decodes a placeholder for a null URL or downloads and decodes
 * the URL, and onPostExecute shows the result on the UI thread. A per-URL lock makes concurrent
 * tasks for one URL download it once.
 */
package com.zalvora.notificationclient;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class LoadImage extends AsyncTask<Object, Void, Bitmap> {
    private ImageView imv;
    private Resources resources;
    private URL imageLocation;

    /**
     * Decoded bitmaps by URL string; entries are added only after a successful decode, and nothing
     * here removes them.
     */
    private static HashMap<String,Bitmap> cache  = new HashMap<String,Bitmap>();
    private static ArrayList<String> cache_list = new ArrayList<String>();
    /**
     * One monitor per URL, created lazily under cache_locks_lock so every task for the same URL
     * gets the same object.
     */
    private static HashMap<String, Object> cache_locks = new HashMap<String, Object>();
    private static final Object cache_locks_lock = new Object();

    public LoadImage( Resources resources, ImageView imv, URL imageLocation) {
        this.imv = imv;
        this.resources = resources;
        this.imageLocation = imageLocation;
        Log.d("NotificationClient", "Image Tag(1): " + imv);
        Log.d("NotificationClient", "Image Tag: " + imv.getTag());
    }

    /**
     * True only on a cache hit, after setting the bitmap and making the view visible; a null URL
     * or view, or a miss, returns false and leaves the view untouched.
     */
    public static boolean tryLoadFromCache( Resources resources, ImageView imv, URL imageLocation ) {
        boolean ret = false;
        if ( imageLocation != null && imv != null ) {
            final String url = imageLocation.toString();
            synchronized( cache ) {
                if (cache.containsKey(url)) {
                    Log.i("LoadImage", "(1)Pulling " + url + " from cache");
                    imv.setImageBitmap(cache.get(url));
                    imv.setVisibility(View.VISIBLE);
                    ret = true;
                }
            }
        }
        return ret;
    }
    protected Bitmap doInBackground(Object... args) {
        Bitmap bitmap = null;
        try {
            if (imageLocation == null) {
                bitmap = BitmapFactory.decodeResource( resources, R.drawable.placeholder );
            } else {
                String url = imageLocation.toString();
                Object lock;
                synchronized( cache_locks_lock ) {
                    if (!cache_locks.containsKey(url)) {
                        cache_locks.put(url, new Object());
                    }
                    lock = cache_locks.get(url);
                }
                // Holding the per-URL lock through the download makes a second task for the same
                // URL wait, then find the bitmap in the cache instead of fetching it again.
                synchronized( lock )
                {
                    /*
                     * URL already downloaded and is in the cache?
                     */
                    synchronized (cache) {
                        if (cache.containsKey(url)) {
                            Log.i("LoadImage", "Pulling " + url + " from cache");
                            bitmap = cache.get(url);
                        }
                    }
                    if (bitmap == null) {
                        Log.i("LoadImage", "Loading " + url);
                        InputStream in = imageLocation.openConnection().getInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // A null decode is not cached, so a later request for the same URL tries
                        // the download again.
                        if (bitmap != null) {
                            Log.i("LoadImage", "Done loading " + url);
                            synchronized( cache ) {
                                cache.put(url, bitmap);
                            }
                            synchronized( cache_list ) {
                                cache_list.add(url);
                            }
                        } else {
                            Log.e("LoadImage", "Error loading " + url);
                        }
                        Log.i("LoadImage", "Cache is " + cache_list.size() + " entries long");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure returns whatever bitmap was set so far, usually null, so onPostExecute
            // leaves the view as it was.
            Log.d("NotificationClient", "Error decoding bitmap stream: "+e.toString());
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        if (result != null && imv != null)
        {
            imv.setImageBitmap(result);
            imv.setVisibility(View.VISIBLE);
        }
    }
}
