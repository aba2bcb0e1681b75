/*
 * When clicked, switches the screen from login to registration. It swaps which of the two views is
 * visible, sets the activity's action type and progress text for registering, relabels the action
 * button and empties both input fields.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;

final class RegisterModeListener implements View.OnClickListener {

    private RegisterActivity registerActivity;
    private final View loView;
    private final View regView;
    private final Button ActionButton;
    private final EditText aView;
    private final EditText pView;

    RegisterModeListener(RegisterActivity activity, View loginView, View regView, Button ActionButton,
            EditText aView, EditText pView) {
        this.registerActivity = activity;
        this.loView = loginView;
        this.regView = regView;
        this.ActionButton = ActionButton;
        this.aView = aView;
        this.pView = pView;
    }

    @Override
    public final void onClick(View v) {
        this.loView.setVisibility(View.GONE);
        this.regView.setVisibility(View.VISIBLE);

        this.registerActivity.actionType = 0;
        // The progress text is looked up by resource name at run time through ResourceHelper.
        this.registerActivity.progressTextId = ResourceHelper.getIdentifier(this.registerActivity.context, "string",
                "selrovan_pay_active_reging");

        this.ActionButton.setText("注册");
        // Both fields are cleared so that text typed in login mode does not carry over into
        // registration.
        this.aView.setText("");
        this.pView.setText("");
    }
}
