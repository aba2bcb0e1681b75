/*
 * Drives the client's start-up and payment handshake with the server from a PayActivity.
 * requestInit sends an init request, and handleInitResponse stores the user ID and token, asks for
 * new configuration when the server's version differs, and then either registers a new user or
 * checks the session. verifyKey either registers fresh key material or goes straight to
 * sendPayRequest, which builds an encrypted pay request from stored account data and device
 * details. Each network reply goes to a small callback object that receives this manager, and
 * these steps share loginState, the three preference stores and PayActivity.randomKey.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selrovan.pay.mobile.appchinasecservice.activity.PayActivity;
import com.selrovan.pay.mobile.appchinasecservice.service.ServiceClient;
import com.selrovan.pay.mobile.appchinasecservice.utils.AccountStateStore;
import com.selrovan.pay.mobile.appchinasecservice.utils.DateTimeUtils;
import com.selrovan.pay.mobile.appchinasecservice.utils.DesProxy;
import com.selrovan.pay.mobile.appchinasecservice.utils.KeyMaterial;
import com.selrovan.pay.mobile.appchinasecservice.utils.KeyParams;
import com.selrovan.pay.mobile.appchinasecservice.utils.KeySeqValidator;
import com.selrovan.pay.mobile.appchinasecservice.utils.PrefsStore;
import com.selrovan.pay.mobile.appchinasecservice.utils.RandomKeyGen;
import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;
import com.selrovan.pay.mobile.model.ClientInfoRecord;
import com.selrovan.pay.mobile.protocol.request.ConfigRequest;
import com.selrovan.pay.mobile.protocol.request.InitRequest;
import com.selrovan.pay.mobile.protocol.request.NewUserRequest;
import com.selrovan.pay.mobile.protocol.request.PayRequest;
import com.selrovan.pay.mobile.protocol.request.RegisterRequest;
import com.selrovan.pay.mobile.protocol.request.UserIdRequest;
import com.selrovan.pay.mobile.protocol.response.InitResponse;

public final class PayManager {
    public String orderInfo;
    String token;
    String userId;
    /**
     * Starts at 0 and later becomes 1, 2 or 3. In sendPayRequest, 1 means no stored account, 2
     * means the stored account matched this device, and 3 means a mismatch that was wiped.
     */
    int loginState;
    /**
     * Local configuration version, replaced by the server's version in handleInitResponse when the
     * two differ.
     */
    String cfgVersion;
    private PrefsStore helpPrefs;
    private String helpVersion;
    PrefsStore localPrefs;
    PayActivity activity;
    /**
     * Holds token_id and user_id between calls; checkSession reads user_id back when loginState is
     * 3.
     */
    PrefsStore tmpKeyPrefs;
    /**
     * True when the app's package name is the service package and false otherwise;
     * UpdateResponseHandler reads it to decide how to handle an update URL.
     */
    boolean isAndroidService;

    public PayManager(PayActivity pactivity) {
        isAndroidService = true;
        this.activity = pactivity;
        this.localPrefs = new PrefsStore(this.activity);
        this.helpPrefs = new PrefsStore(this.activity, "HelpInfo");
        this.tmpKeyPrefs = new PrefsStore(this.activity, "selrovan_pay_tmpkeyfile");
        String tempUrl = "1.0";
        try {
            tempUrl = this.helpPrefs.getString("help_version", "1.0");
        } catch (Exception e) {

        }
        // A stored null becomes "0.0", which is distinct from the "1.0" used when the key is
        // missing or the read throws.
        if (tempUrl == null) {
            tempUrl = "0.0";
        }
        this.helpVersion = tempUrl;
    }

    final void handleInitResponse(InitResponse response, ResultCallback callback) {
        this.userId = response.userId;
        this.token = response.token;
        this.tmpKeyPrefs.putString("token_id", this.token);
        // While the flag is present, localPrefs is wiped on every init and the flag is written
        // back, so the wipe repeats next time.
        if ("local_cache_flag".equals(this.localPrefs.get("local_cache_flag"))) {
            this.localPrefs.clear();
            this.localPrefs.putString("local_cache_flag", "local_cache_flag");
        }
        String serverCfgVersion = response.cfgVersion;
        String localCfgVersion = "1.0";
        try {
            localCfgVersion = this.localPrefs.getString("CfgVersion", "1.0");
        } catch (Exception e) {

        }
        if (localCfgVersion == null) {
            localCfgVersion = "0.0";
        }
        this.cfgVersion = localCfgVersion;
        // 服务端配置版本不同时，请求新配置
        if (!this.cfgVersion.equals(serverCfgVersion) && !TextUtils.isEmpty(serverCfgVersion)) {
            this.cfgVersion = response.cfgVersion;
            ConfigRequest configRequest = new ConfigRequest();
            configRequest.setVersion(this.cfgVersion);
            ServiceClient.getInstance().send(this.activity, configRequest, new ConfigUpdateCallback(this));
        }
        // Trace: an empty userId with any state but 2 registers a new user and sets state 1. State
        // 2, or state 0 with a userId, goes straight to checkSession. State 1 or 3 with a userId
        // saves user_id, moves to state 3 and then checks the session.
        if (2 != loginState && TextUtils.isEmpty(this.userId)) {
            loginState = 1;
            NewUserRequest newUserRequest = new NewUserRequest();
            newUserRequest.fillDeviceInfo();
            newUserRequest.fillClientInfo();
            ServiceClient.getInstance().send(this.activity, newUserRequest, new NewUserCallback(this, callback));
        } else if (1 != loginState && 3 != loginState) {
            checkSession(callback);
        } else {
            this.tmpKeyPrefs.putString("user_id", this.userId);
            loginState = 3;
            checkSession(callback);
        }
    }

    /**
     * With force true, there is no cancel button and the dialog is not cancelable, so only the
     * update button closes it. Otherwise a cancel button is added, and its listener receives
     * response and continueOnCancel.
     */
    final void showUpdateDialog(String url, int messageId, boolean force, ResultCallback callback,
            InitResponse response, boolean continueOnCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_client_update"));
        builder.setIcon(ResourceHelper.getIdentifier(this.activity, "drawable", "selrovan_pay_title_icon"));
        builder.setMessage(this.activity.getString(messageId));
        builder.setPositiveButton(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_btn_sure"),
                new UpdateOkListener(this, url, callback));
        if (!force) {
            builder.setNegativeButton(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_btn_cancel"),
                    new UpdateCancelListener(this, callback, response, continueOnCancel));
        } else {
            builder.setCancelable(false);
        }
        builder.create().show();
    }

    final void sendPayRequest(ResultCallback callback, boolean isNewSession) {
        // Each call makes a new random key and shares it through the static PayActivity.randomKey.
        // The key encrypts the IMSI here and the session ID in checkSession, and it is sent itself
        // after being encrypted with the stored key and sign.
        PayActivity.randomKey = RandomKeyGen.generate();
        PayRequest payRequest = new PayRequest();
        payRequest.setDeviceId(DateTimeUtils.getDeviceId(this.activity));
        String p0 = AccountStateStore.getInstance().getStoredKey();
        String p1 = AccountStateStore.getInstance().getStoredSign();
        payRequest.setEncryptedKey(DesProxy.encryptKey(PayActivity.randomKey, p0, p1));
        ClientInfoRecord clientInfoRecord = new ClientInfoRecord();
        String info = "";
        try {
            info = AccountStateStore.getInstance().getAccountInfo();
        } catch (Exception e) {

        }

        // With no stored account info, the request sends device details with login type 8 and sets
        // state 1.
        if (TextUtils.isEmpty(info)) {
            if (TextUtils.isEmpty(DateTimeUtils.getImsi(this.activity))) {
                // A missing IMSI is replaced by the literal NOIMSI before encryption.
                clientInfoRecord.imsi = DesProxy.encrypt("NOIMSI", PayActivity.randomKey);
            } else {
                clientInfoRecord.imsi = DesProxy.encrypt(DateTimeUtils.getImsi(this.activity), PayActivity.randomKey);
            }
            clientInfoRecord.encryptType = "1";
            clientInfoRecord.displayInfo = DateTimeUtils.getDisplayInfo(this.activity);
            clientInfoRecord.deviceModel = DateTimeUtils.getDeviceModel();
            clientInfoRecord.systemVersion = DateTimeUtils.getSystemVersion();
            payRequest.setLoginType(8);

            loginState = 1;

        } else {
            int mode = 0;

            // Stored info is pipe-separated. Example: "D|I|S" matches only when the device ID is D
            // and the IMSI is I; a two-part "D|S" matches only when there is no IMSI and the
            // device ID is D; any other number of parts is a mismatch.
            String[] sp = info.split("\\|");
            int len = sp.length;

            switch (len) {
                case 2: {
                    if (TextUtils.isEmpty(DateTimeUtils.getImsi(this.activity))
                            && DateTimeUtils.getDeviceId(this.activity).equals(sp[0])) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
                    break;
                case 3: {
                    if (!TextUtils.isEmpty(DateTimeUtils.getImsi(this.activity))
                            && sp[0].equals(DateTimeUtils.getDeviceId(this.activity))
                            && sp[1].equals(DateTimeUtils.getImsi(this.activity))) {
                        mode = 1;
                    } else {
                        mode = 0;
                    }
                }
                    break;
                default: {
                    mode = 0;
                }
            }
            // 如果信息不匹配，那么清除本地保存的账户信息
            if (mode == 0) {
                // On a mismatch, the saved account info and localPrefs are wiped, and the request
                // falls back to device login type 8 with state 3.
                AccountStateStore.getInstance().setAccountInfo("");
                AccountStateStore.getInstance().save(this.activity);
                this.localPrefs.clear();

                if (TextUtils.isEmpty(DateTimeUtils.getImsi(this.activity))) {
                    clientInfoRecord.imsi = DesProxy.encrypt("NOIMSI", PayActivity.randomKey);
                } else {
                    clientInfoRecord.imsi = DesProxy.encrypt(DateTimeUtils.getImsi(this.activity),
                            PayActivity.randomKey);
                }
                clientInfoRecord.encryptType = "1";
                clientInfoRecord.displayInfo = DateTimeUtils.getDisplayInfo(this.activity);
                clientInfoRecord.deviceModel = DateTimeUtils.getDeviceModel();
                clientInfoRecord.systemVersion = DateTimeUtils.getSystemVersion();
                payRequest.setLoginType(8);
                loginState = 3;

            } else {
                // A match reuses the stored account with login type 3 and state 2.
                payRequest.setLoginType(3);
                loginState = 2;
            }
        }
        String clientName = "2";
        clientInfoRecord.clientType = clientName;
        clientInfoRecord.channelId = "0";
        try {
            PackageInfo pkgInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            // The package name decides both the client version string and isAndroidService. If the
            // lookup throws, clientVersion stays unset but the request is still sent.
            if ("com.selrovan.pay.mobile.appchinasecservice".equals(pkgInfo.packageName)) {

                this.isAndroidService = true;
                clientName = "AndroidService_3.1.20";
            } else {
                this.isAndroidService = false;
                clientName = "AndroidPlug_3.1.20";
            }
            clientInfoRecord.clientVersion = clientName;
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        }
        payRequest.setClientInfo(clientInfoRecord);

        ServiceClient.getInstance().send(this.activity, payRequest,
                new SendPayCallback(this, isNewSession, callback));

    }

    /**
     * Builds a UserIdRequest from what is known. With stored account info it uses type 5 and the
     * encrypted session field. Otherwise, in state 3, it uses type 8 and the user_id saved by
     * handleInitResponse. In any other case the request goes out with neither type nor value set.
     */
    final void checkSession(ResultCallback callback) {
        String token = "";
        UserIdRequest userIdRequest = new UserIdRequest();
        try {
            token = AccountStateStore.getInstance().getAccountInfo();
        } catch (Exception e) {

        }

        if (!TextUtils.isEmpty(token)) {
            String sessionId = null;

            if (!TextUtils.isEmpty(token)) {
                // The session ID is the last pipe-separated part, index 1 of two parts or index 2
                // of three. Any other count gives null, which is still passed to encrypt.
                String[] sp = token.split("\\|");
                int len = sp.length;
                switch (len) {
                    case 2:
                        sessionId = sp[1];
                        break;
                    case 3:
                        sessionId = sp[2];
                        break;
                    default:
                        sessionId = null;
                }
            }
            userIdRequest.setType(5);
            // Encrypts with the current PayActivity.randomKey, which sendPayRequest replaces on
            // every call.
            userIdRequest.setValue(DesProxy.encrypt(sessionId, PayActivity.randomKey));

        } else if (3 == loginState) {
            String userId = "";
            userIdRequest.setType(8);
            try {
                userId = this.tmpKeyPrefs.getString("user_id", "");
            } catch (Exception e) {

            }
            userIdRequest.setValue(userId);
        }
        ServiceClient.getInstance().send(this.activity, userIdRequest, new CheckSessionCallback(this, callback));
    }

    /**
     * Entry point of the flow; the reply goes to RequestInitCallback together with this manager.
     */
    public final void requestInit() {
        InitRequest initRequest = new InitRequest();
        ServiceClient.getInstance().send(this.activity, initRequest,
                new RequestInitCallback(this));
    }

    /**
     * A password prompt that cannot be cancelled. The confirm listener gets the EditText so it can
     * read what was typed, and the back listener gets the builder and the callback.
     */
    public final void showLoginPwdDialog(ResultCallback callback) {
        View view = this.activity.getLayoutInflater().inflate(
                ResourceHelper.getIdentifier(this.activity, "layout", "selrovan_pay_confirm_loginpwd"), null);
        EditText pwd = (EditText) view.findViewById(ResourceHelper.getIdentifier(this.activity, "id", "et_pwd"));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        dialog.setTitle(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_client_title"));
        dialog.setIcon(ResourceHelper.getIdentifier(this.activity, "drawable", "selrovan_pay_title_icon"));
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.setPositiveButton(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_btn_sure"),
                new LoginPwdConfirmListener(this, pwd, callback));
        dialog.setNegativeButton(ResourceHelper.getIdentifier(this.activity, "string", "selrovan_pay_btn_back"),
                new LoginPwdCancelListener(this, dialog, callback));
        dialog.create().show();
    }

    public final void verifyKey(ResultCallback callback) {
        // An illegal key sequence registers newly created key material before any payment. A legal
        // one goes straight to sendPayRequest as a new session.
        boolean isKeySeqLegal = KeySeqValidator.isKeySeqLegal();
        String str = "key seq is lelagal: " + isKeySeqLegal;
        if (!isKeySeqLegal) {

            int custId = DesProxy.getCustomerId();
            String deviceId = DateTimeUtils.getDeviceId(this.activity);
            KeyParams keyParams = DesProxy.getKeyParams();
            int pubKeyVer = keyParams.getPublicKeyVersion();
            int prvKeyVer = keyParams.getPrivateKeyVersion();
            KeyMaterial keyMaterial = DesProxy.createKeyMaterial();
            String pubKey = keyMaterial.getPublicKey();
            String prvKey = keyMaterial.getPrivateKey();

            String clientName;
            try {

                PackageInfo pkgInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(),
                        0);
                // Unlike sendPayRequest, this only ever sets isAndroidService to false and leaves
                // it unchanged for the service package.
                if ("com.selrovan.pay.mobile.appchinasecservice".equals(pkgInfo.packageName)) {

                    clientName = "AndroidService_3.1.20";
                } else {
                    this.isAndroidService = false;
                    clientName = "AndroidPlug_3.1.20";
                }
                RegisterRequest registerRequest = new RegisterRequest(deviceId, custId, pubKeyVer, prvKeyVer, pubKey,
                        prvKey, clientName);
                // keyMaterial goes to UpdateResponseHandler, which stores its key ID and private
                // key once the server accepts the registration.
                ServiceClient.getInstance().send(this.activity, registerRequest,
                        new UpdateResponseHandler(this, callback, keyMaterial));
            } catch (PackageManager.NameNotFoundException e) {
                toString();
            }
        } else {
            sendPayRequest(callback, true);
        }

    }

}
