package com.quaratra.teacherassistant;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import com.quaratra.teacherassistant.net.Okhttp3Utils;
import com.quaratra.teacherassistant.ui.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * Base of the app's tests: the stub server (started once, on the port NetConst is set to), a fresh
 * event bus for each test, waiting for the server's answers, and the test's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static String base;

    @Before
    public void startServer() throws Exception {
        server();
    }

    /** Screens of earlier tests stay registered on the static default bus: each test gets its own. */
    @After
    public void freshEventBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        online();
    }

    /** The device loses its network: each of the app's requests fails until online(). */
    public static void offline() throws Exception {
        Field client = Okhttp3Utils.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(Okhttp3Utils.getInstance(), new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
    }

    public static void online() throws Exception {
        Field instance = Okhttp3Utils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static synchronized String server() throws Exception {
        if (base == null) {
            String address = System.getProperty("teacherassistant.server");
            String port = address.replaceAll(".*:(\\d+)/$", "$1");
            if (answers(address)) {
                return base = address;
            }
            Process process = new ProcessBuilder("python3", "stubs/server.py", port).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            base = address;
        }
        return base;
    }

    private static boolean answers(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "agreement/user.html").openConnection();
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the app as a launcher does: the package's MAIN/LAUNCHER activity, in a new task. */
    public static HomeActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo;
        assertEquals(HomeActivity.class.getName(), info.name);
        Intent launcher = new Intent(main).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    /** Runs the main looper, its clock going on, until the condition holds (network answers arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A POST of a JSON body straight to the stub server, as a test's own call. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new user's token, signed in at the stub server with a fresh WeChat identity. */
    public static String newUserToken() throws Exception {
        return post("api/login/wx", new JSONObject().put("code", UUID.randomUUID().toString()))
                .getJSONObject("data").getString("token");
    }

    /** The showing dialog that holds the view, or null. */
    public static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits for the toast of a failed request, then checks that the loading dialog (its lone ProgressBar) is gone. */
    public static void failureShown() throws InterruptedException {
        waitUntil(() -> "请求失败，请稍后再试".equals(latestToast()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        }
    }

    /** Holds where the adapter's latest insertion began, as it tells its list. */
    public static int[] insertions(RecyclerView.Adapter<?> adapter) {
        int[] at = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                at[0] = positionStart;
            }
        });
        return at;
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not added");
    }

    public static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textItem)).getText().toString();
    }
}
