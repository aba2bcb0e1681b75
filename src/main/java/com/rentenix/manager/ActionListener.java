package com.rentenix.manager;

/**
 * 动作完成的监听器。Toast2 hides and reports its layer here; the result scenes pass themselves
 * to it and go on from there. Earlier names of this interface: ToastListener, ResultListener.
 */
public interface ActionListener {
	/**
	 * 动作完成时调用
	 * 
	 * @param cmd
	 *            Toast2 passes its layer
	 */
	public void onAction(int cmd);
}
