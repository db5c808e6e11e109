/*
 * Gives subclasses one request path, postWithToken, next to the shared click listener. The body is
 * read on OkHttp's thread, then parsing, hiding the dialog and the DataCall all run through
 * runOnUiThread, so a DataCall may touch views. The caller's JSONObject is changed in place,
 * because the token is added to it.
 */
package com.quaratra.teacherassistant.ui.activity.base;

import android.view.View;

import com.quaratra.teacherassistant.app.MyApplication;
import com.quaratra.teacherassistant.net.Okhttp3Utils;
import com.quaratra.teacherassistant.util.DialogUtils;
import com.quaratra.teacherassistant.util.SpUtil;
import com.quaratra.teacherassistant.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/** A screen whose views share its onClick. */
public abstract class BaseActivity extends BasebsActivity implements View.OnClickListener {

    /**
     * onData may throw JSONException. postWithToken catches it like a parse error, so a missing
     * key in data just ends the block with a stack trace.
     */
    public interface DataCall {
        void onData(JSONObject data) throws JSONException;
    }

    /**
     * Posts json with the user's token, behind the loading dialog. On the main thread, code "0"
     * hands its data to call; "100" (a token the server no longer knows) logs out; any other code
     * shows its msg.
     */
    protected void postWithToken(String url, JSONObject json, DataCall call) {
        DialogUtils.showLoadingDialog(this);
        try {
            // Overwrites any token key the caller already put in json.
            json.put("token", SpUtil.get("token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Okhttp3Utils.getInstance().doPostJson(url, json.toString(), new Okhttp3Utils.MyNetCall() {
            @Override
            public void success(Call c, Response response) throws IOException {
                // Read here on OkHttp's thread because string() does blocking I/O; it also closes
                // the body.
                String body = response.body().string();
                runOnUiThread(() -> {
                    DialogUtils.hideLoadingDialog();
                    try {
                        JSONObject answer = new JSONObject(body);
                        // getString converts a numeric code to text, so a code sent as the number
                        // 0 also matches "0".
                        if (answer.getString("code").equals("0")) {
                            // data is read back as a string and parsed again, so it has to be a
                            // JSON object or the text of one.
                            call.onData(new JSONObject(answer.getString("data")));
                        } else if (answer.getString("code").equals("100")) {
                            SpUtil.put("token", "");
                            MyApplication.relogin();
                        } else {
                            ToastUtils.showToast(answer.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void failed(Call c, IOException e) {
                // On a network failure only the dialog closes. The caller's block never runs and
                // no message is shown.
                runOnUiThread(DialogUtils::hideLoadingDialog);
            }
        });
    }
}
