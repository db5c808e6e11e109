/*
 * Robolectric tests of buying membership, both from the home screen's membership dialog and from
 * MemberActivity. Both require the agreement tick before submitting. WeChat pay starts the WeChat
 * app with a PayReq in its extras, while Alipay ends in a failure toast here. In both cases the
 * server still reports the user as "common" afterwards. signIn stores a new user's token in the
 * field that viptype() uses to ask the server.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.MemberActivity;
import com.quaratra.teacherassistant.util.SpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MembershipTest extends AppTest {
    private String token;

    private void signIn() throws Exception {
        token = newUserToken();
        SpUtil.put("isone", "1");
        SpUtil.put("token", token);
    }

    private String viptype() throws Exception {
        // Reads the user's "viptype" straight from the server's user info reply, not from the
        // app's stored values.
        return post("api/user/info?token=" + token, new JSONObject()).getJSONObject("data").getJSONObject("userinfo").getString("viptype");
    }

    @Test
    public void homeDialogNeedsTheTickThenPaysWithWeChat() throws Exception {
        signIn();
        // WeChatStandIn is installed before launch, so the pay request has a WeChat to go to.
        WeChatStandIn.install();
        HomeActivity home = launch();
        waitUntil(() -> dialogWith(R.id.imag_submint) != null);
        View dialog = dialogWith(R.id.imag_submint).getWindow().getDecorView();
        click(dialog, R.id.imag_submint);
        // Submitting without the agreement tick is refused with a toast.
        assertEquals("请勾选会员协议", latestToast());

        click(dialog, R.id.linear_gx);
        click(dialog, R.id.relative_wx);
        click(dialog, R.id.imag_submint);
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The pay request goes to the WeChat package, and its PayReq is rebuilt from the intent's
        // extras.
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        PayReq req = new PayReq();
        req.fromBundle(toWeChat.getExtras());
        assertEquals("1900000109", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        // The prepay id, sign and nonce come from the server, so only their presence is checked.
        assertFalse(req.prepayId.isEmpty() || req.sign.isEmpty() || req.nonceStr.isEmpty());
        // No payment result is ever delivered, so the user stays common and "ishy" stays "0".
        assertEquals("common", viptype());
        assertEquals("0", SpUtil.get("ishy", ""));
    }

    @Test
    public void memberPagePaysWithAlipayAndTheUserStaysCommon() throws Exception {
        signIn();
        // MemberActivity is built directly, with no extras.
        MemberActivity page = Robolectric.buildActivity(MemberActivity.class).setup().get();
        View screen = page.getWindow().getDecorView();
        click(screen, R.id.imag_submint);
        assertEquals("请勾选会员协议", latestToast());
        click(screen, R.id.linear_gx);
        click(screen, R.id.relative_zfb);
        click(screen, R.id.imag_submint);
        // The Alipay payment cannot complete in this setup, so the test waits for the "支付失败"
        // toast.
        waitUntil(() -> "支付失败".equals(latestToast()));
        assertEquals("common", viptype());
    }
}
