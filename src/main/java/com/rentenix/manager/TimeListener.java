package com.rentenix.manager;

/**
 * 游戏暂停与恢复的时间监听器，由GameView在没有GameListener时通知。
 */
public interface TimeListener {
	/**
	 * 游戏暂停时调用
	 * 
	 * @param time
	 *            暂停的时刻（毫秒）
	 */
	public void onPaused(long time);

	/**
	 * 游戏恢复时调用
	 * 
	 * @param time
	 *            恢复的时刻（毫秒）
	 */
	public void onResumed(long time);
}
