/*
 * Receives callbacks from the WeChat app. onCreate builds the API object with the app id from
 * NetConst and passes it the launching Intent, and onNewIntent does the same for each later
 * Intent, so the SDK can call onReq or onResp on this activity. A response's errCode is logged as
 * a string resource. Subscription, mini program and business view or webview results are shown in
 * a long toast. An authorization result's code is posted to the default EventBus as a
 * PhoneLogonEventBus. Both callbacks finish the activity once they have handled their event.
 */
package com.fenvevo.aigreeting.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quaratra.teacherassistant.R;
import com.quaratra.teacherassistant.eventbus.PhoneLogonEventBus;
import com.quaratra.teacherassistant.net.NetConst;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

// IWXAPIEventHandler，微信发送的请求将回调到onReq方法，微信发送的结果将回调到onResp方法
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Tag under which each response's status and type are logged in onResp.
     */
    private static String TAG = "MicroMsg.WXEntryActivity";

    /**
     * Set in onCreate and reused by onNewIntent. The Android lifecycle runs onCreate first, so it
     * is non-null there.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        api = WXAPIFactory.createWXAPI(this, NetConst.WXAPPID, false);

        Intent intent = getIntent();
        // handleIntent reads the Intent from WeChat and, when it carries a request or a response,
        // calls back onReq or onResp with this activity as the handler.
        api.handleIntent(intent, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent, so any later getIntent returns this newest one and not the
        // Intent that first created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Only these two request types are routed, and both handlers are empty; other types fall
        // through.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }

        // Runs for every request type, including those the switch ignores, so the activity closes
        // after each request.
        finish();
    }

    private void goToGetMsg() {

    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // Holds a string resource id. Every errCode reaches a case or the default, so the 0 is
        // always overwritten before getString uses it.
        int result = 0;

        // Maps the SDK result code to a message. For example, ERR_USER_CANCEL gives
        // errcode_cancel, and any code not listed gives errcode_unknown.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.errcode_unsupported;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        // Logs every response, whatever its type, before any type-specific handling.
        Log.d(TAG, getString(result) + ", type=" + resp.getType());
        // Each type check is paired with a cast to one Resp subclass, so a type and its cast must
        // change together or the cast throws ClassCastException.
        if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            String text = String.format(
                    "openid=%s" + "\n"
                            + "template_id=%s" + "\n"
                            + "scene=%d" + "\n"
                            + "action=%s" + "\n"
                            + "reserved=%s",
                    subscribeMsgResp.openId, subscribeMsgResp.templateID, subscribeMsgResp.scene,
                    subscribeMsgResp.action, subscribeMsgResp.reserved);
            Toast.makeText(WXEntryActivity.this, text, Toast.LENGTH_LONG).show();
        }
        // A launch mini program result is shown with the openId, extMsg and errStr fields it sends
        // back.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
            String text = String.format(
                    "openid=%s\n"
                            + "extMsg=%s\n"
                            + "errStr=%s",
                    launchMiniProgramResp.openId, launchMiniProgramResp.extMsg,
                    launchMiniProgramResp.errStr);
            Toast.makeText(WXEntryActivity.this, text, Toast.LENGTH_LONG).show();
        }
        // A business view result adds businessType to the same three fields that the mini program
        // toast shows.
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) resp;
            String text = String.format(
                    "openid=%s\n"
                            + "extMsg=%s\n"
                            + "errStr=%s\n"
                            + "businessType=%s",
                    businessViewResp.openId, businessViewResp.extMsg,
                    businessViewResp.errStr, businessViewResp.businessType);
            Toast.makeText(WXEntryActivity.this, text, Toast.LENGTH_LONG).show();
        }

        // In this toast the ret line shows the response's errCode, not a separate field.
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            WXOpenBusinessWebview.Resp businessWebviewResp = (WXOpenBusinessWebview.Resp) resp;
            String text = String.format(
                    "businessType=%d\n"
                            + "resultInfo=%s\n"
                            + "ret=%d",
                    businessWebviewResp.businessType, businessWebviewResp.resultInfo,
                    businessWebviewResp.errCode);
            Toast.makeText(WXEntryActivity.this, text, Toast.LENGTH_LONG).show();
        }
        // An authorization response carries a code, which is passed on to whichever subscriber
        // handles PhoneLogonEventBus.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {//微信授权
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            EventBus.getDefault().post(new PhoneLogonEventBus(authResp.code));
        }
        // Finishes after any response type, once the toast or event above has been issued.
        finish();
    }
}
