package com.game.dy.support.sns;

import com.tencent.mm.sdk.openapi.a_2;
import com.tencent.mm.sdk.openapi.b;

/**
 * Forwards fields a and b of each response to the native onResponse; incoming requests are
 * ignored.
 */
class DYWeixinHandle$WXEventHandler {

    DYWeixinHandle$WXEventHandler() {
        super();
    }

    public final void onReq(a_2 req) {
    }

    public void onResp(b response) {
        DYWeixinHandle.onResponse(response.a, response.b);
    }
}
