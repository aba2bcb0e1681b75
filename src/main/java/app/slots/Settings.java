package app.slots;

import app.game.GameState;

/**
 * The run of game mode 1 (过关斩将): a triangle of five rows of generals (row i holds i + 1),
 * walked from the top one row per won round, then a final row of five pairs of generals, the
 * last two enemies fought together. Every general beaten on the way joins the player's own team
 * with its health; the run is lost when the whole team has fallen. The host fills it from the
 * 168 message (general pool and the four shuffled tables) and every client keeps a copy.
 */
public final class Settings {

	/** Names of the final rows, indexed by the row ids of {@link #configure}. */
	public static final String[] names = {
		"第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关"
	};

	/**
	 * Reward notes shown under a tile; index 0 (nothing) is never shown. Tiles use the flags 1
	 * and 2, the final rows their row id.
	 */
	public static final String[] labels = {
		"", "胜利后体力回满", "胜利后多摸一张牌", "胜利后体力回满", "胜利后多摸一张牌",
		"胜利后体力回满", "胜利后多摸一张牌", "胜利后体力回满"
	};

	/** Number of rows of the triangle; the final pairs make one more level. */
	public static final int ROWS = 5;

	/** relations[i][j]: general of column j of row i (row i has i + 1 columns). */
	public byte[][] relations;
	/** loyalCount[i]: the pair of generals of final row i, the leader first. */
	public byte[][] loyalCount;
	/** Reward flag per triangle tile, in row order (15 entries). */
	private int[] flags;
	/** Row ids of the final rows (indices into names and labels). */
	private int[] rowIds;
	/** Icon of each triangle row. */
	private int[] rowIcons;
	/** Icon of each final row. */
	private int[] finalIcons;

	/** Level reached: the row of the general fought now (5 = the final pairs). */
	public int level;
	/** Levels already won; the board shows them solved. */
	public int solvedDepth;
	/** Column chosen on each level, -1 where nothing is chosen yet. */
	public int[] defaultPath;
	/** Health the team member of each solved level was left with. */
	public int[] initialPath;
	/** Number of won rounds (enemies beaten); from 4 on the final pair is fought. */
	public int count;
	/** Own general in play, -1 before the first one is recorded (the host calls it selectedId). */
	public int pick;
	/** Team members still alive. */
	public int remaining;
	/** Rounds played in this run. */
	public int rounds;

	/** Team shown by the loadout screen: slotCount members, one per level. */
	public int slotCount;
	/** Column chosen on each level (the same array as defaultPath), -1 ends the list. */
	public int[] indices;
	/** Icon of each team member. */
	public int[] levels;
	/** Whether each team member is still alive. */
	public boolean[] enabled;

	/** Saved health of each general id of the team (-1: not in the team). */
	private final int[] health = new int[64];

	public Settings() {
		this.init(null);
	}

	/**
	 * Starts a new run on the given general pool: 15 generals for the triangle, then 5 pairs. A
	 * short pool repeats from its start.
	 */
	public final void init(byte[] pool) {
		this.relations = new byte[ROWS][];
		this.loyalCount = new byte[ROWS][2];
		int k = 0;
		for (int i = 0; i < ROWS; ++i) {
			this.relations[i] = new byte[i + 1];
			for (int j = 0; j <= i; ++j) {
				this.relations[i][j] = pool != null && pool.length > 0 ? pool[k++ % pool.length] : 0;
			}
		}
		for (int i = 0; i < ROWS; ++i) {
			for (int j = 0; j < 2; ++j) {
				this.loyalCount[i][j] = pool != null && pool.length > 0 ? pool[k++ % pool.length] : 0;
			}
		}
		this.flags = new int[15];
		this.rowIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		this.rowIcons = new int[ROWS];
		this.finalIcons = new int[ROWS];
		this.level = 0;
		this.solvedDepth = 0;
		this.defaultPath = new int[ROWS + 1];
		this.initialPath = new int[ROWS + 1];
		for (int i = 0; i < this.defaultPath.length; ++i) {
			this.defaultPath[i] = -1;
		}
		this.defaultPath[0] = 0;
		this.indices = this.defaultPath;
		this.levels = new int[ROWS + 1];
		this.enabled = new boolean[ROWS + 1];
		// The run starts with the general of the first tile (path entry 0) in the team.
		this.slotCount = 1;
		this.enabled[0] = true;
		this.count = 0;
		this.pick = -1;
		this.remaining = 1;
		this.rounds = 0;
		for (int i = 0; i < this.health.length; ++i) {
			this.health[i] = -1;
		}
	}

	/**
	 * Takes the shuffled tables of the 168 message: tile flags (15), final row ids (8), triangle
	 * row icons (5) and final row icons (5).
	 */
	public final void configure(int[] targets, int[] ids, int[] weights, int[] priorities) {
		if (targets != null) {
			this.flags = targets;
		}
		if (ids != null) {
			this.rowIds = ids;
		}
		if (weights != null) {
			this.rowIcons = weights;
		}
		if (priorities != null) {
			this.finalIcons = priorities;
		}
	}

	public final int getUnitFlag(int row, int col) {
		int index = ((row + 1) * row >> 1) + col;
		return index < this.flags.length ? this.flags[index] : 0;
	}

	public final int getUnitLevel(int row, int col) {
		return row < this.rowIcons.length ? this.rowIcons[row] : 0;
	}

	public final int getRowIndex(int row) {
		return this.rowIds[row % this.rowIds.length];
	}

	public final int getRowLevel(int row) {
		return row < this.finalIcons.length ? this.finalIcons[row] : 0;
	}

	/**
	 * Generals that can be chosen next: the two below the tile chosen on the current level (the
	 * top tile first), or both generals of the final row under it.
	 */
	public final byte[] getSelectableIds() {
		int next = this.solvedDepth;
		if (next <= 0) {
			return new byte[] { this.relations[0][0] };
		}
		int col = this.defaultPath[next - 1];
		if (col < 0) {
			col = 0;
		}
		if (next < ROWS) {
			byte[] row = this.relations[next];
			return new byte[] { row[col], row[Math.min(col + 1, row.length - 1)] };
		}
		return this.loyalCount[Math.min(col, ROWS - 1)];
	}

	/** General chosen on the given level, -1 when none. */
	public final int stageFor(int level, int col) {
		if (col < 0) {
			return -1;
		}
		if (level < ROWS) {
			return this.relations[level][Math.min(col, level)];
		}
		return this.loyalCount[Math.min(col, ROWS - 1)][0];
	}

	/** Column taken on the given level: the one under the previous pick matching the flag. */
	public final int pickFor(int level, int flag) {
		int prev = level > 0 ? this.defaultPath[level - 1] : 0;
		if (prev < 0) {
			prev = 0;
		}
		int col = flag > 0 && level < ROWS ? Math.min(prev + 1, level) : prev;
		this.defaultPath[level] = col;
		return col;
	}

	/** Leader of the final row of the given column. */
	public final int stageOf(int col) {
		return this.loyalCount[Math.min(Math.max(col, 0), ROWS - 1)][0];
	}

	/** Next own general to put in play: the first team member still alive, -1 when none. */
	public final int nextType() {
		for (int i = 0; i < this.slotCount; ++i) {
			if (this.enabled[i]) {
				return this.memberAt(i);
			}
		}
		return -1;
	}

	/** Puts a team general in play; saving keeps its recorded health. */
	public final void select(int generalId, boolean save) {
		if (save && this.pick >= 0 && this.pick != generalId) {
			this.pick = generalId;
			return;
		}
		this.pick = generalId;
	}

	/** Stores the health a general leaves play with. */
	public final void release(int generalId, int hp) {
		if (generalId >= 0 && generalId < this.health.length) {
			this.health[generalId] = hp;
		}
	}

	/** Saved health of a team general, its full health when none is saved. */
	public final int healthFor(int generalId) {
		if (generalId >= 0 && generalId < this.health.length && this.health[generalId] >= 0) {
			return this.health[generalId];
		}
		return GameState.tactics[generalId].maxHp;
	}

	/** Swap panel: saves the health of the general in play before another is chosen. */
	public final void setup(int generalId, int hp) {
		this.release(generalId, hp);
		this.pick = generalId;
	}

	/** Records an own general in the team with its health (the host calls it saveValue). */
	public final void addGeneral(int generalId, int hp) {
		this.pick = generalId;
		this.release(generalId, hp);
		if (this.findMember(generalId) < 0 && this.slotCount < this.enabled.length) {
			this.levels[this.slotCount] = this.level < ROWS ? this.getUnitLevel(this.level, 0) : 0;
			this.enabled[this.slotCount] = true;
			++this.slotCount;
			++this.remaining;
		}
	}

	/** An own general fell: it leaves the team. */
	public final void removeGeneral(int generalId) {
		int i = this.findMember(generalId);
		if (i >= 0 && this.enabled[i]) {
			this.enabled[i] = false;
			--this.remaining;
		}
		this.release(generalId, 0);
		if (this.pick == generalId) {
			this.pick = -1;
		}
	}

	/** An enemy general was beaten: the level is solved and the general joins the team. */
	public final void addChoice(int generalId) {
		this.initialPath[this.solvedDepth] = this.healthFor(generalId);
		++this.count;
		++this.rounds;
		if (this.solvedDepth < ROWS) {
			++this.solvedDepth;
		}
		this.level = this.solvedDepth;
		if (this.findMember(generalId) < 0 && this.slotCount < this.enabled.length) {
			this.release(generalId, GameState.tactics[generalId].maxHp);
			this.levels[this.slotCount] = this.getUnitLevel(Math.min(this.level, ROWS - 1), 0);
			this.enabled[this.slotCount] = true;
			++this.slotCount;
			++this.remaining;
		}
	}

	/** General of team slot i: the one chosen on level i. */
	private int memberAt(int i) {
		int col = this.defaultPath[i];
		if (col < 0) {
			return -1;
		}
		return i < ROWS ? this.relations[i][Math.min(col, i)] : this.loyalCount[Math.min(col, ROWS - 1)][0];
	}

	private int findMember(int generalId) {
		for (int i = 0; i < this.slotCount; ++i) {
			if (this.memberAt(i) == generalId) {
				return i;
			}
		}
		return -1;
	}
}
