/*
 * Robolectric tests of the works tab and the work details screen, driven against a test server.
 * Each test creates a fresh user, seeds works through the server's API, stores the token so
 * HomeActivity starts signed in, and then drives the UI. They cover the empty state, paging and
 * refresh, recovery after failed loads, details teardown, saving to the album, the member-only
 * gate and sharing. The token and details fields are set by the helpers for the running test, and
 * openFirstWork needs a home screen whose user has exactly one work.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaratra.teacherassistant.adapter.WorkAdapter;
import com.quaratra.teacherassistant.adapter.WorkzfyAdapter;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.MemberActivity;
import com.quaratra.teacherassistant.ui.activity.WorkDetails;
import com.quaratra.teacherassistant.ui.fragment.WorkFragment;
import com.quaratra.teacherassistant.util.SpUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class WorksTest extends AppTest {
    private String token;

    /**
     * Members other than "common" are upgraded before any works are made; the tab is clicked only
     * after HomeActivity has written the ishy preference, so the click follows home's startup.
     */
    private HomeActivity signInAndOpenWorks(String viptype, int works) throws Exception {
        token = newUserToken();
        if (!viptype.equals("common")) {
            post("test/member", new JSONObject().put("token", token).put("viptype", viptype));
        }
        for (int i = 0; i < works; i++) {
            // Background ids cycle through 1..12, e.g. i = 11 gives 12 and i = 12 gives 1 again.
            post("api/video/make", new JSONObject().put("token", token).put("bgvideo_id", String.valueOf(i % 12 + 1)).put("videoimg", ""));
        }
        SpUtil.put("isone", "1");
        SpUtil.put("token", token);
        HomeActivity home = launch();
        waitUntil(() -> !SpUtil.get("ishy", "").isEmpty());
        click(home.getWindow().getDecorView(), R.id.linear_work);
        return home;
    }

    @Test
    public void newUserSeesTheEmptyState() throws Exception {
        // With no works, the empty-state view must appear and the refresh layout must stay hidden.
        View tab = fragment(signInAndOpenWorks("common", 0), WorkFragment.class).getView();
        waitUntil(() -> tab.findViewById(R.id.linear_zwsj).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.fbrefresh).getVisibility());
    }

    @Test
    public void workIsGeneratingThenDoneAfterRefreshAndMorePagesLoad() throws Exception {
        WorkFragment works = fragment(signInAndOpenWorks("quarterly", 11), WorkFragment.class);
        RecyclerView list = works.getView().findViewById(R.id.list_view);
        // Eleven works but ten rows, so the first page holds ten and the eleventh comes only with
        // load-more.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals("1", works.bean.list.get(0).status);
        // A RecyclerView creates child views only after measure and layout, so getChildAt(0) would
        // be null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(R.mipmap.ico_shengchengzhong, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.imag_back)).getDrawable()).getCreatedFromResId());

        ((SmartRefreshLayout) works.getView().findViewById(R.id.fbrefresh)).autoRefresh();
        // After the pull-to-refresh, the test waits until the first work's status reads 2 instead
        // of 1.
        waitUntil(() -> works.bean.list.get(0).status.equals("2"));
        int[] insertedAt = insertions(list.getAdapter());
        ((SmartRefreshLayout) works.getView().findViewById(R.id.fbrefresh)).autoLoadMore();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // The loaded-more work must be inserted at position 10, after the first page, rather than
        // the list being replaced.
        assertEquals(10, insertedAt[0]);
    }

    @Test
    public void failedFirstPagesAreShownAndLoadedByTheNextPull() throws Exception {
        // One video and one blessing, so each of the two lists should show exactly one item once
        // loading succeeds.
        token = newUserToken();
        post("api/video/make", new JSONObject().put("token", token).put("bgvideo_id", "1").put("videoimg", ""));
        post("api/blessing/make", new JSONObject().put("token", token).put("category", "教师节").put("content", "谢谢老师"));
        SpUtil.put("isone", "1");
        SpUtil.put("token", token);
        HomeActivity home = launch();
        // Going offline before the tab is opened makes the first-page request of the video list
        // fail.
        offline();
        click(home.getWindow().getDecorView(), R.id.linear_work);
        View tab = fragment(home, WorkFragment.class).getView();
        SmartRefreshLayout refresh = tab.findViewById(R.id.fbrefresh);
        RecyclerView list = tab.findViewById(R.id.list_view);
        failureShown();
        online();
        refresh.autoLoadMore();
        // Load-more after a failed first page must fill the list and return the refresh layout to
        // its idle state.
        waitUntil(() -> list.getAdapter() instanceof WorkAdapter && list.getAdapter().getItemCount() == 1 && refresh.getState() == RefreshState.None);

        offline();
        // Toasts from the first failure are cleared so the second check sees only the blessing
        // list's failure.
        ShadowToast.reset();
        click(tab, R.id.linear_zfy);
        failureShown();
        online();
        refresh.autoLoadMore();
        waitUntil(() -> list.getAdapter() instanceof WorkzfyAdapter && list.getAdapter().getItemCount() == 1 && refresh.getState() == RefreshState.None);
    }

    /**
     * Kept so a test can drive the details activity's lifecycle after openFirstWork.
     */
    private ActivityController<WorkDetails> details;

    private WorkDetails openFirstWork(HomeActivity home) throws Exception {
        RecyclerView list = fragment(home, WorkFragment.class).getView().findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The row's click starts WorkDetails; its intent is replayed below to build and set up the
        // real activity.
        list.getChildAt(0).findViewById(R.id.linear_back).performClick();
        details = Robolectric.buildActivity(WorkDetails.class, shadowOf(home).getNextStartedActivity()).setup();
        return details.get();
    }

    @Test
    public void closedWorkDetailsLeaveNothingRunning() throws Exception {
        openFirstWork(signInAndOpenWorks("quarterly", 1));
        details.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After destroy and one idle second, a next task time of zero means nothing is left queued
        // on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void memberSavesTheWorkToTheAlbum() throws Exception {
        MediaStandIn album = MediaStandIn.install();
        WorkDetails details = openFirstWork(signInAndOpenWorks("quarterly", 1));
        assertEquals("师恩难忘", ((TextView) details.findViewById(R.id.text_zjsm)).getText().toString());
        StyledPlayerView player = details.findViewById(R.id.styledPlayerView);
        // The player must be loaded with the clip's URL on the test server.
        assertEquals(server() + "files/clip.mp4", player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        click(details.getWindow().getDecorView(), R.id.imag_bc);
        waitUntil(() -> "下载完成，已存入相册".equals(latestToast()));
        ContentValues saved = album.items().get(0);
        assertEquals("师恩难忘", saved.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        // The first inserted media row gets id 1; its stored bytes must match the stub clip file
        // in length.
        assertEquals(new File("stubs/files/clip.mp4").length(), album.file(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()).length());
    }

    @Test
    public void commonUserCannotSave() throws Exception {
        WorkDetails details = openFirstWork(signInAndOpenWorks("common", 1));
        click(details.getWindow().getDecorView(), R.id.imag_bc);
        // A common user gets the member-only toast and is sent to MemberActivity instead of
        // saving.
        assertEquals("该功能只对会员公开，请充值会员", latestToast());
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shareWithoutDouyinSaysItIsNotInstalled() throws Exception {
        MediaStandIn.install();
        WorkDetails details = openFirstWork(signInAndOpenWorks("quarterly", 1));
        click(details.getWindow().getDecorView(), R.id.imag_fdy);
        waitUntil(() -> "您还未安装抖音应用".equals(latestToast()));
        // With no Douyin package installed, sharing only shows a toast and leaves the share button
        // visible.
        assertTrue(details.findViewById(R.id.imag_fdy).isShown());
    }
}
