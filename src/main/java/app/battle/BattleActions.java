/*
 * Decides whether a seat may play or answer with 闪, 杀, 闪电 or the 武圣 skill at this moment, and
 * resets, counts and retires seats during a match. Each apply or prepare method takes a state id,
 * either passed in or read with peekState, and checks the pending card from peekCard or current
 * against the seat. It then fills an ActionResult: code 1 with a ready action, code 2 with a
 * refusal message, or code 3 with an action whose target, or for 武圣 whose card, must still be
 * chosen. prepareSkillActions builds on applyKillAction, which uses applyRangedAttack and
 * pickTarget. The boolean checks canRespond, canUseSkill and canRespondWithSkill repeat the owner
 * tests of the apply methods without building anything. Shared state lives in GameState: the seat
 * array, the effectManager that findPlayerById searches and refreshPlayers clears, and the session
 * whose won flag isGameOver sets.
 */
package app.battle;

import game.action.ActionPhase;
import game.action.BladeKillEffect;
import game.action.BorrowBladeAction;
import game.action.CardAttackAction;
import game.action.CardPlay;
import game.action.ChaosSkillAction;
import game.action.DodgeAction;
import game.action.DuelAction;
import game.action.JijiangKillAction;
import game.action.PairAction;
import game.action.SkillAction2;
import game.action.SkillTrigger;
import game.action.SlashEffect;
import game.action.TargetedAction2;
import game.action.TrickAction;

import app.slots.ActionResult;
import app.slots.BattleAi;
import app.slots.BattleUnit;

import app.game.GameState;

import game.card.CardInfo;

import app.util.ObjectList;
import app.util.TickThread;

/**
 * Every member is static, and extending BattleAi lets the inherited target and card helpers be
 * called unqualified.
 */
public final class BattleActions extends BattleAi {
    /**
     * Gives a fixed target only when exactly two seats are alive, namely the seat
     * findNextAliveIndex returns for unit. Any other count, one included, gives -1, which callers
     * read as no fixed target and answer with code 3.
     */
    public static byte pickTarget(BattleUnit unit){
        if(countAlive(GameState.players)==2){
            return findNextAliveIndex(unit, GameState.players);
        }else{
            return -1;
        }
    }
    /** pickTarget under the name the battle screen's play button uses. */
    public static byte findOwnIndex(BattleUnit unit){
        return pickTarget(unit);
    }
    /** Seats a 决斗 can target (BattleAi.getTargetsByFlag). */
    public static BattleUnit[] findDuelTargets(Player source, Player[] players, int card, boolean isEnemy){
        return getTargetsByFlag(source, players, card, isEnemy);
    }
    /** Seats with a card that 过河拆桥 can take (BattleAi.getPassableTargets). */
    public static BattleUnit[] findDismantleTargets(Player source, Player[] players, int card, byte mode){
        return getPassableTargets(source, players, card, mode);
    }
    /** Seats a 乐不思蜀 can be placed on (BattleAi.getSupportTargets). */
    public static BattleUnit[] findTargetsForDelay(Player source, Player[] players, int card, byte mode){
        return getSupportTargets(source, players, card, mode);
    }
    /** Seats with hand cards for 火攻 (BattleAi.getAdjacentTargets). */
    public static BattleUnit[] findFireTargets(Player source, Player[] players, int card){
        return getAdjacentTargets(source, players, card);
    }
    /**
     * Bounds-checked seat lookup: an index below 0, such as the -1 from pickTarget, or one past
     * the seat array yields null instead of an exception.
     */
    public static Player getPlayerAt(int targets){
        if(targets<0||targets>=GameState.players.length){
            return null;
        }else{
            return GameState.players[targets];
        }
    }
    /**
     * A null list and an empty list are both turned into code 2, so a code 1 result always carries
     * at least one target.
     */
    public static ActionResult prepareAttackTargets(Player who,BattleUnit[]playerList){
        ActionResult result=new ActionResult();
        BattleUnit[] students=getAlliesWithActions(who,playerList);
        if(students!=null&&students.length>0){
                    result.code=1;
                    result.targets=students;
        }else{
                    result.code=2;
                    result.message="没有玩家有牌，您不能发动突袭";
        }
        return result;
    }
    /**
     * Clearing first leaves state 7 as the only entry on every seat's queue, dead or alive, since
     * no seat is skipped. GameState.players must be set and hold no null.
     */
    public static final void resetPlayerStates(){
        int i;
        Player player;
        for(i=0;i<GameState.players.length;i++){
            player=GameState.players[i];
            player.eventQueue.clear();
            player.eventQueue.pushState(7);
        }
    }
    /**
     * skillFlags is the pending state id, and type picks the wording of the refusal (0 plain 闪, 1
     * 龙胆, 2 倾国). Cases 17, 30 and 103 build a SkillTrigger as soon as the owner test passes. Other
     * ids succeed only through the skill chosen on the skill bar (activeSeat), and only when
     * allowEvade is set.
     */
    public static void applyPlayerAction(ActionResult out,int declareId,Player self,BattleUnit[] players,int skillFlags,byte type,boolean allowEvade){
        // Records that the skill path produced an action, so the refusal below runs only when it
        // did not.
        boolean canUseEvade=false;
        switch(skillFlags){
            case 17:
                out.code=1;
                SkillTrigger evade = new SkillTrigger(self.kind,declareId,type);
                out.action = evade;
                break;
            case 30:
            	// The cast requires the top card to be a TargetedAction2, and only the seat named
            	// in value1 may answer.
            	if(((TargetedAction2)self.eventQueue.peekCard()).value1==self.kind){
                    out.code=1;
                    SkillTrigger SkillTrigger = new SkillTrigger(self.kind,declareId,type);
                    out.action = SkillTrigger;
                }else{
                    out.code=2;
                    out.message="您现在不能出闪";
                }
            	break;
            case 103:
            	// Case 103 (护驾) also requires a general of kingdom 1 before the owner is checked.
            	if(self.script.kingdom==1){
            		// Only the seat whose kind equals mode3 of the DodgeAction on top may answer;
            		// canRespond applies the same test.
            		if(((DodgeAction)self.eventQueue.peekCard()).mode3==self.kind){
                        out.code=1;
                        SkillTrigger trigger = new SkillTrigger(self.kind,declareId,type);
                        out.action = trigger;
                    }else{
                        out.code=2;
                        out.message="您现在不能出闪";
                    }
            	}else{
                    out.code=2;
                    out.message="您现在不能出闪";
                }
            	break;
            default:
            	// Ids 17, 30 and 103 are taken above, and canRespondWithSkill accepts no other id
            	// but 4. So this branch can only succeed for id 4, during the seat's own turn with
            	// the chosen skill held. Example: skillFlags 4, activeSeat 2 held as a flag and
            	// inTurn true give code 1 with a TrickAction.
            	if(allowEvade&&canRespondWithSkill(skillFlags,self.activeSeat,self,players,GameState.gameMode)){
            		out.code=1;
                    TrickAction EvadeAction = new TrickAction(self.kind, self.activeSeat,declareId);
                    out.action = EvadeAction;
                    canUseEvade=true;
                }
            	if(!canUseEvade){
            		out.code=2;
            	    // A type outside 0 to 2 sets code 2 but leaves out.message as it was.
            	    switch(type){
            	    	case 0:
            	    		out.message="您现在不能出闪";
            		        break;
            	        case 1:out.message="您现在不能使用龙胆技能";
            	        	break;
            	    	case 2:out.message="您现在不能使用倾国技能";
            	    		break;
            	    }
            	}
        }
    }
    /**
     * Only skillFlags 4 is handled. A skill response is tried first, then the 闪电 is placed via
     * SkillAction2.
     */
    public static void applyAttackAction(ActionResult out,int number,Player assist,BattleUnit[] allPlayers,int skillFlags,boolean Evade){
        switch(skillFlags){
            case 4:
            	boolean canUseEvade=false;
                // With Evade off, or the skill not usable, the code falls through to placing the
                // card.
                if (Evade&&canRespondWithSkill(skillFlags,assist.activeSeat,assist,allPlayers,GameState.gameMode)) {
                    out.code=1;
                    TrickAction TrickAction = new TrickAction(assist.kind, assist.activeSeat,number);
                    out.action = TrickAction;
                    canUseEvade=true;
                }
                if(!canUseEvade){
                    // isValidMoveTarget is asked with assist on both sides, and SkillAction2
                    // carries only assist.kind, so the placement is aimed at the caller itself.
                    if(isValidMoveTarget(assist,assist,number)){
                        out.code=1;
                        SkillAction2 move = new SkillAction2(assist.kind,number);
                        out.action = move;
                    }else{
                        // A 闪电 already in place takes precedence over the blocking check when
                        // choosing the rejection message.
                        if(assist.slotB!=null){
                            out.code=2;
                            out.message="您已安装闪电,不能重复安装";
                        }else{
                            // When slotB is empty and isNotBlockedBy passes, neither message
                            // applies and out keeps whatever code and message it already had.
                            if(!isNotBlockedBy(assist,assist,number)){
                                out.code=2;
                                out.message="【帷幕】您不能安装黑色的锦囊牌:闪电";
                            }
                        }
                    }
                }
                break;
            default:
                out.code=2;
                out.message="您现在不能出闪电";
                break;
        }
    }

    /**
     * Evade is the pending state id. Case 4 is a 杀 in one's own play phase. Every other case
     * answers a pending card and first checks that the card names this seat, except 52 and 213,
     * which skip that test. The type comes from getCellTypeCode, with a different second argument
     * per case (1 to 6), and the card code comes from the chosen zones.
     */
    public static void applyKillAction(ActionResult out,int[] selectedZones,Player assist,BattleUnit[] allPlayers,int Evade) {
        switch(Evade){
            case 4:
                if(assist.inTurn&&assist.state.isActive){
                	// A set flag 49 (天义) blocks the kill only when a 拼点 was made this turn and
                	// it was not won.
                	if(assist.hasFlagMatching(49,false)&&assist.state.phase>0&&!assist.state.isBurning){
                        	out.code=2;
                            out.message="您【拼点】输了，不能出杀";
                    }else{
                		// type is computed once, before the repeat check, and is reused by every
                		// branch below.
                		byte type=getCellTypeCode(assist,1);
                        // isRetreating returning false is the one case refused as a repeated 杀.
                        if(!isRetreating(assist)){
                        	out.code=2;
                        	out.message="您不能出多次杀";
                        }else{
                        	// Ranged variants are tried in order: slotF type 6 with at most one
                        	// link gives main 0, and an empty slotF with flag 58 gives main 2.
                        	// Either way, backup is 4 with 天义 won and 3 without.
                        	if(assist.slotF!=null&&assist.slotF.typeId==6&&assist.linkSet.size<=1){
                            	applyRangedAttack(out,selectedZones,assist,allPlayers,type,(byte)0,assist.state.isBurning?(byte)4:(byte)3);
                        	}else if(assist.slotF==null&&assist.hasFlagMatching(58, false)){
                        		applyRangedAttack(out,selectedZones,assist,allPlayers,type,(byte)2,assist.state.isBurning?(byte)4:(byte)3);
                        	}else if(assist.state.isBurning){
                        		applyRangedAttack(out,selectedZones,assist,allPlayers,type,(byte)1,(byte)2);
                        	}else{
                        		// Plain 杀 with no ranged variant: a CardAttackAction is built, and
                        		// canMoveAgain(assist) is passed as its last argument.
                        		BattleUnit[] HT=getHealTargets(assist,allPlayers,selectedZones);
                        		out.targets=HT;
                        		if(HT==null){
                            		out.code=2;
                                    out.message="您没有可以杀的目标";
                            	}else{
                                    // Worked case: with two seats alive the target is fixed and
                                    // the code is 1. With four alive pickTarget gives -1, so code
                                    // 3 and an action aimed at -1 are returned along with the
                                    // targets set above.
                                    byte target=pickTarget(assist);
                                    if(target>=0){
                                		  out.code=1;
                                          CardAttackAction cardAttack = new CardAttackAction(assist.kind,target,selectedZones,type,getCardTypeCode(selectedZones),canMoveAgain(assist)); 
                                          out.action=cardAttack;
                                    }else{
                                		  out.code=3;
                                          CardAttackAction cardAttack = new CardAttackAction(assist.kind,(byte)-1,selectedZones,type,getCardTypeCode(selectedZones),canMoveAgain(assist)); 
                                          out.action=cardAttack;
                                    }
                            	}
                            }
                        }
                    }
                }else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
                break;
            // Cases 33, 46 and 73 build the same action after their own owner test: source and
            // target are both the caller's kind, with type 0 and card code 1, unlike case 4, which
            // computes both.
            case 33:
            	if(((CardPlay)assist.eventQueue.peekCard()).code==assist.kind){
            		out.code=1;
                    CardAttackAction XLAttack=new CardAttackAction(assist.kind,assist.kind,selectedZones,(byte)0,(byte)1,false);
                    out.action=XLAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            case 46:
            	if(((DuelAction)assist.eventQueue.peekCard()).slot==assist.kind){
            		out.code=1;
                    CardAttackAction duelAttack=new CardAttackAction(assist.kind,assist.kind,selectedZones,(byte)0,(byte)1,false);
                    out.action=duelAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            case 165:
            	// After the owner test on the peeked BladeKillEffect, the action is built from
            	// current(): kind attacks argument, typed by getCellTypeCode(assist,3).
            	if(((BladeKillEffect)assist.eventQueue.peekCard()).kind==assist.kind){
            		byte happnessType=getCellTypeCode(assist,3);
            		out.code=1;
                    BladeKillEffect bke=(BladeKillEffect) assist.eventQueue.current();
            	    CardAttackAction happnessAttack=new CardAttackAction(bke.kind,bke.argument,selectedZones,happnessType,getCardTypeCode(selectedZones),false);
                    out.action=happnessAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            case 73:
            	if(((JijiangKillAction)assist.eventQueue.peekCard()).start==assist.kind){
            		out.code=1;
                    CardAttackAction wwAttack=new CardAttackAction(assist.kind,assist.kind,selectedZones,(byte)0,(byte)1,false);
                    out.action=wwAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            case 53:
            	// 借刀杀人 at the other seats: only the weapon owner (left) may answer, as at 52.
            	if(((BorrowBladeAction)assist.eventQueue.peekCard()).left!=assist.kind){
                	out.code=2;
                	out.message="您现在不能出杀";
                	break;
            	}
            // An accepted 53 has no break and falls into this body. Case 52 itself tests no owner;
            // the 杀 goes from bba.left to bba.right, and the cast needs current() to hold a
            // BorrowBladeAction.
            case 52:
            	byte hjType=getCellTypeCode(assist,2);
            	out.code=1;
            	BorrowBladeAction bba=(BorrowBladeAction) assist.eventQueue.current();
            	CardAttackAction hjAttack=new CardAttackAction(bba.left,bba.right,selectedZones,hjType,getCardTypeCode(selectedZones),false);
            	out.action=hjAttack;
            	break;
            case 178:
            	if(((SlashEffect)assist.eventQueue.peekCard()).kind==assist.kind){
            		byte tigerType=getCellTypeCode(assist,4);
            		out.code=1;
            		SlashEffect slash=(SlashEffect) assist.eventQueue.current();
            	    CardAttackAction tigerAttack=new CardAttackAction(slash.kind,slash.argument,selectedZones,tigerType,getCardTypeCode(selectedZones),false);
                    out.action=tigerAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            // Case 213 always leaves the target open. getClosestTargets gives the list, and a
            // non-null list yields code 3 with target -1. No owner is tested here, although
            // prepareSkillActions checks firstId before it delegates.
            case 213:
            	byte chaosSkillType=getCellTypeCode(assist,5);
            	BattleUnit[] ranged=getClosestTargets(assist,allPlayers);
            	out.targets=ranged;
            	if(ranged==null){
            		out.code=2;
                    out.message="您没有可以杀的目标,请点放弃按钮";
            	}else{
            		out.code=3;
            		CardAttackAction ranegdAttack=new CardAttackAction(assist.kind,(byte)-1,selectedZones,chaosSkillType,getCardTypeCode(selectedZones),false);
                    out.action=ranegdAttack;
            	}
            	break;
            case 261:
            	// The PairAction is read through current() with no peekCard test; the 杀 goes from
            	// value0 to value1 and is marked visible.
            	PairAction pa=(PairAction) assist.eventQueue.current();
            	if(pa.value0==assist.kind){
            		byte pairType=getCellTypeCode(assist,6);
            		out.code=1;
            		CardAttackAction pairAttack=new CardAttackAction(pa.value0,pa.value1,selectedZones,pairType,getCardTypeCode(selectedZones),false);
            		pairAttack.visible=true;
                    out.action=pairAttack;
            	}else{
                	out.code=2;
                	out.message="您现在不能出杀";
                }
            	break;
            default:
            	out.code=2;
            	out.message="您现在不能出杀";
        }
    }
    /**
     * Shared tail of the ranged 杀 variants. It wraps the single target in a one-element byte
     * array, or passes null when pickTarget gives -1, and hands main and backup to ActionPhase
     * unchanged. Example: five seats alive give code 3 with a null target array, and two alive
     * give code 1 with {seat}.
     */
    private static void applyRangedAttack(ActionResult out, int[] selectedZones, BattleUnit assist,BattleUnit[] allPlayers,byte type,byte main,byte backup) {
		BattleUnit[] HT=getHealTargets(assist,allPlayers,selectedZones);
		out.targets=HT;
		if(HT==null){
			out.code=2;
            out.message="您的攻击距离没有可以够到的玩家";
		}else{
			byte target=pickTarget(assist);
		    if(target>=0){
				  out.code=1;
				  ActionPhase cardAttack = new ActionPhase(assist.kind,selectedZones,new byte[]{target},type,getCardTypeCode(selectedZones),canMoveAgain(assist),main,backup); 
				  out.action=cardAttack;
		    }else{
				  out.code=3;
				  ActionPhase cardAttack = new ActionPhase(assist.kind,selectedZones,null,type,getCardTypeCode(selectedZones),canMoveAgain(assist),main,backup); 
				  out.action=cardAttack;
			}
		}
	}
	/**
	 * Seats that are not disabled get beginTurn, and disabled ones only lose canAct. A null array
	 * does nothing, but a null element throws.
	 */
	public static void clearReadyFlags(Player[] players){
        if(players!=null){
            int i;
            Player player;
            for(i=0;i<players.length;i++){
                player=players[i];
                if(!player.isDisabled){
                    player.beginTurn();
                }else{
                    player.canAct = false;
                }
            }
        }
    }
    public static void refreshPlayers(Player[] list,boolean combatMode){
        int index;
        Player player;
        if(list!=null) {
            for(index=0;index<list.length;index++){
                player=list[index];
                // Each player is unregistered from TickThread before its state is reset, and
                // its wait bar is set back to full.
                TickThread.unregister(player);
                player.canAct = false;
                player.timestamp=player.duration;
            }
        }
        // Emptying effectManager also means findPlayerById returns null until entries are added
        // back.
        if(combatMode){
            GameState.effectManager.clear();
        }
    }

    /**
     * Boolean twin of applyPlayerAction's cases 17, 30 and 103. 17 always passes, 30 and 103 pass
     * only for the seat named on the pending card, and 103 also needs kingdom 1. Any other id is
     * false, which canRespondWithSkill relies on.
     */
    public static boolean canRespond(int skillFlags,Player player){
        switch (skillFlags) {
            case 17:
            	return true;
            case 30:
    			return ((TargetedAction2)player.eventQueue.peekCard()).value1==player.kind;
            case 103:
            	if(player.script.kingdom==1){
            		return ((DodgeAction)player.eventQueue.peekCard()).mode3==player.kind;
            	}else{
            		return false;
            	}
            default:
            	return false;
        }
    }

    /**
     * Linear search of effectManager by node.key. Each entry is cast to Player, so the manager
     * must hold only Players here. Returns null when nothing matches.
     */
    public static Player findPlayerById(int id){
        int k;
        Player player;
        for(k=0;k<GameState.effectManager.size;k++){
            player=(Player)GameState.effectManager.get(k);
            if(player.node.key==id){
               return player;
            }
        }
        return null;
    }

   /**
    * Builds the 武圣 answer for the state on top of declarer's queue. Each case either delegates to
    * applyKillAction (4 and 213) or builds a CardAttackAction with type 1 and card code 1. When
    * getMoveOrAttack yields no card at all, the request is refused before the state is read.
    */
   public static ActionResult prepareSkillActions(Player declarer, BattleUnit[] players){
       ActionResult out=new ActionResult();
       CardInfo[] moveAndAttack = getMoveOrAttack(declarer);
       if(moveAndAttack!=null&&moveAndAttack.length>0){
           // Set before the switch, so every result, refusals included, carries the full list
           // unless a case narrows it.
           out.candidates=moveAndAttack;
           int skill=declarer.eventQueue.peekState();
           int[] selectedZones;
           Player hj,badluck;
           switch(skill){
               case 4:
            	   if(declarer.inTurn&&declarer.state.isActive){
                       if(declarer.state.name<=0){
                       	   // With no 杀 played yet, a one-element zone array left at 0 is passed. Any
                       	   // non-rejected result is forced to code 3 so that a card is still
                       	   // chosen from the candidates.
                       	   selectedZones=new int[1];
                    	   applyKillAction(out,selectedZones,declarer,players,skill);
                    	   if(out.code!=2){
                               out.candidates=moveAndAttack;
                               out.code=3;
                           }
                       }else{
                    	   // Once a 杀 has been played (name above 0), 武圣 may add another only
                    	   // through a slotF of typeId 0. No slotF, or one of another type, is
                    	   // refused.
                    	   if(declarer.slotF!=null){
                    		   if(declarer.slotF.typeId==0){
                    			   // keep only the cards whose value differs from the slot index
                    			   int matchMs=declarer.slotFIndex;
                    			   ObjectList MA=new ObjectList(moveAndAttack.length);
                    			   int j;
                    			   CardInfo MC;
                    			   for(j=0;j<moveAndAttack.length;j++){
                    				   MC=moveAndAttack[j];
                    				   if(MC.value!=matchMs){
                    					   MA.add(MC);
                    				   }
                    			   }
                    			   // The ObjectList is copied into a typed array, which stays null
                    			   // when nothing survived the filter.
                    			   CardInfo[] matchMs_candidates=null;
                    			   if(MA.size>0){
                    				   matchMs_candidates=new CardInfo[MA.size];
                    				   for(j=0;j<MA.size;j++){
                    					   matchMs_candidates[j]=(CardInfo) MA.get(j);
                    				   }
                    			   }
                    			   if(matchMs_candidates!=null&&matchMs_candidates.length>0){
                    				   selectedZones=new int[1];
	                    			   // applyKillAction decides the target as usual. Only
	                    			   // out.candidates is narrowed afterwards, and only when the
	                    			   // call was not refused.
	                    			   applyKillAction(out,selectedZones,declarer,players,skill);
	                    	    	   if(out.code!=2){
	                    	               out.candidates=matchMs_candidates;
	                    	               out.code=3;
	                    	           }
                    			   }else{
                    				   out.code=2;
                                       out.message="您没有可以发动武圣技能的红色牌";
                    			   }
                    		   }else{
                                   out.code=2;
                                   out.message="您不能出两次以上的杀";
                               }
                    	   }else{
                               out.code=2;
                               out.message="您不能出两次以上的杀";
                           }
                       }
                       // A non-rejected result always carries an action here. Type 5 is a
                       // CardAttackAction and type 26 an ActionPhase, and both are marked as 武圣 (type 1,
                       // card code 1).
                       if(out.code!=2){
                    	   // Any other opcode is left untouched.
                    	   switch(out.action.opcode){
                    	   		case 5:
                    	   			CardAttackAction tempAttack=(CardAttackAction) out.action;
                    	   			tempAttack.size=1;
                    	   			tempAttack.level=1;
                    	   			break;
                    	   	    case 26:
                    	   	    	ActionPhase ap=(ActionPhase) out.action;
            	   			        ap.mode=1;
            	   			        ap.count=1;
                	   		        break;
                	   	}
                       }
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
                   break;
               // Cases 33, 46 and 73 match applyKillAction's, but with type 1 instead of 0 and a
               // zone array holding a single 0.
               case 33:
            	   if(((CardPlay)declarer.eventQueue.peekCard()).code==declarer.kind){
                       out.code=1;
                       selectedZones=new int[1];
                       CardAttackAction XLAttack=new CardAttackAction(declarer.kind,declarer.kind,selectedZones,(byte)1,(byte)1,false);
                       out.action=XLAttack;
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
            	   break;
               case 46:
            	   if(((DuelAction)declarer.eventQueue.peekCard()).slot==declarer.kind){
                       out.code=1;
                       selectedZones=new int[1];
                       CardAttackAction duelAttack=new CardAttackAction(declarer.kind,declarer.kind,selectedZones,(byte)1,(byte)1,false);
                       out.action=duelAttack;
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
            	   break;
               case 73:
            	   if(((JijiangKillAction)declarer.eventQueue.peekCard()).start==declarer.kind){
                       out.code=1;
                       selectedZones=new int[1];
                       CardAttackAction wwAttack=new CardAttackAction(declarer.kind,declarer.kind,selectedZones,(byte)1,(byte)1,false);
                       out.action=wwAttack;
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
            	    break;
               case 52:
               	   // hj is the seat named left, the weapon owner, and badluck the seat named
               	   // right; both are read from GameState.players without a bounds check.
               	   // filterActions narrows the candidates for that pair, and an empty result is
               	   // refused.
               	   BorrowBladeAction bba=(BorrowBladeAction) declarer.eventQueue.current();
               	   hj=GameState.players[bba.left];
               	   badluck=GameState.players[bba.right];
               	   CardInfo[] matched=filterActions(moveAndAttack,hj,badluck,GameState.players);
               	   if(matched!=null&&matched.length>0){
        				   out.code=1;
        				   out.candidates=matched;
                           selectedZones=new int[1];
                           CardAttackAction hjAttack=new CardAttackAction(bba.left,bba.right,selectedZones,(byte)1,(byte)1,false);
                           out.action=hjAttack;
        			   }else{
                       out.code=2;
                       out.message="您没有可以发动武圣技能的红色牌";
               }
                   break;
               case 165:
            	   BladeKillEffect bke=(BladeKillEffect) declarer.eventQueue.current();
            	   if(bke.kind==declarer.kind){
                       out.code=1;
                       selectedZones=new int[1];
                       CardAttackAction happnessAttack=new CardAttackAction(bke.kind,bke.argument,selectedZones,(byte)1,(byte)1,false);
                       out.action=happnessAttack;
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
            	   break;
               case 178:
            	   if(((SlashEffect)declarer.eventQueue.peekCard()).kind==declarer.kind){
                       out.code=1;
		               selectedZones=new int[1];
                       SlashEffect slash=(SlashEffect) declarer.eventQueue.current();
                       CardAttackAction tigerAttack=new CardAttackAction(slash.kind,slash.argument,selectedZones,(byte)1,(byte)1,false);
                       out.action=tigerAttack;
                   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
                   }
            	   break;
               case 213:
            	   // Only the owner is tested here. applyKillAction then returns code 2, or code 3
            	   // with the closest targets, and candidates stays the unfiltered list.
            	   if(((ChaosSkillAction)declarer.eventQueue.peekCard()).firstId==declarer.kind){
            		   applyKillAction(out,new int[1],declarer,players,skill);
            	   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
            	   }
            	   break;
               case 261:
            	   PairAction pa=(PairAction) declarer.eventQueue.current();
            	   if(pa.value0==declarer.kind){
            		   // getPlayerAt gives null for an out-of-range value1, and that null is
            		   // passed on to filterActions.
            		   Player pe=getPlayerAt(pa.value1);
            		   CardInfo[] matched2=filterActions(moveAndAttack,declarer,pe,GameState.players);
            		   if(matched2!=null&&matched2.length>0){
            			   out.code=1;
        				   out.candidates=matched2;
		                   selectedZones=new int[1];
		                   CardAttackAction pairAttack=new CardAttackAction(pa.value0,pa.value1,selectedZones,(byte)1,(byte)1,false);
		                   pairAttack.visible=true;
		                   out.action=pairAttack;
            		   }else{
	                       out.code=2;
	                       out.message="您没有可以发动武圣技能的红色牌";
            		   }
            	   }else{
                       out.code=2;
                       out.message="您现在不能发动武圣技能";
            	   }
            	   break;
               default:
                   out.code=2;
                   out.message="您现在不能发动武圣技能";
           }
       }else{
           out.code=2;
           out.message="您没有红色牌，不能发动武圣技能";
       }
       return out;
   }
   /**
    * Only drops canAct. Unlike clearReadyFlags it calls no beginTurn and treats disabled seats the
    * same.
    */
   public static void clearYFlags(Player[] players){
       int i;
       Player player;
       if(players!=null){
            for(i=0;i<players.length;i++){
                player=players[i];
                player.canAct = false;
            }
       }
   }
   /**
    * This mirrors the owner checks of prepareSkillActions. Case 4 does not test the 杀 count, and
    * case 52 is always allowed.
    */
   public static boolean canUseSkill(int type,Player player){
       switch(type){
           case 4:
               return player.inTurn&&player.state.isActive;
           case 33:
        	   return ((CardPlay)player.eventQueue.peekCard()).code==player.kind;
           case 46:
        	   return ((DuelAction)player.eventQueue.peekCard()).slot==player.kind;
           case 73:
        	   return ((JijiangKillAction)player.eventQueue.peekCard()).start==player.kind;
           case 52:
        	   return true;
           case 178:
        	   return ((SlashEffect)player.eventQueue.peekCard()).kind==player.kind;
           case 213:
        	   return ((ChaosSkillAction)player.eventQueue.peekCard()).firstId==player.kind;
           case 261:
        	   return ((PairAction)player.eventQueue.peekCard()).value0==player.kind;
           case 165:
        	   return ((BladeKillEffect)player.eventQueue.peekCard()).kind==player.kind;
       }
       // Ids without a case, 17 among them, return false.
       return false;
   }
   /**
    * The row index is each seat's ownerIndex, so it must be 0 to 3. Column 0 counts seats that are
    * not disabled, and column 1 first counts the disabled ones. Example: a role with two living
    * seats and one disabled seat ends as [2, 3].
    */
   public static int[][] countPlayerStates(Player[] list) {
        int[][] countingArray = new int[4][2];
        int index;
        Player player;
        for (index = 0; index < list.length; index++) {
            player = list[index];
            if(player.isDisabled){
                countingArray[player.ownerIndex][1]++;
            }else{
            	countingArray[player.ownerIndex][0]++;
            }
        }
        // column 1 becomes the total count per owner
        for (index = 0; index < 4; index++) {
        	countingArray[index][1]+=countingArray[index][0];
        }
        return countingArray;
    }

    /**
     * Whether the skill chosen on the skill bar (龙胆, 倾国 and alike) lets this card answer
     * the event: the skill must be held and the event must ask for 闪 (17, 30, 103) or be the
     * play phase (4).
     */
    public static boolean canRespondWithSkill(int event, byte skill, Player self, BattleUnit[] players, int mode) {
        // A negative skill id means no skill is chosen, and it fails before any flag lookup.
        if (skill < 0 || !self.hasFlagMatching(skill, false)) {
            return false;
        }
        switch (event) {
            // Event 4 checks only inTurn, not state.isActive as applyKillAction does.
            case 4:
                return self.inTurn;
            case 17:
            case 30:
            case 103:
                return canRespond(event, self);
            default:
                return false;
        }
    }

    /**
     * Whether the seat may change the judgement (鬼才 skill 27: any hand card; 鬼道 skill 41: a
     * black card in hand or in the equipment). The judged seat, the card and the mode do not
     * change the answer. Also called canRespond, checkCounter and canReachTarget.
     */
    public static boolean canTargetWith(Player holder, Player judged, int card, int mode) {
        if (holder.isDisabled) {
            return false;
        }
        // Holding 27 with any entry in linkSet is enough, and this is decided before 41 is looked
        // at.
        if (holder.hasFlagMatching(27, false) && holder.linkSet.size > 0) {
            return true;
        }
        if (holder.hasFlagMatching(41, false)) {
            // linkSet entries are card ids into GameState.cards. Hand cards are tried before the
            // four equipment slots, and the first match wins.
            for (int i = 0; i < holder.linkSet.size; i++) {
                if (isSpecialUnit(GameState.cards[holder.linkSet.get(i)], holder)) {
                    return true;
                }
            }
            return (holder.slotE != null && isSpecialUnit(holder.slotE, holder))
                    || (holder.slotD != null && isSpecialUnit(holder.slotD, holder))
                    || (holder.slotF != null && isSpecialUnit(holder.slotF, holder))
                    || (holder.slotC != null && isSpecialUnit(holder.slotC, holder));
        }
        return false;
    }

    /**
     * Seats a 杀 on target can be passed to by 流离 (skill 19): every living seat in the
     * target's attack range but the attacker, when the target holds the skill and a card to
     * discard. null when there is none. Also called getTargetsBetween.
     */
    public static BattleUnit[] findCounterTargets(Player target, Player attacker, BattleUnit[] players, int cell) {
        if (!target.hasFlagMatching(19, false) || target.countEffects(true) <= 0) {
            return null;
        }
        // players is passed to getAttackTargets twice, and a null result means nobody is in range.
        BattleUnit[] inRange = getAttackTargets(target, players, players, cell);
        if (inRange == null) {
            return null;
        }
        ObjectList list = new ObjectList(inRange.length);
        for (int i = 0; i < inRange.length; i++) {
            // Only the attacker is removed, compared by kind. Example: kinds 1 and 3 in range with
            // attacker kind 1 leave just 3; if the attacker was the only seat in range, null is
            // returned.
            if (inRange[i].kind != attacker.kind) {
                list.add(inRange[i]);
            }
        }
        if (list.size <= 0) {
            return null;
        }
        BattleUnit[] result = new BattleUnit[list.size];
        for (int i = 0; i < result.length; i++) {
            result[i] = (BattleUnit) list.get(i);
        }
        return result;
    }

    /**
     * The seat has died: its bar stops, its pending events are dropped and its role is shown.
     * The kill and death counts are kept by the caller.
     */
    public static void afterDeath(Player dying, Player killer) {
        dying.canAct = false;
        dying.inTurn = false;
        TickThread.unregister(dying);
        // The role is shown only when ownerIndex fits roleNames; otherwise the seat still stops,
        // without a popup.
        if (dying.ownerIndex >= 0 && dying.ownerIndex < GameState.roleNames.length) {
            GameState.popupAd.showMessage(dying.script.name + "阵亡，身份是" + GameState.roleNames[dying.ownerIndex], -1);
        }
    }

    /**
     * Whether the death ends the match, from the roles (0 主公, 1 忠臣, 2 反贼, 3 内奸). The
     * lord's death ends it: the spy wins when he is the last seat alive, otherwise the rebels.
     * The lord's side wins when no rebel and no spy is left. With one lord (modes 2 and 3) the
     * lord's side wins when every enemy is dead. Sets whether the local user won.
     */
    public static boolean isGameOver(Player dying, Player[] players) {
        // Only column 0 of the counts, the living seats, is read below.
        int[][] counts = countPlayerStates(players);
        int winner = -1;
        // counts[0][0] is the number of living lords. Example: no living lord with one spy and no
        // loyalist or rebel alive gives 3; with one rebel still alive it gives 2.
        if (counts[0][0] <= 0) {
            // The lord is dead: the spy wins alone, otherwise the rebels.
            if (counts[3][0] > 0 && counts[1][0] + counts[2][0] == 0) {
                winner = 3;
            } else {
                winner = 2;
            }
        } else if (counts[2][0] + counts[3][0] <= 0) {
            winner = 0;
        }
        if (winner < 0) {
            return false;
        }
        // own is the local user's role. A loyalist (1) shares the lord's win, and winner 3 falls
        // to the default branch.
        int own = GameState.session.ownerIndex;
        switch (winner) {
            case 0:
                GameState.session.won = own == 0 || own == 1;
                break;
            case 2:
                GameState.session.won = own == 2;
                break;
            default:
                GameState.session.won = own == 3;
                break;
        }
        return true;
    }
}
