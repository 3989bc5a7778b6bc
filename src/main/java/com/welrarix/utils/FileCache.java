/*
 * Keeps downloaded images as files in an images folder under the app's cache directory.
 */
package com.welrarix.utils;

import android.content.Context;

import java.io.File;

/**
 * 图片的文件缓存，下载的图片保存在应用缓存目录下
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** 图片地址对应的缓存文件 */
	public File getFile(String url) {
		// The file name is the address's hashCode, so two addresses with the same hash share one
		// file; a hash of -42 gives the name "-42".
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** 删除所有缓存的图片 */
	public void clearCache() {
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
