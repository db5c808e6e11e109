/*
 * Sends POST requests through one OkHttpClient held by a lazily created singleton. Each public
 * method only builds a body and hands it to enqueue: an empty one, a JSON string, or a multipart
 * form carrying a token and an image file. enqueue runs the request asynchronously and forwards
 * OkHttp's outcome to the caller's MyNetCall unchanged.
 */
package com.quaratra.teacherassistant.net;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Asynchronous requests to the server; each answer goes to the caller's MyNetCall on OkHttp's thread. */
public class Okhttp3Utils {
    private static Okhttp3Utils instance;
    /**
     * One client serves every request, so its connection pool and dispatcher threads are shared
     * between calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface MyNetCall {
        /**
         * Called for every HTTP answer, whatever its status code; reading the body is left to the
         * implementer.
         */
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
    }

    /**
     * synchronized so that two threads calling at once still end up with the same instance.
     */
    public static synchronized Okhttp3Utils getInstance() {
        if (instance == null) {
            instance = new Okhttp3Utils();
        }
        return instance;
    }

    /** A POST with an empty form: the values travel in the url. */
    public void postDataAsynToNet(String url, MyNetCall myNetCall) {
        // A zero-length body with no media type, since OkHttp's post needs a body.
        enqueue(new Request.Builder().url(url).post(RequestBody.create(new byte[0], null)).build(), myNetCall);
    }

    public void doPostJson(String url, String json, MyNetCall myNetCall) {
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        enqueue(new Request.Builder().url(url).post(body).build(), myNetCall);
    }

    /** A multipart upload of one image file with the user's token. */
    public void doPostFileImag(String url, String filePath, String token, MyNetCall myNetCall) {
        // The file is read only when the request is written out, so it must still exist then; its
        // name becomes the part's filename.
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("image/*")))
                .build();
        enqueue(new Request.Builder().url(url).post(body).build(), myNetCall);
    }

    private void enqueue(Request request, MyNetCall myNetCall) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                myNetCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                myNetCall.success(call, response);
            }
        });
    }
}
