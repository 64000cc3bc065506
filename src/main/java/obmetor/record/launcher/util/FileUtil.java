package obmetor.record.launcher.util;

import android.util.Log;

import java.io.File;

/**
 * File helpers for recordings.
 */
public class FileUtil {
    private static final FileUtil instance = new FileUtil();
    private String path;

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        return instance;
    }

    public FileUtil init(String path) {
        this.path = path;
        return this;
    }

    /**
     * Called with the pen file once it has been decoded; its callers need nothing from it, so it
     * only logs what is there.
     */
    public void loadFile(String path) {
        Log.i("FileUtil", path + " " + new File(path).length() + " bytes");
    }

    public void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
