/*
 * Decodes raw image resources on first request and keeps them in one static map keyed by resource
 * ID, each wrapped in a CacheEntry that records when it was last handed out. getBitmap adds each
 * new image's pixel count (width times height) to cacheBytes and sets needsCleanup. CacheCleaner
 * reads those fields, together with lock and expiredKeys, to evict images once the total reaches
 * maxCacheBytes. Eviction only runs after startCache registers the cleaner with GameView.
 */
package com.rentenix.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 缓存解码后的图片
 * 
 */
public final class BitmapCache {
	/**
	 * Five screens' worth of pixels at the design size, in the same width-times-height unit that
	 * cacheBytes counts.
	 */
	public static final int maxCacheBytes = GameView.getDesignWidth()
			* GameView.getDesignHeight() * 5;
	static int cacheBytes = 0;

	private static Updatable cleaner = new CacheCleaner();

	static boolean started = false;
	static final HashMap cache = new HashMap();
	static final Object lock = new Object();
	static boolean needsCleanup = false;

	static long lastCleanTime = 0;
	static final ArrayList expiredKeys = new ArrayList();

	/**
	 * 获取图片资源
	 * 
	 * @param resId
	 *            图片资源ID
	 * @return 返回图片对象
	 */
	public static final Bitmap getBitmap(int resId) {
		Bitmap bitmap = null;
		// Hits are looked up under the lock. Only a miss decodes under it.
		CacheEntry entry;
		synchronized (lock) {
			entry = (CacheEntry) cache.get(resId);
		}
		if (entry == null) {
			synchronized (lock) {
				entry = (CacheEntry) cache.get(resId);
				if (entry != null) {
					entry.lastUsed = System.currentTimeMillis();
					return entry.bitmap;
				}
				try {
					// On a failed decode, decodeResource throws and the catch below logs it. Null
					// is then returned with nothing cached, so the next call tries the decode
					// again.
					bitmap = decodeResource(resId);
					if (bitmap == null)
						return bitmap;
					long now = System.currentTimeMillis();
					entry = new CacheEntry(bitmap, now);
					cache.put(resId, entry);
					// Keeps the running total from starting below zero before this image's pixels
					// are added.
					if (cacheBytes < 0)
						cacheBytes = 0;
					cacheBytes += bitmap.getWidth() * bitmap.getHeight();
					needsCleanup = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			entry.lastUsed = System.currentTimeMillis();
			bitmap = entry.bitmap;
		}
		return bitmap;
	}

	/**
	 * 开始对图片资源进行缓存
	 */
	public final static void startCache() {
		BitmapCache.started = true;
		GameView.getInstance().addTicker(BitmapCache.cleaner);
	}

	private static Bitmap decodeResource(int resId) throws IOException {
		Bitmap b = null;
		InputStream in = null;
		try {
			in = GameActivity.getInstance().getResources().openRawResource(resId);
			b = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (b == null) {
			GameView.getInstance().showMessage("图片加载失败,请清除部分后台运行的程序");
			throw new IOException("load image fail, id: " + resId);
		}
		return b;
	}
}
