/*
 * Robolectric tests of login. The home screen's login prompt leads to PasswordLogin. A WeChat
 * reply, built by WeChatStandIn and delivered to WXEntryActivity, signs a user in, or is cancelled
 * and signs nobody in. A stored token the server rejects is cleared, and the app returns to the
 * login screen. The @Before presets the first-launch flag, so each launch goes straight to the
 * prompt or to loading the user.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvevo.aigreeting.wxapi.WXEntryActivity;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.PasswordLogin;
import com.quaratra.teacherassistant.ui.fragment.MyFragment;
import com.quaratra.teacherassistant.util.SpUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

public class LoginTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        SpUtil.put("isone", "1");
    }

    /** From the home screen's login prompt to PasswordLogin, as a user taps. */
    private static ActivityController<PasswordLogin> openLogin(HomeActivity home) {
        click(dialogWith(R.id.imag_dl).getWindow().getDecorView(), R.id.imag_dl);
        // The prompt's button must start PasswordLogin. That very intent is then used to build and
        // set up the screen.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PasswordLogin.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PasswordLogin.class, started).setup();
    }

    @Test
    public void weChatLoginStoresTokenAndShowsTheUser() throws Exception {
        HomeActivity home = launch();
        PasswordLogin login = openLogin(home).get();
        // Tapping the WeChat button comes first, so PasswordLogin is waiting when WXEntryActivity
        // receives the reply.
        click(login.getWindow().getDecorView(), R.id.linear_wxdl);
        // A random identity makes the server see a new WeChat user on every run.
        String identity = UUID.randomUUID().toString();
        Robolectric.buildActivity(WXEntryActivity.class, WeChatStandIn.allow(identity)).setup();
        // A successful login finishes PasswordLogin and leaves a non-empty token.
        waitUntil(login::isFinishing);
        assertFalse(SpUtil.get("token", "").isEmpty());

        click(home.getWindow().getDecorView(), R.id.linear_my);
        View my = AppTest.fragment(home, MyFragment.class).getView();
        TextView name = my.findViewById(R.id.text_name);
        TextView id = my.findViewById(R.id.text_id);
        // The ID text is filled in once the user's data has loaded; the test expects it to begin
        // with "ID:1".
        waitUntil(() -> id.getText().toString().startsWith("ID:1"));
        assertTrue(name.getText().toString().startsWith("微信用户"));
        assertEquals(View.VISIBLE, id.getVisibility());

        // The next start loads the user instead of the login prompt; a common user is offered membership.
        launch();
        waitUntil(() -> dialogWith(R.id.imag_submint) != null);
        assertNull(dialogWith(R.id.imag_dl));
        // The stored "ishy" of "0" goes with the membership offer shown to a common user.
        assertEquals("0", SpUtil.get("ishy", ""));
    }

    @Test
    public void cancelledAuthorisationLogsNobodyIn() throws Exception {
        PasswordLogin login = openLogin(launch()).get();
        // A reply with no identity and the user-cancel code must only produce the cancel toast.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatStandIn.authorisation(null, BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
        AppTest.waitUntil(() -> true);
        assertEquals("微信授权已取消", AppTest.latestToast());
        assertEquals("", SpUtil.get("token", ""));
        // The login screen stays open, so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void rejectedTokenBringsBackLoggedOutState() throws Exception {
        // The server does not know this token.
        SpUtil.put("token", "unknown-token");
        HomeActivity home = launch();
        // The login screen is started through the application, not the home activity, so the
        // application's shadow is checked.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("", SpUtil.get("token", ""));
        assertEquals(PasswordLogin.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        click(home.getWindow().getDecorView(), R.id.linear_my);
        View my = AppTest.fragment(home, MyFragment.class).getView();
        // The My tab falls back to its logged-out label once the token is cleared.
        assertEquals("点击登录", ((TextView) my.findViewById(R.id.text_name)).getText().toString());
    }
}
