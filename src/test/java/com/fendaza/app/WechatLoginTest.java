/*
 * Tests WeChat login end to end. The page calls loginByWechat with an app id and a state, and the
 * test reads the SendAuth.Req the app started towards WeChat. It then plays WeChat by building the
 * response with the OpenSDK's MMessageActV2 and creating WXEntryActivity from the resulting
 * intent, and checks the page's answer for the request id. Other tests cover a cancel, a missing
 * app id falling back to one saved in the fendaza_wx preferences, WeChat not starting, and the
 * entry activity with no saved app id.
 */
package com.fendaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fendaza.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The page asks for a WeChat login, the app sends SendAuth.Req through the WeChat OpenSDK, and
 * WeChat's answer comes back through WXEntryActivity to the page. WeChat's part is played with the SDK's own API.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    private final Page page = new Page();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** The request the app started towards WeChat. */
    private SendAuth.Req sentToWeChat(String appId) {
        Intent intent = shadowApp.getNextStartedActivity();
        // The app's request carries the sendreq content naming the app id, and its extras decode
        // back into a SendAuth.Req.
        assertEquals("weixin://sendreq?appid=" + appId, intent.getStringExtra("_mmessage_content"));
        return new SendAuth.Req(intent.getExtras());
    }

    /** WeChat answering: its message to WXEntryActivity, as the SDK builds it, then the launch. */
    private WXEntryActivity answerFromWeChat(SendAuth.Resp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.fendaza.app";
        args.targetClassName = "com.fendaza.app.wxapi.WXEntryActivity";
        args.bundle = bundle;
        // send starts an activity for the given package and class; the test takes that intent from
        // the application shadow instead of letting WeChat's message run.
        assertTrue(MMessageActV2.send(app, args));
        Intent launch = shadowApp.getNextStartedActivity();
        launch.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return Robolectric.buildActivity(WXEntryActivity.class, launch).create().get();
    }

    @Test
    public void loginSendsTheRequestAndResolvesWeChatsCode() throws Exception {
        Object reqId = page.call("loginByWechat", "wx0123456789abcdef", "st-1");
        // loginByWechat stores the page's app id where MainActivity.getWxAppId reads it; the entry
        // activity relies on it being saved, see the last test.
        assertEquals("wx0123456789abcdef", MainActivity.getWxAppId(app));
        SendAuth.Req req = sentToWeChat("wx0123456789abcdef");
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("st-1", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "st-1";
        WXEntryActivity entry = answerFromWeChat(resp);
        // The entry activity finishes right after passing the response on, and the page's answer
        // carries WeChat's code and the state that was sent.
        assertTrue(entry.isFinishing());
        JSONObject answer = page.last(reqId);
        assertTrue(answer.getBoolean("available"));
        assertEquals("c0de", answer.getString("code"));
        assertEquals("st-1", answer.getString("state"));
    }

    @Test
    public void cancelInWeChatResolvesCancelled() throws Exception {
        Object reqId = page.call("loginByWechat", "wx0123456789abcdef", "st-2");
        SendAuth.Resp resp = new SendAuth.Resp();
        // An errCode of -2 makes the app answer cancelled with the reason text checked below.
        resp.errCode = -2;
        answerFromWeChat(resp);
        JSONObject answer = page.last(reqId);
        assertFalse(answer.getBoolean("available"));
        assertTrue(answer.getBoolean("cancelled"));
        assertEquals("已取消微信授权", answer.getString("reason"));
    }

    @Test
    public void withoutAnAppIdNothingIsSentAndASavedOneIsUsed() throws Exception {
        // The string "undefined", which JavaScript gives for an unset value, counts as no app id:
        // the answer is wechat_not_configured and no activity starts.
        Object reqId = page.call("loginByWechat", "undefined", "st-3");
        assertEquals("wechat_not_configured", page.last(reqId).getString("code"));
        assertNull(shadowApp.getNextStartedActivity());

        // commit writes the preference synchronously, so the next call sees it; with an empty id,
        // the saved id is used.
        app.getSharedPreferences("fendaza_wx", 0).edit().putString("wx_appid", "wxsaved000000001").commit();
        page.call("loginByWechat", "", "st-3");
        assertEquals("st-3", sentToWeChat("wxsaved000000001").state);
    }

    @Test
    public void whenWeChatCannotBeStartedTheSendFails() throws Exception {
        // Starting WeChat now throws because nothing resolves its intent, so the answer carries
        // wechat_send_failed.
        shadowApp.checkActivities(true);
        Object reqId = page.call("loginByWechat", "wx0123456789abcdef", "st-4");
        JSONObject answer = page.last(reqId);
        assertFalse(answer.getBoolean("available"));
        assertEquals("wechat_send_failed", answer.getString("code"));
    }

    @Test
    public void callbackWithNoSavedAppIdClosesAtOnce() {
        // Built with no intent extras and no saved app id, the entry activity finishes during
        // create.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }
}
