/*
 * Shows an image in an ImageView by trying a static in-memory map, then the file cache, then a
 * download. Downloads run on a pool of three threads shared by all instances. The bytes are
 * written to the cache file and decoded back from it. The bitmap goes into the memory map before
 * it is posted to the main thread.
 */
package com.welrarix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片下载：先从内存取，再从文件缓存取，最后在后台线程下载
 */
public class ImageDownloader {
	/**
	 * The map is static and unbounded, shared by every instance, and synchronized because pool
	 * threads write to it while the main thread reads.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private FileCache fileCache;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Context context) {
		fileCache = new FileCache(context);
	}

	public void download(final String url, final ImageView imageView) {
		// 记下该视图当前要显示的地址，回收复用的视图换了地址后不再设置旧图
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// Runs on the main thread; a request that finishes after the view was
						// given another address is dropped here.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		File file = fileCache.getFile(url);
		if (file.exists()) {
			// A cached file that fails to decode falls through to a fresh download, which
			// overwrites it.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// Bytes that are not an image decode to null; then nothing is shown or kept in memory,
			// though the file remains.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partly written file, so a failed download leaves nothing behind for the
			// next call.
			file.delete();
			return null;
		}
	}
}
