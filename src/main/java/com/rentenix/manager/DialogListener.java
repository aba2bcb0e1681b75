package com.rentenix.manager;

/**
 * 对话框结果的监听器。MessageDialog calls it when it closes. Earlier names of this interface:
 * ResultCallback, DialogResultListener, EventListener, InputListener.
 */
public interface DialogListener {
	/**
	 * 对话框关闭时调用
	 * 
	 * @param tag
	 *            the tag the dialog was shown with
	 * @param choice
	 *            1 for yes, 2 for no
	 */
	public void onEvent(int tag, int choice);
}
