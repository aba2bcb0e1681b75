/*
 * Base for anything drawn inside a Container. It keeps a position, a size, cached right and bottom
 * edges, and a target position that animate glides toward each frame. Touch handling turns a press
 * inside the widget into selection, and a release inside it, while it is not moving, into a click
 * reported by notifyChanged. A widget belongs either directly to a Container through parent or to
 * a WidgetContainer through ownerWidget, and the owner widget takes precedence when focus and
 * clicks are reported.
 */
package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.util.GameUtils;

/**
 * 容器中的界面组件，所有具有界面展现效果的组件都应该从此类派生
 * 
 */
public abstract class Widget {
	public Widget(Container container) {
		this.parent = container;
		this.indexInParent = -1;
		ownerWidget = null;
		ownerIndex = -1;
		alpha = 255;
	}

	/**
	 * 在Canvas上绘制组件
	 * 
	 * @param canvas canvas
	 * @param p paint
	 */
	public abstract void draw(Canvas canvas,Paint p);

	/**
	 * 返回组件所在的Container
	 * 
	 * @return 容器对象
	 */
	public final Container getParent() {
		if (parent != null)
			return parent;
		WidgetContainer wc = ownerWidget;
		Container p;
		// Walks up nested owner widgets until it finds one that sits directly in a Container.
		for (; wc != null; wc = wc.ownerWidget) {
			if (null != (p = wc.parent))
				return p;
		}
		return null;
	}

	/**
	 * 设置是否可见
	 * 
	 * @param visible
	 *            true表示组件可见,否则不可见
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * 设置组件的显示层
	 * 
	 * @param layer
	 *            层 值
	 */
	public final void setLayer(int layer) {
		this.layer = layer;
		this.dirtyFlag = 1;
	}

	/**
	 * 设置可用状态
	 * 
	 * @param enabled
	 *            true表示可用，否则不可用
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			// Disabling cancels a press in progress, drops the parent's focus on this widget and
			// deselects it, so a widget disabled mid-press never reports a click.
			if (!enabled) {
				touchDown = false;
				if (parent != null && parent.focused == this)
					parent.focused = null;
				if (selected)
					setSelected(false);
			}
		}
	}

	/**
	 * 设置组件的显示位置
	 * 
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public void moveTo(int x, int y) {
		setPosition(x, y, true);
	}

	public void setPosition(int x, int y, boolean snap) {
		this.x = x;
		this.y = y;
		this.right = x + this.width;
		this.bottom = y + this.height;
		// With snap false, the target stays where it was, so animate glides the widget from the
		// new spot back to the old target.
		if (snap) {
			this.targetX = this.x;
			this.targetY = this.y;
		}
	}

	/**
	 * 设置组件的大小
	 * 
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 */
	public void setSize(int width, int height) {
		// right and bottom keep their old values until the position next changes.
		this.width = width;
		this.height = height;
	}

	/**
	 * 增加对于动作的处理
	 * 
	 * @param time
	 *            当前系统时间
	 * @param enableAnim
	 *            是否显示动画
	 * @param in
	 *            true:出现,false:消失
	 * @param easeValue
	 *            动画进度
	 */
	public void animate(long time, boolean enableAnim, boolean in,
			float easeValue) {
		moving = false;
		if (this.targetX != this.x) {
			moving = true;
			int dis = targetX - this.x;
			// Moves half the remaining distance, but at least 4 pixels, and closes any gap of 4 or
			// less in one step. Example: going from x 0 to a target of 100 passes through 50, 75,
			// 87, 93, 97 and 100.
			if (dis > 4) {
				dis >>= 1;
				if (dis < 4)
					dis = 4;
			} else if (dis < -4) {
				dis >>= 1;
				if (dis > -4)
					dis = -4;
			}
			this.x += dis;
			this.right = this.x + this.width;
		}
		if (this.targetY != this.y) {
			moving = true;
			int dis = targetY - this.y;
			if (dis > 4) {
				dis >>= 1;
				if (dis < 4)
					dis = 4;
			} else if (dis < -4) {
				dis >>= 1;
				if (dis > -4)
					dis = -4;
			}
			this.y += dis;
			this.bottom = this.y + this.height;
		}
	}

	protected final void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			if (ownerWidget != null)
				ownerWidget.setFocusedChild(this);
			else if (parent != null)
				parent.setFocused(this);
			Globals.sound.stop();
			Globals.sound.play();
		} else {
			if (ownerWidget != null)
				ownerWidget.setFocusedChild(null);
			else if (parent != null)
				parent.setFocused(null);
		}
	}

	public final void setTarget(int toX, int toY) {
		this.targetX = toX;
		this.targetY = toY;
	}

	/**
	 * 点击完成后通知所属的组件或容器
	 */
	protected void notifyChanged() {
		if (ownerWidget != null) {
			ownerWidget.onChildInserted(this, ownerIndex);
		} else if (parent != null) {
			parent.onChildAdded(this, indexInParent);
		}
	}

	public boolean hitTest(int x, int y) {
		return GameUtils.inRect(this.x, this.y, this.width, this.height, x, y);
	}

	public boolean onTouch(int action, int x, int y) {
		// A widget that took the press keeps consuming the gesture even outside its bounds, since
		// only ACTION_DOWN is hit-tested. Pressing inside and releasing outside deselects the
		// widget without a click.
		boolean consumed = touchDown;
		if (!consumed && action == MotionEvent.ACTION_DOWN)
			consumed = hitTest(x, y);
		if (consumed) {
			if (action == MotionEvent.ACTION_DOWN) {
				if (!touchDown) {
					touchDown = true;
					setSelected(true);
				}
			} else if (action == MotionEvent.ACTION_UP) {
				if (touchDown) {
					touchDown = false;
					setSelected(false);
					if (!moving && hitTest(x, y)) {
						notifyChanged();
					}
				}
			}
		}
		return consumed;
	}

	/** 组件的横坐标 */
	public int x;
	/** 组件的纵坐标 */
	public int y;
	/** 组件的右边界 */
	public int right;
	/** 组件的下边界 */
	public int bottom;
	/** 组件的宽度 */
	public int width;
	/** 组件的高度 */
	public int height;
	/** 组件目标的横坐标 */
	public int targetX;
	/** 组件目标的纵坐标 */
	public int targetY;
	/** 组件的显示层 */
	public int layer;
	/** 显示层改变时置为1 */
	public int dirtyFlag;

	public boolean visible = true; // 是否可见
	public boolean enabled = true; // 是否可用
	public boolean selected;// 是否被选中
	protected boolean touchDown;// 是否处于按下状态
	public boolean moving;// 是否在移动中

	public Container parent;
	public int indexInParent;

	public WidgetContainer ownerWidget;
	public int ownerIndex;

	public int alpha;
}
