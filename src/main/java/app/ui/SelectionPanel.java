/*
 * A vertical stack of option sprites that reports which one an event was for. Child 0 always shows
 * frame 4 and maps to -1. The rest show frames 0 to 3 when reversed, or 1 to 3 otherwise, and
 * their child index is turned back into that frame number for the listener.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

///////////////////////////////////////////////////////////////////////////////////////////////////
//选择窗口
///////////////////////////////////////////////////////////////////////////////////////////////////
public final class SelectionPanel extends WidgetContainer {
	//是否反向显示
	boolean reversed;
	
	//索引变化监听器
	OnIndexChangedListener listener;
	
	public SelectionPanel(final Container parent, final boolean reversed) {
		super(parent);
		this.reversed = reversed;
		
		// Each new sprite resets the shared option sheet's current field in its constructor.
		IndexedSprite isp = new IndexedSprite(null, ItemSprites.optionSheet);
		isp.setIndex(4);
		addChild(isp);
		if (reversed) {
			for (int i = 0; i < 4; ++i) {
				isp = new IndexedSprite(null, ItemSprites.optionSheet);
				isp.setIndex(i);
				addChild(isp);
			}
		} else {
			for (int i = 1; i < 4; ++i) {
				isp = new IndexedSprite(null, ItemSprites.optionSheet);
				isp.setIndex(i);
				addChild(isp);
			}
		}
		width = ItemSprites.optionSheet.cols;
		if (reversed) {
			// The height holds five rows when reversed and four otherwise, one per child.
			height = ItemSprites.optionSheet.rows * 5;
		} else {
			height = ItemSprites.optionSheet.rows * 4;
		}
	}
	
	@Override
	public final void moveTo(final int x, final int y) {
		super.moveTo(x, y);
		// Children are stacked top to bottom, each one optionSheet.rows lower than the last.
		for (int i = 0, n = getChildCount(), curY = y; i < n; ++i) {
			getChild(i).moveTo(x, curY);
			curY += ItemSprites.optionSheet.rows;
		}
	}
	
	@Override
	protected final void onChildInserted(final Widget child, final int index) {
		super.onChildInserted(child, index);
		// Without a listener, child events are ignored.
		if (listener != null) {
			if (reversed) {
				if (index == 0) {
					listener.onIndexChanged(-1);
				} else {
					// In reversed mode, child 1 shows frame 0, so subtracting one gives the frame;
					// for example, child 3 reports 2.
					listener.onIndexChanged(index - 1);
				}
			} else {
				if (index == 0) {
					listener.onIndexChanged(-1);
				} else {
					// In normal mode, children 1 to 3 already show frames 1 to 3, so the index is
					// reported unchanged.
					listener.onIndexChanged(index);
				}
			}
		}
	}
}
