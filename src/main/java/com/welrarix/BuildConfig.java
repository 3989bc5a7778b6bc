package com.welrarix;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
