/*
 * Returns an image at once while a soft reference in the map still holds it. Otherwise it returns
 * null and starts a thread that downloads and decodes the image, then caches it and passes it to
 * the callback on the main thread.
 */
package com.welrarix.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载图片：已缓存的直接返回，否则在后台线程下载，完成后在主线程交给回调
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public Drawable loadDrawable(final String imageUrl, final CallbackImpl callback) {
		SoftReference<Drawable> reference = imageCache.get(imageUrl);
		// The garbage collector may have cleared a soft reference, so the map entry alone is not
		// enough.
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Drawable drawable = Drawable.createFromStream(in, "src");
					in.close();
					// When the stream cannot be decoded, nothing is cached and the callback is
					// never called.
					if (drawable == null) {
						return;
					}
					handler.post(new Runnable() {
						public void run() {
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							callback.imageLoaded(drawable);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Null tells the caller the image may arrive later through the callback. Each uncached
		// call starts its own thread, even for an address already being fetched.
		return null;
	}
}
