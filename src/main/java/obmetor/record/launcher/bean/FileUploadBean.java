/*
 * Mutable holder for the values of one chunked file upload: the chunk's number and the total chunk
 * count, the File, its id, name and type, an identifier, an int mode, a title and a token. The
 * setters store values as given with no checks, so chunkNumber is never compared with totalChunks.
 * The int fields start at 0 and the others at null.
 */
package obmetor.record.launcher.bean;

import java.io.File;

public class FileUploadBean {
    private int chunkNumber;
    private File file;
    private String fileid;
    private String filename;
    private String filetype;
    private String identifier;
    private int mode;
    private String title;
    private String token;
    private int totalChunks;

    public int getChunkNumber() {
        return chunkNumber;
    }

    public File getFile() {
        return file;
    }

    public String getFileid() {
        return fileid;
    }

    public String getFilename() {
        return filename;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMode() {
        return mode;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public void setChunkNumber(int chunkNumber) {
        this.chunkNumber = chunkNumber;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }
}
