package com.rentenix.manager;

import android.graphics.Bitmap;

/**
 * 统一的图标引用实现,可以通过此类使用图片、精灵、矢量字体
 * 
 */
public final class ImageRef {

	/**
	 * 创建基于图片类型的ImageRef对象
	 * 
	 * @param resId
	 *            图片资源ID
	 */
	public ImageRef(int resId) {
		// kind is 0 for a resource image, 1 for a sprite frame, 2 for text, 3 for the placeholder
		// and -1 for empty.
		this.kind = 0;
		this.resId = resId;
		Bitmap res = BitmapCache.getBitmap(resId);
		// width and height stay 0 if the bitmap cannot be loaded.
		if (res != null) {
			this.width = res.getWidth();
			this.height = res.getHeight();
		}
	}

	/**
	 * 创建基于精灵类型的ImageRef对象
	 * 
	 * @param sprite
	 *            精灵对象
	 * @param frame
	 *            帧号
	 */
	public ImageRef(SpriteSheet sprite, int frame) {
		this.kind = 1;
		this.sprite = sprite;
		this.spriteIndex = frame;
		// The size is that of one frame, because cols and rows hold the frame width and height.
		this.width = sprite.cols;
		this.height = sprite.rows;
	}

	/**
	 * 创建基于矢量字体的ImageRef对象
	 * 
	 * @param content
	 *            内容
	 * @param fontSize
	 *            大小
	 * @param style
	 *            风格
	 */
	public ImageRef(String content, int fontSize, TextStyle style) {
		this.kind = 2;
		this.text = content;
		this.fontSize = fontSize;
		this.width = style.measureWidth(content);
		this.height = style.getTextSize();
	}

	public ImageRef() {
		this.kind = -1;
	}

	/**
	 * 获取占位符
	 * 
	 * @return ImageRef对象
	 */
	public final static ImageRef getPlaceholder() {
		// All callers share one lazily created placeholder.
		ImageRef ref = instance;
		if (ref == null) {
			ref = new ImageRef();
			ref.kind = 3;
			instance = ref;
		}
		return ref;
	}

	/**
	 * 设置图片的显示偏移
	 * 
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	private static ImageRef instance;

	int kind;
	SpriteSheet sprite;
	int spriteIndex;

	int resId;

	public String text;
	int fontSize;

	int offsetX;
	int offsetY;

	int width;
	int height;
}
