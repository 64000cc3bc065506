package com.torsatec.penblesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.torsatec.penblesdk.ble.agent.BluetoothLeOperation;
import com.torsatec.penblesdk.utils.OtaPushHelper;
import com.torsatec.penblesdk.utils.RecordAuthManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The pen SDK's state for the tests (not a test of its own): its singletons dropped, Bluetooth LE on, and, for tests
 * that begin behind the licence check, RecordAuthManager put into its authorised state by the test itself.
 */
public final class SdkState {
    private SdkState() {
    }

    /** Drops the SDK's singletons, so the next TntAgent.getInstance starts the SDK anew. */
    public static void reset() {
        for (Class<?> singleton : new Class<?>[] {TntAgent.class, BluetoothLeOperation.class, RecordAuthManager.class,
                OtaPushHelper.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
    }

    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /** The state a granted licence leaves: the app key, and the stand-in pen's serial, this SSN and its version. */
    public static void authorise(String appKey, String ssn) {
        RecordAuthManager auth = RecordAuthManager.getInstance();
        ReflectionHelpers.setField(auth, "customerAppKey", appKey);
        ReflectionHelpers.setField(auth, "customerAuthorized", true);
        ReflectionHelpers.setField(auth, "sn", "0A1B2C3D");
        ReflectionHelpers.setField(auth, "ssn", ssn);
        ReflectionHelpers.setField(auth, "swVersion", "V0012");
        ReflectionHelpers.setField(auth, "snAuthorized", true);
    }
}
