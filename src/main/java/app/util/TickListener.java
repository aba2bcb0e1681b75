package app.util;

public interface TickListener {
	
	public void onTick(long now);
	
	/**
	 * 询问是否需要执行 tick。
	 * @return 需要 tick 时为 true
	 */
	public boolean shouldTick();
}
