/*
 * Empty class, instantiated by GameDbHelper before it writes baseCardTable.
 */
package com.rentenix.database;

public final class BaseCardTableMarker {
}
