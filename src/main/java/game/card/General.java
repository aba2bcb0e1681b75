/*
 * Builds a general's fixed profile from a numeric id: the constructor's switch assigns kingdom,
 * skill list, sex, maximum health, name, tier and cost for each id from 0 to 47 and rejects every
 * other id. Each SkillInfo is created from a numeric skill id, and several generals reuse the same
 * skill ids. No field is final, so callers may change any of them after construction.
 */
package game.card;

public final class General {

	/**
	 * The id passed to the constructor decides every other field's starting value, so two Generals
	 * with the same id start out identical apart from holding separate SkillInfo objects.
	 */
	public byte generalId;

	/** 势力。 */
	public int kingdom;

	/** 技能。 */
	public SkillInfo[] skills;

	/** 性别。 */
	public boolean male;

	/** 体力。 */
	public int maxHp;

	/** 名字。 */
	public String name;

	/** 副称号。 */
	public String subtitle;
	
	/** 阶层。 */
	public int tier;

	/**
	 * Zero for ids 0 to 24 and 36, 6 for tier 1, 10 for ids 33 to 35, 12 for tier 3, and 100 for
	 * the three starred ids 42, 43 and 47.
	 */
	public int cost;

	/**
	 * Zero unless the id is 42, 43 or 47, the only cases that set it to 1.
	 */
	public int starred;

	public General(byte generalId) {
		this.generalId = generalId;
		// subtitle and starred get defaults before the switch because no case sets subtitle and
		// only three cases set starred; every case assigns all the other fields.
		this.subtitle = "";
		this.starred = 0;
		// Because generalId is a byte, negative values also reach the switch and fall to default,
		// which throws IllegalArgumentException, so no partly built General is returned.
		switch (generalId) {
		// Ids 0 to 24 all have tier 0 and cost 0, and among them they use each skill id from 0 to
		// 39 exactly once.
		case 0:
			this.kingdom = 0;
			// Each skills array is sized to exactly the entries filled, so it never holds a null
			// slot; lengths run from 1 to 5.
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(0);
			this.skills[1] = new SkillInfo(1);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5218\u5907";
			this.tier = 0;
			this.cost = 0;
			break;
		// Ids 1 and 2 take skill ids 3 and 2, so skill numbering does not follow general order
		// here.
		case 1:
			this.kingdom = 0;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(3);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5173\u7fbd";
			this.tier = 0;
			this.cost = 0;
			break;
		case 2:
			this.kingdom = 0;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(2);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5f20\u98de";
			this.tier = 0;
			this.cost = 0;
			break;
		case 3:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(4);
			this.skills[1] = new SkillInfo(5);
			this.male = true;
			// maxHp is 3 or 4 for every id except 36, which gets 8.
			this.maxHp = 3;
			this.name = "\u8bf8\u845b\u4eae";
			this.tier = 0;
			this.cost = 0;
			break;
		case 4:
			this.kingdom = 0;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(6);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u8d75\u4e91";
			this.tier = 0;
			this.cost = 0;
			break;
		case 5:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(7);
			this.skills[1] = new SkillInfo(8);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u9a6c\u8d85";
			this.tier = 0;
			this.cost = 0;
			break;
		case 6:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(9);
			this.skills[1] = new SkillInfo(10);
			// The female generals are ids 6, 12, 14, 21, 24, 33, 37 and 38, and every other id
			// sets male to true.
			this.male = false;
			this.maxHp = 3;
			this.name = "\u9ec4\u6708\u82f1";
			this.tier = 0;
			this.cost = 0;
			break;
		// Ids 0 to 6 use kingdom 0, ids 7 to 14 kingdom 2, ids 15 to 21 kingdom 1 and ids 22 to 24
		// kingdom 3; later ids mix kingdoms.
		case 7:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(11);
			this.skills[1] = new SkillInfo(12);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5b59\u6743";
			this.tier = 0;
			this.cost = 0;
			break;
		case 8:
			this.kingdom = 2;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(13);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u7518\u5b81";
			this.tier = 0;
			this.cost = 0;
			break;
		case 9:
			this.kingdom = 2;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(14);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5415\u8499";
			this.tier = 0;
			this.cost = 0;
			break;
		case 10:
			this.kingdom = 2;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(15);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u9ec4\u76d6";
			this.tier = 0;
			this.cost = 0;
			break;
		case 11:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			// Skill 17 is placed before 16, so index 0 of this array holds the higher id, and code
			// reading skills by index sees that order.
			this.skills[0] = new SkillInfo(17);
			this.skills[1] = new SkillInfo(16);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u5468\u745c";
			this.tier = 0;
			this.cost = 0;
			break;
		case 12:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(18);
			this.skills[1] = new SkillInfo(19);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u5927\u4e54";
			this.tier = 0;
			this.cost = 0;
			break;
		case 13:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(20);
			this.skills[1] = new SkillInfo(21);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u9646\u900a";
			this.tier = 0;
			this.cost = 0;
			break;
		case 14:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(22);
			this.skills[1] = new SkillInfo(23);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u5b59\u5c1a\u9999";
			this.tier = 0;
			this.cost = 0;
			break;
		case 15:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(24);
			this.skills[1] = new SkillInfo(25);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u66f9\u64cd";
			this.tier = 0;
			this.cost = 0;
			break;
		case 16:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(26);
			this.skills[1] = new SkillInfo(27);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u53f8\u9a6c\u61ff";
			this.tier = 0;
			this.cost = 0;
			break;
		case 17:
			this.kingdom = 1;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(28);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u590f\u4faf\u60c7";
			this.tier = 0;
			this.cost = 0;
			break;
		case 18:
			this.kingdom = 1;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(29);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5f20\u8fbd";
			this.tier = 0;
			this.cost = 0;
			break;
		case 19:
			this.kingdom = 1;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(30);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u8bb8\u891a";
			this.tier = 0;
			this.cost = 0;
			break;
		case 20:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(31);
			this.skills[1] = new SkillInfo(32);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u90ed\u5609";
			this.tier = 0;
			this.cost = 0;
			break;
		case 21:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(33);
			this.skills[1] = new SkillInfo(34);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u7504\u59ec";
			this.tier = 0;
			this.cost = 0;
			break;
		case 22:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(35);
			this.skills[1] = new SkillInfo(36);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u534e\u4f57";
			this.tier = 0;
			this.cost = 0;
			break;
		case 23:
			this.kingdom = 3;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(37);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5415\u5e03";
			this.tier = 0;
			this.cost = 0;
			break;
		case 24:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(38);
			this.skills[1] = new SkillInfo(39);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u8c82\u8749";
			this.tier = 0;
			this.cost = 0;
			break;
		// Ids 25 to 32 form tier 1 at cost 6 and introduce skill ids 40 to 55; ids 25, 31 and 32
		// each carry three skills.
		case 25:
			this.kingdom = 3;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(40);
			this.skills[1] = new SkillInfo(41);
			this.skills[2] = new SkillInfo(42);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u5f20\u89d2";
			this.tier = 1;
			this.cost = 6;
			break;
		case 26:
			this.kingdom = 0;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(43);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u9ec4\u5fe0";
			this.tier = 1;
			this.cost = 6;
			break;
		case 27:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(44);
			this.skills[1] = new SkillInfo(45);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u8bb8\u6538";
			this.tier = 1;
			this.cost = 6;
			break;
		case 28:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(46);
			this.skills[1] = new SkillInfo(47);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u5e9e\u7edf";
			this.tier = 1;
			this.cost = 6;
			break;
		case 29:
			this.kingdom = 2;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(48);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5b59\u575a";
			this.tier = 1;
			this.cost = 6;
			break;
		case 30:
			this.kingdom = 2;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(49);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u592a\u53f2\u6148";
			this.tier = 1;
			this.cost = 6;
			break;
		case 31:
			this.kingdom = 3;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(50);
			this.skills[1] = new SkillInfo(51);
			this.skills[2] = new SkillInfo(52);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u8d3e\u8be9";
			this.tier = 1;
			this.cost = 6;
			break;
		case 32:
			this.kingdom = 1;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(53);
			this.skills[1] = new SkillInfo(54);
			this.skills[2] = new SkillInfo(55);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u66f9\u4e15";
			this.tier = 1;
			this.cost = 6;
			break;
		// Ids 33 to 35 are tier 2 at cost 10 and add no new skills: 33 repeats id 14's name and
		// skills under kingdom 0, 34 repeats id 31's under kingdom 1, and 35 repeats id 5's under
		// kingdom 3.
		case 33:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(22);
			this.skills[1] = new SkillInfo(23);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u5b59\u5c1a\u9999";
			this.tier = 2;
			this.cost = 10;
			break;
		case 34:
			this.kingdom = 1;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(50);
			this.skills[1] = new SkillInfo(51);
			this.skills[2] = new SkillInfo(52);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u8d3e\u8be9";
			this.tier = 2;
			this.cost = 10;
			break;
		case 35:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(7);
			this.skills[1] = new SkillInfo(8);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u9a6c\u8d85";
			this.tier = 2;
			this.cost = 10;
			break;
		// The only id with kingdom 4, five skills and maxHp 8; it has cost 0 and mixes new skill
		// ids 56 to 58 with skill 37 from id 23 and skill 7 from id 5.
		case 36:
			this.kingdom = 4;
			this.skills = new SkillInfo[5];
			this.skills[0] = new SkillInfo(56);
			this.skills[1] = new SkillInfo(57);
			this.skills[2] = new SkillInfo(58);
			this.skills[3] = new SkillInfo(37);
			this.skills[4] = new SkillInfo(7);
			this.male = true;
			this.maxHp = 8;
			this.name = "\u795e\u5415\u5e03";
			// Tier -1 appears only here, below every other tier, so any lookup or comparison by
			// tier sees -1 for this id.
			this.tier = -1;
			this.cost = 0;
			break;
		// Ids 37 to 41 and 44 to 46 make up tier 3, all at cost 12, using skill ids 59 to 69 and
		// 72 to 76; id 40 is the only one of them with three skills.
		case 37:
			this.kingdom = 2;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(59);
			this.skills[1] = new SkillInfo(60);
			this.male = false;
			this.maxHp = 3;
			this.name = "\u5c0f\u4e54";
			this.tier = 3;
			this.cost = 12;
			break;
		case 38:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(61);
			this.skills[1] = new SkillInfo(62);
			this.male = false;
			this.maxHp = 4;
			this.name = "\u795d\u878d";
			this.tier = 3;
			this.cost = 12;
			break;
		case 39:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(63);
			this.skills[1] = new SkillInfo(64);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u8340\u5f67";
			this.tier = 3;
			this.cost = 12;
			break;
		case 40:
			this.kingdom = 2;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(65);
			this.skills[1] = new SkillInfo(66);
			this.skills[2] = new SkillInfo(67);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5b59\u7b56";
			this.tier = 3;
			this.cost = 12;
			break;
		case 41:
			this.kingdom = 0;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(68);
			this.skills[1] = new SkillInfo(69);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u5b5f\u83b7";
			this.tier = 3;
			this.cost = 12;
			break;
		// Ids 42, 43 and 47 are tier 2 at cost 100 with starred set to 1, and each name is the
		// name of id 1, 4 or 3 behind the same leading character; 42 and 43 keep that general's
		// skill (3 or 6), add one new skill and take a different kingdom.
		case 42:
			this.kingdom = 1;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(3);
			this.skills[1] = new SkillInfo(70);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u2606\u5173\u7fbd";
			this.tier = 2;
			this.cost = 100;
			this.starred = 1;
			break;
		// Although it shares skill 6 with id 4, this id sets kingdom 3 and maxHp 3 where id 4 has
		// kingdom 0 and maxHp 4.
		case 43:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(6);
			this.skills[1] = new SkillInfo(71);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u2606\u8d75\u4e91";
			this.tier = 2;
			this.cost = 100;
			this.starred = 1;
			break;
		// Tier 3 resumes here between the starred ids, so tier does not rise steadily with id.
		case 44:
			this.kingdom = 1;
			this.skills = new SkillInfo[1];
			this.skills[0] = new SkillInfo(72);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u66f9\u4ec1";
			this.tier = 3;
			this.cost = 12;
			break;
		case 45:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(73);
			this.skills[1] = new SkillInfo(74);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u8881\u7ecd";
			this.tier = 3;
			this.cost = 12;
			break;
		case 46:
			this.kingdom = 3;
			this.skills = new SkillInfo[2];
			this.skills[0] = new SkillInfo(75);
			this.skills[1] = new SkillInfo(76);
			this.male = true;
			this.maxHp = 4;
			this.name = "\u516c\u5b59\u74d2";
			this.tier = 3;
			this.cost = 12;
			break;
		// Gives all three skills the new ids 77 to 79 instead of reusing id 3's skills 4 and 5,
		// while keeping id 3's kingdom 0 and maxHp 3.
		case 47:
			this.kingdom = 0;
			this.skills = new SkillInfo[3];
			this.skills[0] = new SkillInfo(77);
			this.skills[1] = new SkillInfo(78);
			this.skills[2] = new SkillInfo(79);
			this.male = true;
			this.maxHp = 3;
			this.name = "\u2606\u8bf8\u845b\u4eae";
			this.tier = 2;
			this.cost = 100;
			this.starred = 1;
			break;
		// Reached by any id outside 0 to 47, including 48 to 127 and every negative byte.
		default:
			throw new IllegalArgumentException("the general id is invalid!");
		}
	}

}
