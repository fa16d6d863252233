package com.garneren.util;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.util.List;

public class GeneralUtils {

	/**
	 * Joins the items' toString values with commas and no spaces, so [1, 2, 3] becomes "1,2,3". A
	 * null or empty list gives "".
	 */
	public static String getStringsCommaList(List<?> list) {
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(list.get(i));
		}
		return builder.toString();
	}

	/** Focuses the view and asks for the soft keyboard to be shown for it. */
	public static void showKeyboard(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Dims the view to half alpha while pressed. The listener returns false, so click listeners
	 * still fire.
	 */
	public static void setViewFadeOnTouch(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewHelper.setAlpha(v, 0.5f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					ViewHelper.setAlpha(v, 1f);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * A file Uri for a new, not yet created JPEG in the external cache dir, or the internal cache
	 * dir when external storage is unavailable.
	 */
	public static Uri getTempUri(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return Uri.fromFile(new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg"));
	}

	/** Dismisses the dialog if it exists and is showing. */
	public static void safelyDismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
