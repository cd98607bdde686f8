/*
 * Pairs a BLE device by answering the system PIN pairing request for one expected MAC and lets a
 * caller wait for the outcome. ListenCustomPairCB stores the target MAC and registers the
 * receiver; the receiver derives the PIN from the device name, calls setPin and records the result
 * in a shared atomic flag. nlsBleSyncPairOnce resets that flag, starts bonding and polls it until
 * it leaves PAIRING or the timeout passes. Flag and target MAC are static, so one pairing is
 * tracked at a time.
 */
package aidc.uhf.pda.args_comm.nls_ble_impl;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicInteger;

public class NlsBlePairReceiver {
    private static final String TAG = "NLS-BLE-SDK";


    public static final int PAIRED_FAILED = -1;
    public static final int PAIRING = 0;
    public static final int PAIRED_OK = 1;
    /**
     * Written by the broadcast callback and read by the waiting thread; stays PAIRING until the
     * receiver stores PAIRED_OK or PAIRED_FAILED.
     */
    private static volatile AtomicInteger mBondOK = new AtomicInteger(PAIRING);

    public static void resetLastedBondFlag()
    {
        mBondOK.set(PAIRING);
    }

    public static int getLastedBondFlag()
    {
        return mBondOK.get();
    }


    /**
     * ListenCustomPairCB registers the receiver only while this is zero, and unregistering
     * decrements it.
     */
    public static int iCntCustomPairedRegisted = 0;
    public static String macPairing;
    public static void registerPairingRequestReceiver(Context appCtx) {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority 1000 places this receiver ahead of lower-priority ones so it can answer first
        // and abort the broadcast.
        intentFilter.setPriority(1000);
        appCtx.registerReceiver(pairingRequestReceiver, intentFilter);

        iCntCustomPairedRegisted++;
    }

    private static final BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Only the PIN variant is handled; any other variant, or a missing extra
                // defaulting to ERROR, leaves the flag unchanged.
                final int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

                switch (type) {
                    case BluetoothDevice.PAIRING_VARIANT_PIN: {
                        //nls专用PIN码匹配模式
                        //device.setPin(szPin.getBytes()) method only works for Bluetooth devices with variable PINs (BluetoothDevice.PAIRING_VARIANT_PIN).

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device == null) {
                            return;
                        }

                        String mac = device.getAddress();
                        if (mac == null || macPairing == null) {
                            return;
                        }

                        // Requests for devices other than the one set through ListenCustomPairCB
                        // are ignored, leaving the flag at PAIRING.
                        if (!mac.equals(macPairing)) {
                            LogSdk.e(TAG, "setPin failed: mac not fit macPairing");
                            return;
                        }

                        String devName = device.getName();
                        // The PIN is the name's last six characters, so a name such as "XYZ123456"
                        // yields "123456"; shorter names cannot supply one.
                        if (devName == null || devName.length() < 6) {
                            LogSdk.e(TAG, "Device Name too short. [" + devName + "]");
                            return;
                        }

                        {
                            // the PIN is the last 6 characters of the device name
                            String szPin = devName.substring(devName.length() - 6);
                            boolean bResult = device.setPin(szPin.getBytes());

                            mBondOK.set(bResult ? PAIRED_OK : PAIRED_FAILED);
                            LogSdk.w(TAG, "type:" + type + " --> setPin result : " + bResult + " mBondOK = " + mBondOK.get());
                            // Keeps lower-priority receivers from seeing this pairing request once
                            // it has been answered here.
                            abortBroadcast();   //其他receiver就收不到  PAIRING_REQUEST 事件了
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

        }
    };

    public static void unregisterPairingRequestReceiver(Context appCtx)
    {
        appCtx.unregisterReceiver(pairingRequestReceiver);

        iCntCustomPairedRegisted--;
    }

    /**
     * Call before nlsBleSyncPairOnce; later calls only replace the target MAC because the receiver
     * stays registered.
     */
    public static void ListenCustomPairCB(Context appCtx, String macAddress)
    {
        macPairing = macAddress;
        if(iCntCustomPairedRegisted == 0)
        {
            registerPairingRequestReceiver(appCtx);
        }
    }

    @SuppressLint("MissingPermission")
    public static boolean nlsBleSyncPairOnce(BluetoothDevice mBleDev, int TimeoutPaired)
    {
        boolean bBlePaired = false;
        try {
            int bond_state = mBleDev.getBondState();
            LogSdk.d(TAG, "before createBond: current bond_state is " + bond_state + "  11=BOND_BONDING 12=BOND_BONDED");
            boolean bBleBonded = (bond_state == BluetoothDevice.BOND_BONDED);
            if(false == bBleBonded) {
                resetLastedBondFlag(); // reset Bond Flag.
                LogSdk.d(TAG, "createBond to paired ble.");
                bBlePaired = mBleDev.createBond();
                if (bBlePaired) {
                    int iElapse = 0;
                    // Checks every 100 ms; with TimeoutPaired 1000 it stops after the eleventh
                    // sleep, when iElapse reaches 1100, since the test is strictly greater-than.
                    while (getLastedBondFlag() == PAIRING) {
                        NLApisModule.nlDelayMs(100);
                        iElapse += 100; //every 100ms check once
                        if (iElapse > TimeoutPaired) {
                            break;
                        }
                    }

                    // A flag still at PAIRING after the timeout counts as not paired.
                    bBlePaired = (getLastedBondFlag() == PAIRED_OK); //判断最后布尔值
                    LogSdk.d(TAG, "LastedBondFlag = " + getLastedBondFlag());
                } else {
                    LogSdk.d(TAG, "createBond failed. ");
                }
            }
            else //bonded already
            {
                bBlePaired = true;
            }

        } catch (Exception e) {
            // The exception is only printed; the method returns whatever bBlePaired held at that
            // point.
            e.printStackTrace();
        }
        LogSdk.d(TAG, "asyncNlsBlePair bBlePaired: "+bBlePaired);

        return bBlePaired;
    }
}
