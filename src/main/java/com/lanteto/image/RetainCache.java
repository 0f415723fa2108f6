/*
 * getOrCreateRetainableCache builds the single instance on its first call and returns that same
 * object afterwards; it is synchronized so two first calls can't make two instances.
 */
package com.lanteto.image;

/**
 * Holds the image cache for the whole process, so that a new activity instance reuses the
 * bitmaps an earlier one loaded.
 */
public class RetainCache {
	private static RetainCache sRetainCache;
	public Cache mRetainedCache;

	public static synchronized RetainCache getOrCreateRetainableCache() {
		if (sRetainCache == null) {
			sRetainCache = new RetainCache();
		}
		return sRetainCache;
	}
}
