/*
 * A widget that draws one frame of a shared SpriteSheet at its own position, choosing the frame by
 * an index that callers set.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;
import com.rentenix.manager.Widget;

////////////////////////////////////////////////////////////////////////////////////////////////////
//索引型图像
////////////////////////////////////////////////////////////////////////////////////////////////////
public class IndexedSprite extends Widget {
	private SpriteSheet state;
	private int index;
	
	//创建IndexedSprite
	public IndexedSprite(final Container parent, final SpriteSheet state) {
		super(parent);
		this.state = state;
		// The constructor resets current on the passed sheet itself, so every new sprite built on
		// a shared sheet resets it for all users.
		this.state.current = 0;
		// The sheet's cols and rows are used directly as this widget's pixel width and height.
		width = state.cols;
		height = state.rows;
	}
	
	//绘制图像
	@Override public void draw(final Canvas canvas, final Paint pnt) {
		// Draws the frame chosen by index, which starts at 0, at the widget's top-left corner.
		state.drawFrame(index, super.x, super.y, canvas, pnt);
	}
	
	//设置当前图像索引
	public final void setIndex(final int index) {
		this.index = index;
	}
	
	//获取当前选择索引
	public final int getIndex() {
		return index;
	}
}
