package obmetor.record.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.torsatec.penblesdk.core.BleDevice;

public class ParcelStore {
    private static SharedPreferences prefs;

    /**
     * Converts a byte array to the Parcel object.
     */
    public static Parcel fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);//这里很重要，不然会出现(data.dataAvail() < 4)
        return parcel;
    }

    /**
     * Reads back the device stored by saveBean, or null if nothing was saved.
     */
    public static BleDevice loadBean(Context context){
        prefs = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        if (!prefs.contains("parcelable")) return null;
        Parcel parcel = ParcelStore.fromBytes(Base64.decode(prefs.getString("parcelable","default"), Base64.DEFAULT));
        return BleDevice.CREATOR.createFromParcel(parcel);
    }
    //保存对象
    public static void saveBean(BleDevice bleDevice,Context context){
        // Parcel bytes are stored as Base64 because SharedPreferences holds only strings. commit
        // writes synchronously.
        byte[] bytes = ParcelStore.toBytes(bleDevice);
        prefs = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("parcelable", Base64.encodeToString(bytes, Base64.DEFAULT));
        editor.commit();
    }
    /**
     * Converts a Parcelable object to byte array.
     * 从parcelable序列回到字节数组
     */
    public static byte[] toBytes(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();     //先从parcel池里获取一个parcel对象，再设置数据区 然后调用marshall写入数据区
        parcel.setDataPosition(0);
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        // marshall returns a separate byte array, so the parcel can be recycled before the bytes are
        // returned.
        parcel.recycle();
        return bytes;
    }

    /** Forgets the device stored by saveBean. */
    public static void removeBean(Context context){
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().remove("parcelable").commit();
    }
}
