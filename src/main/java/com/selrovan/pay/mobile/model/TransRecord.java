/*
 * A serializable record of one transaction: its IDs, time, price, names, paying account and
 * account description. toString prints every field with a label, in an order that differs from the
 * declarations.
 */
package com.selrovan.pay.mobile.model;

import java.io.Serializable;

public final class TransRecord implements Serializable {
    public String transId;
    public String cpOprId;
    public String transTime;
    public int    price;
    public String  cpName;
    public String  waresName;
    public String chrPointName;
    public int    payAccount;
    public String  accountDesc;

    @Override
    public final String toString() {
        return "TransID:" + this.transId + " CPOprID:" + this.cpOprId + " TransTime:" + this.transTime + " CpName:"
                + this.cpName + " WaresName:" + this.waresName + " ChrPointName:" + this.chrPointName + " Price:"
                + this.price + " PayAccount:" + this.payAccount + " AccountDesc:" + this.accountDesc;
    }
}
