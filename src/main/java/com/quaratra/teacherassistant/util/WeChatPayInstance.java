/*
 * A lazily created, process-wide singleton that holds one WeChat API object. init must run before
 * openCustomerService, because api stays unset until then.
 */
package com.quaratra.teacherassistant.util;

import android.app.Activity;
import android.content.Context;

import com.quaratra.teacherassistant.net.NetConst;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** The app's WeChat API: registered once, then used for customer service. */
public class WeChatPayInstance {
    private static WeChatPayInstance instance;
    private IWXAPI api;

    public static synchronized WeChatPayInstance getInstance() {
        if (instance == null) {
            instance = new WeChatPayInstance();
        }
        return instance;
    }

    public void init(Context context, String appId) {
        // The application context keeps the API from holding on to a screen. The false argument
        // turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        api.registerApp(appId);
    }

    /** Opens WeChat's customer-service chat. */
    public void openCustomerService(Activity activity) {
        // Without WeChat installed the request has nowhere to go, so the user is told instead.
        if (!api.isWXAppInstalled()) {
            ToastUtils.showToast("您还未安装微信");
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = NetConst.KFCORPID;
        req.url = NetConst.KFURL;
        api.sendReq(req);
    }
}
