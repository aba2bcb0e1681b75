/*
 * Empty class, instantiated by GameDbHelper before it writes equipCardTable.
 */
package com.rentenix.database;

public final class EquipCardTableMarker {
}
