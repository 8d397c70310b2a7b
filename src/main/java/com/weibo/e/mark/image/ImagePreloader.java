package com.weibo.e.mark.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the pictures of the cards into the disc cache ahead of display and keeps the traffic counts:
 * the API calls and their traffic (kept by the callers) and the pictures' bytes, saved to MarkDao's
 * statistics as type 1 (served from the cache), 4 (fetched over the mobile network) or 5 (over Wi-Fi).
 */
public final class ImagePreloader {
    /**
     * There is one instance per process. It is built from the application context so that it holds
     * no Activity.
     */
    private static ImagePreloader instance;

    public final Context context;
    public int apiCallCount = 0;
    public int wifiApiTraffic = 0;
    public int cellApiTraffic = 0;
    /**
     * Urls in flight. Each one leaves on complete, fail or cancel, so a failed url can be tried
     * again later.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * The preload only fills the disc cache and takes no memory-cache room from rows on screen.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).build();

    private ImagePreloader(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized ImagePreloader getInstance(Context context) {
        if (instance == null) {
            instance = new ImagePreloader(context.getApplicationContext());
        }
        return instance;
    }

    public void preload(final ImageLoader loader, final String url) {
        // A null or empty url is skipped and nothing is counted.
        if (url == null || url.length() == 0) {
            return;
        }
        File cached = loader.getDiskCache().get(url);
        if (cached != null && cached.exists()) {
            // A cache hit is counted as type 1 with the file's size on every call, so repeated
            // preloads of one url count again.
            MarkDao.getInstance(context).insertStaticData(1, new BigDecimal(cached.length()));
            return;
        }
        if (!loading.add(url)) {
            return; // already on its way: counted when it arrives
        }
        // A target of its own: the loader keys a view-less target by its url, so the row's load of the same
        // url would cancel this one (or this one the row's) when the first of them completes.
        NonViewAware target = new NonViewAware(url, new ImageSize(0, 0), ViewScaleType.CROP) {
            @Override
            public int getId() {
                return System.identityHashCode(this);
            }
        };
        loader.displayImage(url, target, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason) {
                loading.remove(uri);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                loading.remove(uri);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                loading.remove(uri);
                // The size comes from the disc-cache file, not the bitmap. If no file was written,
                // nothing is counted.
                File file = loader.getDiskCache().get(uri);
                if (file == null || !file.exists()) {
                    return;
                }
                // When the network is neither Wi-Fi nor mobile by completion time, the bytes go
                // uncounted.
                if (MarkUtils.isWifi(context)) {
                    MarkDao.getInstance(context).insertStaticData(5, new BigDecimal(file.length()));
                } else if (MarkUtils.isMobile(context)) {
                    MarkDao.getInstance(context).insertStaticData(4, new BigDecimal(file.length()));
                }
            }
        });
    }
}
