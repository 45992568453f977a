/*
 * One eagerly built instance holds the only OkHttpClient, so every caller shares its connection
 * pool and dispatcher. get adapts OkHttp's asynchronous callback to the SDK's two-method
 * ResultCallback.
 */
package com.rz.gms.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One OkHttpClient for the whole SDK: config requests, log uploads and the socket.
 */
public class OkhttpUtils {
    public interface ResultCallback {
        void onSuccess(Object body);

        void onFail(Exception e);
    }

    private static final OkhttpUtils INSTANCE = new OkhttpUtils();
    private final OkHttpClient client = new OkHttpClient();

    public static OkhttpUtils getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOKHttpClient() {
        return client;
    }

    /**
     * Asynchronous GET. The body text goes to onSuccess; an answer outside 2xx goes to onFail.
     */
    public void get(String url, final ResultCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures and cancellations land here, on an OkHttp background thread.
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including a failed read.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        // body.string() reads the whole body into memory as text.
                        callback.onSuccess(body.string());
                    } else {
                        callback.onFail(new IOException("HTTP " + response.code()));
                    }
                } catch (IOException e) {
                    // Read errors also go to onFail.
                    callback.onFail(e);
                }
            }
        });
    }
}
