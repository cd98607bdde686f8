package aidc.uhf.pda.args_comm.nls_ble_impl;

import aidc.uhf.pda.args_comm.pub_utils.LogSdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class BleFuncUtils {
    static final String TAG = "NLS-BLE-SDK";

    /**
     * Calls the device's hidden removeBond() through the class given. Returns its result, and
     * throws when it can't be called.
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    /**
     * Reads the GATT's hidden busy flag. Answers false where the flag can't be read.
     */
    public static boolean isBleBusy(BluetoothGatt gatt) {
        try {
            Field busyField = BluetoothGatt.class.getDeclaredField("mDeviceBusy");
            busyField.setAccessible(true);
            return Boolean.TRUE.equals(busyField.get(gatt));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns notification of the characteristic on or off, then writes the matching value to its
     * descriptor with that UUID. True when both requests went out.
     */
    @SuppressLint("MissingPermission")
    public static boolean enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic, UUID descUuid) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            LogSdk.e(TAG, "setCharacteristicNotification failed.");
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descUuid);
        if (descriptor == null) {
            LogSdk.e(TAG, "notify descriptor not found.");
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
