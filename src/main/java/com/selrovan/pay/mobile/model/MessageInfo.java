/*
 * A serializable title-and-detail pair with a labelled toString.
 */
package com.selrovan.pay.mobile.model;

import java.io.Serializable;

public final class MessageInfo implements Serializable {

    public String title;
    public String detail;

    @Override
    public final String toString() {
        return "Title:" + this.title + " Detail:" + this.detail;
    }

}
