/*
 * A serializable record of one card charge. Only cardType, chargeTime, status and payAmount are
 * public. The remaining fields, including the three declared after toString, have no accessors
 * here and appear only in the labelled toString output.
 */
package com.selrovan.pay.mobile.model;

import java.io.Serializable;

public final class CardChargeRecord implements Serializable {
    public String  cardType;
    public String  chargeTime;
    private String cardNo;
    public String  status;
    private String errCode;
    private int ilAmount;
    private int payFee;
    private int balance;
    public int payAmount;

    @Override
    public final String toString() {
        return "CardType:" + this.cardType + " CPOprID:" + this.cpOprId + " CardNo:" + this.cardNo + " ChargeTime:"
                + this.chargeTime + " CPOprID:" + this.cpOprId + " Status:" + this.status + " ErrCode:" + this.errCode
                + " ReqSource:" + this.reqSource + " ChargeType:" + this.chargeType + " IlAmount:" + this.ilAmount
                + " PayFee:" + this.payFee + " Balance:" + this.balance + " PAmount:" + this.payAmount;
    }

    private String cpOprId;
    private int reqSource;
    private int chargeType;
}
