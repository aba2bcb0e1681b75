/*
 * Runs a plugin payment for a PayFlowRequest through PluginPayTask. On completion it refreshes the
 * host reached through PayFlow's handler and shows the result already stored on that host.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.app.Activity;

import com.selrovan.pay.mobile.appchinasecservice.payplugin.common.PluginPayTask;
import com.selrovan.pay.mobile.protocol.request.PayFlowRequest;

final class PluginPayHandler extends PluginPayTask {
    private PayFlow flow;

    PluginPayHandler(PayFlow flow, Activity activity, PayFlowRequest request) {
        super(activity, request);
        this.flow = flow;
    }

    @Override
    public final void onComplete() {
        this.flow.handler.host.refresh();
        this.flow.handler.host.showResult(this.flow.handler.host.result);
    }

}
