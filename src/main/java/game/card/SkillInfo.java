/*
 * Builds a fixed record for a numeric skill id: its rule text, a short display name and five
 * boolean flags, all set inside the constructor. The switch on id picks exactly one case, and that
 * case assigns every final field, so a SkillInfo is fully filled and cannot change once it is
 * built. Ids 0 through 79 are accepted, and any other value throws IllegalArgumentException before
 * an object reaches the caller. No table or cache is kept, so each construction runs the switch
 * again and returns a new, separate instance, even for an id that was built before.
 */
package game.card;

/**
 * Immutable holder: the class is final and every field is public final with no setters. No equals
 * or hashCode is declared, so two instances built from the same id hold equal field values but are
 * distinct under both == and equals.
 */
public final class SkillInfo {
    /**
     * Stored exactly as passed in. The only check on it is the switch below, which accepts 0
     * through 79.
     */
    public final int id;
    /**
     * Rule text in Chinese, copied verbatim per case. Several entries (ids 0, 3, 5, 15 and others)
     * add a clarifying note after a ◆ marker inside the same string, so any code that splits or
     * displays this text must handle that marker.
     */
    public final String description;
    /**
     * Short display name for the skill. Id 71's rule text refers to another skill only through
     * this name, in brackets (【龙胆】, the name set for id 6); the code has no id-level link between
     * the two.
     */
    public final String name;
    /**
     * Set case by case. Every case that sets locked to true also sets this to true, but the
     * reverse does not hold; for example, id 19 is active but not locked.
     */
    public final boolean active;
    /**
     * True only in cases where active is also true. No case in the table pairs locked true with
     * active false.
     */
    public final boolean locked;
    /**
     * True for exactly seven ids: 1, 12, 25, 42, 55, 67 and 74. The rule text of each of these,
     * and of no other case, opens with the marker 主公技.
     */
    public final boolean lordSkill;
    /**
     * Both cases that set this flag have rule text opening with the marker 限定技.
     */
    public final boolean limited;
    /**
     * True for id 70 alone, whose rule text opens with the marker 觉醒技.
     */
    public final boolean awakening;
    /**
     * Precondition: id must be in 0..79. Because the fields are final, Java requires every path
     * that completes to assign each of them exactly once. A new case that leaves out a field fails
     * to compile with "might not have been initialized", and a case that drops its break and falls
     * into the next one fails with "might already have been assigned". Both checks keep every
     * instance complete.
     */
    public SkillInfo(int id) {
        // Id is assigned first so the switch can read the field. If the default branch throws, the
        // partly built object is never returned to the caller.
        this.id = id;
        // Ids run without gaps from 0 to 79, one case each. Any value outside that range,
        // including negatives, reaches default.
        switch(this.id) {
            // new SkillInfo(0) yields the name 仁德 with active, locked, lordSkill, limited and
            // awakening all false. Ids 3, 6, 11 and 13 use the same all-false flag pattern.
            case 0:
                this.description = "出牌阶段，你可以将任意数量的手牌以任意分配方式交给其他角色，若你给出的牌张数不少于两张时，你回复1点体力。◆分出的牌，对方无法拒绝。";
                this.name = "仁德";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // First lordSkill entry. Its text has characters of the 蜀 faction choose in turn
            // whether to supply a 【杀】. Active and locked both stay false here.
            case 1:
                this.description = "主公技，当你需要使用（或打出）一张【杀】时，你可以发动激将。所有蜀势力角色按行动顺序依次选择是否打出一张【杀】“提供”给你（视为由你使用或打出），直到有一名角色或没有任何角色决定如此作时为止。";
                this.name = "激将";
                this.active = false;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            // Sets active and locked both true with the other three flags false, the most common
            // pattern among the non-lord entries.
            case 2:
                this.description = "出牌阶段，你可以使用任意数量的【杀】。";
                this.name = "咆哮";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 3:
                this.description = "你可以将你的任意一张红色牌当【杀】使用或打出。◆若同时用到当前装备的红色装备效果时，不可把这张装备牌当【杀】来使用或打出。";
                this.name = "武圣";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The number of cards in this text is bounded. X is the count of living characters,
            // capped at 5, so with 7 alive the text allows viewing 5, and with 3 alive it allows
            // viewing 3. Nothing here computes X; it exists only as text.
            case 4:
                this.description = "回合开始阶段，你可以观看牌堆顶的X张牌（X为存活角色的数量且最多为5），将其中任意数量的牌以任意顺序置于牌堆顶，其余以任意顺序置于牌堆底。";
                this.name = "观星";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The text opens with the marker 锁定技 and adds a ◆ note about 【决斗】 damage still
            // applying when the holder has no hand cards.
            case 5:
                this.description = "锁定技，当你没有手牌时，你不能成为【杀】或【决斗】的目标。◆当你在“决斗”过程中没有手牌无法打出杀时，你仍然会受到【决斗】的伤害。";
                this.name = "空城";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 6:
                this.description = "你可以将你手牌的【杀】当【闪】、【闪】当【杀】使用或打出。";
                this.name = "龙胆";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 7:
                this.description = "锁定技，当你计算与其他角色的距离时，始终－1。◆马术的效果与装备－1马时效果一样，但你仍然可以装备一匹－1马。";
                this.name = "马术";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 8:
                this.description = "当你使用【杀】指定一名角色为目标后，你可以进行判定，若结果为红色，此【杀】不可被闪避。";
                this.name = "铁骑";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // Active and locked both true, like the next entry, id 10.
            case 9:
                this.description = "每当你使用一张非延时类锦囊时，（在它结算之前）你可以立即摸一张牌。";
                this.name = "急智";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 10:
                this.description = "你使用任何锦囊无距离限制。";
                this.name = "奇才";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The rule text limits use to once per turn. That limit lives only in the text; no
            // flag records it.
            case 11:
                this.description = "出牌阶段,你可以弃掉任意数量的牌,然后摸取等量的牌.每回合限用一次。";
                this.name = "制衡";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // A lordSkill entry with active true and locked false. Only this one and id 74 carry
            // that combination.
            case 12:
                this.description = "主公技，锁定技，其他吴势力角色在你濒死状态下对你使用【桃】时，你额外回复1点体力。";
                this.name = "救援";
                this.active = true;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            case 13:
                this.description = "出牌阶段，你可以将你的任意黑色牌当【过河拆桥】使用。";
                this.name = "奇袭";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 14:
                this.description = "若你于出牌阶段未使用或打出过任何一张【杀】，你可以跳过此回合的弃牌阶段。◆换言之，此回合你的手牌无上限。";
                this.name = "克己";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The ◆ note here states that the dying state resolves before the two cards are drawn.
            // This ordering exists only in the text.
            case 15:
                this.description = "出牌阶段，你可以失去一点体力，然后摸两张牌。每回合中，你可以多次使用苦肉。◆当你失去最后一点体力时，优先结算濒死事件，当你被救活后，你才可以摸两张牌。换言之，你可以用此技能自杀。";
                this.name = "苦肉";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 16:
                this.description = "摸牌阶段，你可以额外摸一张牌。";
                this.name = "英姿";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 17:
                this.description = "出牌阶段，你可以令另一名角色选择一种花色，抽取你的一张手牌并亮出，若此牌与所选花色不吻合，则你对该角色造成1点伤害。然后不论结果，该角色都获得此牌。每回合限用一次。";
                this.name = "反间";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // Pairs with id 13 in shape: both let cards of one color or suit be used as a named
            // card, and both have all flags false.
            case 18:
                this.description = "出牌阶段，你可以将你的任意方块花色的牌当【乐不思蜀】使用。";
                this.name = "国色";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 19:
                this.description = "当你成为【杀】的目标时，你可以弃一张牌，并将此【杀】转移给你攻击范围内的另一名角色。（该角色不得是【杀】的使用者）。";
                this.name = "流离";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 20:
                this.description = "锁定技，你不能成为【顺手牵羊】和【乐不思蜀】的目标。";
                this.name = "谦逊";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 21:
                this.description = "每当你失去最后一张手牌时，可立即摸一张牌。";
                this.name = "连营";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 22:
                this.description = "出牌阶段，你可以弃两张手牌并选择一名受伤的男性角色：你和目标角色各回复1点体力。每回合限用一次。◆使用结姻的条件是“有受伤的男性角色”，与你是否受伤无关。";
                this.name = "结姻";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 23:
                this.description = "当你失去一张装备区里的牌时，你可以立即摸两张牌。◆例如这些时机：你受到【顺手牵羊】、【过河拆桥】等锦囊的影响以及你自己替换装备时。";
                this.name = "枭姬";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 24:
                this.description = "你可以立即获得对你造成伤害的牌。";
                this.name = "奸雄";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // Mirrors id 1 with 【闪】 in place of 【杀】 and the 魏 faction in place of 蜀. It has the
            // same flags, lordSkill true and the others false.
            case 25:
                this.description = "主公技 当你需要使用（或打出）一张【闪】时，你可以发动护驾。所有魏势力角色按行动顺序依次选择是否打出一张【闪】“提供”给你（视为由你使用或打出），直到有一名角色或没有任何角色决定如此做时为止。";
                this.name = "护驾";
                this.active = false;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            // The ◆ note caps the gain at one card per damage event, whatever the amount of
            // damage.
            case 26:
                this.description = "你可以立即从对你造成伤害的来源处获得一张牌。◆一次无论受到多少点伤害，只能获得一张牌，若选择手牌则从对方手里随机抽取，选择面前的装备则由你任选。";
                this.name = "反馈";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 27:
                this.description = "在任意角色的判定牌生效前，你可以打出一张手牌代替之。";
                this.name = "鬼才";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 28:
                this.description = "你每受到一次伤害，可进行一次判定：若结果不为红桃，则目标来源必须进行二选一：弃两张手牌或受到你对其造成的1点伤害。";
                this.name = "刚烈";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 29:
                this.description = "摸牌阶段，你可以放弃摸牌，然后从至多两名（至少一名）角色的手牌里各抽取一张牌。◆摸牌阶段，你一旦发动突袭，就不能从牌堆获得牌；只剩一名其他角色时，你就只能选择这一名角色；若此时其他任何人都没有手牌，你就不能发动突袭。";
                this.name = "突袭";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 30:
                this.description = "摸牌阶段，你可以少摸一张牌；若如此做，该回合的出牌阶段，你使用【杀】或【决斗】（你为伤害来源时）造成的伤害＋1。";
                this.name = "裸衣";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 31:
                this.description = "在你的判定牌生效时，你可以立即获得它。◆判定牌生效时即判定结果决定后。";
                this.name = "天妒";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // Per point of damage the text draws two cards. For example, 3 damage would mean six
            // cards drawn and handed out in pairs. The code stores only the text.
            case 32:
                this.description = "你每受到1点伤害，可摸两张牌，将其中的一张交给任意一名角色，然后将另一张交给任意一名角色。";
                this.name = "遗计";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 33:
                this.description = "你可以将你的黑色手牌当【闪】使用（或打出）。";
                this.name = "倾国";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 34:
                this.description = "回合开始阶段，你可以进行判定：若为黑色，立即获得此生效后的判定牌，并可以再次使用洛神，如此反复，直到出现红色或你不愿意判定了为止。";
                this.name = "洛神";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 35:
                this.description = "你的回合外，你可以将你的任意红色牌当【桃】使用。";
                this.name = "急救";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 36:
                this.description = "出牌阶段，你可以主动弃掉一张手牌，令任一目标角色回复1点体力。每回合限用一次。";
                this.name = "青囊";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The text has a 【杀】 needing two 【闪】 and a 【决斗】 needing two 【杀】 each time.
            case 37:
                this.description = "锁定技，你使用【杀】时，目标角色需连续使用两张【闪】才能抵消；与你进行【决斗】的角色每次需连续打出两张【杀】。◆若对方只有一张【闪】或【杀】则即便使用（打出）了也无效。";
                this.name = "无双";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 38:
                this.description = "出牌阶段，你可以弃一张牌并选择两名男性角色。若如此作，视为其中一名男性角色对另一名男性角色使用一张【决斗】。额外的，此〔【斗】不能被【无懈可击】响应。每回合限用一次。◆使用离间时，你决定是由哪个角色对另一个角色使用【决斗】。";
                this.name = "离间";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 39:
                this.description = "回合结束阶段，你可以摸一张牌。";
                this.name = "闭月";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 40:
                this.description = "每当你使用或打出一张【闪】时（在结算前），可令任意一名角色判定。若为黑桃花色，你对该角色造成2点雷电伤害。";
                this.name = "雷击";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 41:
                this.description = "在任意角色的判定牌生效前，你可用自己的一张黑桃或者梅花牌替换之。";
                this.name = "鬼道";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 42:
                this.description = "主公技，群雄角色可在他们各自的出牌阶段给你一张【闪】或【闪电】。";
                this.name = "黄天";
                this.active = false;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            // The text gives two separate conditions. With health 3 and attack range 1, a target
            // holding 4 cards meets the first condition, a target holding 1 card meets the second,
            // and a target holding 2 cards meets neither.
            case 43:
                this.description = "出牌阶段，以下两种情况，你可以令你使用的【杀】不可被闪避：1.目标角色的手牌数大于或等于你的体力值。2.目标角色的手牌数小于或等于你的攻击范围。";
                this.name = "烈弓";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 44:
                this.description = "回合结束阶段，你可以多弃一张手牌， 然后可指定你以外的一个角色进行选择:1.使用黑色杀时无视距离。2.使用红色杀时无视防具。";
                this.name = "夜袭";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The text splits damage by amount: 1 point of damage without an attribute is
            // cancelled, while 2 points become 3.
            case 45:
                this.description = "锁定技，你受到1点无属性伤害时，该伤害对你无效，你受到两点或两点以上伤害时，该伤害+1。";
                this.name = "狂言";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 46:
                this.description = "出牌阶段，你可以将你任意一张梅花手牌当【铁索连环】使用或重铸。";
                this.name = "连环";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 47:
                // new SkillInfo(47) yields limited true with active, locked, lordSkill and
                // awakening all false.
                this.description = "限定技，当你处于濒死状态时，你可以丢弃你所有的牌和你判定区里的牌，并重置你的武将牌，然后摸三张牌且体力回复至3点。";
                this.name = "涅槃";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                // This case and id 51 are the only cases in the table with limited set to true.
                this.limited = true;
                this.awakening = false;
                break;
            // The text defines X as lost health. With maximum health 4 and current health 1, X is
            // 3, so the chosen character either draws 3 and discards 1 or draws 1 and discards 3.
            case 48:
                this.description = "回合开始阶段，若你已受伤，可令一名其他角色执行下列两项中的一项：1.摸X张牌，然后弃1张牌。2.摸1张牌，然后弃X张牌。X为你已损失的体力值，每回合限一次。";
                this.name = "英魂";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 49:
                this.description = "出牌阶段，你可以和一名角色拼点。若你赢，你获得以下技能直到回合结束：攻击范围无限；可以额外使用一张【杀】；使用【杀】时可以额外指定一个目标。若你没赢，你不能使用【杀】直到回合结束。";
                this.name = "天义";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 50:
                this.description = "锁定技，在你的回合，除你以外，只有处于濒死状态的角色才能使用【桃】。";
                this.name = "完杀";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The second of the two limited entries. Like id 47, it has active false and the
            // remaining flags false.
            case 51:
                this.description = "限定技，出牌阶段，可以令除你外的所有角色依次对与其距离最近的另一名角色使用一张【杀】，无法如此做者失去1点体力。";
                this.name = "乱武";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = true;
                this.awakening = false;
                break;
            case 52:
                this.description = "锁定技，你不能成为黑色锦囊的目标。";
                this.name = "帷幕";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 53:
                this.description = "你可以立即获得死亡角色的所有牌。";
                this.name = "行殇";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 54:
                this.description = "你每受到一次伤害，可令除你以外的任一角色补X张牌，X为你已损失的体力值，然后该角色将其武将牌翻面。";
                this.name = "放逐";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The only entry that sets lordSkill, active and locked all to true.
            case 55:
                this.description = "主公技，其他魏势力角色的判定牌结果为黑色且生效后，可以让你摸一张牌。";
                this.name = "颂威";
                this.active = true;
                this.locked = true;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            case 56:
                this.description = "回合开始阶段，你可以弃一张手牌来弃置你判定区里的一张延时类锦囊（必须花色相同）。";
                this.name = "修罗";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 57:
                this.description = "锁定技，摸牌阶段，你额外摸两张牌，你的手牌上限+2。";
                this.name = "神威";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 58:
                this.description = "没装备武器时，你使用的杀可指定至多3名角色为目标。";
                this.name = "神戟";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 59:
                this.description = "每当你受到伤害时，你可以弃一张红桃手牌来转移此伤害给任意一名其他角色，然后该角色摸X张牌；X为该角色当前已损失的体力值。";
                this.name = "天香";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 60:
                this.description = "锁定技，你的黑桃牌均视为红桃牌。";
                this.name = "红颜";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 61:
                this.description = "锁定技，【南蛮入侵】对你无效；若其他角色使用的【南蛮入侵】在结算后置入弃牌堆，你获得之。";
                this.name = "巨象";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 62:
                this.description = "每当你使用【杀】对目标角色造成一次伤害后，你可以与其拼点，若你赢，你获得该角色的一张牌。";
                this.name = "烈刃";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 63:
                this.description = "出牌阶段，你可以与一名体力比你多的角色拼点，若你赢，目标角色对其攻击范围内，你指定的另一名角色（不能是被驱虎的角色本身）造成1点伤害。若你没赢，他/她对你造成1点伤害。每回合限用一次。";
                this.name = "驱虎";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The text caps the refill at 5 cards. A character with maximum health 6 is filled to
            // 5, not 6.
            case 64:
                this.description = "你每受到1点伤害，可令任意一名角色将手牌补至其体力上限的张数（不能超过5张）。";
                this.name = "节命";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 65:
                this.description = "每当你使用（指定目标后）或被使用（成为目标后）一张【决斗】或红色的【杀】时，你可以摸一张牌，若对方判定区内有牌，你可以摸两张牌。";
                this.name = "激昂";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 66:
                this.description = "回合开始阶段，若你的手牌数小于你的体力值，你可以与一名角色拼点，若你赢，你从牌堆摸两张牌，若你没赢，该角色从牌堆摸两张牌。";
                this.name = "制霸";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 67:
                this.description = "主公技，当你需要打出一张拼点牌时，你可以发动协力。所有吴势力角色按按行动顺序依次选择是否将一张手牌作为拼点牌给你（视为由你打出），直到所有吴势力角色选择完为 止，你可以从其中选择一张（如果有的话）打出，然后弃掉其余的拼点牌。";
                this.name = "协力";
                this.active = false;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            case 68:
                this.description = "锁定技，【南蛮入侵】对你无效；你是任何【南蛮入侵】造成伤害的来源。";
                this.name = "祸首";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // X in this text is lost health. With maximum health 4 and current health 1, three
            // cards are revealed, and each heart among them restores 1 health.
            case 69:
                this.description = "摸牌阶段，若你已受伤，你可以放弃摸牌阶段并展示牌堆顶的X张牌，X为你已损失的体力值，其中每有一张红桃牌，你回复1点体力，然后弃掉这些红桃牌，将其余的牌收入手牌。";
                this.name = "再起";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The only awakening entry. It also sets active true, and locked, lordSkill and
            // limited false.
            case 70:
                this.description = "觉醒技。回合开始阶段，若你的手牌数大于你的体力值，你须自减一点体力上限，然后回复2点体力，并永久获得如下效果：每当你用【闪】抵消了一次【杀】的效果时，若使用者在你的攻击范围 内,你可以立刻对其使用一张【杀】,此【杀】无视防具且不可被闪避。";
                this.name = "拖刀";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = true;
                break;
            // Refers to the skill named at id 6 by its bracketed name only. Renaming id 6 would
            // leave this text pointing at a name that no longer exists.
            case 71:
                this.description = "每当你发动【龙胆】使用或打出一张手牌后，你可以立即获得对方的一张手牌。";
                this.name = "冲阵";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // The draw count is (X+1) with a cap of 5. X = 2 draws 3 cards, while X = 6 would give
            // 7 and is capped to 5.
            case 72:
                this.description = "回合结束阶段，你可以摸(X+1)张牌，最多5张。若如此做，将你的武将牌翻面。X为仅计算攻击范围和距离时，场上可以攻击到你的人数。";
                this.name = "据守";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 73:
                this.description = "出牌阶段，你可以将任意两张相同花色的手牌当【万箭齐发】使用。";
                this.name = "乱击";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // A lordSkill entry whose text scales the hand limit by 2 per other living 群
            // character. With three such characters the text gives +6.
            case 74:
                this.description = "主公技，锁定技，场上每有一名其他群雄角色存活，你的手牌上限便+2。";
                this.name = "血裔";
                this.active = true;
                this.locked = false;
                this.lordSkill = true;
                this.limited = false;
                this.awakening = false;
                break;
            // The text switches behavior at health 2: above 2 the holder's distance to others is
            // reduced by 1, and at 2 or below others' distance to the holder is increased by 1.
            case 75:
                this.description = "锁定技，只要你的体力值大于2点，你计算与其他角色的距离时，始终-1；只要你的体力值为2点或更低，其他角色计算与你的距离时，始终+1。";
                this.name = "义从";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 76:
                this.description = "锁定技，你的回合内，若你没有装备+1/-1马，其他角色的+1/-1马从装备区进入弃牌堆时，你可以获得之。";
                this.name = "募马";
                this.active = true;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 77:
                this.description = "锁定技，当你没装备防具时，始终视为你装备着【八卦阵】。";
                this.name = "八阵";
                this.active = true;
                this.locked = true;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            case 78:
                this.description = "出牌阶段，你可以将你的任意一张红色手牌当【火攻】使用。";
                this.name = "火计";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;
            // Last valid id. new SkillInfo(80) falls through to default and throws.
            case 79:
                this.description = "你可以将你的任意一张黑色手牌当【无懈可击】使用。";
                this.name = "看破";
                this.active = false;
                this.locked = false;
                this.lordSkill = false;
                this.limited = false;
                this.awakening = false;
                break;

            // Reached for every id outside 0..79, including negative ones. The exception message
            // is a constant and does not include the rejected id, so callers that need it in logs
            // must add it themselves.
            default :
                throw new IllegalArgumentException("the skill id is invalid!");
        }
    }

}
