package com.rentenix.manager;

/**
 * 游戏生命周期的监听器。Once set on GameView it takes over pausing and resuming from the
 * TimeListeners.
 */
public interface GameListener {
	/**
	 * 游戏循环启动后调用
	 */
	public void onStart();

	/**
	 * Activity暂停时调用
	 * 
	 * @return true if handled
	 */
	public boolean onPause();

	/**
	 * Activity恢复时调用
	 * 
	 * @return true if handled
	 */
	public boolean onResume();

	/**
	 * 游戏退出前调用
	 */
	public void onExit();
}
