package com.rentenix.database;

/**
 * Has no members. saveZhiBaCards creates one before replacing zhiBaCardTable.
 */
public final class ZhiBaCardTableMarker {
}
