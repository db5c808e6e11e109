/*
 * Robolectric tests of the blessing flow for a signed-in user: the blessings section of the work
 * tab, the Utilities writer that turns a chosen type and some words into a blessing, and the list
 * of written blessings. The @Before stores a fresh token and the first-launch flag through SpUtil.
 * The helpers openBlessingsTab and write tap views by id, as a user would. The tests then check
 * the empty state, the generated texts, the newest-first order and the toasts for missing input.
 */
package com.quaratra.teacherassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.teacherassistant.adapter.WorkzfyAdapter;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;
import com.quaratra.teacherassistant.ui.activity.Utilities;
import com.quaratra.teacherassistant.ui.fragment.WorkFragment;
import com.quaratra.teacherassistant.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BlessingsTest extends AppTest {
    @Before
    public void signIn() throws Exception {
        // A stored "isone" of "1" is what the notice dialog's OK button writes on first launch, so
        // presetting it starts the app past that notice.
        SpUtil.put("isone", "1");
        SpUtil.put("token", newUserToken());
    }

    /**
     * Taps the bottom work tab, then the blessings entry inside WorkFragment. Returns that
     * fragment's root view, so callers can look up its empty state or its list.
     */
    private static View openBlessingsTab(HomeActivity home) {
        click(home.getWindow().getDecorView(), R.id.linear_work);
        View tab = fragment(home, WorkFragment.class).getView();
        click(tab, R.id.linear_zfy);
        return tab;
    }

    private static void write(Utilities writer, int chip, String words) throws Exception {
        RecyclerView chips = writer.findViewById(R.id.list_view);
        // The RecyclerView gets no real layout pass here, so it is measured and laid out in a
        // fixed 1080x600 box. Without this it has no children and getChildAt(chip) would return
        // null.
        chips.measure(0, 0);
        chips.layout(0, 0, 1080, 600);
        // The chip is chosen by position. Chip 0 yields a text containing "教师节" and chip 1 one
        // containing "春节", as the second test checks.
        click(chips.getChildAt(chip), R.id.text_name);
        ((EditText) writer.findViewById(R.id.edit_content)).setText(words);
        click(writer.getWindow().getDecorView(), R.id.text_sc);
    }

    @Test
    public void emptyBlessingsTabOpensTheWriter() throws Exception {
        HomeActivity home = launch();
        View tab = openBlessingsTab(home);
        // The writer is only reachable from the empty state, so the test waits for linear_zwsj to
        // show before tapping text_ljsc.
        waitUntil(() -> tab.findViewById(R.id.linear_zwsj).getVisibility() == View.VISIBLE);
        click(tab, R.id.text_ljsc);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Utilities.class.getName(), next.getComponent().getClassName());
        // The writer is told which template to use through the "template_type" extra. The other
        // tests pass the same value when they build Utilities directly.
        assertEquals("aixwz", next.getStringExtra("template_type"));
    }

    @Test
    public void writtenBlessingsShowAndAreListedNewestFirst() throws Exception {
        Utilities writer = Robolectric.buildActivity(Utilities.class, new Intent().putExtra("template_type", "aixwz")).setup().get();
        TextView result = writer.findViewById(R.id.text_context);
        // The first result must hold both the type's word and the user's own words.
        write(writer, 0, "感谢您三年的教导");
        waitUntil(() -> result.getVisibility() == View.VISIBLE);
        String first = result.getText().toString();
        assertTrue(first, first.contains("教师节") && first.contains("感谢您三年的教导"));
        write(writer, 1, "新春快乐");
        // The result view is already visible after the first write, so the wait keys on the new
        // type's word instead.
        waitUntil(() -> result.getText().toString().contains("春节"));
        assertTrue(result.getText().toString().contains("新春快乐"));

        HomeActivity home = launch();
        RecyclerView list = openBlessingsTab(home).findViewById(R.id.list_view);
        // The list becomes a WorkzfyAdapter with exactly the two blessings written above.
        waitUntil(() -> list.getAdapter() instanceof WorkzfyAdapter && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Newest first: row 0 shows the second blessing and row 1 the first.
        assertEquals(result.getText().toString(), ((TextView) list.getChildAt(0).findViewById(R.id.text_context)).getText().toString());
        assertEquals(first, ((TextView) list.getChildAt(1).findViewById(R.id.text_context)).getText().toString());
    }

    @Test
    public void generateSaysWhatIsMissing() throws Exception {
        Utilities writer = Robolectric.buildActivity(Utilities.class, new Intent().putExtra("template_type", "aixwz")).setup().get();
        ((EditText) writer.findViewById(R.id.edit_content)).setText("谢谢老师");
        // Generating with content but no chosen chip is refused with the type toast before any
        // content check.
        click(writer.getWindow().getDecorView(), R.id.text_sc);
        assertEquals("请选择祝福类型", latestToast());
        // A content of one space counts as empty, so it gets the content toast even with chip 2
        // chosen.
        write(writer, 2, " ");
        assertEquals("请输入祝福内容", latestToast());
    }
}
