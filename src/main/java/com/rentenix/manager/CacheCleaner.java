/*
 * Runs as a GameView ticker that checks the pixel total in BitmapCache at most every 15 seconds,
 * or right after a new image is cached. Once the total reaches maxCacheBytes, it evicts and
 * recycles every image not requested for over 10 seconds.
 */
package com.rentenix.manager;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 内部使用，清理缓存bitmap
 * 
 */
final class CacheCleaner implements Updatable {

	@Override
	public final void tick(long timestamp) {
		if (BitmapCache.started == false)
			return;
		if (!(BitmapCache.needsCleanup || timestamp
				- BitmapCache.lastCleanTime > 15000))
			return;
		// The time and flag are reset even when the cache is under budget, so the next check waits
		// for another decode or another 15 seconds.
		BitmapCache.lastCleanTime = timestamp;
		BitmapCache.needsCleanup = false;
		if (BitmapCache.cacheBytes < BitmapCache.maxCacheBytes)
			return;
		synchronized (BitmapCache.lock) {
			HashMap cache = BitmapCache.cache;
			Iterator it = cache.keySet().iterator();
			// Keys are gathered first and removed afterwards, since removing through the map
			// during keySet iteration would throw ConcurrentModificationException.
			BitmapCache.expiredKeys.clear();
			while (it.hasNext()) {
				int key = (Integer) it.next();
				CacheEntry entry = (CacheEntry) cache.get(key);
				if (timestamp - entry.lastUsed > 10000) {
					BitmapCache.expiredKeys.add(key);
				}
			}
			int i = BitmapCache.expiredKeys.size() - 1;
			for (; i >= 0; i--) {
				int key = (Integer) BitmapCache.expiredKeys.get(i);
				CacheEntry entry = (CacheEntry) cache.remove(key);
				Bitmap bitmap = entry.bitmap;
				BitmapCache.cacheBytes -= bitmap.getWidth() * bitmap.getHeight();
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				entry.bitmap = null;
			}
		}
	}

	@Override
	public final boolean isVisible() {
		return true;
	}
}
