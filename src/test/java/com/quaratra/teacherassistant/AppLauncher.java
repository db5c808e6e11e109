package com.quaratra.teacherassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's runner (not a test: surefire runs it only when named): starts the app as a
 * launcher does, taps the views named in -Dlaunch.clicks (ids, comma-separated; id=text types
 * into a field) on the top window,
 * follows the screens they open (WeChat's authorisation is answered by WeChatStandIn: allowed, or
 * cancelled with -Dlaunch.wechat=cancel; the gallery by MediaStandIn), then prints the visible texts and saves the screen as a PNG.
 * The app's saved preferences are kept in target/launcher/ from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Activities in the order they started. The last one is the current screen.
     */
    private final List<Activity> screens = new ArrayList<>();
    private MediaStandIn album;

    @Test
    public void start() throws Exception {
        // The stub server must be answering before the app makes its first request at launch.
        AppTest.server();
        File saved = new File("target/launcher/teacherassistant.xml");
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/teacherassistant.xml");
        // The file is copied before the app starts, so its first reads see the last run's token.
        // On a first run nothing is copied and the app starts with no saved values.
        if (saved.isFile()) {
            prefs.getParentFile().mkdirs();
            Files.copy(saved.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        album = MediaStandIn.install();
        screens.add(AppTest.launch());
        settle();
        for (String name : System.getProperty("launch.clicks", "").split(",")) {
            // An unset property still splits into one empty name, and stray commas add more; both
            // are skipped.
            if (name.isEmpty()) {
                continue;
            }
            // A limit of 2 keeps any later '=' in the text, so "name=a=b" types "a=b".
            String[] step = name.split("=", 2);
            // Ids are looked up by their resource name in the app's package.
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(step[0], "id", RuntimeEnvironment.getApplication().getPackageName());
            View view = shown(topWindow(), id);
            System.out.println("== " + (step.length == 2 ? "type into " : "tap ") + name + (view == null ? ": not on the screen" : ""));
            // Only a tap is followed by settle. Typed text waits for a later tap to act on it.
            if (view != null && step.length == 2) {
                ((TextView) view).setText(step[1]);
            } else if (view != null) {
                view.performClick();
                settle();
            }
        }
        System.out.println("== screen: " + top().getClass().getSimpleName());
        for (Dialog dialog : showingDialogs()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println("== " + top().getClass().getSimpleName());
        printTexts(top().getWindow().getDecorView());
        if (AppTest.latestToast() != null) {
            System.out.println("== last toast: " + AppTest.latestToast());
        }
        saveScreen(new File(System.getProperty("launch.png", "target/screen.png")));
        new File("target/launcher").mkdirs();
        // The synchronous commit runs just before the copy, so the file holds the app's latest
        // writes.
        RuntimeEnvironment.getApplication().getSharedPreferences("teacherassistant", 0).edit().commit();
        // If the run saved nothing, there is no file, and the earlier saved copy stays.
        if (prefs.isFile()) {
            Files.copy(prefs.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Lets the answers of the server arrive, and opens each screen the app started. */
    private void settle() throws Exception {
        // Runs a fixed 40 rounds, each sleeping 50 ms, which gives answers from other threads at
        // least two seconds to arrive. It does not return early.
        for (int i = 0; i < 40; i++) {
            // The condition is already true, so this only runs 20 ms of the main looper's clock.
            AppTest.waitUntil(() -> true);
            // Intents started through the application are checked first, then those started by the
            // current screen. One intent is handled per round.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top()).getNextStartedActivity();
            }
            // A WeChat login request is replaced by the intent WeChatStandIn returns, and that
            // intent then goes through the branches below like any other.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.tencent.mm")
                    && next.getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                boolean allow = System.getProperty("launch.wechat", "allow").equals("allow");
                System.out.println("== WeChat (stand-in): authorisation " + (allow ? "allowed" : "cancelled"));
                next = allow ? WeChatStandIn.allow("launcher-wechat-user") : WeChatStandIn.authorisation(null, BaseResp.ErrCode.ERR_USER_CANCEL);
            }
            // A gallery pick gets RESULT_OK on the current screen, carrying the new photo's uri.
            if (next != null && Intent.ACTION_PICK.equals(next.getAction())) {
                System.out.println("== gallery (stand-in): picked a photo");
                shadowOf(top()).receiveResult(next, Activity.RESULT_OK, new Intent().setData(album.addPhoto(new File("stubs/files/cover2.png"))));
            } else if (next != null && next.getComponent() != null) {
                try {
                    // The screen is built through its full lifecycle with the started intent, so
                    // it receives the intent's extras. A class that cannot be found is only
                    // reported.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.add(Robolectric.buildActivity(type, next).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("== not in this app: " + next);
                }
            } else if (next != null) {
                System.out.println("== intent outside the app: " + next);
            }
            // Screens that called finish leave the list, so top becomes the screen below them.
            screens.removeIf(Activity::isFinishing);
            Thread.sleep(50);
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1);
    }

    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only the current screen's dialogs count; dialogs of screens underneath stay out of
            // the output and the picture.
            if (dialog.isShowing() && activityOf(dialog.getContext()) == top()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The activity that a dialog's context leads to: the screen that showed it. */
    private static Activity activityOf(Context context) {
        // Unwraps wrapper layers until an Activity turns up. A chain that ends in some other base
        // gives null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View topWindow() {
        List<Dialog> dialogs = showingDialogs();
        // The last dialog shown lies on top, so steps act on its views. With no dialog they act on
        // the screen.
        return dialogs.isEmpty() ? top().getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
    }

    /** The first view with the id that is on the screen (hidden tabs hold the same ids). */
    private static View shown(View view, int id) {
        // A view that is not shown ends the search for its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Prints in hierarchy order and skips empty texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The screen with its dialogs on top, dimmed behind them as a device shows them. */
    private void saveScreen(File file) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : showingDialogs()) {
            View window = dialog.getWindow().getDecorView();
            // Each dialog dims everything drawn before it, so with two dialogs the lower one is
            // dimmed twice.
            canvas.drawColor(Color.argb(100, 0, 0, 0));
            canvas.save();
            // Centres the dialog: a 1080-wide screen and a 900-wide dialog put its left edge at
            // 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // getAbsoluteFile comes first because a bare name like screen.png has no parent of its
        // own.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }
}
