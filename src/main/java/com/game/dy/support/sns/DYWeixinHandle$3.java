package com.game.dy.support.sns;

import android.content.DialogInterface;

import com.tencent.mm.sdk.openapi.e;

/**
 * Dialog button listener holding one share request; a click sets its c to 0 and passes it to
 * api.a.
 */
final class DYWeixinHandle$3 implements DialogInterface.OnClickListener {
    final e request;

    DYWeixinHandle$3(e request) {
        this.request = request;
    }

    // Shares to a friend.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.request.c = 0;
        DYWeixinHandle.api.a(this.request);
    }
}
