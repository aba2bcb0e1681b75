/*
 * Holds the fixed catalogue of 70 battle stages, ids 0 through 69, as plain data records. A caller
 * gets one through byId, which builds a new record, lets the private constructor set defaults,
 * fills the fields from one switch case and returns it; any other id throws. The arrays in a
 * record line up by index: every case that sets heroSkills or linkFlags gives it exactly as many
 * entries as heroIds, and reinforcementSkills matches reinforcementIds the same way. Arrays a case
 * leaves unset stay null, and every field is public and mutable, so consumers must check for null
 * and nothing prevents later edits. rewardSummary formats the two reward counters, which byId
 * itself never assigns.
 */
package game.card;

/**
 * The private constructor means byId is the only way to make an instance. Because each call builds
 * new objects and new array literals, changing one returned record never affects what later byId
 * calls return.
 */
public final class StageConfig {
	/**
	 * Every case sets title, description and objective. equipmentNote keeps the constructor's
	 * default text unless the case assigns its own.
	 */
	public String title, description, objective, equipmentNote;

	/**
	 * unitSlots is 2 for ids 0 through 32 and ranges from 3 to 8 for the rest. difficulty takes
	 * only the values 0, 1 or 2, and 0 is used by ids 0 through 32 and by 67.
	 */
	public int unitSlots, difficulty;

	/**
	 * heroIds lists the opposing lineup in order. Entries of -1 occur only in ids 33, 34 and 68,
	 * and those are also the only cases that set linkFlags, always with the same length as
	 * heroIds. bossIds is set only in 37 and 65, and each holds one id that also appears in that
	 * case's heroIds.
	 */
	public int[] heroIds, linkFlags, bossIds;

	/**
	 * guardIds is set only in 63, 64 and 66, and in each of them it holds the same contents as
	 * reinforcementIds. Cases 67 and 68 set reinforcementIds on its own, with guardIds left null.
	 */
	public int[] guardIds, reinforcementIds;

	/**
	 * Every heroSkills and reinforcementSkills row has four ints, and the single enemySkills row
	 * (case 67 only) has three. Most stages set none of these arrays, so they are null there.
	 */
	public int[][] heroSkills, enemySkills, reinforcementSkills;

	/**
	 * byId never writes goldReward or expReward, so they stay 0 unless a caller assigns the public
	 * fields. In that default state rewardSummary returns null. partySize starts at 0, and cases
	 * raise it to 1 or 2.
	 */
	public int goldReward, expReward, partySize;

	/**
	 * taskId is the id passed to byId. The constructor stores it before the switch runs, and no
	 * case overwrites it.
	 */
	public int taskId;

	/**
	 * recruitable is true for exactly ids 0 through 32 and false for every later id.
	 * chainedShipStage is set true only by case 34.
	 */
	public boolean recruitable, chainedShipStage;

	/**
	 * Sets the values a case may leave alone. A case that omits equipmentNote, such as 1, returns
	 * the placeholder text instead of null, and one that omits partySize returns 0.
	 */
	private StageConfig(int taskId) {
		this.taskId = taskId;
		this.equipmentNote = "无";
		this.partySize = 0;
	}

	/** Builds the stage definition for the given task id; unknown ids are rejected. */
	public static final StageConfig byId(int taskId) {
		// A new record is built on every call, so two calls with the same id return distinct
		// objects that share no arrays.
		StageConfig stageConfig = new StageConfig(taskId);
		// Cases 0 to 32 are single-opponent recruit stages. Cases 33 onward are battles with
		// several units and never set recruitable. Every case ends in break, so no values leak
		// from one stage into the next.
		switch (taskId) {
		case 0:
			stageConfig.title = "魏武帝";
			stageConfig.description = "在乱世中筑起魏的基石的强者——曹操，近来不断战胜各路诸侯，声势正盛，将其击败以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败曹操";
			stageConfig.equipmentNote = "曹操装备了绝影和青釭剑";
			stageConfig.heroIds = new int[] { 15 };
			// A single row lines up by index with the single entry in heroIds. In this case the
			// second and fourth slots of the row hold -1 and the others hold skill numbers.
			stageConfig.heroSkills = new int[][] { { 12, -1, 4, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 1:
			stageConfig.title = "狼顾之鬼";
			stageConfig.description = "拥有神鬼莫测的机智和狼顾之相的野心家——司马懿，是能和诸葛亮相提并论的智者，将其击败以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败司马懿";
			stageConfig.heroIds = new int[] { 16 };
			stageConfig.recruitable = true;
			break;
		case 2:
			stageConfig.title = "独眼的罗刹";
			stageConfig.description = "与曹操并肩作战打下魏国江山的元勋——夏侯惇，在战场上如恶鬼一般刚烈，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败夏侯惇";
			stageConfig.equipmentNote = "夏侯惇装备了贯石斧";
			stageConfig.heroIds = new int[] { 17 };
			stageConfig.heroSkills = new int[][] { { 11, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 3:
			stageConfig.title = "前将军";
			stageConfig.description = "被誉为“魏军关云长”的“五子良将”之首——张辽，合肥一战，威震逍遥津，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败张辽";
			stageConfig.equipmentNote = "张辽装备了古锭刀";
			stageConfig.heroIds = new int[] { 18 };
			stageConfig.heroSkills = new int[][] { { 122, -1, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 4:
			stageConfig.title = "虎痴";
			stageConfig.description = "面相憨厚却又力大如虎勇猛过人——许褚，是曹操亲卫队“虎卫军”的统帅，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败许褚";
			stageConfig.equipmentNote = "许褚装备了贯石斧";
			stageConfig.heroIds = new int[] { 19 };
			stageConfig.heroSkills = new int[][] { { 11, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 5:
			stageConfig.title = "早终的先知";
			stageConfig.description = "曹操前期重要的参谋——郭嘉，漂亮地预测过孙策被暗杀、袁家家业之争等事件，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败郭嘉";
			stageConfig.equipmentNote = "郭嘉装备了八卦阵";
			stageConfig.heroIds = new int[] { 20 };
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 6:
			stageConfig.title = "薄幸的美人";
			stageConfig.description = "曹丕初见便心动不已的三国绝代美人——甄姬，据说其美貌连曹植都暗暗恋慕，请证明实力以让她追随于你。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败甄姬";
			stageConfig.heroIds = new int[] { 21 };
			stageConfig.recruitable = true;
			break;
		case 7:
			stageConfig.title = "乱世的枭雄";
			stageConfig.description = "汉景帝之子中山靖王刘胜后裔——刘备，为人大仁大义，有着不可思议的魅力，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败刘备";
			stageConfig.equipmentNote = "刘备装备了雌雄剑和的卢";
			// new int[1] yields the one-element array {0}, the same hero id that other lineups,
			// such as 45, write out as a literal 0.
			stageConfig.heroIds = new int[1];
			stageConfig.heroSkills = new int[][] { { 8, -1, 3, -1 } };
			stageConfig.recruitable = true;
			break;
		case 8:
			stageConfig.title = "美髯公";
			stageConfig.description = "蜀汉五虎上将之首——关羽，是一名乱世侠义的豪杰，同时也是中华武神的象征，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败关羽";
			stageConfig.equipmentNote = "关羽装备了青龙刀和赤兔";
			stageConfig.heroIds = new int[] { 1 };
			stageConfig.heroSkills = new int[][] { { 10, -1, -1, 0 } };
			stageConfig.recruitable = true;
			break;
		case 9:
			stageConfig.title = "万夫不当";
			stageConfig.description = "与关羽齐名的五虎上将之一——张飞，生性豪放重情义，曾于当阳桥喝退百万曹军，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败张飞";
			stageConfig.equipmentNote = "张飞装备了蛇矛";
			stageConfig.heroIds = new int[] { 2 };
			stageConfig.heroSkills = new int[][] { { 13, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 10:
			stageConfig.title = "迟暮的丞相";
			stageConfig.description = "无所不知的天才战略家——诸葛亮，乃蜀汉的丞相，背负着蜀汉的命运鞠躬尽瘁，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败诸葛亮";
			stageConfig.equipmentNote = "诸葛亮装备八卦阵和朱雀羽扇";
			stageConfig.heroIds = new int[] { 3 };
			stageConfig.heroSkills = new int[][] { { 123, 15, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 11:
			stageConfig.title = "少年将军";
			stageConfig.description = "兼具冷静和豪胆的大将——赵云，曾以数十骑拒曹操大军，被刘备誉为“一身是胆”，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败赵云";
			stageConfig.heroIds = new int[] { 4 };
			stageConfig.recruitable = true;
			break;
		case 12:
			stageConfig.title = "一骑当千";
			stageConfig.description = "蜀汉神威将军——马超，乃五虎上将之一。其飒爽的身姿和勇猛的武艺，不减吕布当年之勇，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败马超";
			stageConfig.equipmentNote = "马超装备了白银狮子";
			stageConfig.heroIds = new int[] { 5 };
			stageConfig.heroSkills = new int[][] { { -1, 127, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 13:
			stageConfig.title = "归隐的杰女";
			stageConfig.description = "大军师诸葛孔明的妻子——黄月英，精通天文地理兵法，博闻广学，据说发明了木牛流马，请证明实力以让她追随于你。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败黄月英";
			stageConfig.heroIds = new int[] { 6 };
			stageConfig.recruitable = true;
			break;
		case 14:
			stageConfig.title = "年轻的贤君";
			stageConfig.description = "继承父兄志向的吴国君主——孙权，有着宽广胸怀和出色的决断力，在政治上能完美制衡，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败孙权";
			stageConfig.heroIds = new int[] { 7 };
			stageConfig.recruitable = true;
			break;
		case 15:
			stageConfig.title = "锦帆游侠";
			stageConfig.description = "东吴首屈一指的猛将——甘宁，虽是河贼出身，但在赤壁和合肥大战中冲锋陷阵，屡建奇功，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败甘宁";
			stageConfig.equipmentNote = "甘宁装备了古锭刀";
			stageConfig.heroIds = new int[] { 8 };
			stageConfig.heroSkills = new int[][] { { 122, -1, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 16:
			stageConfig.title = "白衣渡江";
			stageConfig.description = "智勇兼备的一代名将——吕蒙，夺荆州，擒关羽，是克己攻心的用兵典范，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败吕蒙";
			stageConfig.heroIds = new int[] { 9 };
			stageConfig.recruitable = true;
			break;
		case 17:
			stageConfig.title = "轻身为国";
			stageConfig.description = "孙坚起兵时便效力东吴的老将——黄盖，使苦肉计，行火战船。为赤壁一战大胜立下了汗马功劳，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败黄盖";
			stageConfig.heroIds = new int[] { 10 };
			stageConfig.recruitable = true;
			break;
		case 18:
			stageConfig.title = "大都督";
			stageConfig.description = "东吴大都督——周瑜，是与孙策齐名、英姿风发的江东美男子，是支撑整个东吴的军事天才，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败周瑜";
			stageConfig.equipmentNote = "周瑜装备了朱雀羽扇";
			stageConfig.heroIds = new int[] { 11 };
			stageConfig.heroSkills = new int[][] { { 123, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 19:
			stageConfig.title = "矜持之花";
			stageConfig.description = "“江东名花”乔氏姐妹中的姐姐——大乔，国色流离，姿貌绝伦，为人矜持稳重，请证明实力以让她追随于你。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败大乔";
			stageConfig.equipmentNote = "大乔装备了雌雄剑";
			stageConfig.heroIds = new int[] { 12 };
			stageConfig.heroSkills = new int[][] { { 8, -1, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 20:
			stageConfig.title = "儒生雄才";
			stageConfig.description = "年轻有为的名军师——陆逊，为人正直谦逊，风流儒雅，品质高尚，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败陆逊";
			stageConfig.heroIds = new int[] { 13 };
			stageConfig.recruitable = true;
			break;
		case 21:
			stageConfig.title = "弓腰姬";
			stageConfig.description = "孙策、孙权之妹——孙尚香，自小习武，精通百般兵器，果敢豪放丝毫不逊色于东吴的猛将，请证明实力以让她追随于你。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败孙尚香";
			stageConfig.heroIds = new int[] { 14 };
			stageConfig.recruitable = true;
			break;
		case 22:
			stageConfig.title = "神医";
			stageConfig.description = "传说中的名医——华佗，不求名利不慕富贵，集中精力在医药研究上，通晓药物和针灸，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败华佗";
			stageConfig.heroIds = new int[] { 22 };
			stageConfig.recruitable = true;
			break;
		case 23:
			stageConfig.title = "武的化身";
			stageConfig.description = "被誉为“飞将”的三国最强武将——吕布，天下无双的武力无人能及，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败吕布";
			stageConfig.equipmentNote = "吕布装备了赤兔和方天画戟";
			stageConfig.heroIds = new int[] { 23 };
			stageConfig.heroSkills = new int[][] { { 14, -1, -1, 0 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 24:
			stageConfig.title = "乱世的舞姬";
			stageConfig.description = "中国四大美女之一——貂蝉，是三国的第一舞姬，曾巧妙离间吕布和董卓的关系，令其反目成仇，请证明实力以让她追随于你。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败貂蝉";
			stageConfig.equipmentNote = "貂蝉装备了雌雄剑";
			stageConfig.heroIds = new int[] { 24 };
			stageConfig.heroSkills = new int[][] { { 8, -1, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 25:
			stageConfig.title = "天公将军";
			stageConfig.description = "太平道的教祖——张角，是黄巾之乱的始作俑者，相传其从《太平要术》中学到了天师之咒法，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败张角";
			stageConfig.equipmentNote = "张角装备了八卦阵";
			stageConfig.heroIds = new int[] { 25 };
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 26:
			stageConfig.title = "冷酷的毒士";
			stageConfig.description = "乱世之中但求自保——贾诩，曾归属李傕及张绣，期间屡出计谋击败曹操，令其苦不堪言，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败贾诩";
			stageConfig.equipmentNote = "贾诩装备了仁王盾";
			stageConfig.heroIds = new int[] { 31 };
			stageConfig.heroSkills = new int[][] { { -1, 106, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 27:
			stageConfig.title = "无礼的智士";
			stageConfig.description = "屡出狂言终遭大难——许攸，官渡之战时背袁投曹，为曹操设下偷袭乌巢的计策，因此大败袁绍，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败许攸";
			stageConfig.equipmentNote = "许攸装备了八卦阵";
			stageConfig.heroIds = new int[] { 27 };
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 28:
			stageConfig.title = "霸业的继承者";
			stageConfig.description = "曹魏高祖文皇帝——曹丕，曹魏的开国皇帝，由于其文学成就与其父曹操、其弟曹植并称“三曹”，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败曹丕";
			stageConfig.equipmentNote = "曹丕装备了青釭剑";
			stageConfig.heroIds = new int[] { 32 };
			stageConfig.heroSkills = new int[][] { { 12, -1, -1, -1 } };
			stageConfig.recruitable = true;
			break;
		case 29:
			stageConfig.title = "笃烈之士";
			stageConfig.description = "投桃报李以身殉主——太史慈，曾与孙策激战后被俘，但孙策不顾反对释放了他，太史慈于是归吴，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败太史慈";
			stageConfig.equipmentNote = "太史慈装备了寒冰剑";
			stageConfig.heroIds = new int[] { 30 };
			stageConfig.heroSkills = new int[][] { { 104, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 30:
			stageConfig.title = "武烈帝";
			stageConfig.description = "【江东之虎】——孙坚，乃孙策、孙权之父。讨贼有功，镇压黄巾之乱时也很活跃。请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败孙坚";
			stageConfig.heroIds = new int[] { 29 };
			stageConfig.recruitable = true;
			break;
		case 31:
			stageConfig.title = "老当益壮";
			stageConfig.description = "著名的神射手——黄忠，曾与关羽单挑战至平手，后于定军山斩夏侯渊，因其功劳名列蜀五虎上将，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败黄忠";
			stageConfig.equipmentNote = "黄忠装备了麒麟弓";
			stageConfig.heroIds = new int[] { 26 };
			stageConfig.heroSkills = new int[][] { { 9, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 32:
			stageConfig.title = "凤雏";
			stageConfig.description = "与诸葛亮并称的【凤雏】——庞统，赤壁之战时用连环之计连接曹操战船，使周瑜火计得以成功，请证明实力以取得他的协助。";
			stageConfig.unitSlots = 2;
			stageConfig.difficulty = 0;
			stageConfig.objective = "击败庞统";
			stageConfig.equipmentNote = "庞统装备了朱雀羽扇";
			stageConfig.heroIds = new int[] { 28 };
			stageConfig.heroSkills = new int[][] { { 123, -1, -1, -1 } };
			stageConfig.recruitable = true;
			stageConfig.partySize = 1;
			break;
		case 33:
			stageConfig.title = "火烧藤甲";
			stageConfig.description = "仿效南蛮乌戈国用兵之法，此战敌人全部装备了藤甲，虽刀枪不入，但却极惧火焰，卷起熊熊烈焰将敌人悉数化为灰烬吧。";
			stageConfig.unitSlots = 8;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "5个敌人全部装备了藤甲";
			// Every lineup slot here is -1, and linkFlags mirrors it one for one, so the stage
			// fields five units without naming specific heroes. All five heroSkills rows are
			// identical.
			stageConfig.heroIds = new int[] { -1, -1, -1, -1, -1 };
			stageConfig.linkFlags = new int[] { -1, -1, -1, -1, -1 };
			stageConfig.heroSkills = new int[][] { { -1, 125, -1, -1 }, { -1, 125, -1, -1 }, { -1, 125, -1, -1 }, { -1, 125, -1, -1 }, { -1, 125, -1, -1 } };
			stageConfig.partySize = 1;
			break;
		case 34:
			stageConfig.title = "赤壁之战•攻";
			stageConfig.description = "曹操大军已列阵于赤壁，由于中了庞统的连环之计，曹操军的战船皆以铁索相连，正是火攻的大好时机，一举击溃曹军吧。";
			stageConfig.unitSlots = 8;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "5个敌人全部始终处于铁索连环状态";
			// This lineup mixes -1 slots with named ids 15 and 17. linkFlags holds 1 at each -1
			// position and -1 at each named position; case 68 follows the same pattern with four
			// slots.
			stageConfig.heroIds = new int[] { -1, -1, 15, 17, -1 };
			stageConfig.linkFlags = new int[] { 1, 1, -1, -1, 1 };
			// Case 34 is the only place this flag is set, and no heroSkills array is given, so
			// heroSkills stays null for this stage.
			stageConfig.chainedShipStage = true;
			stageConfig.partySize = 1;
			break;
		case 35:
			stageConfig.title = "狭路相逢";
			stageConfig.description = "行军至一处狭谷，迎面忽现两员猛将的身影，看来一战在所难免，为了打开前进的道路，拿出你的勇气吧！";
			stageConfig.unitSlots = 4;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "赵云和张飞都装备了青釭剑和紫骍";
			stageConfig.heroIds = new int[] { 4, 2 };
			stageConfig.heroSkills = new int[][] { { 12, -1, -1, 1 }, { 12, -1, -1, 1 } };
			stageConfig.partySize = 2;
			break;
		case 36:
			stageConfig.title = "遗命与天运";
			stageConfig.description = "此战将与郭嘉华佗二人较量，多智却体弱的郭嘉，在神医华佗的辅助下，是否能发挥出更大的能力呢？亲眼验证一下吧。";
			stageConfig.unitSlots = 4;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "郭嘉和华佗都装备了八卦阵";
			stageConfig.heroIds = new int[] { 20, 22 };
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 }, { -1, 15, -1, -1 } };
			stageConfig.partySize = 2;
			break;
		case 37:
			stageConfig.title = "直刺咽喉";
			stageConfig.description = "刺杀曹操的行动在今夜展开，曹操身边有贴身保镖许褚和神医华佗，是击败所有人还是直取曹操，由你来定夺。";
			stageConfig.unitSlots = 5;
			stageConfig.difficulty = 1;
			stageConfig.objective = "击败曹操";
			stageConfig.heroIds = new int[] { 22, 15, 19 };
			// The boss id 15 also appears in heroIds at index 1. The objective text differs from
			// the usual all-enemies text that most multi-unit cases use.
			stageConfig.bossIds = new int[] { 15 };
			stageConfig.partySize = 2;
			break;
		case 38:
			stageConfig.title = "你死我活";
			stageConfig.description = "魏军的终极权臣与绝对猛将，两人合作势必强力无比，由于刚烈和鬼才的存在，先攻司马懿或许是更好的选择？";
			stageConfig.unitSlots = 4;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 16, 17 };
			stageConfig.partySize = 2;
			break;
		case 39:
			stageConfig.title = "步步惊心";
			stageConfig.description = "吴国两大美女的组合，兼具控场能力和爆发能力，不过由于结姻技能无法发挥出来，或许能轻松击破？";
			stageConfig.unitSlots = 4;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 14, 12 };
			stageConfig.partySize = 1;
			break;
		case 40:
			stageConfig.title = "螳臂当车";
			stageConfig.description = "两大爆发型武将的组合，更危险的是，两人一出场就装备了连弩，面对怒涛般的连击，你和你的盟友是否挡得住呢？";
			stageConfig.unitSlots = 4;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "黄盖和黄月英都装备了连弩";
			stageConfig.heroIds = new int[] { 10, 6 };
			stageConfig.heroSkills = new int[][] { { 6, -1, -1, -1 }, { 6, -1, -1, -1 } };
			stageConfig.partySize = 2;
			break;
		case 41:
			stageConfig.title = "天命之子";
			stageConfig.description = "与天命这一主题息息相关的三人，组合在一起时能操纵无常天时，掌握瞬息大势，你的命运也在他们的支配之下吧。";
			stageConfig.unitSlots = 5;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "张角装备了八卦阵";
			stageConfig.heroIds = new int[] { 25, 16, 20 };
			// The second and third rows are all -1, so heroSkills keeps one row per heroIds entry
			// even though only the first hero gets a value.
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
			stageConfig.partySize = 2;
			break;
		case 42:
			stageConfig.title = "进攻之阵";
			stageConfig.description = "此阵形拥有高射程、高命中的特点，刚猛而稳定的输出效率显得非常耀眼，正如其名进攻之阵。你能抵挡多久呢？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 5, 24, 23 };
			stageConfig.partySize = 2;
			break;
		case 43:
			stageConfig.title = "进攻之阵•改";
			stageConfig.description = "此阵形拥有高射程、高命中的特点，刚猛而稳定的输出效率显得非常耀眼，相比进攻之阵命中率更高。你能抵挡多久呢？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 26, 24, 23 };
			stageConfig.partySize = 2;
			break;
		case 44:
			stageConfig.title = "进攻之阵•绝";
			stageConfig.description = "此阵形拥有高射程、高命中的特点，刚猛而稳定的输出效率显得非常耀眼，正如其名进攻之阵。你能抵挡多久呢？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 11, 24, 23 };
			stageConfig.partySize = 2;
			break;
		case 45:
			stageConfig.title = "破城之阵";
			stageConfig.description = "此阵形以高效刚猛著称，在没手牌的情况下，几乎没人能抵御许褚裸衣的穷追猛打。不过破阵的法门也许在甘宁身上？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 19, 0, 8 };
			stageConfig.partySize = 2;
			break;
		case 46:
			stageConfig.title = "爆发之阵";
			stageConfig.description = "以张飞入阵的强攻爆发阵，省却了传统连弩爆发的摸牌时间，简单直接、效果惊人。破阵的唯一法门也许是刘备？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 2, 20, 0 };
			stageConfig.partySize = 2;
			break;
		case 47:
			stageConfig.title = "绝色之阵";
			stageConfig.description = "三个国色天香的美女，大乔为攻击导向，被乐的人接下来一定会被打的很惨，但似乎这阵型很怕甘宁、张辽和司马懿？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 6, 12, 21 };
			stageConfig.partySize = 1;
			break;
		case 48:
			stageConfig.title = "七伤之阵";
			stageConfig.description = "连贯性有余，稳定性不足的一个阵型，但由于有张飞的存在，还是万万不可大意，你能找到这个阵型的突破口吗？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 22, 2, 20 };
			stageConfig.partySize = 2;
			break;
		case 49:
			stageConfig.title = "晚成之阵";
			stageConfig.description = "本阵型的精髓在于对时间的把握——不怕磨，等到时机成熟时很可能一波就将你击败，不过吕蒙似乎很怕强攻和拆牌？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 20, 9, 0 };
			stageConfig.partySize = 1;
			break;
		case 50:
			stageConfig.title = "摘星之阵";
			stageConfig.description = "诸葛和月英的夫妻搭档，月英有着最超绝的手牌转换率，加上诸葛亮和刘备给锦囊牌，此战势必相当棘手！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 6, 0, 3 };
			stageConfig.partySize = 1;
			break;
		case 51:
			stageConfig.title = "落雷之阵";
			stageConfig.description = "甄姬的洛神有了司马懿和张角的双保险，更加容易爆发，加上张角雷击的强力输出，战场将成为雷光和怒涛的炼狱！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 16, 25, 21 };
			stageConfig.partySize = 2;
			break;
		case 52:
			stageConfig.title = "牺牲之阵";
			stageConfig.description = "靠黄盖的苦肉和郭嘉的遗计，换取张飞更多手牌的一个阵型，如此看来，此战对手已抱定想法。不成功便成仁！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 2, 20, 10 };
			stageConfig.partySize = 1;
			break;
		case 53:
			stageConfig.title = "苦肉之阵";
			stageConfig.description = "黄盖的自残技能，在华佗和郭嘉的辅佐下，有了更强的生存机会，面对这样舍命一搏的对手，任何人都会被震撼吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 22, 10, 20 };
			stageConfig.partySize = 2;
			break;
		case 54:
			stageConfig.title = "红杏之阵";
			stageConfig.description = "回复性能强悍加上爆发性不俗，此阵型可塑性优越，难以预判，注意张辽的控场和孙尚香的爆发，找出弱点击破吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 14, 18, 0 };
			stageConfig.partySize = 2;
			break;
		case 55:
			stageConfig.title = "双爆之阵";
			stageConfig.description = "此阵中同时拥有黄月英和张飞二人，轮流爆发的恐怖威力令人胆寒，但黄月英比较脆弱，如果能持续限制她的话…";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 2, 6, 0 };
			stageConfig.partySize = 1;
			break;
		case 56:
			stageConfig.title = "双袭之阵";
			stageConfig.description = "张辽的突袭和甘宁的奇袭，必能将对手扰的鸡飞狗跳，闹的七荤八素，或许只有等待战机，爆发强攻才能击破他们吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 5, 8, 18 };
			stageConfig.partySize = 2;
			break;
		case 57:
			stageConfig.title = "双袭之阵•改";
			stageConfig.description = "张辽的突袭和甘宁的奇袭，必能将对手扰的鸡飞狗跳，闹的七荤八素，或许只有等待战机，爆发强攻才能击破他们吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 26, 8, 18 };
			stageConfig.partySize = 2;
			break;
		case 58:
			stageConfig.title = "完美之阵";
			stageConfig.description = "三大回复系武将齐聚合围之后，恐怕无人能伤他们分毫，在回复的同时，孙尚香还担当了爆发的角色，做好打持久战的准备吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 14, 22, 0 };
			stageConfig.partySize = 2;
			break;
		case 59:
			stageConfig.title = "洗牌之阵";
			stageConfig.description = "这三人的组合堪称洗牌的经典，其最终目的就是为了洗出连弩爆发，如此重要的武器如果能被我方控制的话…";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 7, 20, 3 };
			stageConfig.partySize = 2;
			break;
		case 60:
			stageConfig.title = "洗牌之阵•改";
			stageConfig.description = "这三人的组合堪称洗牌的经典，其最终目的就是为了洗出连弩爆发，刘备的加入更是让洗牌效率大大提高，小心应战吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 7, 0, 3 };
			stageConfig.partySize = 2;
			break;
		case 61:
			stageConfig.title = "强乐之阵";
			stageConfig.description = "每回合的乐不思蜀，加上张角改判令其必中，从能动性上就扼住了对手的咽喉，不出几个回合，优势立即凸显，如何应对？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 12, 25, 0 };
			stageConfig.partySize = 1;
			break;
		case 62:
			stageConfig.title = "强乐之阵•改";
			stageConfig.description = "每回合的乐不思蜀，加上张角改判令其必中，从能动性上就扼住了对手的咽喉，不出几个回合，优势立即凸显，如何应对？";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { 12, 25, 20 };
			stageConfig.partySize = 1;
			break;
		case 63:
			stageConfig.title = "赤壁之战•守";
			stageConfig.description = "由于轻信了名士庞统之言，我方的战船都以铁索相连，如被火攻，后果不堪设想，直面目前的困境，为曹操打开一条进路吧！";
			stageConfig.unitSlots = 7;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "己方三人始终处于铁索连环状态";
			stageConfig.heroIds = new int[] { 10, 8, 11, 3 };
			// Both reinforcementIds and guardIds hold 15, which is not in this case's heroIds. No
			// reinforcementSkills is given, so that array stays null here, unlike case 64.
			stageConfig.reinforcementIds = new int[] { 15 };
			stageConfig.guardIds = new int[] { 15 };
			stageConfig.partySize = 2;
			break;
		case 64:
			stageConfig.title = "吕布救援战";
			stageConfig.description = "吕布被曹操和刘备的联合军逼至下邳，即将在此展开最终决战，倚仗吕布的武勇，突破联合军的包围圈吧！";
			stageConfig.unitSlots = 8;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "吕布装备了赤兔马和方天画戟,吕布不能死亡";
			stageConfig.heroIds = new int[] { 15, 20, 0, 1, 2 };
			stageConfig.reinforcementIds = new int[] { 23 };
			// reinforcementSkills has one four-int row for the single reinforcement id 23, and
			// that row matches the heroSkills row that cases 23 and 65 give the same hero.
			stageConfig.reinforcementSkills = new int[][] { { 14, -1, -1, 0 } };
			// guardIds repeats the reinforcement id 23, as in case 63, where both arrays also hold
			// the same single id.
			stageConfig.guardIds = new int[] { 23 };
			stageConfig.partySize = 2;
			break;
		case 65:
			stageConfig.title = "吕布包围战";
			stageConfig.description = "联合军在虎牢关与吕布怒目相对，面对着武艺号称天下无双的吕布，如何阻止其攻势成为了胜负的关键，迎战吧！";
			stageConfig.unitSlots = 6;
			stageConfig.difficulty = 2;
			stageConfig.objective = "击败吕布";
			stageConfig.equipmentNote = "吕布装备了赤兔马和方天画戟";
			stageConfig.heroIds = new int[] { 23, 18, 24 };
			stageConfig.heroSkills = new int[][] { { 14, -1, -1, 0 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
			stageConfig.bossIds = new int[] { 23 };
			stageConfig.partySize = 1;
			break;
		case 66:
			stageConfig.title = "汉室再兴战";
			stageConfig.description = "刘备对曹操和孙权下了最后战帖，在曹操和刘备主将对决之际，孙权派出了陆逊前往支援曹操，这是一场正面对垒的魄力战！";
			stageConfig.unitSlots = 7;
			stageConfig.difficulty = 1;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "司马懿装备了八卦阵";
			stageConfig.heroIds = new int[] { 16, 15, 7, 13 };
			stageConfig.heroSkills = new int[][] { { -1, 15, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
			// Both arrays are built with new int[1], so each holds the single id 0 rather than
			// being left null.
			stageConfig.reinforcementIds = new int[1];
			stageConfig.guardIds = new int[1];
			stageConfig.partySize = 1;
			break;
		case 67:
			stageConfig.title = "麦城之战";
			stageConfig.description = "麦城之战，关羽兵尽粮绝，目前正率残兵从北门突围。我方已在山路设下伏圈，请击败关羽，夺取荆襄之地吧！";
			stageConfig.unitSlots = 3;
			stageConfig.difficulty = 0;
			stageConfig.objective = "敌人全灭";
			stageConfig.equipmentNote = "关羽装备了青龙刀和赤兔马，防御修正+30";
			stageConfig.heroIds = new int[] { 1 };
			stageConfig.heroSkills = new int[][] { { 10, -1, -1, 0 } };
			// enemySkills is set only here, as one row of three ints. It pairs with the single
			// heroSkills row for hero 1.
			stageConfig.enemySkills = new int[][] { { 0, 0, 30 } };
			// reinforcementIds is set without guardIds, so guardIds stays null for this stage.
			stageConfig.reinforcementIds = new int[] { 9 };
			stageConfig.partySize = 1;
			break;
		case 68:
			stageConfig.title = "许昌奇袭战";
			stageConfig.description = "曹操前往官渡之际，我方奇袭夏侯惇守卫的许昌，以重兵包围，不料曹操却以神速返回救援许昌，情况紧急，将魏军尽数击败吧！";
			stageConfig.unitSlots = 7;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			stageConfig.heroIds = new int[] { -1, -1, 15, 17 };
			// This four-slot version of the case 34 layout marks the two -1 slots with 1. It does
			// not set chainedShipStage, which therefore stays false.
			stageConfig.linkFlags = new int[] { 1, 1, -1, -1 };
			stageConfig.reinforcementIds = new int[] { 11 };
			stageConfig.partySize = 2;
			break;
		case 69:
			stageConfig.title = "五虎的试炼";
			stageConfig.description = "刘备麾下的五员猛将关羽、张飞、赵云、马超、黄忠，后人称“五虎上将”，只有鬼神才能通过如此阵容的考验吧！";
			stageConfig.unitSlots = 8;
			stageConfig.difficulty = 2;
			stageConfig.objective = "敌人全灭";
			// This stage fields five named heroes at the maximum of 8 unit slots. It sets no skill
			// rows, so heroSkills stays null.
			stageConfig.heroIds = new int[] { 26, 5, 4, 1, 2 };
			stageConfig.partySize = 2;
			break;
		default:
			// Any id outside 0 to 69, negative ids included, ends here. Callers get an exception
			// rather than a partly filled record.
			throw new IllegalArgumentException("task id invalid");
		}
		// At this point the fields hold the constructor defaults plus whatever the matched case
		// assigned. Everything else is null, 0 or false.
		return stageConfig;
	}

	/** Returns the reward text, or null when neither gold nor experience is granted. */
	public final String rewardSummary() {
		// Starts as null so the method can tell whether the gold part was added, and so it returns
		// null when neither counter is positive.
		String reward = null;
		// Only strictly positive counts are shown, so 0 and negative values both leave the gold
		// part out.
		if (this.goldReward > 0)
			reward = "金币" + this.goldReward;
		// The inner if/else decides whether experience is the first part or is appended after gold
		// with a comma. For example, gold 100 and exp 50 yield "金币100,历练50", while gold 0 and exp
		// 50 yield "历练50".
		if (this.expReward > 0)
			if (reward == null) {
				reward = "历练" + this.expReward;
			} else {
				reward += ",历练" + this.expReward;
			}
		// Returns null when both counters are 0 or below, which is always the case for a record
		// fresh from byId. Callers must handle null before displaying the result.
		return reward;
	}
}
