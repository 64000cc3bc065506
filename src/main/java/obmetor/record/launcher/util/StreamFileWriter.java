package obmetor.record.launcher.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one file at a time from a stream of byte chunks (the pen's file download). open()
 * creates or truncates the file, close() may be called more than once, and getPath() keeps the
 * last path after close().
 */
public class StreamFileWriter {
    private static final StreamFileWriter instance = new StreamFileWriter();
    private OutputStream out;
    private String path;

    private StreamFileWriter() {
    }

    public static StreamFileWriter getInstance() {
        return instance;
    }

    public synchronized void open(String path) {
        close();
        this.path = path;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
        } catch (IOException e) {
            Log.e("StreamFileWriter", "open " + path, e);
        }
    }

    public synchronized void write(byte[] data) {
        if (out == null || data == null) {
            return;
        }
        try {
            out.write(data);
        } catch (IOException e) {
            Log.e("StreamFileWriter", "write " + path, e);
        }
    }

    public synchronized void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.e("StreamFileWriter", "close " + path, e);
        }
        out = null;
    }

    public synchronized String getPath() {
        return path;
    }
}
