package com.garneren.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that puts the loaded bitmap into an ImageView. Picasso holds targets weakly, so
 * callers keep a reference (usually as a view tag) until loading finishes.
 */
public class BaseTarget implements Target {

	private ImageView mImageView;

	public BaseTarget(ImageView imageView) {
		mImageView = imageView;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		mImageView.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		if (errorDrawable != null) {
			mImageView.setImageDrawable(errorDrawable);
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		if (placeHolderDrawable != null) {
			mImageView.setImageDrawable(placeHolderDrawable);
		}
	}
}
