/*
 * Robolectric tests of the My tab: its header, its rows and the screens they open. openMyTab
 * launches the app with or without a signed-in user and fills the shared fields home and tab;
 * open() then taps a row and builds the screen the tap started. They cover the logged-out prompt,
 * the agreement page, about, customer service, logout, and profile edits through the sex, city and
 * nickname dialogs. They also cover a profile that failed to load or arrived late, and feedback.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.teacherassistant.eventbus.ISDLEventBus;
import com.quaratra.teacherassistant.net.NetConst;
import com.quaratra.teacherassistant.ui.activity.AboutUs;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.PasswordLogin;
import com.quaratra.teacherassistant.ui.activity.PersonalInformation;
import com.quaratra.teacherassistant.ui.activity.ReportSuggestions;
import com.quaratra.teacherassistant.ui.activity.SetFocus;
import com.quaratra.teacherassistant.ui.activity.WebViewActivity;
import com.quaratra.teacherassistant.ui.fragment.MyFragment;
import com.quaratra.teacherassistant.util.SpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MyTabTest extends AppTest {
    /**
     * Set by openMyTab and read by open(); openMyTab must run before any row is opened.
     */
    private HomeActivity home;
    private View tab;

    /**
     * Signing in stores a new token. The signed-in case also waits for the "ID:" header, so the
     * tests start with the profile loaded.
     */
    private void openMyTab(boolean signedIn) throws Exception {
        SpUtil.put("isone", "1");
        if (signedIn) {
            SpUtil.put("token", newUserToken());
        }
        home = launch();
        click(home.getWindow().getDecorView(), R.id.linear_my);
        tab = fragment(home, MyFragment.class).getView();
        if (signedIn) {
            waitUntil(() -> text(tab, R.id.text_id).startsWith("ID:"));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row and opens the screen it started. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        click(tab, row);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void loggedOutRowAsksForLogin() throws Exception {
        openMyTab(false);
        assertEquals("点击登录", text(tab, R.id.text_name));
        // Logged out, a row opens PasswordLogin with the login toast instead of its own screen.
        open(R.id.relative_jbfk, PasswordLogin.class);
        assertEquals("请先登录", latestToast());
    }

    @Test
    public void headerShowsTheUserAndRowsOpenTheirScreens() throws Exception {
        openMyTab(true);
        assertTrue(text(tab, R.id.text_name).startsWith("微信用户"));
        // The VIP badge is expected to be the myjshy image.
        assertEquals(R.mipmap.myjshy, shadowOf(((ImageView) tab.findViewById(R.id.imag_vip)).getDrawable()).getCreatedFromResId());

        WebViewActivity agreement = open(R.id.relative_fwtk, WebViewActivity.class);
        assertEquals("隐私协议", text(agreement.getWindow().getDecorView(), R.id.text_title));
        assertEquals(NetConst.YSXY, shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());
        // The agreement page is fetched straight from NetConst.YSXY and must contain the same
        // title that the screen shows.
        assertTrue(new String(new URL(NetConst.YSXY).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("隐私协议"));

        AboutUs about = open(R.id.relative_gywm, AboutUs.class);
        assertEquals("教师祝福助手", text(about.getWindow().getDecorView(), R.id.text_name));
        assertEquals("版本号：1.0", text(about.getWindow().getDecorView(), R.id.text_bb));

        click(tab, R.id.relative_zxkf);
        // Customer service needs WeChat, and none is installed here, so only a toast appears.
        assertEquals("您还未安装微信", latestToast());

        SetFocus settings = open(R.id.relative_shezhi, SetFocus.class);
        click(settings.getWindow().getDecorView(), R.id.text_out);
        assertTrue(settings.isFinishing());
        // Logging out clears the token and finishes the settings screen. The My tab already shows
        // the logged-out label without being opened again.
        assertEquals("", SpUtil.get("token", ""));
        assertEquals("点击登录", text(tab, R.id.text_name));
    }

    /**
     * Lays out the list in a 1080x2000 box and taps the first row whose name matches. Only rows
     * that fit in that box exist as children, so a name further down counts as not listed.
     */
    private static void choose(View list, String name) {
        RecyclerView recycler = (RecyclerView) list;
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 2000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (text(recycler.getChildAt(i), R.id.text_name).equals(name)) {
                click(recycler.getChildAt(i), R.id.text_name);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void personalInformationChangesAreSavedAndShown() throws Exception {
        openMyTab(true);
        PersonalInformation info = open(R.id.linear_top, PersonalInformation.class);
        View screen = info.getWindow().getDecorView();
        assertEquals(text(tab, R.id.text_name), text(screen, R.id.text_name));

        click(screen, R.id.linear_sex);
        // The sex choice opens a dialog holding its own list, from which "女" is picked.
        choose(dialogWith(R.id.list_view).findViewById(R.id.list_view), "女");
        waitUntil(() -> text(screen, R.id.text_sex).equals("女"));

        click(screen, R.id.linear_city);
        RecyclerView cities = dialogWith(R.id.list_viewcity).findViewById(R.id.list_viewcity);
        choose(cities, "上海");
        waitUntil(() -> text(screen, R.id.text_city).equals("上海"));
        // In the city list, row 1's text_szm is visible and row 2's is invisible.
        assertEquals(View.VISIBLE, cities.getChildAt(1).findViewById(R.id.text_szm).getVisibility());
        assertEquals(View.INVISIBLE, cities.getChildAt(2).findViewById(R.id.text_szm).getVisibility());

        click(screen, R.id.linear_niname);
        View dialog = dialogWith(R.id.edit_name).getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(" ");
        click(dialog, R.id.text_ok);
        assertEquals("请输入昵称", latestToast());
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("王老师");
        click(dialog, R.id.text_ok);
        // The new nickname must appear both on the profile screen and in the My tab's header.
        waitUntil(() -> text(screen, R.id.text_name).equals("王老师") && text(tab, R.id.text_name).equals("王老师"));
        // A common user's membership offer shows once, at the launch; a profile change is no login.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown.findViewById(R.id.imag_submint) != null).count());
    }

    @Test
    public void profileThatFailedOrCameTooLateBreaksNothing() throws Exception {
        SpUtil.put("isone", "1");
        SpUtil.put("token", newUserToken());
        // Offline from launch, so the user's profile never loads.
        offline();
        home = launch();
        waitUntil(() -> latestToast() != null);
        // Clears the launch failure's toast, so failureShown reacts to the My tab's own failure.
        ShadowToast.reset();
        click(home.getWindow().getDecorView(), R.id.linear_my);
        MyFragment my = fragment(home, MyFragment.class);
        failureShown();
        click(my.getView(), R.id.linear_top);
        // With no profile loaded, tapping the header starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        online();
        // Back online, an event is posted and MyFragment is removed at once. The reply may then
        // arrive after the fragment is gone; the test only requires that "ishy" ends as "0"
        // without anything failing.
        EventBus.getDefault().post(new ISDLEventBus("3"));
        home.getSupportFragmentManager().beginTransaction().remove(my).commitNow();
        waitUntil(() -> SpUtil.get("ishy", "").equals("0"));
    }

    @Test
    public void feedbackIsSentAndEmptyTextRefused() throws Exception {
        openMyTab(true);
        ReportSuggestions feedback = open(R.id.relative_jbfk, ReportSuggestions.class);
        click(feedback.getWindow().getDecorView(), R.id.text_ok);
        // Empty feedback is refused with a toast, and the screen stays open.
        assertEquals("请输入您的意见或建议", latestToast());
        ((EditText) feedback.findViewById(R.id.edit_content)).setText("希望增加更多模板");
        click(feedback.getWindow().getDecorView(), R.id.text_ok);
        // Sent feedback finishes the screen and thanks the user with a toast.
        waitUntil(feedback::isFinishing);
        assertEquals("感谢您的反馈", latestToast());
    }
}
