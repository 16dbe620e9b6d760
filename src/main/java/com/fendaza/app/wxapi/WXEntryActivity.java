/*
 * Receives the callback the messaging app sends back after a login request, passes the auth result
 * to MainActivity through its static deliverWxLoginResult, and closes itself. Both onCreate and
 * onNewIntent hand the intent to the SDK's handleIntent, which calls back into onReq or onResp,
 * and every one of these paths ends in finish().
 */
package com.fendaza.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fendaza.app.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = MainActivity.getWxAppId(this);
        // Without a configured app id no API object is built, so api stays null and onNewIntent
        // does nothing later.
        if (appId == null || appId.isEmpty()) {
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, appId, false);
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception ignored) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the latest callback.
        setIntent(intent);
        if (api != null) {
            try {
                api.handleIntent(intent, this);
            } catch (Exception ignored) {
                finish();
            }
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null response is reported as a common error, and code, state and message fall back to
        // empty strings, so MainActivity never receives null values.
        int errCode = resp == null ? BaseResp.ErrCode.ERR_COMM : resp.errCode;
        String code = "";
        String state = "";
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            code = authResp.code == null ? "" : authResp.code;
            state = authResp.state == null ? "" : authResp.state;
        }
        String errMsg = resp == null || resp.errStr == null ? "" : resp.errStr;
        MainActivity.deliverWxLoginResult(errCode, code, state, errMsg);
        finish();
    }
}
