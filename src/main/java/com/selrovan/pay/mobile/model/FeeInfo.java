/*
 * A serializable description of one fee item (ID, URL, tip, type, price, count and unit) with a
 * labelled toString.
 */
package com.selrovan.pay.mobile.model;

import java.io.Serializable;

public final class FeeInfo implements Serializable {
    public String feeId;
    public String feeUrl;
    public String feeTip;
    public int    feeType;
    public int    price;
    public int    count;
    public int    unit;

    public FeeInfo() {
    }

    /**
     * The byte argument is ignored; this constructor only sets feeType to 1, while the no-argument
     * one leaves it at 0.
     */
    public FeeInfo(byte flag) {
        this.feeType = 1;
    }

    @Override
    public final String toString() {
        return "FeeID:" + this.feeId + " FeeUrl:" + this.feeUrl + " FeeTip:" + this.feeTip + " FeeType:"
                + this.feeType + " Price:" + this.price + " Count:" + this.count + " Unit:" + this.unit;
    }

}
