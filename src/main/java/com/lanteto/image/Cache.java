/*
 * Shows images in list rows without reloading them each time. The public loadBitmap overloads
 * choose the source by whether a ContentResolver is passed, and the private one checks the shared
 * LruCache. On a miss, a BitmapLoader task reads the bytes and decode shrinks them by a power of
 * two; the result is then cached and shown. The key set as the ImageView's tag at request time is
 * compared again when the task finishes.
 */
package com.lanteto.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Memory cache of decoded images, keyed by their URL or contact URI. Images are loaded off the
 * main thread, scaled down to about width x height, and put into the ImageView only while it is
 * still tagged with the same key, so a recycled row never shows another item's image.
 */
public class Cache {
	private LruCache<String, Bitmap> mMemoryCache;
	private int mWidth;
	private int mHeight;

	/**
	 * cacheBytes is a budget in bytes because sizeOf counts each bitmap's byte count; width and
	 * height are the size decode keeps an image at or above.
	 */
	public Cache(int cacheBytes, int width, int height) {
		mWidth = width;
		mHeight = height;
		mMemoryCache = new LruCache<String, Bitmap>(cacheBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Loads a template icon from its URL.
	 */
	public void loadBitmap(Context context, String url, ImageView imageView, boolean isScrolling) {
		loadBitmap(url, imageView, null, isScrolling);
	}

	/**
	 * Loads a contact's photo through ContactsContract.
	 */
	public void loadBitmap(Context context, String contactUri, ImageView imageView, ContentResolver resolver, boolean isScrolling) {
		loadBitmap(contactUri, imageView, resolver, isScrolling);
	}

	/**
	 * A cached image is shown at once. Otherwise nothing is loaded while the list flings; the
	 * caller rebinds its rows when the fling ends.
	 */
	private void loadBitmap(String key, ImageView imageView, ContentResolver resolver, boolean isScrolling) {
		// Tagging comes before the cache lookup, so a task started earlier for this view finds a
		// different tag and leaves the view alone.
		imageView.setTag(key);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (!isScrolling) {
			new BitmapLoader(key, imageView, resolver).execute();
		}
	}

	private class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {
		private String key;
		private ImageView imageView;
		private ContentResolver resolver;

		BitmapLoader(String key, ImageView imageView, ContentResolver resolver) {
			this.key = key;
			this.imageView = imageView;
			this.resolver = resolver;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			InputStream input = null;
			try {
				// A resolver marks a contact photo, so the key is parsed as a contact URI; without
				// one the key is opened as a URL.
				if (resolver != null) {
					input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, Uri.parse(key));
				} else {
					input = new URL(key).openStream();
				}
				// The contact photo call gives null when the contact has no photo, and the view
				// then keeps whatever it showed before.
				if (input == null) {
					return null;
				}
				Bitmap bitmap = decode(readAll(input));
				// Only successful decodes are cached, so a failed load is tried again on the next
				// request for that key.
				if (bitmap != null) {
					mMemoryCache.put(key, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				Log.e("Cache", "Unable to load " + key, e);
				return null;
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && key.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		// Doubles the sample size while the next halving would still be at least the target both
		// ways; a 1000x800 image with a 200x150 target stops at 4, giving 250x200.
		while (options.outWidth / (sampleSize * 2) >= mWidth && options.outHeight / (sampleSize * 2) >= mHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
