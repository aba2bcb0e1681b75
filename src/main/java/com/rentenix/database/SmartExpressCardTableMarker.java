package com.rentenix.database;

/**
 * Has no members. saveSmartExpressCards creates one before replacing smartExpressCardTable.
 */
public final class SmartExpressCardTableMarker {
}
