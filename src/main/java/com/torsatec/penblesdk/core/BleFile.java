/*
 * Holds a session id, a file size and a count, and can be passed between Android components as a
 * Parcelable. Two instances are equal when their sessionIds match.
 */
package com.torsatec.penblesdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class BleFile implements Parcelable {
    private long sessionId;
    private long fileSize;
    private int count;
    private int version = 1;

    public BleFile(long sessionId, long fileSize, int count) {
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.count = count;
    }

    /**
     * Reads the two longs in the order writeToParcel writes them, so count keeps 0 and version
     * keeps 1 here.
     */
    protected BleFile(Parcel in) {
        sessionId = in.readLong();
        fileSize = in.readLong();
    }

    public long getSessionId() {
        return sessionId;
    }


    public long getFileSize() {
        return fileSize;
    }

    public static final Creator<BleFile> CREATOR = new Creator<BleFile>() {
        @Override
        public BleFile createFromParcel(Parcel in) {
            return new BleFile(in);
        }

        @Override
        public BleFile[] newArray(int size) {
            return new BleFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance returns true at once; otherwise only sessionId is compared, so
        // fileSize and count play no part in equality.
        if(super.equals(obj)) {
            return true;
        }
        if(obj instanceof BleFile) {
            BleFile samples = (BleFile) obj;
            return Objects.equals(this.sessionId, samples.sessionId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes sessionId alone, matching equals, so two BleFiles with one sessionId land on the
        // same HashMap or HashSet key.
        return Objects.hash(this.sessionId);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "BleFile{sessionId=%d, fileSize=%d}", sessionId, fileSize);
    }

    /**
     * Writes sessionId then fileSize; any field added here must be read back at the same position
     * by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeLong(fileSize);
    }
}
