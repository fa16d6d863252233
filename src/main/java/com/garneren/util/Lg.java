package com.garneren.util;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log so every message uses the same tag.
 */
public class Lg {

	private static final String TAG = "Insync";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
