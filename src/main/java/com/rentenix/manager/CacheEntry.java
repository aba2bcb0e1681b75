package com.rentenix.manager;

import android.graphics.Bitmap;

/**
 * 内部使用，存储图片上一次使用时间戳
 * 
 */
final class CacheEntry {
	
	/**
	 * 创建CacheEntry对象
	 * 
	 * @param bitmap
	 *            位图对象
	 * @param lastUsed
	 *            上一次使用时间
	 */
	public CacheEntry(Bitmap bitmap, long lastUsed) {
		this.bitmap = bitmap;
		this.lastUsed = lastUsed;
	}

	/**
	 * Set to null on eviction. lastUsed is in ms and refreshed on each cache hit.
	 */
	public Bitmap bitmap;
	public long lastUsed;
}
