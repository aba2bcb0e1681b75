/*
 * Empty class, instantiated by GameDbHelper before it writes gameTaskTable.
 */
package com.rentenix.database;

public final class GameTaskTableMarker {
}
