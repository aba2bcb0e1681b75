/*
 * Builds a shuffled byte table of unlocked general ids and hands out parts of it. buildTable must
 * run first, because buildHeader, copyData and splitRows all read the data field it fills.
 * copyData and splitRows reshuffle that array in place before reading it, so each call changes the
 * order that later calls see.
 */
package app.game.room;

import app.slots.BattleAi;
import game.card.General;
import app.game.GameState;
import app.util.GameUtils;
import app.util.IntArrayList;

import java.lang.reflect.Array;

public class Base extends BattleAi {
    private byte[] data;

    public final void buildTable(boolean[] flags) {
        IntArrayList intArrayList = new IntArrayList();
        boolean z;
        // Walks the tactics from last to first and skips tier 2. Tier 0 is always eligible, while
        // other tiers are gated by flags[tier + 2], so tier 1 reads flags[3] and tier 3 reads
        // flags[5]. The id must also be unlocked to be added.
        for (int length = GameState.tactics.length - 1; length >= 0; length--) {
            General special = GameState.tactics[length];
            if (special.tier != 2) {
                if (special.tier == 0) {
                    z = true;
                } else {
                    z = flags[special.tier + 2];
                }
                if (z && GameState.skillState.unlocked[special.generalId]) {
                    intArrayList.add(special.generalId);
                }
            }
        }
        int i = intArrayList.size;
        if (flags[4]) {
            GameUtils.randomInt(2);
            // some ids are swapped for another enabled id on a coin flip
            for (int length2 = i - 1; length2 >= 0; length2--) {
                int i2 = intArrayList.get(length2);
                int i3 = i2;
                // Each listed id has one alternate id, which is used only when that alternate is
                // unlocked and the coin flip returns 1.
                switch (i2) {
                    case 1:
                        if (GameState.skillState.unlocked[42] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 42;
                        }
                        break;
                    case 3:
                        if (GameState.skillState.unlocked[47] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 47;
                        }
                        break;
                    case 4:
                        if (GameState.skillState.unlocked[43] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 43;
                        }
                        break;
                    case 5:
                        if (GameState.skillState.unlocked[35] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 35;
                        }
                        break;
                    case 14:
                        if (GameState.skillState.unlocked[33] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 33;
                        }
                        break;
                    case 31:
                        if (GameState.skillState.unlocked[34] && GameUtils.randomInt(2, false) == 1) {
                            i3 = 34;
                        }
                        break;
                    default:
                        break;
                }
                intArrayList.set(i3, length2);
            }
        }
        // The cast keeps only the low 8 bits of each id. The shuffle then breaks the link between
        // table order and tactics order.
        this.data = new byte[i];
        for (int length3 = i - 1; length3 >= 0; length3--) {
            this.data[length3] = (byte) intArrayList.get(length3);
        }
        GameUtils.shuffleBytes(this.data);
    }

    public final byte[] buildHeader() {
        byte[] header = new byte[5];
        header[0] = 15;
        header[1] = 0;
        header[2] = 7;
        // fill the last two slots from the middle of the table, skipping the fixed ids
        int i = this.data.length >> 1;
        int i2 = 3;
        while (i2 < 5) {
            byte[] source = this.data;
            int i3 = i + 1;
            byte b = source[i];
            if (b != 15 && b != 0 && b != 7) {
                header[i2] = b;
                i2++;
                i = i3;
            } else {
                i = i3;
            }
        }
        return header;
    }

    public final byte[] copyData() {
        GameUtils.shuffleBytes(this.data);
        // The table needs at least 25 ids, or arraycopy throws IndexOutOfBoundsException.
        byte[] result = new byte[25];
        System.arraycopy(this.data, 0, result, 0, result.length);
        return result;
    }

    public final byte[][] splitRows(int i, int i2) {
        GameUtils.shuffleBytes(this.data);
        byte[][] rows = (byte[][]) Array.newInstance(byte.class, i2, 3);
        int i3 = 0;
        for (int i4 = 0; i4 < i2; i4++) {
            int i5 = (i4 * 3) + 0;
            int i6 = 0;
            // the first occurrence of the excluded value is skipped, shifting the rest by one
            while (i6 < 3) {
                // Once i is skipped, i3 stays 1, so later copies of i are kept and each read is
                // one place further on. With i = 4, i2 = 2 and data starting 9, 4, 2, 6, 1, 8, 5,
                // the rows are 9, 2, 6 and 1, 8, 5.
                if (i3 != 0 || this.data[i5 + i6] != i) {
                    rows[i4][i6] = this.data[i5 + i6 + i3];
                } else {
                    i3 = 1;
                    i6--;
                }
                i6++;
            }
        }
        return rows;
    }
}
