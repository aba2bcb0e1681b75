package com.rentenix.manager;

/**
 * 完成对象刷新的接口
 * 
 */
public interface Updatable {
	/**
	 * 读取当前帧的时间值
	 * 
	 * @param timestamp
	 */
	public void tick(long timestamp);

	/**
	 * 检测对象是否可见
	 * 
	 * @return true表示可见,否则不可见
	 */
	public boolean isVisible();
}
