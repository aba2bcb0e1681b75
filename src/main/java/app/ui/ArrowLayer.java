/*
 * Keeps a list of line-trail animations drawn as arrows between seat slots; animate advances them,
 * draw paints them in list order, and finished ones are dropped. Arrow ends come from the slot
 * array in GameState.popupAd, offset into each slot. Permanent arrows carry Integer.MAX_VALUE as
 * their duration, which is the value removeFinished looks for.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

import app.animation.Animation;
import app.animation.LineTrail;
import app.game.GameState;

public final class ArrowLayer extends Widget
{
	private ArrayList	arrows;

	public ArrowLayer(Container parent)
	{
		super(parent);
		setEnabled(false);
		arrows = new ArrayList();
	}

	public final void clearArrows()
	{
		arrows.clear();
	}

	@Override
	public final void animate(long time, boolean updateChildren, boolean updateSelf, float deltaTime)
	{
		super.animate(time, updateChildren, updateSelf, deltaTime);
		Animation a;
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		for (int i = arrows.size() - 1; i >= 0; i--)
		{
			a = (Animation)arrows.get(i);
			if (a.finished)
			{
				a.onDetach();
				arrows.remove(i);
			}
			else if (time - a.startTime < a.frameInterval)
			{
				continue;
			}
			else
			{
				// Once at least frameInterval has passed since the last update, startTime is
				// reused as the last-update stamp. finished is then set from the age since
				// createTime, so the arrow is removed on the next animate call.
				a.startTime = time;
				a.update(time);
				if (!a.finished)
				{
					a.finished = (time - a.createTime) >= a.duration;
				}
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		Animation arrow;
		for (int i = 0, n = arrows.size(); i < n; i++)
		{
			arrow = (Animation)arrows.get(i);
			arrow.draw(canvas, paint);
		}
	}

	public final void removeFinished()
	{
		LineTrail trail;
		for (int i = 0, n = arrows.size(); i < n; i++)
		{
			trail = (LineTrail)arrows.get(i);
			// Only permanent arrows are reset. Every entry is cast to LineTrail, so the list must
			// hold only LineTrail objects when this runs.
			if (trail.duration >= Integer.MAX_VALUE)
			{
				trail.reset();
			}
		}
	}

	public final void addArrow(int seatId1, int seatId2)
	{
		SelectableSlot p1 = GameState.popupAd.units[seatId1];
		SelectableSlot p2 = GameState.popupAd.units[seatId2];
		// If both ends name the same slot, no arrow is added.
		if (p1 == p2)
		{
			return;
		}
		// Ends sit 35 right of and 23 below each slot's content origin; for example, content at
		// (100, 50) gives the point (135, 73).
		LineTrail arrowAnim = new LineTrail(p1.contentX + 35,
			p1.contentY + 23, p2.contentX + 35, p2.contentY + 23);
		arrows.add(arrowAnim);
	}

	public final void addPermanentArrow(int sourceIdx, int targetIdx)
	{
		SelectableSlot p1 = GameState.popupAd.units[sourceIdx];
		SelectableSlot p2 = GameState.popupAd.units[targetIdx];
		if (p1 == p2)
		{
			return;
		}
		LineTrail arrow = new LineTrail(p1.contentX + 35, p1.contentY + 23,
			p2.contentX + 35, p2.contentY + 23, Integer.MAX_VALUE);
		arrows.add(arrow);
	}
}
