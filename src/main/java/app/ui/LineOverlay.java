/*
 * Draws a set of straight line segments in one colour, each segment shown only when its visibility
 * flag is on.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Widget;

////////////////////////////////////////////////////////////////////////////////////////////////////
//路径
////////////////////////////////////////////////////////////////////////////////////////////////////
public final class LineOverlay extends Widget {
	//路线信息
	int[][] segments;
	//是否应绘该路径段
	boolean[] segmentVisible;
	
	//创建LineOverlay
	public LineOverlay(final int[][] segments) {
		super(null);
		// Disabled so that the overlay does not take input.
		setEnabled(false);
		this.segments = segments;
		// One flag per segment, all false at first, so nothing is drawn until they are set.
		segmentVisible = new boolean[segments.length];
	}
	
	//重载过的绘制方法
	@Override
	public final void draw(final Canvas canvas, final Paint pnt) {
		pnt.setColor(0xffffba00);
		for (int i = 0; i < segments.length; ++i) {
			if (segmentVisible[i]) {
				canvas.drawLine(segments[i][0], segments[i][1], segments[i][2], segments[i][3], pnt);
			}
		}
	}
}
