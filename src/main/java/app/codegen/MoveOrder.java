/*
 * Scores candidate action cards for a unit and orders them best first. rankActions looks each
 * action id up in GameState.cards and adds points by actionType (1 to 4) and the card's tier. It
 * then sorts the actions array in place by descending score and returns the scores in the same
 * order, so index i of both arrays describes the same action. Any other actionType scores every
 * action 0. indexOf is a separate linear search helper.
 */
package app.codegen;

import app.game.GameState;
import app.slots.BattleUnit;
import game.card.BaseCard;
import game.card.Card;
import game.card.SmartExpressCard;
import game.card.Weapon;

public final class MoveOrder {
   
   public static int[] rankActions(InstructionSelector selector, BattleUnit unit, BattleUnit[] targets, int[] actions, int actionType) {
      // Create score array parallel to actions
      int[] scores = new int[actions.length];
      
      for(int i = 0; i < scores.length; ++i) {
         int actionCard = actions[i];
         Card card = GameState.cards[actionCard];
         int score = 0;
         BattleUnit[] bestTargets = null;
         // The filtered targets are the same for every action; they are only tested for null in
         // cases 3 and 4, and case 4 checks their first entry against the unit.
         bestTargets = selector.filterAndSort(49, targets, true);
         
         switch(actionType) {
         case 1:
            // Tier selects which subclass the card is read as: tier 0 as BaseCard, tier 1 as
            // Weapon, tier 5 as SmartExpressCard.
            switch(card.tier) {
            case 0:
               switch(((BaseCard)card).type) {
               case 2:
                  // The two bonuses add up: depth 2 with scriptOffset 5 (a gap of 3) scores 200.
                  if(unit.depth <= 2) {
                     score += 100;
                  }
                  if(unit.scriptOffset - unit.depth > 2) {
                     score += 100;
                  }
               }
               break;
            case 2:
               if(unit.slotE == null) {
                  score += 50;
               }
            }
            break;
         case 2:
            boolean canRepair = false;
            // Repair needs canAct(5, false) plus one of: depth exactly 1, depth below scriptOffset
            // with no slotE, or at most one link with no slotD.
            if(unit.canAct(5, false)) {
               if(unit.depth == 1) {
                  canRepair = true;
               } else if(unit.scriptOffset - unit.depth > 0 && unit.slotE == null) {
                  canRepair = true;
               } else if(unit.linkSet.size <= 1 && unit.slotD == null) {
                  canRepair = true;
               }
            }
            
            if(canRepair) {
               switch(card.tier) {
               case 0:
                  switch(((BaseCard)card).type) {
                  case 0:
                     score += 10;
                     break;
                  default:
                     break;
                  }
                  break;
               case 1:
                  // Tier 1 always gets 100, and typeId 5 adds another 100, for 200.
                  if(((Weapon)card).typeId == 5) {
                     score += 100;
                  }
                  score += 100;
                  break;
               case 2:
                  if(unit.slotE == null) {
                     score += 50;
                  }
                  break;
               case 3:
                  score += 50;
                  break;
               case 4:
                  score += 10;
                  break;
               case 5:
                  score += 10;
                  break;
               }
            }
            break;
         case 3:
            if(bestTargets != null) {
               // Only tier 5 cards of type 10 or 13 score here, gaining 100; every other type
               // stays at 0.
               if(card.tier == 5) {
                  int smartExpressType = ((SmartExpressCard)card).type;
                  switch(smartExpressType) {
                  case 10:
                     score += 100;
                     break;
                  case 11:
                  case 12:
                  default:
                     break;
                  case 13:
                     score += 100;
                  }
               }
            }
            break;
         case 4:
            if(bestTargets != null) {
               BattleUnit slotUnit = bestTargets[0];
               // Tiers 1 and 4 gain 100 only when isSafeToAct returns false; tiers 0 and 5 need
               // the first target to have at most one link and card type 0.
               boolean conflict = Conflicts.isSafeToAct(unit, slotUnit, targets, null, true, true, true, false);
               boolean isSingleLink = slotUnit.linkSet.size <= 1;
               switch(card.tier) {
               case 0:
                  switch(((BaseCard)card).type) {
                  case 0:
                     if(isSingleLink) {
                        score += 100;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 1:
                  if(!conflict) {
                     score += 100;
                  }
                  break;
               case 2:
               case 3:
               default:
                  break;
               case 4:
                  if(!conflict) {
                     score += 100;
                  }
                  break;
               case 5:
                  if(isSingleLink && ((SmartExpressCard)card).type == 0) {
                     score += 100;
                  }
                  break;
               }
            }
            break;
         }
         
         scores[i] = score;
      }
      
      // Bubble sort both arrays simultaneously (descending by score)
      for(int pass = actions.length; pass >= 0; --pass) {
         // swapped stays true only when a pass made no exchange, which ends sorting early. Strict
         // > keeps tied actions in their original order. Example: scores [0, 100, 50] for actions
         // [a, b, c] become [100, 50, 0] for [b, c, a] in one pass, and the next pass makes no
         // swap and stops.
         boolean swapped = true;
         for(int j = 1; j < pass; ++j) {
            int tempAction = actions[j - 1];
            int tempScore = scores[j - 1];
            int curAction = actions[j];
            int curScore = scores[j];
            if(curScore > tempScore) {
               swapped = false;
               actions[j - 1] = curAction;
               actions[j] = tempAction;
               scores[j - 1] = curScore;
               scores[j] = tempScore;
            }
         }
         if(swapped) {
            break;
         }
      }
      
      return scores;
   }
   
   /**
    * Returns the first index holding value, or -1 when the array is null, empty or does not
    * contain it.
    */
   public static int indexOf(int[] array, int value) {
      int result = -1;
      if(array != null && array.length > 0) {
         for(int i = 0; i < array.length; ++i) {
            if(array[i] == value) {
               result = i;
               break;
            }
         }
      }
      
      return result;
   }
}
