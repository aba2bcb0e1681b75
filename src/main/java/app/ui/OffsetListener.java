/*
 * Callback interface that receives a new x and y offset pair.
 */
package app.ui;

public interface OffsetListener {
	public abstract void onOffsetChanged(int offsetX, int offsetY);
}
