/*
 * Base for a screen that owns an ordered list of child widgets plus one optional overlay. draw
 * paints the screen itself, then each visible child in list order, then the overlay on top, while
 * onTouch offers a touch to the focused child first and then to the others from last to first. A
 * state number drives transitions: 1 plays the entry animation, 4 the exit animation, 2 means
 * active, and a new container starts at 5. During 1 and 4, update turns elapsed time into a 0-to-1
 * progress that it passes to every child's animate, and it tells GameView when the transition
 * ends.
 */
package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class Container {
	/**
	 * 创建Container对象
	 */
	public Container() {
		this(false, false);
	}

	/**
	 * 构造函数
	 * 
	 * @param clipped
	 *            是否裁剪子Widget
	 * @param focusable
	 *            是否支持切换焦点
	 */
	public Container(boolean clipped, boolean focusable) {
		this.clipped = clipped;
		this.focusable = focusable;
		children = new ArrayList();
		focused = null;
		locked = false;
	}

	protected void drawChildren(Canvas canvas, Paint paint) {
		int i = 0, cn = children.size();
		for (; i < cn; i++) {
			Widget w = (Widget) children.get(i);
			if (!w.visible)
				continue;
			// Paint is reset per child so one child's colour or alpha does not leak into the next;
			// alpha is only set below 255 because a reset Paint is already opaque.
			paint.reset();
			if (w.alpha < 255)
				paint.setAlpha(w.alpha);
			w.draw(canvas, paint);
		}
		Widget tmp = overlay;
		if (tmp != null && tmp.visible) {
			paint.reset();
			tmp.draw(canvas, paint);
		}
	}

	protected void draw(Canvas canvas, Paint paint) {
		// draw self.
		drawSelf(canvas, paint);
		// draw children.
		drawChildren(canvas, paint);
	}

	protected abstract void drawSelf(Canvas canvas, Paint paint);

	public void update(long time) {
		switch (state) {
		// Outside a transition, children only glide toward their targets, with no animation
		// progress.
		default:
			for (int i = children.size() - 1; i >= 0; i--)
				getChild(i).animate(time, false, false, 0);
			return;
		case 1:
			// When the entry animation reaches progress 1, GameView.resumeScreen is called;
			// children still animate on that final frame with the clamped progress.
			if (!updateProgress(inDuration, time, true)) {
				GameView.getInstance().resumeScreen(this);
			}
			for (int i = children.size() - 1; i >= 0; i--)
				getChild(i).animate(time, true, true, progress);
			return;
		case 4:
			// The exit animation counts progress down from 1 to 0, and reaching 0 hands the screen
			// to GameView.onScreenFinished.
			if (!updateProgress(outDuration, time, false)) {
				GameView.getInstance().onScreenFinished(this);
			}
			for (int i = children.size() - 1; i >= 0; i--)
				getChild(i).animate(time, true, false, progress);
			return;
		}
	}

	/**
	 * 设置Widget动画的持续时间
	 * 
	 * @param inSet
	 *            显示动画的持续时间，单位为毫秒
	 * @param outSet
	 *            隐藏动画的持续时间，单位为毫秒
	 */
	public final void setDurations(int inSet, int outSet) {
		// Negative durations become 0, which makes the matching transition finish on its first
		// update.
		if (outSet < 0)
			outSet = 0;
		if (inSet < 0)
			inSet = 0;
		this.inDuration = inSet;
		this.outDuration = outSet;
	}

	/**
	 * 设置锁定状态,dis为true时同时禁用所有子Widget
	 * 
	 * @param locked
	 * @param dis
	 */
	public final void setLocked(boolean locked, boolean dis) {
		this.locked = locked;
		// Children are only ever disabled here; passing locked as false does not re-enable them.
		if (dis)
			for (int i = children.size() - 1; i >= 0; i--) {
				getChild(i).setEnabled(false);
			}
	}

	/**
	 * Computes progress as time since startTime over dur, inverted for the exit direction, and
	 * returns false once the end is reached, clamping progress into 0..1 only then. Example: dur
	 * 400 with 100 ms elapsed gives 0.25 entering and 0.75 leaving; a dur of 0 finishes at once.
	 */
	protected boolean updateProgress(long dur, long time, boolean in) {
		if (dur > 0)
			progress = (time - startTime) / (float) dur;
		else
			progress = 1;
		if (in)
			;
		else
			progress = 1 - progress;
		boolean mRes = true;
		if (in && progress >= 1 || !in && progress <= 0) {
			if (progress < 0)
				progress = 0;
			else if (progress > 1)
				progress = 1;
			mRes = false;
		}
		return mRes;
	}

	/**
	 * 设置当前Container关联的容器
	 * 
	 * @param prev
	 */
	public final void attachTo(Container prev) {
		GameView.getInstance().switchScreen(this, prev);
	}

	/**
	 * 放置Container到容器对象堆栈,显示在游戏画面上
	 */
	public final void detach() {
		GameView.getInstance().pushScreen(this);
	}

	/**
	 * 释放Guilet,从容器堆栈强迫移除并停止可能传递给它的消息
	 */
	public final void detachFromParent() {
		attachTo(null);
	}

	/**
	 * 是否激活
	 * 
	 * @return 激活状态返回true,否则返回false
	 */
	public final boolean isActive() {
		return state == 2;
	}

	/**
	 * 当状态发生改变时,调用此函数通知子类,可以重写此函数,添加定制逻辑
	 * 
	 * @param newState
	 *            新状态
	 */
	protected void onStateChanged(int newState) {
	}

	/**
	 * 当即将进入活动状态,调用此函数通知子类,可以重写此函数,添加定制逻辑
	 */
	protected void onStart() {

	}

	/**
	 * 当这个容器立即被调出活动状态,调用此函数通知子类,可以重写此函数,添加定制逻辑
	 */
	protected void onEnd() {

	}

	/**
	 * 状态改变后调用此函数
	 * 
	 * @param newState
	 */
	protected final void setState(int newState) {
		// Repeating the current state does nothing, so onStateChanged fires once per real change.
		if (state == newState)
			return;
		state = newState;
		switch (newState) {
		case 1:
			startTime = System.currentTimeMillis();
			progress = 0;
			break;
		// Falls through to the default branch, so the exit starts timing now from progress 1, the
		// value updateProgress counts down from.
		case 4:
			startTime = System.currentTimeMillis();
		default:
			progress = 1;
			break;
		}
		onStateChanged(newState);
	}

	/**
	 * 移除所有子Widget,对于不再使用的Widget,可清楚它们的引用
	 */
	public final void clearChildren() {
		for (int i = children.size() - 1; i >= 0; i--) {
			Widget w = (Widget) children.get(i);
			w.parent = null;
			w.indexInParent = -1;
		}
		children.clear();
		focused = null;
	}

	/**
	 * 设置Container显示窗口覆盖层
	 * 
	 * @param overlay
	 */
	public final void setOverlay(Widget overlay) {
		this.overlay = overlay;
		if (overlay != null) {
			overlay.setVisible(true);
			hasOverlay = true;
		} else
			hasOverlay = false;
	}

	/**
	 * 添加子Widget
	 * 
	 * @param w
	 */
	public final void addChild(Widget w) {
		// A widget moved from another container is removed there first; adding one that is already
		// present keeps its place and only refreshes parent.
		if (w.parent != null && w.parent != this)
			w.parent.removeChild(w);
		if (!children.contains(w)) {
			children.add(w);
			w.indexInParent = children.indexOf(w);
		}
		w.parent = this;
	}

	/**
	 * 子Widget完成一次点击后由其调用,可以重写此函数,添加定制逻辑
	 * 
	 * @param w
	 * @param index
	 */
	protected void onChildAdded(Widget w, int index) {
	}

	/**
	 * 移除子Widget
	 * 
	 * @param w
	 * @return
	 */
	public final boolean removeChild(Widget w) {
		if (children.remove(w)) {
			w.parent = null;
			w.indexInParent = -1;
			if (focused == w)
				focused = null;
			return true;
		}
		return false;
	}

	/**
	 * 得到子Widget总数
	 * 
	 * @return Widget的总数.可以为零
	 */
	public final int getChildCount() {
		return children.size();
	}

	/**
	 * 得到指定索引的Widget对象
	 * 
	 * @param index
	 *            索引
	 * @return 指定索引(index)处的GuiBase对象
	 */
	public final Widget getChild(int index) {
		return (Widget) children.get(index);
	}

	/**
	 * 设置窗体的焦点Widget
	 * 
	 * @param child
	 */
	protected final void setFocused(Widget child) {
		focused = child;
	}

	/**
	 * 是否是模态窗口
	 * 
	 * @return true:是, false:否
	 */
	public boolean isModal() {
		return false;
	}

	/**
	 * 处理用户输入，提供默认的逻辑处理
	 * 
	 * @param action
	 *            触屏动作
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 * @return 处理触屏事件返回true;其他情况返回false
	 */
	public boolean onTouch(int action, int x, int y) {
		if (locked) { // 锁住时，屏蔽触屏消息
			return false;
		}
		// Each new press clears hasOverlay. Only an overlay set again during this gesture
		// (setOverlay sets the flag) stays visible when the finger lifts; any other overlay is
		// hidden on ACTION_UP.
		if (action == MotionEvent.ACTION_DOWN) {
			hasOverlay = false;
		}
		boolean consumed = false;
		Widget tmp = focused;
		if (tmp != null && tmp.visible && tmp.enabled) {
			consumed = tmp.onTouch(action, x, y);
		}
		if (!consumed) {
			// Walks from the end of the list, so the child drawn last, which sits on top, gets the
			// first chance; the focused child is skipped because it already declined.
			for (int i = children.size() - 1; i >= 0; i--) {
				Widget w = (Widget) children.get(i);
				if (w != focused && w.visible && w.enabled) {
					if (consumed = w.onTouch(action, x, y))
						break;
				}
			}
		}
		if (action == MotionEvent.ACTION_UP && !hasOverlay && overlay != null) {
			overlay.setVisible(false);
		}
		return consumed;
	}

	protected boolean clipped; // 是否对子组件进行裁剪
	protected boolean focusable; // 是否支持切换焦点

	protected Widget focused; // 焦点组件

	protected boolean locked; // 锁住时，触屏消息不再传递到子组件

	protected ArrayList children;
	protected long startTime;
	protected int inDuration;
	protected int outDuration;
	protected float progress;

	protected Widget overlay;
	protected boolean hasOverlay;

	/**
	 * State 5 goes through update's default branch, and isActive stays false until state 2 is set.
	 */
	protected int state = 5;

}
