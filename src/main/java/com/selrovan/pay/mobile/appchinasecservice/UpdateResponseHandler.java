/*
 * Handles the server's answer to the key registration sent by PayManager.verifyKey. A success with
 * an update URL leads to an update prompt. A success without one wipes locally stored account and
 * preference data, stores the new key material and server key data, and continues with
 * PayManager.sendPayRequest. Any other answer closes the loading dialog and finishes the activity.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrovan.pay.mobile.appchinasecservice.listener.ResponseListener;
import com.selrovan.pay.mobile.appchinasecservice.utils.AccountStateStore;
import com.selrovan.pay.mobile.appchinasecservice.utils.DesProxy;
import com.selrovan.pay.mobile.appchinasecservice.utils.KeyMaterial;
import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;
import com.selrovan.pay.mobile.protocol.response.BaseResponse;
import com.selrovan.pay.mobile.protocol.response.UpdateResponse;

final class UpdateResponseHandler implements ResponseListener {
    private PayManager payManager;

    private final ResultCallback callback;

    /**
     * Key material created in verifyKey; its key ID and private key are saved only on the success
     * path below.
     */
    private final KeyMaterial keyMaterial;

    /**
     * Always true here, so the follow-up pay request is treated as a new session.
     */
    private final boolean isNewSession;

    UpdateResponseHandler(PayManager payManager, ResultCallback callback, KeyMaterial keyMaterial) {
        this.payManager = payManager;
        this.callback = callback;
        this.keyMaterial = keyMaterial;
        isNewSession = true;
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onResponse(BaseResponse resp) {
        if (resp != null && resp.resultCode == 0) {
            // A result code of 0 assumes the response is an UpdateResponse; any other subtype
            // would fail this cast.
            UpdateResponse response = (UpdateResponse) resp;
            String url = response.updateUrl;
            if (!TextUtils.isEmpty(url)) {
                if (this.payManager.isAndroidService) {
                    // Service mode forces the update. Because force is true, the dialog has no
                    // cancel button and cannot be cancelled, and no InitResponse is passed on.
                    this.payManager.showUpdateDialog(url, ResourceHelper.getIdentifier(this.payManager.activity,
                            "string", "selrovan_pay_important_update"), true, this.callback, null, true);
                } else {
                    // 插件模式下只构建对话框，不显示
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.payManager.activity);
                    builder.setTitle(ResourceHelper.getIdentifier(this.payManager.activity, "string",
                            "selrovan_pay_client_update"));
                    builder.setIcon(ResourceHelper.getIdentifier(this.payManager.activity, "drawable",
                            "selrovan_pay_title_icon"));
                    builder.setMessage(ResourceHelper.getIdentifier(this.payManager.activity, "string",
                            "selrovan_pay_is_overdue"));
                    builder.setPositiveButton(
                            ResourceHelper.getIdentifier(this.payManager.activity, "string", "selrovan_pay_btn_sure"),
                            new UpdateDialogClickListener(this, this.callback, resp));
                }
            } else {
                Context context = this.payManager.activity;
                // Account state and three preference files are cleared before the new keys are
                // written, so older stored values do not mix with the new key set.
                AccountStateStore.getInstance().reset();
                AccountStateStore.getInstance().clearStore(context);
                // commit writes synchronously, so each file is already empty before the pay
                // request below starts.
                SharedPreferences.Editor defaultEditor = context.getSharedPreferences("selrovan_pay_default", 0).edit();
                defaultEditor.clear();
                defaultEditor.commit();
                SharedPreferences.Editor tmpKeyEditor = context.getSharedPreferences("selrovan_pay_tmpkeyfile", 0)
                        .edit();
                tmpKeyEditor.clear();
                tmpKeyEditor.commit();
                SharedPreferences.Editor helpEditor = context.getSharedPreferences("HelpInfo", 0).edit();
                helpEditor.clear();
                helpEditor.commit();
                int keyVersion = DesProxy.getKeyVersion();
                AccountStateStore.getInstance().setKeyVersion(keyVersion);
                AccountStateStore.getInstance().setKeyId(this.keyMaterial.getKeyId());
                AccountStateStore.getInstance().setPrivateKey(this.keyMaterial.getPrivateKey());
                AccountStateStore.getInstance().setServerKey(response.serverKey);
                AccountStateStore.getInstance().setServerSign(response.serverSign);
                // The save must come before sendPayRequest, because that method reads its key data
                // back from AccountStateStore.
                AccountStateStore.getInstance().save(this.payManager.activity);
                this.payManager.sendPayRequest(this.callback, this.isNewSession);
            }
        } else {
            // On failure, callbacks of other types are not notified; only a LoadingDialog gets its
            // progress dialog closed before the activity finishes.
            if (this.callback != null && this.callback instanceof LoadingDialog) {
                ((LoadingDialog) this.callback).dismissDialog();
            }

            this.payManager.activity.finish();
        }
    }

}
