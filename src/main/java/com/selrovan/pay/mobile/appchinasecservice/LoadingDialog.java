/*
 * Shows a progress dialog as soon as it is built and closes it when the result or cancel arrives
 * through ResultCallback, unless the activity is already finishing. Back and outside touches
 * cannot close it because it is not cancelable.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selrovan.pay.mobile.protocol.response.BaseResponse;

public class LoadingDialog implements ResultCallback {
    
    private Activity hostActivity;

    private ProgressDialog progressDialog;


    public LoadingDialog(Activity activity, int resId) {
        if(activity == null){
            // With a null activity nothing is created, so progressDialog stays null.
            return;
        }
        
        this.hostActivity = activity;
        this.progressDialog = new ProgressDialog(this.hostActivity);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(activity.getString(resId));
        if (!this.hostActivity.isFinishing()) {
            this.progressDialog.show();
        }
    }

    @Override
    public final void onCancel() {
        if (!this.hostActivity.isFinishing()) {
            dismissDialog();
        }
    }

    @Override
    public void onResult(BaseResponse response) {
        if (!this.hostActivity.isFinishing()) {
            dismissDialog();
        }
    }

    final public void dismissDialog() {
        // The null and isShowing checks make a repeated call, or a call after a null activity, do
        // nothing.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

}
