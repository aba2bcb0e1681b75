/*
 * Runs an Alipay payment for one order through AlipayPayTask. When the task completes, it
 * refreshes the host screen reached through the shared PayFlow and shows the result that host
 * already holds.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import com.selrovan.pay.mobile.appchinasecservice.activity.PayActivity;
import com.selrovan.pay.mobile.appchinasecservice.payplugin.alipay.AlipayOrder;
import com.selrovan.pay.mobile.appchinasecservice.payplugin.alipay.AlipayPayTask;

final class AlipayPayHandler extends AlipayPayTask {
    private PayFlow flow;

    AlipayPayHandler(PayFlow flow, PayActivity activity, AlipayOrder order) {
        super(activity, order, true);
        this.flow = flow;
    }

    @Override
    public final void onComplete() {
        this.flow.handler.host.refresh();
        this.flow.handler.host.showResult(this.flow.handler.host.result);
    }

}
