/*
 * Robolectric tests of greeting videos. The home tab lists templates page by page and asks again
 * for a page that failed. SameStyleDetails plays the template's clip and leads to VideoGeneration.
 * There a photo is picked from the album through MediaStandIn, uploaded, replaced or deleted, and
 * then turned into a video. The tests also cover the failure toasts, the logged-out toast, and the
 * membership screen that a common user reaches on a second generation. offline() and online()
 * switch the server between failing and answering, and each test signs in a new user first where
 * it needs one.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaratra.teacherassistant.adapter.WorkAdapter;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.MemberActivity;
import com.quaratra.teacherassistant.ui.activity.SameStyleDetails;
import com.quaratra.teacherassistant.ui.activity.VideoGeneration;
import com.quaratra.teacherassistant.ui.fragment.HomeFragment;
import com.quaratra.teacherassistant.ui.fragment.WorkFragment;
import com.quaratra.teacherassistant.util.SpUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class GreetingVideoTest extends AppTest {

    /**
     * Stores a new user's token and the first-launch flag, and also returns the token.
     */
    private static String signIn() throws Exception {
        String token = newUserToken();
        SpUtil.put("isone", "1");
        SpUtil.put("token", token);
        return token;
    }

    @Test
    public void homeListsTemplatesAndLoadsTheNextPage() throws Exception {
        signIn();
        HomeActivity home = launch();
        View tab = fragment(home, HomeFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.list_view);
        // The first page holds ten templates, and the first one is expected to be named "师恩难忘".
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals("师恩难忘", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());

        // The assertion below expects 10 at index 0: the next page's items are reported as
        // inserted after the ten already shown, so the page is appended rather than the list being
        // reset.
        int[] insertedAt = insertions(list.getAdapter());
        ((SmartRefreshLayout) tab.findViewById(R.id.fbrefresh)).autoLoadMore();
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(10, insertedAt[0]);
        // A taller layout binds all twelve rows. This step asserts nothing, so it only fails if
        // binding the appended items throws.
        list.layout(0, 0, 1080, 8000);
    }

    @Test
    public void failedTemplatePagesAreShownAndAskedForAgain() throws Exception {
        signIn();
        // Going offline before launch makes the very first template page fail.
        offline();
        View tab = fragment(launch(), HomeFragment.class).getView();
        SmartRefreshLayout refresh = tab.findViewById(R.id.fbrefresh);
        RecyclerView list = tab.findViewById(R.id.list_view);
        failureShown();

        online();
        // After reconnecting, load-more must fetch page one again, giving ten items, rather than
        // skipping past the failed page.
        refresh.autoLoadMore();
        // Waiting for the idle RefreshState.None lets the next autoLoadMore start from a finished
        // load.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10 && refresh.getState() == RefreshState.None);
        offline();
        // Clearing the toasts means failureShown reacts to this new failure, not to the one from
        // the first page.
        ShadowToast.reset();
        refresh.autoLoadMore();
        failureShown();
        waitUntil(() -> refresh.getState() == RefreshState.None);
        online();
        refresh.autoLoadMore();
        // Twelve items means the failed second page was asked for again and appended.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void templateDetailsPlayTheClipAndOpenMakeTheSame() throws Exception {
        signIn();
        HomeActivity home = launch();
        RecyclerView list = fragment(home, HomeFragment.class).getView().findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Tapping row 1 starts the details screen. The intent the home screen started is then used
        // to build SameStyleDetails itself.
        list.getChildAt(1).findViewById(R.id.linear_back).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        SameStyleDetails screen = Robolectric.buildActivity(SameStyleDetails.class, details).setup().get();
        assertEquals("献给每一位默默耕耘的园丁。", ((TextView) screen.findViewById(R.id.text_zjsm)).getText().toString());
        StyledPlayerView player = screen.findViewById(R.id.styledPlayerView);
        // The player is given the server base address followed by files/clip.mp4.
        assertEquals(server() + "files/clip.mp4", player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        DefaultTimeBar bar = screen.findViewById(R.id.video_progress_bar);
        // The time bar's accessibility description moves off "00:00" only once the player reports
        // a position or duration for the clip.
        waitUntil(() -> !"00:00".equals(bar.createAccessibilityNodeInfo().getContentDescription().toString()));

        click(screen.getWindow().getDecorView(), R.id.imag_bc);
        Intent make = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoGeneration.class.getName(), make.getComponent().getClassName());
        // The template at row 1 carries id "2", and "make the same" forwards it as "bgvideo_id".
        assertEquals("2", make.getStringExtra("bgvideo_id"));
    }

    /** Picks the photo in the album, as the gallery answers ACTION_PICK. */
    private static void pickPhoto(VideoGeneration screen, MediaStandIn album, int button) throws Exception {
        click(screen.getWindow().getDecorView(), button);
        // Robolectric records a startActivityForResult in both the for-result list and the plain
        // started list. Reading the plain list here as well keeps later getNextStartedActivity
        // checks from seeing this pick intent.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Each call adds a new album item with its own id, so two picks leave two items.
        Uri photo = album.addPhoto(new File("stubs/files/cover2.png"));
        // Answers the pick the way a gallery would, with RESULT_OK and the photo's content Uri as
        // data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void photoIsUploadedAndTheVideoShowsInTheWorksTab() throws Exception {
        signIn();
        // The album is installed before the screen runs, so the content resolver finds it when the
        // photo is read.
        MediaStandIn album = MediaStandIn.install();
        HomeActivity home = launch();
        VideoGeneration screen = Robolectric.buildActivity(VideoGeneration.class,
                new Intent().putExtra("bgvideo_id", "3")).setup().get();
        pickPhoto(screen, album, R.id.linear_add);
        View preview = screen.findViewById(R.id.relative_yc);
        waitUntil(() -> preview.getVisibility() == View.VISIBLE);
        // After a good upload the preview shows and the add button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.linear_add).getVisibility());

        click(screen.getWindow().getDecorView(), R.id.text_sc);
        waitUntil(() -> dialogWith(R.id.text_qw) != null);
        // The text_qw button of the success dialog closes the generator and leaves the home screen
        // showing its works tab.
        click(dialogWith(R.id.text_qw).getWindow().getDecorView(), R.id.text_qw);
        assertTrue(screen.isFinishing());
        WorkFragment works = fragment(home, WorkFragment.class);
        assertTrue(works.isVisible());
        RecyclerView list = works.getView().findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter() instanceof WorkAdapter && list.getAdapter().getItemCount() == 1);
        // The single work listed is the new video, titled "教师节快乐".
        assertEquals("教师节快乐", works.bean.list.get(0).title);
    }

    @Test
    public void replaceAndDeleteThePhoto() throws Exception {
        signIn();
        MediaStandIn album = MediaStandIn.install();
        VideoGeneration screen = Robolectric.buildActivity(VideoGeneration.class, new Intent().putExtra("bgvideo_id", "1")).setup().get();
        pickPhoto(screen, album, R.id.linear_add);
        waitUntil(() -> screen.findViewById(R.id.relative_yc).getVisibility() == View.VISIBLE);
        // text_th picks a new photo while one is already shown.
        pickPhoto(screen, album, R.id.text_th);
        waitUntil(() -> album.items().size() == 2 && screen.findViewById(R.id.relative_yc).getVisibility() == View.VISIBLE);
        // Deleting the photo brings the add button back. Generating then asks for a picture again.
        click(screen.getWindow().getDecorView(), R.id.text_delect);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_add).getVisibility());
        click(screen.getWindow().getDecorView(), R.id.text_sc);
        assertEquals("请上传图片", latestToast());
    }

    @Test
    public void failedUploadAndGenerationAreShown() throws Exception {
        signIn();
        MediaStandIn album = MediaStandIn.install();
        VideoGeneration screen = Robolectric.buildActivity(VideoGeneration.class, new Intent().putExtra("bgvideo_id", "1")).setup().get();
        offline();
        // An upload that fails while offline shows a failure and leaves the add button in place.
        pickPhoto(screen, album, R.id.linear_add);
        failureShown();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_add).getVisibility());

        online();
        pickPhoto(screen, album, R.id.linear_add);
        waitUntil(() -> screen.findViewById(R.id.relative_yc).getVisibility() == View.VISIBLE);
        // With the photo uploaded, going offline makes the generate request itself fail.
        offline();
        ShadowToast.reset();
        click(screen.getWindow().getDecorView(), R.id.text_sc);
        failureShown();
    }

    @Test
    public void addingAPhotoLoggedOutAsksForLogin() {
        // No token is stored here and the template id is empty. Adding a photo must then stop at
        // the login toast.
        VideoGeneration screen = Robolectric.buildActivity(VideoGeneration.class, new Intent().putExtra("bgvideo_id", "")).setup().get();
        click(screen.getWindow().getDecorView(), R.id.linear_add);
        assertEquals("请先登录", latestToast());
    }

    @Test
    public void secondGenerationOfACommonUserOpensMembership() throws Exception {
        signIn();
        MediaStandIn album = MediaStandIn.install();
        // The same user generates twice. The first round ends on the success dialog's text_fh
        // button, which closes the screen. The second round finds the free use spent, opens
        // MemberActivity and shows a toast.
        for (int round = 1; round <= 2; round++) {
            VideoGeneration screen = Robolectric.buildActivity(VideoGeneration.class, new Intent().putExtra("bgvideo_id", "1")).setup().get();
            pickPhoto(screen, album, R.id.linear_add);
            waitUntil(() -> screen.findViewById(R.id.relative_yc).getVisibility() == View.VISIBLE);
            click(screen.getWindow().getDecorView(), R.id.text_sc);
            if (round == 1) {
                waitUntil(() -> dialogWith(R.id.text_fh) != null);
                click(dialogWith(R.id.text_fh).getWindow().getDecorView(), R.id.text_fh);
                assertTrue(screen.isFinishing());
            } else {
                waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
                assertEquals(MemberActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                assertEquals("免费次数已用完，开通会员后可继续制作", latestToast());
            }
        }
    }
}
