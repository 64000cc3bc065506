package obmetor.record.launcher.util;

/**
 * The firmware download: the same HTTP download as DownloadUtil, with its own listener names.
 */
public class FileDownloader {
    private static final FileDownloader instance = new FileDownloader();

    public interface DownloadListener {
        void onSuccess();

        void onProgress(int percent);

        void onFailure();
    }

    private FileDownloader() {
    }

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(String url, String savePath, final DownloadListener listener) {
        DownloadUtil.getInstance().download(url, savePath, new DownloadUtil.DownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onDownloading(int percent) {
                listener.onProgress(percent);
            }

            @Override
            public void onDownloadFailed() {
                listener.onFailure();
            }
        });
    }

    /** Stops the download under way; it ends in onFailure. */
    public void cancel() {
        DownloadUtil.getInstance().cancel();
    }
}
