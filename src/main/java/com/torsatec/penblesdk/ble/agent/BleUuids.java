/*
 * Constant GATT UUIDs, each a 16-bit value set in the Bluetooth base UUID: a pen service with
 * write and notify characteristics, the battery service with its level characteristic, and the
 * client configuration descriptor.
 */
package com.torsatec.penblesdk.ble.agent;

import java.util.UUID;

public interface BleUuids {
    UUID penService = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    UUID writeCharacteristic = UUID.fromString("00002BB0-0000-1000-8000-00805f9b34fb");
    UUID notifyCharacteristic = UUID.fromString("00002BB1-0000-1000-8000-00805f9b34fb");

    UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID batteryLevelCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
