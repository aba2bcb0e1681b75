package com.rentenix.database;

/**
 * Has no members. addBuyedZhiBaCard and clearBuyedZhiBaCards create one before using ZhiBaBuyedCardTable.
 */
public final class ZhiBaBuyedCardTableMarker {
}
