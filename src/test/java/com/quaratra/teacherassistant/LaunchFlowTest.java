/*
 * Robolectric tests of the launch flow. On first launch a notice dialog comes first, and its OK
 * button stores "isone" before the login prompt appears. A later launch without a token goes
 * straight to the login prompt. The bottom tabs switch which fragment is shown and which icon and
 * text colour mark the active tab. A last test checks that ToastUtils' text is what AppTest reads
 * back as the latest toast.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.fragment.HomeFragment;
import com.quaratra.teacherassistant.ui.fragment.MyFragment;
import com.quaratra.teacherassistant.ui.fragment.WorkFragment;
import com.quaratra.teacherassistant.util.SpUtil;
import com.quaratra.teacherassistant.util.ToastUtils;

import org.junit.Test;

public class LaunchFlowTest extends AppTest {
    @Test
    public void firstLaunchShowsNoticeThenLoginPromptAndTabsSwitch() {
        HomeActivity home = launch();
        Dialog notice = dialogWith(R.id.text_ok);
        // The login prompt must not be stacked behind the notice; it only appears once the notice
        // is accepted.
        assertNull("no login prompt behind the notice", dialogWith(R.id.imag_dl));
        click(notice.getWindow().getDecorView(), R.id.text_ok);
        assertEquals("1", SpUtil.get("isone", ""));
        assertFalse(notice.isShowing());

        Dialog login = dialogWith(R.id.imag_dl);
        click(login.getWindow().getDecorView(), R.id.imag_gb);
        assertFalse(login.isShowing());

        assertVisible(home, HomeFragment.class);
        click(home.getWindow().getDecorView(), R.id.linear_work);
        assertVisible(home, WorkFragment.class);
        // The active tab shows its highlighted icon and #111111 text, while the home tab changes
        // to ico_homeh. A text id of 0 skips the colour check for the home tab.
        assertTab(home, R.id.imag_work, R.mipmap.ico_tx, R.id.text_work);
        assertTab(home, R.id.imag_home, R.mipmap.ico_homeh, 0);
        click(home.getWindow().getDecorView(), R.id.linear_my);
        assertVisible(home, MyFragment.class);
        assertTab(home, R.id.imag_my, R.mipmap.ico_my, R.id.text_my);
        click(home.getWindow().getDecorView(), R.id.linear_home);
        assertVisible(home, HomeFragment.class);
        assertTab(home, R.id.imag_home, R.mipmap.ico_home, R.id.text_home);
    }

    @Test
    public void laterLaunchWithoutTokenShowsLoginPrompt() {
        // A stored first-launch flag skips the notice, so only the login prompt is expected.
        SpUtil.put("isone", "1");
        launch();
        assertNotNull(dialogWith(R.id.imag_dl));
        assertNull(dialogWith(R.id.text_ok));
    }

    @Test
    public void toastShowsItsText() {
        ToastUtils.showToast("请先登录");
        assertEquals("请先登录", AppTest.latestToast());
    }

    /**
     * Goes through every fragment in the manager: only an instance of the given class may be
     * unhidden, and all others must be hidden. The class's simple name labels a failing assertion.
     */
    private static void assertVisible(HomeActivity home, Class<? extends Fragment> shown) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            assertEquals(fragment.getClass().getSimpleName(), shown.isInstance(fragment), !fragment.isHidden());
        }
    }

    private static void assertTab(HomeActivity home, int imageId, int icon, int textId) {
        ImageView image = home.findViewById(imageId);
        // getCreatedFromResId gives the resource the ImageView's drawable was loaded from.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        // A textId of 0 means the tab's text colour is not checked.
        if (textId != 0) {
            assertEquals(Color.parseColor("#111111"), ((TextView) home.findViewById(textId)).getCurrentTextColor());
        }
    }
}
