/*
 * Plain menu node holding item labels, a left and top position, and a parent link that the
 * constructor leaves null.
 */
package app.ui;

public final class MenuNode {
	protected int left;
	protected MenuNode parent;
	protected int top;
	protected String[] items;
	
	public MenuNode(String[] items, int left, int top) {
		this.items = items;
		this.left = left;
		this.top = top;
	}
}
