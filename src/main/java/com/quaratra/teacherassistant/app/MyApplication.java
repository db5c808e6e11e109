package com.quaratra.teacherassistant.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.quaratra.teacherassistant.eventbus.ISDLEventBus;
import com.quaratra.teacherassistant.ui.activity.PasswordLogin;
import com.quaratra.teacherassistant.util.SpUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static Context context;
    /** The screens of one making flow (details, generation, work details) that finishActivities closes. */
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishActivities() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /** After the server rejected the token (already cleared by the caller): logged out, and the login screen. */
    public static void relogin() {
        SpUtil.put("ishy", "");
        EventBus.getDefault().post(new ISDLEventBus("2"));
        context.startActivity(new Intent(context, PasswordLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
