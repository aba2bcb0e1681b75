package com.game.dy.support.sns;

import android.content.DialogInterface;

import com.tencent.mm.sdk.openapi.e;

/**
 * Dialog button listener holding one share request; a click sets its c to 1 and passes it to
 * api.a.
 */
final class DYWeixinHandle$2 implements DialogInterface.OnClickListener {
    final e request;

    DYWeixinHandle$2(e request) {
        this.request = request;
    }

    // Shares to moments.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.request.c = 1;
        DYWeixinHandle.api.a(this.request);
    }
}
