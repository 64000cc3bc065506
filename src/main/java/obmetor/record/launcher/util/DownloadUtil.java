/*
 * Streams an HTTP GET response body into a file and reports progress through a three-method
 * callback. download builds the request, enqueues it on the shared OkHttpClient and keeps the Call
 * so that cancel can stop it. Results reach the callback on OkHttp's thread, except a URL that
 * does not parse, which fails at once on the caller's thread. Each download ends either in
 * onDownloadSuccess, after a final 100 percent, or in onDownloadFailed.
 */
package obmetor.record.launcher.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL to a file with an HTTP GET on OkHttp's worker thread; the callback is called on
 * that thread with the percentage (0..100) as it goes.
 */
public class DownloadUtil {
    private static final DownloadUtil instance = new DownloadUtil();
    private final OkHttpClient client = new OkHttpClient();
    private Call call;

    public interface DownloadCallback {
        void onDownloadSuccess();

        void onDownloading(int percent);

        void onDownloadFailed();
    }

    private DownloadUtil() {
    }

    public static DownloadUtil getInstance() {
        return instance;
    }

    public void download(String url, final String savePath, final DownloadCallback callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, so that
            // case is reported as a failure before anything is enqueued.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onDownloadFailed();
            return;
        }
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // An error status or a missing body fails before the save file is opened, and the
                // response is closed here because no stream will consume it.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    callback.onDownloadFailed();
                    return;
                }
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(savePath))) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, with a 200000-byte body, after the first 8192 bytes this
                        // gives 819200 / 200000 = 4. An unknown length of -1 keeps every step at
                        // 0. The product is taken in long, so large files do not overflow int.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Progress is reported only when the whole percent changes, so many small
                        // reads do not flood the callback.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            callback.onDownloading(percent);
                        }
                    }
                } catch (IOException e) {
                    callback.onDownloadFailed();
                    return;
                }
                // Guarantees a 100 before success, even when the length was unknown and progress
                // stayed at 0 throughout.
                if (lastPercent != 100) {
                    callback.onDownloading(100);
                }
                callback.onDownloadSuccess();
            }
        });
    }

    /** Cancels the last download started; its callback gets onDownloadFailed. */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
