/*
 * Holds one ImageView and sets the drawable passed to imageLoaded on it, which must happen on the
 * main thread, as AsyncImageLoader does.
 */
package com.welrarix.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片加载完成的回调，把图片设置到对应的ImageView
 */
public class CallbackImpl {
	private ImageView imageView;

	public CallbackImpl(ImageView imageView) {
		this.imageView = imageView;
	}

	public void imageLoaded(Drawable imageDrawable) {
		imageView.setImageDrawable(imageDrawable);
	}
}
