package com.torsatec.penblesdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * A pen as found by a scan, with the fields BleScanParser reads from its advert; two instances
 * with the same MAC are equal.
 */
public class BleDevice implements Parcelable {
    private String name = "";
    private String mac = "";
    private int rssi;
    private int clientNo;
    private long uniqueNo;
    private String version = "";
    private String eq = "";
    private long detailMonth;
    private int protocol;

    public BleDevice(String name, String mac, int rssi, int clientNo, long uniqueNo, String version,
                     String eq, long detailMonth, int protocol) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.clientNo = clientNo;
        this.uniqueNo = uniqueNo;
        this.version = version;
        this.eq = eq;
        this.detailMonth = detailMonth;
        this.protocol = protocol;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Bytes that are no such record
     * leave the fields not read at their defaults.
     */
    protected BleDevice(Parcel in) {
        try {
            name = in.readString();
            mac = in.readString();
            rssi = in.readInt();
            clientNo = in.readInt();
            uniqueNo = in.readLong();
            version = in.readString();
            eq = in.readString();
            detailMonth = in.readLong();
            protocol = in.readInt();
        } catch (RuntimeException e) {
            // keeps what was read
        }
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getSignal() {
        return rssi;
    }

    /**
     * The company id of the advert's manufacturer data.
     */
    public int getProductId() {
        return clientNo;
    }

    /**
     * The advertised serial.
     */
    public String getSn() {
        return eq;
    }

    /**
     * The firmware version string, e.g. "V0012"; getVersion gives the same.
     */
    public String getModel() {
        return version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The protocol number the pen advertises.
     */
    public int getProtocolVersion() {
        return protocol;
    }

    public String getInfo() {
        return String.format(Locale.ROOT, "BleDevice{name=%s, mac=%s, rssi=%d, productId=%d, version=%s, sn=%s, protocol=%d}",
                name, mac, rssi, clientNo, version, eq, protocol);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeInt(clientNo);
        dest.writeLong(uniqueNo);
        dest.writeString(version);
        dest.writeString(eq);
        dest.writeLong(detailMonth);
        dest.writeInt(protocol);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BleDevice && Objects.equals(mac, ((BleDevice) obj).mac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mac);
    }

    @Override
    public String toString() {
        return getInfo();
    }
}
