package com.torsatec.penblesdk.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in pen's end of the GATT link: Robolectric's BluetoothGatt shadow (which acknowledges each write at once),
 * handing every acknowledged write on to the StandInPen that owns the link, and reporting the end of the link once,
 * as a real link does (the plain shadow reports it again on each disconnect() made while its callback runs).
 */
@Implements(BluetoothGatt.class)
public class PenGattShadow extends ShadowBluetoothGatt {
    StandInPen pen;
    private boolean down;

    @Override
    @Implementation
    protected void disconnect() {
        if (!down) {
            down = true;
            super.disconnect();
        }
    }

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
