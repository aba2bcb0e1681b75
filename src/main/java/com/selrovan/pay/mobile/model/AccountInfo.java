/*
 * A serializable holder for one account's ID, status, type, amount and description, with a
 * toString that prints each field after a label.
 */
package com.selrovan.pay.mobile.model;

import java.io.Serializable;

public final class AccountInfo implements Serializable {

    public String   accountId;
    public String   status;
    public int      accountType;
    public int      amount;   
    public String   accountDesc;

    @Override
    public final String toString() {
        return "AccountID:" + this.accountId + " Status:" + this.status + " AccountDesc:" + this.accountDesc
                + " AccountType:" + this.accountType + " Amount:" + this.amount;
    }
}
