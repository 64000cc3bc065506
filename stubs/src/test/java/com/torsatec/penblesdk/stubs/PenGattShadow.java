package com.torsatec.penblesdk.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in pen's end of the GATT link: Robolectric's BluetoothGatt shadow (which acknowledges each write at once),
 * handing every acknowledged write on to the StandInPen that owns the link. Without a pen it is the plain shadow.
 */
@Implements(BluetoothGatt.class)
public class PenGattShadow extends ShadowBluetoothGatt {
    StandInPen pen;

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && pen != null) {
            pen.written(value);
        }
        return written;
    }
}
