/*
 * A dialog button listener that passes the stored response to the caller's ResultCallback and then
 * closes the dialog.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.content.DialogInterface;

import com.selrovan.pay.mobile.protocol.response.BaseResponse;

final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    private UpdateResponseHandler handler;

    private final ResultCallback callback;

    private final BaseResponse response;

    UpdateDialogClickListener(UpdateResponseHandler param, ResultCallback callback,
            BaseResponse response) {
        this.handler = param;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // If either the callback or the response is null, the result is dropped, but the dialog is
        // still dismissed.
        if (this.callback != null && this.response != null) {
            this.callback.onResult(response);
        }
        dialog.dismiss();
    }

}
