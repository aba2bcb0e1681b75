/*
 * Draws one player's status card: a 71 x 47 portrait frame, a column of HP icons, up to four
 * equipment rows, small status icons, a count badge, a progress bar and a kingdom icon. setModel
 * attaches the Player and shows the view only when one is given. setMode sets the 85 x 47 base
 * size and stops both pulses, and moveTo records the two possible left edges and recomputes the
 * layout. draw switches to a 141-wide layout at alternateX whenever any equipment slot is filled,
 * and to the 85-wide one at defaultX otherwise. animate advances two independent text-color
 * pulses, and tryOpen opens a detail popup for taps the superclass did not take.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.sanguokill.md.R;
import app.battle.Player;
import game.card.AttackHorse;
import game.card.DefenceHorse;
import game.card.General;
import game.card.ShieldCard;
import game.card.Weapon;
import app.game.GameState;
import app.util.GameUtils;

public final class CardView extends SelectableSlot
{
   /**
    * Top of the equipment rows and of the tap area in tryOpen; updateLayout always sets it equal
    * to contentY.
    */
   public int baseY;
	/**
	 * While true, animate advances pulse A, whose color is used for the Weapon row text.
	 */
	private boolean animatingA = false;
   /**
    * Direction of pulse A: true moves the color from colorBase toward colorTarget, false moves it
    * back.
    */
   private boolean expandingA;
   /**
    * Number of times pulse A reached colorTarget since resetPulse; the pulse stops on the first
    * return to base once this is at least 3.
    */
   private int pulseCountA;
	private boolean animatingB = false;
   private boolean expandingB;
   private int pulseCountB;
   /**
    * ARGB components in draw order; animate changes only indices 1 to 3, so the alpha in index 0
    * stays as copied from colorBase.
    */
   private int[] textColorA = new int[] { ItemSprites.colorBase[0], ItemSprites.colorBase[1], ItemSprites.colorBase[2], ItemSprites.colorBase[3] };
   private int[] textColorB = new int[] { ItemSprites.colorBase[0], ItemSprites.colorBase[1], ItemSprites.colorBase[2], ItemSprites.colorBase[3] };
   /**
    * Left edge passed to the last moveTo, used while the player has no equipment.
    */
   public int defaultX;
   /**
    * Left edge for the wider equipment layout, moved 0, 30 or 60 pixels left of defaultX depending
    * on mode.
    */
   public int alternateX;
   public int infoX;
   public int row1TextX;
   public int row1TextY;
   public int row1IconX;
   public int row1IconY;
   public int row2TextX;
   public int row2TextY;
   public int row2IconX;
   public int row2IconY;
   public int row3TextX;
   public int row3TextY;
   public int row3IconX;
   public int row3IconY;
   public int row4TextX;
   public int row4TextY;
   public int row4IconX;
   public int row4IconY;
   // layout of the parts around the 71 x 47 frame (contentX/Y), set by updateLayout
   public int iconColumnX, iconColumnY, accessoryX, accessoryY, armorX, armorY, treasureX, treasureY;
   public int chainX, chainY, markX, markY, badgeX, badgeY, kingdomX, kingdomY, hpX, hpY;
   public int flagX, flagY, tagX, tagY, staleIconX, staleIconY;
   public int barLeft, barTop, barRight, barBottom, barWidth, barHeight;

   /**
    * Starts hidden; setModel shows it once a player is attached.
    */
   public CardView(Container parent)
   {
      super(parent);
      setVisible(false);
   }

   /**
    * Passing null detaches the player and hides the view, and draw then paints nothing.
    */
   public final void setModel(Player player)
   {
      this.player = player;
      setVisible(player != null);
   }

   /**
    * Restarts pulse A from the base color; it then runs three full rises and falls before
    * stopping.
    */
   public final void resetPulse()
   {
      expandingA = true;
      pulseCountA = 0;
      System.arraycopy(ItemSprites.colorBase, 0, textColorA, 0, textColorA.length);
      animatingA = true;
   }

   /**
    * Recomputes every part position only when position or width changed or force is set, so
    * per-frame calls from draw cost nothing while the card is still. In mode 2 the info rows sit
    * at the left edge and the HP column right of the frame: x=100 with a 56-wide detail icon gives
    * contentX=157, iconColumnX=229, infoX=101. Otherwise the HP column is at the left: x=100 with
    * an 8-wide icon gives iconColumnX=101, contentX=111, infoX=182.
    */
   private void updateLayout(boolean force, boolean hasDetail, int x, int y, int cardWidth)
   {
      if (super.x != x || super.y != y || width != cardWidth || force)
      {
         width = cardWidth;
         // Calls the superclass directly, because this class's moveTo calls updateLayout again and
         // would also overwrite defaultX and alternateX.
         super.moveTo(x, y);
         if (mode == 2)
         {
            int iconWidth = 0;
            // Width for the detail icon is reserved only when hasDetail is set; moveTo always
            // passes false, so draw redoes the layout once equipment appears.
            if (hasDetail)
            {
               final Bitmap detailIcon = BitmapCache.getBitmap(R.drawable.duishouzhuangbeilanwei);
               if (detailIcon != null)
               {
                  iconWidth = detailIcon.getWidth();
               }
            }

            contentX = super.x + 1 + iconWidth;
            contentY = super.y + 1;
            iconColumnX = contentX + 1 + 71;
            iconColumnY = super.y + 1;
            infoX = contentX - iconWidth;
            baseY = contentY;
         }
         else
         {
            iconColumnX = super.x + 1;
            iconColumnY = super.y + 1;

            final Bitmap skillFrame = BitmapCache.getBitmap(R.drawable.xuege);
            if (skillFrame != null)
            {
               contentX = iconColumnX + skillFrame.getWidth() + 2;
               contentY = super.y + 1;
            }
            // If the bitmap above is missing, contentX keeps its previous value and infoX is
            // derived from that.
            infoX = contentX + 71;
            baseY = contentY;
         }

         final Bitmap sw = BitmapCache.getBitmap(R.drawable.shandian);
         final Bitmap sa = BitmapCache.getBitmap(R.drawable.lebusishu);
         final Bitmap sr = BitmapCache.getBitmap(R.drawable.bingliangcunduan);
         // The three icons sit side by side with their bottoms on the frame's bottom edge
         // (contentY + 47), starting 13 pixels in and overlapping by 2 and then 1 pixel.
         if (sw != null && sa != null && sr != null)
         {
            accessoryX = contentX + 13;
            accessoryY = contentY + 47 - sw.getHeight();
            armorX = accessoryX + sw.getWidth() - 2;
            armorY = contentY + 47 - sa.getHeight();
            treasureX = armorX + sa.getWidth() - 1;
            treasureY = contentY + 47 - sr.getHeight();
         }

         final Bitmap chain = BitmapCache.getBitmap(R.drawable.lianhuan);
         if (chain != null)
         {
            // Right-aligned one pixel past the frame's right edge and raised 6 pixels above the
            // card's top.
            chainX = contentX + 71 - chain.getWidth() + 1;
            chainY = super.y - 6;
         }

         final Bitmap poison = BitmapCache.getBitmap(R.drawable.fanmian);
         if (poison != null)
         {
            // Placed just left of the chain icon, so it relies on chainX having been computed
            // first; if the chain bitmap is missing it uses the previous chainX.
            markX = chainX - poison.getWidth();
            markY = chainY;
         }

         // Badge and kingdom position
         badgeX = contentX + 2 + 15;
         badgeY = contentY + 2;
         kingdomX = contentX - 2;
         kingdomY = contentY - 7;

         // Portrait position
         hpX = contentX + 71 - ItemSprites.portraitSprites.cols;
         hpY = contentY + (47 - ItemSprites.portraitSprites.rows) + 3;

         // Equipment text and suit icon rows
         final int rh = (int) labelMetrics.getAscent();
         row1TextX = infoX + 14;
         row1TextY = baseY + 1 - rh;
         row1IconX = infoX;
         row1IconY = baseY + 1;
         row2TextX = row1TextX;
         row2TextY = baseY + 13 - rh;
         row2IconX = row1IconX;
         row2IconY = row1IconY + 11;
         row3TextX = row1TextX;
         row3TextY = baseY + 24 - rh;
         row3IconX = row1IconX;
         row3IconY = row2IconY + 11;
         row4TextX = row1TextX;
         row4TextY = baseY + 36 - rh;
         row4IconX = row1IconX;
         row4IconY = row3IconY + 11;

         // Progress bar below the frame
         barRight = (barLeft = (contentX + 1)) + (barWidth = 69);
         barBottom = (barTop = (contentY + 47 + 1)) + (barHeight = 3);

         // Flag position: right of the frame in mode 2, left of it otherwise
         if (mode == 2)
         {
            flagX = contentX + 71 + 1;
            flagY = contentY;
         }
         else
         {
            // Unlike the other lookups this bitmap has no null check.
            final Bitmap df = BitmapCache.getBitmap(R.drawable.xuetiaokuang);
            flagX = contentX - df.getWidth() - 1;
            flagY = contentY;
         }

         tagX = contentX + 71 - ItemSprites.tagSprites.cols;
         tagY = contentY;

         final Bitmap ds = BitmapCache.getBitmap(R.drawable.yixingdong);
         if (ds != null)
         {
            // Centered in the 71 x 47 frame by halving the spare space, then shifted 8 pixels
            // right.
            staleIconX = contentX + 8 + ((71 - ds.getWidth()) >> 1);
            staleIconY = contentY + ((47 - ds.getHeight()) >> 1);
         }
      }
   }

	@Override
	public final void animate(long time, boolean mouseOver, boolean cameraMoving, float moveDelta)
	{
		// Each pulse adds colorStep to channels 1 to 3 every frame. A phase ends as soon as one
		// channel passes its limit, tested in the order 2, 3, 1, and the whole array then snaps to
		// the limit so the channels stay in step. Channel 3 is tested the opposite way from the
		// other two.
		super.animate(time, mouseOver, cameraMoving, moveDelta);

      if (animatingA)
      {
         boolean full = false;
         if (expandingA)
         {
            textColorA[1] += ItemSprites.colorStep[1];
				textColorA[2] += ItemSprites.colorStep[2];
				textColorA[3] += ItemSprites.colorStep[3];
            if (textColorA[2] >= ItemSprites.colorTarget[2])
            {
               full = true;
					textColorA[2] = ItemSprites.colorTarget[2];
            }
				else if (textColorA[3] <= ItemSprites.colorTarget[3])
				{
					full = true;
					textColorA[3] = ItemSprites.colorTarget[3];
				}
				else if (textColorA[1] >= ItemSprites.colorTarget[1])
            {
               full = true;
					textColorA[1] = ItemSprites.colorTarget[1];
            }

            // Reaching the target counts one pulse and turns the direction.
            if (full)
            {
				   System.arraycopy(ItemSprites.colorTarget, 0, textColorA, 0, textColorA.length);
               expandingA = false;
               pulseCountA++;
            }
         }
			else
			{
            textColorA[1] -= ItemSprites.colorStep[1];
				textColorA[2] -= ItemSprites.colorStep[2];
				textColorA[3] -= ItemSprites.colorStep[3];
            if (textColorA[2] <= ItemSprites.colorBase[2])
            {
               full = true;
					textColorA[2] = ItemSprites.colorBase[2];
            }
				else if (textColorA[3] >= ItemSprites.colorBase[3])
				{
					full = true;
					textColorA[3] = ItemSprites.colorBase[3];
				}
				else if (textColorA[1] <= ItemSprites.colorBase[1])
            {
               full = true;
					textColorA[1] = ItemSprites.colorBase[1];
            }
            if (full)
            {
               System.arraycopy(ItemSprites.colorBase, 0, textColorA, 0, textColorA.length);
               expandingA = true;
               // The pulse only stops after returning to base, so the text is always left in the
               // base color.
               if (pulseCountA >= 3)
               {
                  animatingA = false;
               }
            }
         }
      }

      // Same cycle as pulse A, kept separately for the ShieldCard row so the two rows can pulse
      // independently.
      if (animatingB)
      {
         boolean full = false;
         if (expandingB)
         {
            textColorB[1] += ItemSprites.colorStep[1];
				textColorB[2] += ItemSprites.colorStep[2];
				textColorB[3] += ItemSprites.colorStep[3];
            if (textColorB[2] >= ItemSprites.colorTarget[2])
            {
               full = true;
					textColorB[2] = ItemSprites.colorTarget[2];
            }
				else if (textColorB[3] <= ItemSprites.colorTarget[3])
				{
					full = true;
					textColorB[3] = ItemSprites.colorTarget[3];
				}
				else if (textColorB[1] >= ItemSprites.colorTarget[1])
            {
               full = true;
					textColorB[1] = ItemSprites.colorTarget[1];
            }

            if (full)
            {
				   System.arraycopy(ItemSprites.colorTarget, 0, textColorB, 0, textColorB.length);
               expandingB = false;
               pulseCountB++;
            }
         }
			else
			{
            textColorB[1] -= ItemSprites.colorStep[1];
				textColorB[2] -= ItemSprites.colorStep[2];
				textColorB[3] -= ItemSprites.colorStep[3];
            if (textColorB[2] <= ItemSprites.colorBase[2])
            {
               full = true;
					textColorB[2] = ItemSprites.colorBase[2];
            }
				else if (textColorB[3] >= ItemSprites.colorBase[3])
				{
					full = true;
					textColorB[3] = ItemSprites.colorBase[3];
				}
				else if (textColorB[1] <= ItemSprites.colorBase[1])
            {
               full = true;
					textColorB[1] = ItemSprites.colorBase[1];
            }
            if (full)
            {
               System.arraycopy(ItemSprites.colorBase, 0, textColorB, 0, textColorB.length);
               expandingB = true;
               if (pulseCountB >= 3)
               {
                  animatingB = false;
               }
            }
         }
      }
	}

	@Override
	public final void moveTo(int x, int y)
	{
		super.moveTo(x, y);
      // Forces a layout with no detail width at the new position; if equipment is present, the
      // next draw lays out again at alternateX.
      updateLayout(true, false, x, y, width);
      defaultX = x;
      // For any mode other than 0 to 2, alternateX keeps its previous value.
      switch (mode)
      {
         case 0:
            alternateX = x;
            break;
         case 1:
            alternateX = x - 30;
            break;
         case 2:
            alternateX = x - 60;
            break;
      }
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		if (player != null)
		{
         // The four equipment slots decide between the wide and narrow layouts.
         boolean hasSkills = player.slotF != null || player.slotE != null || player.slotD != null || player.slotC != null;

         if (hasSkills)
         {
            // Because updateLayout compares x and width, a change of layout happens only on the
            // first frame after equipment appears or disappears.
            updateLayout(false, true, alternateX, super.y, 141);
         }
         else
         {
            updateLayout(false, false, defaultX, super.y, 85);
         }

         if (hasSkills)
         {
            final Bitmap detailFrame = BitmapCache.getBitmap(R.drawable.yinying2);
            if (detailFrame != null)
            {
               // In mode 2 the background starts at the info rows on the left; in other modes it
               // starts at the frame.
               if (mode == 2)
               {
                  canvas.drawBitmap(detailFrame, infoX, bottom, paint);
               }
               else
               {
                  canvas.drawBitmap(detailFrame, contentX, bottom, paint);
               }
            }

            final Bitmap skillFrame = BitmapCache.getBitmap(R.drawable.duishouzhuangbeilanwei);
            if (skillFrame != null)
            {
               canvas.drawBitmap(skillFrame, infoX, baseY, paint);
            }

            // One text size serves all four equipment rows.
            paint.setTextSize(labelMetrics.getTextSize());

            final Weapon weapon = player.slotF;
            if (weapon != null)
            {
               // Only the Weapon and ShieldCard rows use the pulsing colors; both horse rows use
               // fixed grey.
               paint.setARGB(textColorA[0], textColorA[1], textColorA[2], textColorA[3]);
               canvas.drawText(ItemSprites.comboNames[weapon.typeId], row1TextX, row1TextY, paint);
               ItemSprites.suitSprites.drawFrame(weapon.suit, row1IconX, row1IconY, canvas, paint);
            }

            final ShieldCard shield = player.slotE;
            if (shield != null)
            {
               paint.setARGB(textColorB[0], textColorB[1], textColorB[2], textColorB[3]);
               canvas.drawText(ItemSprites.formationNames[shield.shieldType], row2TextX, row2TextY, paint);
               ItemSprites.suitSprites.drawFrame(shield.suit, row2IconX, row2IconY, canvas, paint);
            }

            final DefenceHorse defenceHorse = player.slotD;
            if (defenceHorse != null)
            {
               paint.setColor(0xFFBFBFBF);
               canvas.drawText(ItemSprites.buffNames[defenceHorse.type], row3TextX, row3TextY, paint);
               ItemSprites.suitSprites.drawFrame(defenceHorse.suit, row3IconX, row3IconY, canvas, paint);
            }

            final AttackHorse attackHorse = player.slotC;
            if (attackHorse != null)
            {
               paint.setColor(0xFFBFBFBF);
               canvas.drawText(ItemSprites.debuffNames[attackHorse.type], row4TextX, row4TextY, paint);
               ItemSprites.suitSprites.drawFrame(attackHorse.suit, row4IconX, row4IconY, canvas, paint);
            }
         }
         else
         {
            final Bitmap detailFrame = BitmapCache.getBitmap(R.drawable.yinying1);
            if (detailFrame != null)
            {
               canvas.drawBitmap(detailFrame, contentX, bottom, paint);
            }
         }

			// Without a General only the empty portrait background and the progress bar are drawn.
			final General leader = player.script;
			if (leader != null)
			{
            ItemSprites.drawActionIcon(leader.generalId, player, contentX, contentY, canvas, paint);

            Bitmap skillIcon = BitmapCache.getBitmap(R.drawable.xuege);
            Bitmap emptyIcon = BitmapCache.getBitmap(R.drawable.kongxue);

            // General 36 with more than four max HP keeps four slots: the HP above four is drawn
            // with the red icon, and the HP lost below four with the empty one
            if (leader.generalId == 36 && player.scriptOffset > 4)
            {
               int py = iconColumnY;
               final int redHpCount = player.depth - 4;
               final Bitmap redHpIcon = BitmapCache.getBitmap(R.drawable.huangxue);
               int i = 0;
               while (i < redHpCount)
               {
                  canvas.drawBitmap(redHpIcon, iconColumnX, py, paint);
                  i++;
                  py += 9;
               }
               while (i < 4 && i < player.depth)
               {
                  canvas.drawBitmap(skillIcon, iconColumnX, py, paint);
                  i++;
                  py += 9;
               }
               while (i < 4)
               {
                  canvas.drawBitmap(emptyIcon, iconColumnX, py, paint);
                  i++;
                  py += 9;
               }
            }
            else
            {
               // Filled icons for depth, then empty ones up to scriptOffset: depth 2 with
               // scriptOffset 4 gives two of each. If depth is larger, only depth icons are drawn.
               int py = iconColumnY;
               int i = 0;
               while (i < player.depth)
               {
                  canvas.drawBitmap(skillIcon, iconColumnX, py, paint);
                  i++;
                  py += 9;
               }
               while (i < player.scriptOffset)
               {
                  canvas.drawBitmap(emptyIcon, iconColumnX, py, paint);
                  i++;
                  py += 9;
               }
            }

            if (player.state.skipped)
            {
               final Bitmap ds = BitmapCache.getBitmap(R.drawable.yixingdong);
               if (ds != null)
               {
                  canvas.drawBitmap(ds, staleIconX, staleIconY, paint);
               }
            }

            // Each slot is drawn at the position updateLayout computed from the same bitmap, so
            // slot and position must keep the same bitmap pairing.
            if (player.slotA != null)
            {
               final Bitmap icon = BitmapCache.getBitmap(R.drawable.lebusishu);
               if (icon != null)
               {
                  canvas.drawBitmap(icon, armorX, armorY, paint);
               }
            }

            if (player.slotB != null)
            {
               final Bitmap icon = BitmapCache.getBitmap(R.drawable.shandian);
               if (icon != null)
               {
                  canvas.drawBitmap(icon, accessoryX, accessoryY, paint);
               }
            }

            if (player.slotG != null)
            {
               final Bitmap icon = BitmapCache.getBitmap(R.drawable.bingliangcunduan);
               if (icon != null)
               {
                  canvas.drawBitmap(icon, treasureX, treasureY, paint);
               }
            }

            if (player.isMarked)
            {
               Bitmap chain = BitmapCache.getBitmap(R.drawable.lianhuan);
               if (chain != null)
               {
                  canvas.drawBitmap(chain, chainX, chainY, paint);
               }
            }

            if (player.state.marked)
            {
               // The bitmap is drawn without the null check used elsewhere.
               canvas.drawBitmap(BitmapCache.getBitmap(R.drawable.fanmian), markX, markY, paint);
            }

            if (!GameState.resources.hideBadge)
            {
               // The number of entries in linkSet, on a black box at alpha 215 with 3 pixels of
               // padding on each side.
               String badge = String.valueOf(player.linkSet.size);
               paint.setARGB(215, 0, 0, 0);
               canvas.drawRect(badgeX - 3, badgeY - 2, badgeX + badgeMetrics.measureWidth(badge) + 3, badgeY + badgeMetrics.getTextSize() + 4, paint);
               paint.setColor(0xFFFFFFFF);
               paint.setTextSize(badgeMetrics.getTextSize());
               // Android's Paint.ascent() is negative, so subtracting it puts the top of the text
               // at badgeY.
               canvas.drawText(badge, badgeX, badgeY - paint.ascent(), paint);
            }

            // Outside modes 1 to 3 and while the holder has no owner, only the overlay portrait is drawn
            if (player.ownerIndex != 0 && GameState.gameMode != 1 && GameState.gameMode != 2 && GameState.gameMode != 3 && player.node.parent < 0)
            {
               if (selectedIndex >= 0)
               {
                  ItemSprites.portraitSprites.drawFrame(selectedIndex, hpX, hpY, canvas, paint);
               }
            }
            else
            {
               ItemSprites.portraitSprites.drawFrame(player.ownerIndex, hpX, hpY, canvas, paint);
            }

            // The highlight takes priority; drawSelf runs only for invisible players without an
            // overlay.
            if (showOverlay)
            {
               super.drawHighlight(canvas, paint);
            }
            else if (player.isInvisible)
            {
               super.drawSelf(canvas, paint);
            }

            if (player.canAct)
            {
               ItemSprites.drawProgressBar(canvas, paint, player.timestamp, player.duration, barLeft, barTop, barRight, barBottom);
            }

            if (glowing || lit)
            {
               paint.setARGB(glowValue, fadeFrom, fadeTo, fadeBase);
               // The tint covers only the 71 x 47 frame, and alpha is reset to 255 so later draws
               // are not faded.
               canvas.drawRect(contentX, contentY, contentX + 71, contentY + 47, paint);
               paint.setAlpha(255);
            }

            if (player.isDisabled)
            {
               // The tag is drawn here in every game mode except mode 3.
               ItemSprites.drawCachedSkillIcon(leader.generalId, contentX, contentY, canvas, paint);
               if (GameState.gameMode != 3)
               {
                  ItemSprites.tagSprites.drawFrame(player.ownerIndex, tagX, tagY, canvas, paint);
               }
            }

            // Drawn last, so the kingdom icon sits on top of everything else.
            ItemSprites.kingdomSprites.drawFrame(leader.kingdom, kingdomX, kingdomY, canvas, paint);
			}
			else
			{
            Bitmap emptyCard = BitmapCache.getBitmap(R.drawable.duorentouxiangbeijing);
            if (emptyCard != null)
            {
               canvas.drawBitmap(emptyCard, contentX, contentY, paint);
            }

            if (player.canAct)
            {
               ItemSprites.drawProgressBar(canvas, paint, player.timestamp, player.duration, barLeft, barTop, barRight, barBottom);
            }
			}
		}
	}

	/**
	 * Resets the size and stops both pulses, but computes no positions itself. Call it before
	 * moveTo, which reads mode to set alternateX.
	 */
	public final void setMode(int mode)
	{
      width = 85;
      height = 47;
		this.mode = mode;
		animatingA = false;
		animatingB = false;
	}

	/**
	 * Resets pulse B to the base color; with false the row stays in the base color and does not
	 * pulse.
	 */
	public final void startSecondPulse(boolean animating)
	{
		expandingB = true;
		pulseCountB = 0;
      System.arraycopy(ItemSprites.colorBase, 0, textColorB, 0, textColorB.length);
		animatingB = animating;
	}
	
	@Override
	public final boolean tryOpen(int x, int y)
	{
      // The superclass handles the tap first; only a tap it did not take, inside the 60 x 47 area
      // at the info rows, opens the detail popup.
      boolean consumed = super.tryOpen(x, y);
      if (!consumed && GameUtils.inRect(infoX, baseY, 60, 47, x, y))
      {
         GameState.popupAd.showUnitDetails(this);
         consumed = true;
      }	
		return consumed;
	}
}
