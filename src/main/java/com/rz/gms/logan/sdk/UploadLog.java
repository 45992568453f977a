/*
 * Uploads one log file synchronously through the SDK's shared OkHttp client; the calling thread
 * waits until the server answers or the call fails.
 */
package com.rz.gms.logan.sdk;

import com.rz.gms.utils.LogUtils;
import com.rz.gms.utils.OkhttpUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadLog {
    private static final String TAG = "UploadLog";

    /**
     * Posts the file as the multipart part "file". A copy that the server accepted is deleted, so
     * it is not sent again; any other copy stays for the next upload.
     */
    public static void updateLocalLogFile(String url, File file) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // execute() blocks; try-with-resources closes the response on every path.
        try (Response response = OkhttpUtils.getInstance().getOKHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                file.delete();
            } else {
                // Failures are only logged and nothing is thrown, so the caller sees a failed
                // upload only as the file still being there.
                LogUtils.e(TAG, url + " answered " + response.code());
            }
        } catch (IOException e) {
            LogUtils.e(TAG, url + ": " + e);
        }
    }
}
