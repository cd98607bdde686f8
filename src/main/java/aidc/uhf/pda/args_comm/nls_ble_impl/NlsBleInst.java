/*
 * Runs a single shared BLE link to one remote reader at a time, from scanning and GATT connection
 * through pairing, link setup and framed data and command exchange. Android calls back into
 * mCBGatt on its own binder thread, while a dedicated handler thread runs mBleHandler and the scan
 * timer. Connect-time steps are chained as messages that poll flags set by the GATT callbacks.
 * Every state change goes through onBleConnStateChanged, which forwards it to the caller's UI
 * handler and tears the link down on failure. All state is static, so only one connection exists
 * for the whole process, and a watchdog thread ends any step that stalls.
 */
package aidc.uhf.pda.args_comm.nls_ble_impl;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;
import aidc.uhf.pda.args_comm.pub_utils.PubUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Holds only static members, so every caller shares the single connection, handler thread and
 * flags below.
 */
public class NlsBleInst {
    static final String TAG = "NLS-BLE-SDK";
    /**
     * The thread is started only in the static initializer below, so once quitBleHandlerThread
     * ends it, the BLE handler and the scan timer stop running messages for the life of the class.
     */
    private static HandlerThread mBleHandlerThread= new HandlerThread("MyBleBackgroundThread");
    private static Looper mLooper;
    public NlsBleInst(){}
    /**
     * Limit in ms handed to the pairing call in onServicesDiscovered; the watchdog adds it to its
     * service-discovery allowance.
     */
    static final int TimeoutBlePaired = 3000;
    /**
     * Limit in ms used twice by each send, first while waiting for the link to stop being busy and
     * then while waiting for the write callback, so one send can block for about 2 s.
     */
    static final int TimeoutBleSend=1000;
    static {
        // Must run before mBleScanHandler and mBleHandler are initialised further down, because
        // static initialisers run in text order; moved below them, those handlers would be built
        // with a null looper.
        mBleHandlerThread.start();
        mLooper = mBleHandlerThread.getLooper();
    }
    //BLE设备对应的蓝牙服务UUID
    private static final UUID BT_SERVICE_UUID = UUID.fromString("6e4000b1-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Data leaves on the TX characteristic (urmSendData) and arrives on the RX one by notification
     * or read; the command pair further down follows the same split.
     */
    private static final UUID BT_DATA_TX_CHARACTERISTIC_UUID = UUID.fromString("6e4000b2-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID BT_DATA_RX_CHARACTERISTIC_UUID = UUID.fromString("6e4000b3-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor that BleFuncUtils.enableNotification writes to switch on RX notifications; the
     * command channel uses the same value.
     */
    private static final UUID BT_DATA_NOTIFY_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID BT_CMD_TX_CHARACTERISTIC_UUID = UUID.fromString("6e4000b4-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID BT_CMD_RX_CHARACTERISTIC_UUID = UUID.fromString("6e4000b5-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID BT_CMD_NOTIFY_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * First two bytes an incoming command frame must start with; frames that do not match are
     * ignored by onCmdArrived.
     */
    private static final byte[] CMD_RECVED_START_PACKET_HEX = new byte[]{0x5D, (byte)0xCD};
    /**
     * Start bytes checked by onDataArrived for data frames, in the same way as the command start
     * bytes.
     */
    private static final byte[] DATA_RECVED_START_PACKET_HEX = new byte[]{0x5D, (byte)0xCC};


    //GATT回调上报的最近连接状态，初始为断开
    private static int mCBBleConnState = BluetoothProfile.STATE_DISCONNECTED;
    /** 蓝牙的【连接状态】  【DISCONNECTED 断开，CONNECTING 连接中，CONNECTED 已连接】 **/
    public static final byte BLEDEV_STATE_NONE=0x60;
    /**
     * These codes are the one-byte payload of DTURM_BT_DEV_CONNECTION events and the values stored
     * in mBleDevState and mLastedReportBleDevState.
     */
    public static final byte BLEDEV_STATE_DISCONNECTED=0x61;
    public static final byte BLEDEV_STATE_CONNECTING=0x62;
    public static final byte BLEDEV_STATE_CONNECTED_NOT_READY=0x63;//等待data/cmd两个通道具备就绪
    public static final byte BLEDEV_STATE_CONNECTED_AND_PAIRED=0x64;
    public static final byte BLEDEV_STATE_CONNECTED_AND_INITING=0x68;
    /**
     * The same byte is the payload of DTURM_BT_DEV_CONNECTION events.
     */
    public static final byte BLEDEV_STATE_CONNECTED_AND_READY=0x65;
    public static final byte BLEDEV_STATE_CLOSED=0x66;
    public static final byte BLEDEV_STATE_INVALID=0x67;
    public static final byte BLEDEV_STATE_BLE_NOT_ENABLED=0x71;
    public static final byte BLEDEV_STATE_ERROR_MAC_ADDRESS_FORMAT=0x72;

    /** 上报当前蓝牙连接状态 **/
    public static final int DTURM_BT_DEV_CONNECTION=0x1E;
    /** 获取当前蓝牙 无线信号强度  **/
    public static final int DTURM_BT_DEV_RSSI=0x1F;
    /** 读取 BT-从设备 数据   **/
    public static final int DTURM_BT_DEV_RECVED=0x20;
    /** 发送至BT-从设备 数据   **/
    public static final int DTURM_BT_DEV_SENDED=0x21;
    /** 获取 BT-从设备 端的当前电池电量   **/
    public static final int DTURM_BT_BATTTERY_CAPACITY=0x22;
    /** 获取 BT-从设备 端的当前电池是否充电中   **/
    public static final int DTURM_BT_BATTTERY_CHARGING=0x23;
    /** 蓝牙扫描开闭指示  **/
    public static final int DTURM_BT_DEV_SCAN=0x24;
    /** 蓝牙模块的温度  **/
    public static final int DTURM_BT_BATTTERY_TEMPERATURE=0x25;
    /** 按键功能  **/
    public static final int DTURM_BT_KEY_EVENT=0x26;

    /**
     * Set by urmBleCheckExist and cleared by stopBleScan, so a non-null value means a scan may
     * still be running.
     */
    static BluetoothLeScanner mLeScanner;
    static BluetoothDevice mBleDev;
    static BluetoothGattService mBleService;
    static BluetoothGatt mBleGatt;
    /**
     * Read by discardCurrentBleConnection; left false, every teardown of a bonded device also
     * removes the bond.
     */
    public static boolean bIgnoreBonded = false;//为true时，断开连接后不解除配对
    /**
     * Changed here only by urmRemoteBLEConnect (NONE) and urmRemoteBLEDisconn (CLOSED);
     * onBleConnStateChanged reads it to hold back reports once the user has closed the link.
     */
    static byte mBleDevState=BLEDEV_STATE_NONE;
    /**
     * Last state passed through onBleConnStateChanged; the send methods and the watchdog take
     * their decisions from it.
     */
    static byte mLastedReportBleDevState=BLEDEV_STATE_NONE;
    /**
     * Millisecond tick of the latest onBleConnStateChanged call; the watchdog measures each of its
     * timeouts from it.
     */
    static int mLastedTickBleDevState =0;
    static final Object mBleRecvLock= new Object();
    /**
     * Bytes queued for urmRecvData, valid from index 0 to mBleRecvlen - 1; urmRemoteBLEConnect
     * empties it by resetting the length.
     */
    static byte []mBleRecvBuf = new byte[16*1024];
    static int mBleRecvlen =0;

    /**
     * Handshake with onCharacteristicWrite: urmSendData sets it to 0, and the callback stores the
     * written byte count or -1.
     */
    static volatile int miBleSended =0;
    /**
     * Same handshake as miBleSended, but for command writes made by urmSendCtrl.
     */
    static volatile int miBleRequested =0;

    /**
     * urmBleCheckExist clamps its scan timeout into MIN_SCAN_TIME..MAX_SCAN_TIME ms.
     */
    static final long MIN_SCAN_TIME = 1000;
    static final long MAX_SCAN_TIME = 5*1000;
    static final Handler mBleScanHandler = new Handler(mLooper);
    /**
     * Scan time-out path: stops the scan and marks it finished even though the wanted address was
     * not seen.
     */
    static final Runnable mBleScanRun = new Runnable() {
        @Override public void run() {
            stopBleScan();
            mBleDevScan = enum_BLE_SCANNED;
            mCurBleMac=null;
        }
    };
    /**
     * Scans are filtered to one address, so only results for mCurBleMac are acted on; a hit ends
     * the scan early and cancels the pending time-out runnable.
     */
    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final String address = result.getDevice().getAddress();
            // The extra address check keeps a result from another device from ending the scan.
            if (TextUtils.equals(address, mCurBleMac)) {
                LogSdk.d(TAG,"onScanResult, result address: " + address);
                mBleScanHandler.removeCallbacks(mBleScanRun);
                stopBleScan();
                mCurBleMac=null;
                mBleDevScan = enum_BLE_SCANNED;
            }
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogSdk.d(TAG,"onBatchScanResults, result: " + results.size());
        }

        // After a failed scan, the time-out runnable is cancelled and the state set to finished,
        // so a new urmBleCheckExist call can start another scan.
        @Override public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogSdk.d(TAG,"onScanFailed, errorCode: " + errorCode);
            mBleScanHandler.removeCallbacks(mBleScanRun);
            mBleDevScan = enum_BLE_SCANNED;
        }
    };
    /**
     * Flags and the negotiated MTU shared between the GATT callbacks (writers) and the handler
     * steps (readers): each step clears its flag before asking, then polls it every 100 ms.
     */
    static boolean bSyncDescriptorWrite =false;
    static boolean bSyncMtuChanged =false;
    static int gMTU = 0;

    /** 手机端MTU长度扩大到247 **/
    public static final int FIXED_MTU_SIZE = 247;

    static boolean bSyncPHYChanged =false;
    /**
     * Each callback first checks that the reporting device is mCurrentMac, so late callbacks from
     * an earlier connection to another address are logged and dropped.
     */
    @SuppressLint("MissingPermission")
    static final BluetoothGattCallback mCBGatt = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A null mBleGatt means the link was discarded, so late state changes are ignored.
            if(mBleGatt == null){ return; }
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onConnectionStateChange this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            // On connect the link is set to high priority, NOT_READY is reported (which starts the
            // watchdog's discovery timer) and service discovery begins; onServicesDiscovered
            // continues the chain.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogSdk.w(TAG,"onConnectionStateChange newState: " + getBleConnStateDesc(newState)+"  status="+getBleConnResultDesc(status)+" this="+gatt);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                onBleConnStateChanged(BLEDEV_STATE_CONNECTED_NOT_READY);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // mCBBleConnState still holds the previous state here, so DISCONNECTED is reported
                // only on a real drop, not on a failed attempt that never connected; that case is
                // left to the watchdog's CONNECTING timeout.
                if(mCBBleConnState != BluetoothProfile.STATE_DISCONNECTED) {
                    LogSdk.w(TAG,"onConnectionStateChange newState: " + getBleConnStateDesc(newState)+"  status="+getBleConnResultDesc(status)+" this="+gatt);
                    onBleConnStateChanged(BLEDEV_STATE_DISCONNECTED);
                }
            }
            // Stored after the checks above so they can compare against the previous state; the
            // postAction_ methods require it to be STATE_CONNECTED.
            mCBBleConnState = newState;
        }

        // Reports PAIRED only if discovery succeeds, the service is found and pairing returns true
        // within TimeoutBlePaired; any other outcome reports INVALID, which closes the link. A
        // PAIRED report starts the setup chain in mBleHandler.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(mBleGatt == null){ return; }
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onServicesDiscovered this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            LogSdk.w(TAG,"onServicesDiscovered status="+getBleConnResultDesc(status)+" this="+ this);
            // Starts as INVALID so that a missing service or a failed pairing both end in the same
            // report.
            byte connStatus = BLEDEV_STATE_INVALID;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleService = gatt.getService(BT_SERVICE_UUID);
                // mBleService is kept for the notification steps, which fetch the RX
                // characteristics from it.
                if (mBleService!=null) {
                //手机是主设备，负责发起配对请求
                if(NlsBlePairReceiver.nlsBleSyncPairOnce(mBleDev,TimeoutBlePaired)){
                    connStatus = BLEDEV_STATE_CONNECTED_AND_PAIRED;
                    LogSdk.w(TAG,"gatt: "+gatt+"  mBleGatt: "+mBleGatt);
                }
                }
            } else {
                connStatus = BLEDEV_STATE_INVALID;
                LogSdk.w("BLE", "服务发现失败，状态: " + status);
            }
            onBleConnStateChanged(connStatus);
        }

        // A frame must start with the data start bytes, carry its payload length in byte 4, and be
        // exactly 9 + length bytes long; the payload starts at byte 7. For example, byte 4 = 0x0A
        // means a 19-byte frame whose payload is bytes 7 to 16. Frames of any other length are
        // logged and dropped.
        private void onDataArrived(UUID uuid, byte[] data){
            if (data != null && data.length > 0 && NLApisModule.arrayCompare(data, 0, DATA_RECVED_START_PACKET_HEX, 0, 2)) {
                // Masked with 0xFF so lengths above 127 are not read as negative; the largest
                // payload is 255, for a 264-byte frame.
                int payload_len = (data[4] & 0xFF);
                int data_payload_len = 9+payload_len;
                if(data.length != data_payload_len){LogSdk.e(TAG,"透传数据不完整(长度不够), 丢弃data = " + data.length + " payload_len = "+payload_len); return;}
                mSdkModule.nlBleOnDataArrive(data,7,payload_len);
            }
        }
        // Same framing as onDataArrived, but with the command start bytes, and the payload goes to
        // nlBleOnCmdArrive.
        private void onCmdArrived(UUID uuid, byte[] data){
            if (data != null && data.length > 0 && NLApisModule.arrayCompare(data, 0, CMD_RECVED_START_PACKET_HEX, 0, 2)) {
                int payload_len = (data[4]&0xFF);
                int data_payload_len = 9+payload_len;
                if(data.length != data_payload_len){LogSdk.e(TAG,"指令数据不完整(长度不够), 丢弃data = " + data.length + " payload_len = "+payload_len); return;}
                mSdkModule.nlBleOnCmdArrive(data, 7, payload_len);
            }
        }
        // Hands a successful read of either RX characteristic to the matching frame parser, then
        // always queues another read of the command RX characteristic. Once one read has been
        // issued, reads keep repeating for as long as mBleGatt is set.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onCharacteristicRead this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] data = characteristic.getValue();
                final UUID uuid = characteristic.getUuid();
                if(uuid.equals(BT_CMD_RX_CHARACTERISTIC_UUID)){
                    LogSdk.w(TAG,"onCharacteristicRead CMD is"+data.length+"bytes, ["+ NLApisModule.bytesToHexStr(data,0,data.length)+"]");
                    onCmdArrived(uuid,data);
                }
                else if(uuid.equals(BT_DATA_RX_CHARACTERISTIC_UUID)){
                    LogSdk.w(TAG,"onCharacteristicRead DATA is"+data.length+"bytes, ["+ NLApisModule.bytesToHexStr(data,0,data.length)+"]");
                    onDataArrived(uuid,data);
                }
            }
            // Runs even after a failed read, so the read loop does not stop on one error.
            reStartReadCmdChannel();
        }
        // Completes the send handshake: on success it sends a DTURM_BT_DEV_SENDED event with the
        // byte count and stores that count, and on failure it stores -1. The TX characteristic
        // decides whether urmSendCtrl or urmSendData sees the result.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onCharacteristicWrite this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            final UUID uuid = characteristic.getUuid();
            // -1 stays when status is not success, so the waiting sender returns -1 rather than
            // keep waiting until it times out.
            int iWrited =-1;
            if(status == BluetoothGatt.GATT_SUCCESS){
                byte[]data = characteristic.getValue();
                iWrited = data.length;
                short cnt = (short)iWrited;
                // The count is cut to a short and turned into two bytes by short2BytesLE; a
                // 20-byte write gives the two bytes of 20.
                byte []ext_data = NLApisModule.short2BytesLE(cnt);
                onBleEvent(DTURM_BT_DEV_SENDED,ext_data,0);
            }
            if(uuid.equals(BT_CMD_TX_CHARACTERISTIC_UUID)){
                miBleRequested =iWrited;
            }else if(uuid.equals(BT_DATA_TX_CHARACTERISTIC_UUID)){
                miBleSended =iWrited;
            }
        }

        // Notification path for both RX characteristics; unlike the read path it starts no further
        // reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onCharacteristicChanged this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            final UUID uuid = characteristic.getUuid();
            final byte[] data = characteristic.getValue();
            if(uuid.equals(BT_CMD_RX_CHARACTERISTIC_UUID)){
                onCmdArrived(uuid,data);
            }
            else if(uuid.equals(BT_DATA_RX_CHARACTERISTIC_UUID)){
                onDataArrived(uuid,data);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onDescriptorRead this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
        }

        // Only logs a mismatch; the RSSI value is not stored or reported.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onReadRemoteRssi this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
            }
        }

        // Any descriptor write on the current device, whatever its status, sets the flag the
        // notify wait steps poll for.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onDescriptorWrite this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            bSyncDescriptorWrite =true;
        }

        // Only logs a mismatch; nothing else is done.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onReliableWriteCompleted this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
            }
        }

        // The MTU is stored even when status is not success; the WAIT_MTU step then accepts the
        // link only if it equals FIXED_MTU_SIZE.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onMtuChanged this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            LogSdk.d(TAG,"MTU:" + mtu+" status="+status);
            gMTU = mtu;
            bSyncMtuChanged =true;
        }

        // Only sets the flag; the chosen PHYs are logged but not checked, because the WAIT_PHY
        // step goes on either way.
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            if (!gatt.getDevice().getAddress().equals(mCurrentMac)) {
                LogSdk.e(TAG,"[not fit] onPhyUpdate this=" + gatt + " dev_mac=" + gatt.getDevice().getAddress() + ", but We need " + mCurrentMac);
                return;
            }
            LogSdk.d(TAG,"PHY:" + txPhy + " : " + rxPhy +" status="+status);
            bSyncPHYChanged =true;
        }
    };

    /**
     * Runs on the shared handler thread, so the setup steps never block the GATT callback thread
     * or the UI.
     */
    static final CB_BLE_Handler mBleHandler = new CB_BLE_Handler(mLooper);

    /**
     * Messages for mBleHandler use this what. arg1 picks the stage (INIT_CONN = 90, GET_UHF = 101,
     * CFG_X1500 = 102, CFG_UHF = 103) and, for INIT_CONN, arg2 picks the step.
     */
    static final int WHAT_BLE_FLOWCHART=100;
    static final int ARG_BLE_INIT_CONN=90;
    /**
     * The values 90..97 must never include 0, which starts the sequence.
     */
    static final int ARG2_BLE_EN_NOTIFY_CMD=90;
    /**
     * The setup order is 0, then SYNC_MTU (94), WAIT_MTU (95), SYNC_PHY (96), WAIT_PHY (97),
     * EN_NOTIFY_CMD (90), WAIT_NOTIFY_CMD (91), EN_NOTIFY_DATA (92) and WAIT_NOTIFY_DATA (93), not
     * the order in which the values are numbered.
     */
    static final int ARG2_BLE_WAIT_NOTIFY_CMD=ARG2_BLE_EN_NOTIFY_CMD+1;
    static final int ARG2_BLE_EN_NOTIFY_DATA=ARG2_BLE_EN_NOTIFY_CMD+2;
    static final int ARG2_BLE_WAIT_NOTIFY_DATA=ARG2_BLE_EN_NOTIFY_CMD+3;
    static final int ARG2_BLE_SYNC_MTU=ARG2_BLE_EN_NOTIFY_CMD+4;
    static final int ARG2_BLE_WAIT_MTU=ARG2_BLE_EN_NOTIFY_CMD+5;
    static final int ARG2_BLE_SYNC_PHY=ARG2_BLE_EN_NOTIFY_CMD+6;
    static final int ARG2_BLE_WAIT_PHY=ARG2_BLE_EN_NOTIFY_CMD+7;


    /**
     * Its value is 104; it is matched only as an arg2 case that does nothing.
     */
    static final int ARG_BLE_WAIT_BLE_BUSY = ARG_BLE_INIT_CONN+14;

    static final int ARG_BLE_GET_UHF=ARG_BLE_INIT_CONN+11;
    static final int ARG_BLE_CFG_X1500=ARG_BLE_INIT_CONN+12;
    static final int ARG_BLE_CFG_UHF=ARG_BLE_INIT_CONN+13;

    //蓝牙 Fool-proof Listener
    static boolean bFoolProofRunning = false;
    /**
     * Watchdog thread started by startBleStateFoolProofListen; bFoolProofRunning is true while its
     * loop runs.
     */
    static Thread mThreadBLEStateTimeoutListener =null;

    /**
     * These values are the same as BLEDEV_STATE_INVALID and BLEDEV_STATE_CONNECTED_AND_INITING, so
     * mBleDevScan should be compared only with these two. It starts at 0, which is neither.
     */
    public static final byte enum_BLE_SCANNING = 0x67;
    public static final byte enum_BLE_SCANNED = 0x68;
    static byte mBleDevScan;
    /**
     * Address being scanned for; set by urmBleCheckExist and cleared when a scan ends by hit or
     * time-out.
     */
    public static String mCurBleMac = null;
    /**
     * Address of the wanted connection; every GATT callback compares the device's address to it.
     */
    static String mCurrentMac = null;
    /**
     * Set by urmRemoteBLEConnect; while it is null, onBleEvent sends nothing, and while any of
     * these is null the watchdog does not time anything out.
     */
    public static Handler mUIHandler = null;
    public static Context mAppCtx = null;
    public static NLApisModule mSdkModule = null;

    /**
     * new Handler() with no argument binds to the calling thread's looper, so this must be called
     * from a thread that has one (such as the main thread). It starts the watchdog 1 s later.
     */
    static void testFoolProofListen(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBleStateFoolProofListen();
            }
        },1000);
    }

    //获取蓝牙连接状态说明
    public static String getBleStateDescription(byte btn_state) {
        switch (btn_state) {
            case BLEDEV_STATE_DISCONNECTED:
                return "连接断开";
            case BLEDEV_STATE_CONNECTING:
                return "连接中";
            case BLEDEV_STATE_CONNECTED_NOT_READY:
                return "已连接-等待设备认证";
            case BLEDEV_STATE_CONNECTED_AND_PAIRED:
                return "已连接-配对OK";
            case BLEDEV_STATE_CONNECTED_AND_READY:
                return "就绪-等待数据收发";
            case BLEDEV_STATE_CLOSED:
                return "手动已关闭";
            case BLEDEV_STATE_INVALID:
                return "连接失败";
            case BLEDEV_STATE_CONNECTED_AND_INITING:
                return "已连接-设备初始化中";
            case BLEDEV_STATE_BLE_NOT_ENABLED:
                return "不支持蓝牙或者蓝牙未开启";
            default:
                return "未知状态";
        }
    }
    /**
     * Describes BluetoothProfile states, as given to onConnectionStateChange, for logging.
     */
    public static String getBleConnStateDesc(int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "已断开";
            case BluetoothProfile.STATE_CONNECTING:
                return "连接中";
            case BluetoothProfile.STATE_CONNECTED:
                return "已连接";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "断开中";
            default:
                return "未知状态";
        }
    }
    /**
     * Turns a GATT status into a log string; codes it does not list fall through to a generic
     * failure text holding the number.
     */
    private static String getBleConnResultDesc(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) { return "成功 0"; }
        else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) { return "失败 GATT_INVALID_ATTRIBUTE_LENGTH " + status; }
        else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) { return "失败  GATT_REQUEST_NOT_SUPPORTED " + status; }
        else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) { return "失败  GATT_INVALID_ATTRIBUTE_LENGTH " + status; }
        else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) { return "失败  GATT_INVALID_ATTRIBUTE_LENGTH " + status; }
        else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) { return "失败  GATT_INSUFFICIENT_ENCRYPTION " + status; }
        else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) { return "失败  GATT_INSUFFICIENT_AUTHENTICATION " + status; }
        else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION) { return "失败  GATT_INSUFFICIENT_AUTHORIZATION " + status; }
        else if (status == BluetoothGatt.GATT_FAILURE) { return "失败  GATT_FAILURE " + status; }
        else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) { return "失败  GATT_CONNECTION_CONGESTED " + status; }
        else if (status == BluetoothGatt.GATT_INVALID_OFFSET) { return "失败  GATT_INVALID_OFFSET " + status; }
        return "调用结果-失败 " + status;
    }
    /**
     * Quits the thread behind mBleHandler and mBleScanHandler; messages posted later are not
     * handled.
     */
    public static void quitBleHandlerThread(){ if(mBleHandlerThread!=null) { mBleHandlerThread.quit(); } }
    /**
     * Delivers one event to mUIHandler as a Bundle holding the int "event" and the byte array
     * "Msg". A delay of 0 sends at once, any other value sends after that many ms, and nothing is
     * sent while mUIHandler is null.
     */
    public static void onBleEvent(int event_Type,byte[]msg,int time_delay){
        if(mUIHandler==null){return;}
        final Message tMsg = mUIHandler.obtainMessage();
        final Bundle tBundle = new Bundle();
        tBundle.putInt ("event", event_Type);
        tBundle.putByteArray("Msg", msg);
        tMsg.setData(tBundle);
        if(time_delay==0) {
            mUIHandler.sendMessage(tMsg);
        }else{
            mUIHandler.sendMessageDelayed(tMsg,time_delay);
        }
    }
    /**
     * Runs one watchdog thread per connection attempt. A running one is interrupted and given up
     * to 100 ms (ten 10 ms waits) to leave; the flag is then forced false and a new thread is
     * started regardless.
     */
    public static void startBleStateFoolProofListen() {
        if (bFoolProofRunning) {
            try { mThreadBLEStateTimeoutListener.interrupt();
                int timeout=0;
                while(bFoolProofRunning&&timeout<100) { NLApisModule.nlDelayMs(10);timeout+=10; }
            }catch (Exception e){e.printStackTrace();}
            Log.e(TAG,"FoolProofListen-check is running, now is "+bFoolProofRunning);
            bFoolProofRunning =false;
        }
        mThreadBLEStateTimeoutListener = new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                String thread_name = Thread.currentThread().getName();
                LogSdk.d(TAG,"FoolProofListen: thread_name : " + thread_name);
                // The INITING limit is how setup goes forward: data notify done leads to INITING,
                // and 3 s later the watchdog calls postAction_onBleReady.
                final int TIMEOUT_MAX_CONNECTING = 5 * 1000;
                final int TIMEOUT_MAX_NOT_92T = 3 * 1000;
                // 2000 + 3000 = 5000 ms allowed from CONNECTED_NOT_READY until PAIRED is reported.
                final int TIMEOUT_MAX_DISCOVERSERVICES = 2 * 1000 + TimeoutBlePaired;
                int span = 0;
                bFoolProofRunning = true;
                // Polls every 100 ms, and checks only while mBleGatt, mSdkModule, mUIHandler and
                // mAppCtx are all set. Each limit is measured from mLastedTickBleDevState. The
                // thread ends after one timeout action, once the reported state is READY, CLOSED,
                // INVALID or DISCONNECTED, or once mBleGatt is cleared.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if ((mBleGatt != null) && (mSdkModule != null) && (mUIHandler != null) && (mAppCtx != null)) {
                            if (mLastedReportBleDevState == BLEDEV_STATE_CONNECTING) {
                                span = NLApisModule.nlGetSpanMs(mLastedTickBleDevState);
                                if (span > TIMEOUT_MAX_CONNECTING) {
                                    LogSdk.e(TAG,"ble-state timeout: Connecting Fooling. expire= " + span);
                                    // The tick is reset before the report; onBleConnStateChanged
                                    // sets it again anyway, and the break ends the thread.
                                    mLastedTickBleDevState =NLApisModule.nlGetMsTick();
                                    onBleConnStateChanged(BLEDEV_STATE_INVALID);
                                    break;
                                }
                            } else if (mLastedReportBleDevState == BLEDEV_STATE_CONNECTED_AND_INITING) {
                                span = NLApisModule.nlGetSpanMs(mLastedTickBleDevState);
                                if (span > TIMEOUT_MAX_NOT_92T) {
                                    LogSdk.e(TAG,"ble-state timeout: 92T . expire= " + span);
                                    mLastedTickBleDevState =NLApisModule.nlGetMsTick();
                                    // Leaving INITING is by design here, not an error: it starts
                                    // the UHF stage chain that ends in READY.
                                    postAction_onBleReady();
                                    break;
                                }
                            } else if (BLEDEV_STATE_CONNECTED_NOT_READY == mLastedReportBleDevState) {
                                // CONNECTED_NOT_READY is reported before discoverServices. This
                                // limit therefore covers 2 s of service discovery plus the pairing
                                // done in onServicesDiscovered, which has its own 3 s timeout.
                                span = NLApisModule.nlGetSpanMs(mLastedTickBleDevState);
                                if (span > TIMEOUT_MAX_DISCOVERSERVICES) {
                                    LogSdk.e(TAG,"ble-state timeout: discoverServices . expire= " + span);
                                    mLastedTickBleDevState =NLApisModule.nlGetMsTick();
                                    onBleConnStateChanged(BLEDEV_STATE_INVALID);
                                    break;
                                }
                            } else if ((BLEDEV_STATE_CONNECTED_AND_READY == mLastedReportBleDevState)
                                    || (BLEDEV_STATE_CLOSED == mLastedReportBleDevState)
                                    || (BLEDEV_STATE_INVALID == mLastedReportBleDevState)
                                    || (BLEDEV_STATE_DISCONNECTED == mLastedReportBleDevState)
                            ) { break; }
                        } else if (mBleGatt == null) { break; }
                        // Skipping the delay once interrupted lets the loop test the flag again
                        // right away and leave.
                        if (!Thread.currentThread().isInterrupted()) NLApisModule.nlDelayMs(100);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                Log.e(TAG,"FoolProofListen exit, mLastedReportBleDevState is " + getBleStateDescription(mLastedReportBleDevState));
                // Cleared on every exit so the next startBleStateFoolProofListen does not wait for
                // this thread.
                bFoolProofRunning = false;
            }
        });
        mThreadBLEStateTimeoutListener.start();
    }
    /**
     * Central state report: records the state and its tick, sends it as a DTURM_BT_DEV_CONNECTION
     * event, starts setup on PAIRED, and on INVALID, DISCONNECTED, adapter-off or bad-address
     * closes the module and discards the GATT link.
     */
    public static void onBleConnStateChanged(byte conn_state){
        // The tick is updated even for a repeated state, so reporting the same state again
        // restarts the watchdog's timer for it.
        mLastedTickBleDevState =NLApisModule.nlGetMsTick();
        // A repeated state is dropped, so teardown runs once even when the watchdog, the handler
        // and a callback all report INVALID.
        if(mLastedReportBleDevState == conn_state ){return;}
        // One of INVALID and DISCONNECTED is not reported when mBleDevState already holds the
        // other, so one failure yields one event.
        if ( (mBleDevState==BLEDEV_STATE_INVALID && conn_state == BLEDEV_STATE_DISCONNECTED) ||
                (mBleDevState==BLEDEV_STATE_DISCONNECTED && conn_state == BLEDEV_STATE_INVALID)
        ) {  return; }
        // Stored before the CLOSED check below, so after a user close the send methods and
        // watchdog still see later states even though no event goes out for them.
        mLastedReportBleDevState = conn_state;

        // After urmRemoteBLEDisconn, only the CLOSED report reaches the UI; later failures from
        // the dying link stay silent and do not tear down again.
        if(mBleDevState==BLEDEV_STATE_CLOSED && conn_state!=BLEDEV_STATE_CLOSED){return;}
        byte []ext_data = new byte[1]; ext_data[0]=conn_state;
        onBleEvent(DTURM_BT_DEV_CONNECTION,ext_data,0);
        // A fresh message has arg2 = 0, which is the first INIT_CONN step.
        if(conn_state == BLEDEV_STATE_CONNECTED_AND_PAIRED) {
            final Message tMsg = mBleHandler.obtainMessage();
            tMsg.what = WHAT_BLE_FLOWCHART;
            tMsg.arg1 = ARG_BLE_INIT_CONN;
            mBleHandler.sendMessage(tMsg);
        }
        // Also reached from the validation failures in urmRemoteBLEConnect, before any GATT
        // exists; discardCurrentBleConnection handles the null mBleGatt.
        if(BLEDEV_STATE_INVALID == conn_state || BLEDEV_STATE_DISCONNECTED == conn_state || conn_state == BLEDEV_STATE_BLE_NOT_ENABLED || conn_state == BLEDEV_STATE_ERROR_MAC_ADDRESS_FORMAT) {
            mSdkModule.nlUrmClose();
            discardCurrentBleConnection();
        }
    }
    /**
     * Returns the last BluetoothProfile state from onConnectionStateChange, not one of the
     * BLEDEV_STATE codes.
     */
    public static int nlBleLastedConnStateGet(){return mCBBleConnState;}
    /**
     * Starts an address-filtered low-latency scan that stops on a hit, on failure or after the
     * clamped timeout. It returns -1 only when no LE scanner is available, and 0 otherwise,
     * including when a scan is already running, in which case only mCurBleMac changes.
     */
    @SuppressLint("MissingPermission")
    private static int urmBleCheckExist(String mac_Address,long  timeout){
        mCurBleMac = mac_Address;
        mLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if(mLeScanner==null){LogSdk.e(TAG,"urmBleCheckExist mLeScanner is null"); return -1;}
        if (mBleDevScan == enum_BLE_SCANNING) { return 0; }
        mBleDevScan = enum_BLE_SCANNING;
        // For example, 500 becomes 1000, 8000 becomes 5000, and the 3000 passed by
        // urmRemoteBLEConnect is kept as it is.
        if (timeout <= MIN_SCAN_TIME) { timeout = MIN_SCAN_TIME; } else if (timeout >= MAX_SCAN_TIME) { timeout = MAX_SCAN_TIME; }
        final ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(mCurBleMac).build();
        final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings, mScanCallback);
        // The scan stops itself through mBleScanRun on the BLE handler thread unless a result or a
        // failure cancels it first.
        mBleScanHandler.postDelayed(mBleScanRun, timeout);
        return 0;
    }
    /**
     * Clearing mLeScanner lets a later stop call do nothing, so a hit and the time-out may both
     * call it.
     */
    @SuppressLint("MissingPermission")
    private static void stopBleScan() { if (mLeScanner != null) { mLeScanner.stopScan(mScanCallback); mLeScanner = null; } }

    /**
     * Starts an asynchronous connect and returns -1 on a bad address, adapter off or missing, an
     * unusable name, or a null GATT, and 0 otherwise. Success is reported later through the
     * connection events, up to CONNECTED_AND_READY.
     */
    @SuppressLint("MissingPermission")
    public static int urmRemoteBLEConnect(String mac_Address, Context appCtx, Handler ui_hdr, NLApisModule instModule){
        // Both states are reset so the repeat filter and the CLOSED hold in onBleConnStateChanged
        // do not act on values left by an earlier session.
        mBleDevState = BLEDEV_STATE_NONE;
        mLastedReportBleDevState = BLEDEV_STATE_NONE;
        mCurrentMac = mac_Address; mUIHandler = ui_hdr; mAppCtx = appCtx; mSdkModule = instModule;
        // Registered before validation, for the same address later passed to the pairing call.
        NlsBlePairReceiver.ListenCustomPairCB(appCtx,mac_Address);

        if(!BluetoothAdapter.checkBluetoothAddress(mac_Address)){
            LogSdk.e(TAG,"mBleDev mac_addr invaild.");
            onBleConnStateChanged(BLEDEV_STATE_ERROR_MAC_ADDRESS_FORMAT);
            return -1;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null||!adapter.isEnabled()) {
            LogSdk.e(TAG,"蓝牙未开启或不支持");
            onBleConnStateChanged(BLEDEV_STATE_BLE_NOT_ENABLED);
            return -1;
        }
        mBleDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_Address);
        String deviceName = (mBleDev==null) ? null:mBleDev.getName();
        LogSdk.d(TAG,"mBleDev="+mBleDev+"  name="+deviceName);
        // A device whose name is null or shorter than 6 characters is rejected; a 3 s scan is
        // started for its address and the attempt is reported INVALID, so the caller must try
        // again later.
        if(deviceName==null||(deviceName!=null&&deviceName.length()<6)){
            LogSdk.e(TAG,"mBleDev getName failed.");
            urmBleCheckExist(mac_Address,3000);
            onBleConnStateChanged(BLEDEV_STATE_INVALID);
            return -1;
        }
        // CONNECTING is reported before connectGatt, so the watchdog's 5 s connect limit covers
        // the whole attempt.
        onBleConnStateChanged(BLEDEV_STATE_CONNECTING);
        // autoConnect is false and transport is forced to LE; results go to mCBGatt.
        mBleGatt = mBleDev.connectGatt(mAppCtx, false, mCBGatt,BluetoothDevice.TRANSPORT_LE);
        LogSdk.d(TAG,"connectGatt="+mBleGatt);
        LogSdk.d(TAG,"urmRemoteBLEConnect: Got remote device: " + deviceName);
        // Started after mBleGatt is set, because the watchdog exits at once while mBleGatt is
        // null.
        startBleStateFoolProofListen();
        mBleRecvlen =0;
        LogSdk.d(TAG,"on Button Event: gatt: "+mBleGatt);

        // 0 only means a GATT object exists; the link may still fail later through the callbacks
        // or the watchdog.
        return (mBleGatt==null) ? -1 : 0;
    }
    /**
     * Disconnects and closes the GATT, clears mBleGatt, and unless bIgnoreBonded is set removes an
     * existing bond and waits 100 ms. Clearing mBleGatt makes the watchdog and the handler stages
     * stop, and makes late callbacks be ignored.
     */
    @SuppressLint("MissingPermission")
    public static void discardCurrentBleConnection(){
        LogSdk.w(TAG,"+++ discardCurrentBleConnection");
        if(mBleGatt!=null){
            try {
                mBleGatt.disconnect();
                mBleGatt.close();
                LogSdk.w(TAG,"+++ mBleGatt free OK");
            }catch (Exception e){ LogSdk.w(TAG,e.getMessage()); }
            // Cleared even if disconnect or close threw, so no later code uses a half-closed GATT.
            mBleGatt=null;
        }
        try {
            if(!bIgnoreBonded&&mBleDev!=null&&mBleDev.getBondState() == BluetoothDevice.BOND_BONDED){
                BleFuncUtils.removeBond(mBleDev.getClass(),mBleDev);
                NLApisModule.nlDelayMs(100);
            }}catch (Exception e){e.printStackTrace();}
        System.gc();
    }
    /**
     * mBleDevState is set to CLOSED first so that the report below still goes out while later
     * reports are held back. The final report closes nothing again, because CLOSED is not one of
     * the teardown states.
     */
    public static void urmRemoteBLEDisconn() {
        mBleDevState = BLEDEV_STATE_CLOSED;
        discardCurrentBleConnection();
        onBleConnStateChanged(BLEDEV_STATE_CLOSED);
    }
    /**
     * Sends one data packet and waits for its write callback. Returns the byte count written, -1
     * on a wrong state, a missing service or characteristic, an exception or a failed write
     * status, and 0 if no callback came within about 1 s.
     */
    @SuppressLint("MissingPermission")
    public static int urmSendData(byte []byteCmd){
        try {
            // Writes are allowed from PAIRED on, so the UHF stage calls made during setup can
            // already send before READY is reported.
            if ((mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_READY) &&
                    (mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_PAIRED) &&
                    (mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_INITING) || (mBleGatt == null)) {
                LogSdk.e(TAG,"urmSendData: mLastedReportBleDevState: " + mLastedReportBleDevState);
                return -1;
            }
            BluetoothGattService gattService = mBleGatt.getService(BT_SERVICE_UUID);
            if (gattService == null) {
                LogSdk.d(TAG,"syncWriteData: gatt service not found.");
                return -1;
            }
            BluetoothGattCharacteristic writeCharact = gattService.getCharacteristic(BT_DATA_TX_CHARACTERISTIC_UUID);
            if (writeCharact == null) {
                LogSdk.d(TAG,"syncWriteData: write characteristic not found.");
                return -1;
            }
            int timeout=0;
            long enterTime=System.currentTimeMillis();
            while((System.currentTimeMillis() - enterTime<TimeoutBleSend) && BleFuncUtils.isBleBusy(mBleGatt)) PubUtils.delayTicks(10);
            // Cleared only after the busy wait, so a callback from an earlier write cannot be
            // taken as the result of this one.
            miBleSended = 0;
            // Without a response the Android stack still calls onCharacteristicWrite, which ends
            // the wait below.
            writeCharact.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeCharact.setValue(byteCmd);
            try {
                mBleGatt.writeCharacteristic(writeCharact);
            } catch (Exception e) {
                LogSdk.d(TAG,"urmSendData: failed.", e);
                return -1;
            }
            timeout = 0;
            // Polls every 50 ms; TimeoutBleSend of 1000 allows 20 polls.
            while (miBleSended == 0 && timeout < TimeoutBleSend){
                NLApisModule.nlDelayMs(50);
                timeout+=50;
            }
        }catch (Exception e){
            LogSdk.d(TAG,"urmSendData: error.",e);
            return -1;
        }
        return miBleSended;
    }
    /**
     * Same steps as urmSendData on the command TX characteristic, with 10 ms polls, plus an early
     * -1 when writeCharacteristic returns false.
     */
    @SuppressLint("MissingPermission")
    public static int urmSendCtrl(byte []byteCmd ) {
        try {
            if ((mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_READY) &&
                    (mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_PAIRED) &&
                    (mLastedReportBleDevState != BLEDEV_STATE_CONNECTED_AND_INITING) || (mBleGatt == null)) {
                LogSdk.e(TAG,"urmSendCtrl: mLastedReportBleDevState: " + mLastedReportBleDevState);
                return -1;
            }
            BluetoothGattService gattService = mBleGatt.getService(BT_SERVICE_UUID);
            if (gattService == null) {
                LogSdk.d(TAG,"syncWriteData: gatt service not found.");
                return -1;
            }
            BluetoothGattCharacteristic writeCharact = gattService.getCharacteristic(BT_CMD_TX_CHARACTERISTIC_UUID);
            if (writeCharact == null) {
                LogSdk.d(TAG,"syncWriteData: write characteristic not found.");
                return -1;
            }
            int timeout = 0;
            long enterTime=System.currentTimeMillis();
            while((System.currentTimeMillis() - enterTime<TimeoutBleSend) && BleFuncUtils.isBleBusy(mBleGatt)) PubUtils.delayTicks(10);
            // Cleared after the busy wait for the same reason as miBleSended, so a stale callback
            // is not taken as this result.
            miBleRequested = 0;
            writeCharact.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeCharact.setValue(byteCmd);
            try {
                LogSdk.d(TAG,"urmSendCtrl ... ");
                boolean bWriteOK = mBleGatt.writeCharacteristic(writeCharact);
                if (!bWriteOK) {
                    LogSdk.e(TAG,"urmSendCtrl: failed.");
                    return -1;
                }
            } catch (Exception e) {
                LogSdk.d(TAG,"urmSendCtrl: failed.", e);
                return -1;
            }

            timeout = 0;
            // Up to 100 polls of 10 ms each; 0 is returned if none ends the wait.
            while (miBleRequested == 0 && timeout < TimeoutBleSend){ NLApisModule.nlDelayMs(10); timeout+=10; }
        } catch (Exception e) {
            LogSdk.d(TAG,"urmSendCtrl: error.", e);
            return -1;
        }
        return miBleRequested;
    }
    /**
     * Moves at most data.length buffered bytes into data and returns how many; 0 when nothing is
     * buffered. Leftover bytes are shifted to the front. For example, with 100 buffered and a
     * 64-byte array, 64 are returned and 36 remain from index 0.
     */
    public static int urmRecvData(byte [] data){
        int iRecved=0;
        if (mBleRecvlen > 0) {
            iRecved = mBleRecvlen;
            if (mBleRecvlen > data.length) iRecved = data.length;
            System.arraycopy(mBleRecvBuf, 0, data, 0, iRecved);
            int remained = mBleRecvlen - iRecved;
            if (remained > 0) {
                //未读取部分前移到缓冲区开头
                byte[] remain_data = Arrays.copyOfRange(mBleRecvBuf, iRecved, iRecved + remained);
                System.arraycopy(remain_data, 0, mBleRecvBuf, 0, remained);
                mBleRecvlen = remained;
            } else {
                mBleRecvlen = 0;
            }
        }
        return iRecved;
    }
    /**
     * Queues one read of the command RX characteristic; its result arrives in
     * onCharacteristicRead, which calls this again.
     */
    @SuppressLint("MissingPermission")
    private static void reStartReadCmdChannel(){
        try { if(mBleGatt==null){return;}
            BluetoothGattService gattService = mBleGatt.getService(BT_SERVICE_UUID);
            if (gattService == null) {
                LogSdk.d(TAG,"syncWriteData: gatt service not found.");
                return;
            }
            BluetoothGattCharacteristic cmdCharact = gattService.getCharacteristic(BT_CMD_RX_CHARACTERISTIC_UUID);
            if (cmdCharact == null) {
                LogSdk.d(TAG,"syncWriteData: read cmd characteristic not found."); return;
            }
            mBleGatt.readCharacteristic(cmdCharact);
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Tells only whether the device has an adapter, not whether Bluetooth is on.
     */
    public static boolean isBluetoothSupport() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) { LogSdk.e(TAG,"设备不支持蓝牙"); return false; }
        return true;
    }
    /**
     * The enable result comes back later on the launcher's callback; bCbEnableOcurred turns true
     * when it does, and the result code is only logged.
     */
    static ActivityResultLauncher<Intent> enableBlueTooth = null;//蓝牙使能回调
    static ActivityResultLauncher<Intent> enablePermission = null;//权限使能回调
    static boolean bCbEnableOcurred = false;//默认无回调
    static boolean bCbEnablePermission = false;//默认无权限
    /**
     * Returns true in every case. When the adapter is off, it only starts the system enable
     * request, so the caller must wait for the callback or check again later.
     */
    public static boolean isBluetoothEnabled(ComponentActivity activity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bCbEnableOcurred = false;//默认无回调
            // The launcher is registered on the registry of the activity passed in, at each call,
            // so a running activity can ask and a destroyed one's launcher is not reused.
            enableBlueTooth = activity.getActivityResultRegistry().register("NlsBleInst.enableBlueTooth", new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                bCbEnableOcurred = true;//已发生回调
                if (result == null) { LogSdk.e(TAG,"打开失败"); }
                else {
                    int resultCode = result.getResultCode();
                    LogSdk.d(TAG,(resultCode == Activity.RESULT_CANCELED) ? "用户取消使能BT" : "用户BT使能OK");
                }
            } );
            // The launcher is registered just before launch and outside the activity's lifecycle
            // callbacks, so it can be used at once in that activity.
            enableBlueTooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        return true;
    }
    /**
     * INIT_CONN step: switches on command RX notifications. It returns false if the link is
     * missing or not connected, the characteristic is absent, or the request fails. Completion
     * comes through onDescriptorWrite, which WAIT_NOTIFY_CMD polls.
     */
    @SuppressLint("MissingPermission")
    public static boolean postAction_cfgBleConnEnNotifyCmd(){
        try {
            if (mBleGatt == null) {
                LogSdk.w(TAG,"postAction_cfgBleConnEnNotifyCmd (mBleGatt == null)");
                return false;
            }
            if (nlBleLastedConnStateGet() != BluetoothProfile.STATE_CONNECTED) {
                LogSdk.w(TAG,"postAction_cfgBleConnEnNotifyCmd (not connectted)");
                return false;
            }

            // mBleService comes from onServicesDiscovered, which must have found the service
            // before this step runs.
            BluetoothGattCharacteristic cmdNotifyCharacteristic = mBleService.getCharacteristic(BT_CMD_RX_CHARACTERISTIC_UUID);
            if (cmdNotifyCharacteristic == null) {
                LogSdk.e(TAG,"cmdNotifyCharacteristic == null");
                return false;
            }
            // Cleared before the request, so the wait step only sees the callback for this
            // descriptor write and not the one from an earlier step.
            bSyncDescriptorWrite =false;
            boolean bEnAutoCmdRecv = BleFuncUtils.enableNotification(mBleGatt, true, cmdNotifyCharacteristic, BT_CMD_NOTIFY_DESC_UUID);
            if(bEnAutoCmdRecv) return true;
            LogSdk.e(TAG,"cmd Notify enable failed.");
        }catch (Exception e){e.printStackTrace();}
        return false;
    }
    /**
     * Asks for FIXED_MTU_SIZE and returns whether the request was queued; the granted size arrives
     * in onMtuChanged.
     */
    @SuppressLint("MissingPermission")
    public static boolean postAction_cfgBleConnSyncMTU(){
        try {
            if (mBleGatt == null) {
                LogSdk.w(TAG,"postAction_cfgBleConnSyncMTU (mBleGatt == null)");
                return false;
            }
            if (nlBleLastedConnStateGet() != BluetoothProfile.STATE_CONNECTED) {
                LogSdk.w(TAG,"postAction_cfgBleConnSyncMTU (not connectted)");
                return false;
            }
            // Cleared before asking so WAIT_MTU cannot see a value left from an earlier change.
            bSyncMtuChanged =false;
            boolean bBleReqMtu = mBleGatt.requestMtu(FIXED_MTU_SIZE);
            LogSdk.w(TAG,"requestMtu("+FIXED_MTU_SIZE+"): "+bBleReqMtu);
            return bBleReqMtu;
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Asks for the 2M PHY when the adapter supports it and 1M otherwise, on both directions. It
     * returns true whenever the link is connected, because setPreferredPhy gives no result.
     */
    @SuppressLint("MissingPermission")
    public static boolean postAction_cfgBleConnSyncPHY(){
        try {
            if (mBleGatt == null) {
                LogSdk.w(TAG,"postAction_cfgBleConnSyncPHY (mBleGatt == null)");
                return false;
            }
            if (nlBleLastedConnStateGet() != BluetoothProfile.STATE_CONNECTED) {
                LogSdk.w(TAG,"postAction_cfgBleConnSyncPHY (not connectted)");
                return false;
            }
            boolean isLe2MPhySupported = BluetoothAdapter.getDefaultAdapter().isLe2MPhySupported();
            int iPhy =  (isLe2MPhySupported) ? BluetoothDevice.PHY_LE_2M_MASK : BluetoothDevice.PHY_LE_1M_MASK;
            bSyncPHYChanged =false;
            mBleGatt.setPreferredPhy(iPhy, iPhy, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            LogSdk.w(TAG,"setPreferredPhy("+iPhy+")");
            return true;
        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Same as the command notify step but for the data RX characteristic; success here leads,
     * through WAIT_NOTIFY_DATA, to the INITING report.
     */
    @SuppressLint("MissingPermission")
    public static boolean postAction_cfgBleConnEnNotifyData(){
        try {
            if (mBleGatt == null) {
                LogSdk.w(TAG,"postAction_cfgBleConnEnNotifyData (mBleGatt == null)");
                return false;
            }
            if (nlBleLastedConnStateGet() != BluetoothProfile.STATE_CONNECTED) {
                LogSdk.w(TAG,"postAction_cfgBleConnEnNotifyData (not connectted)");
                return false;
            }

            BluetoothGattCharacteristic dataNotifyCharacteristic = mBleService.getCharacteristic(BT_DATA_RX_CHARACTERISTIC_UUID);
            if (dataNotifyCharacteristic == null) {
                LogSdk.e(TAG,"dataNotifyCharacteristic == null");
                return false;
            }
            // The flag is reused from the command step and cleared again, so WAIT_NOTIFY_DATA
            // waits for a new descriptor write.
            bSyncDescriptorWrite =false;
            boolean bEnAutoDataRecv = BleFuncUtils.enableNotification(mBleGatt, true, dataNotifyCharacteristic, BT_DATA_NOTIFY_DESC_UUID);
            if(bEnAutoDataRecv) return true;
            LogSdk.e(TAG,"data Notify enable failed.");
        }catch (Exception e){e.printStackTrace();}
        return false;
    }
    /**
     * Starts the UHF stage chain on mBleHandler once the link is still present and connected;
     * otherwise it reports INVALID. The watchdog calls it after 3 s in INITING.
     */
    public static void postAction_onBleReady(){
        try {
        if (mBleGatt == null) {
            LogSdk.w(TAG,"postAction_onBleReady (mBleGatt == null)");
            onBleConnStateChanged(BLEDEV_STATE_INVALID);
            return;
        }
        if (nlBleLastedConnStateGet() != BluetoothProfile.STATE_CONNECTED) {
            LogSdk.w(TAG,"postAction_onBleReady (not connectted)");
            onBleConnStateChanged(BLEDEV_STATE_INVALID);
            return;
        }
        LogSdk.w(TAG,"postAction_onBleReady running...");
        // Starts ARG_BLE_GET_UHF. The chain then runs CFG_X1500 and CFG_UHF, and the last of
        // these reports CONNECTED_AND_READY.
        mBleHandler.doNextFlowChart(ARG_BLE_GET_UHF, 0);
        }catch (Exception e){e.printStackTrace();
        onBleConnStateChanged(BLEDEV_STATE_INVALID);
        }
    }

    static final int MAX_BLE_BUSY_WAITTIME=1000;
    static final int CFG_NOTIFY_CHARACTERISTIC_TIMEOUT = 1500;
    /**
     * Runs the setup state machine on the shared BLE thread. INIT_CONN steps either post the next
     * step, repost themselves every 100 ms while waiting for a callback flag, or report INVALID,
     * which ends the chain because nothing further is posted.
     */
    static class CB_BLE_Handler extends Handler {
        /**
         * A wait step gives up when the count, checked before it is raised, passes 50, so it ends
         * on the 52nd check, about 5 s after the wait began.
         */
        static final int MAX_BUSY_CNT_100MS = 50;
        CB_BLE_Handler(Looper looper) { super(looper);}
        /**
         * Posts a stage message with arg2 = 0, delayed by the given ms when that value is
         * positive.
         */
        public void doNextFlowChart(int id_next_flow_chart,  int timetout){
            final Message tMsg = obtainMessage();
            tMsg.what = WHAT_BLE_FLOWCHART;
            tMsg.arg1 = id_next_flow_chart;
            // Set to 0 because obtainMessage may give a reused Message.
            tMsg.arg2 =0;
            if(timetout>0){
                mBleHandler.sendMessageDelayed(tMsg,timetout);
            }else{
                mBleHandler.sendMessage(tMsg);
            }
        }
        /**
         * Posts the given INIT_CONN step, delayed by the given ms when that value is positive.
         */
        void doInitConnPart(int id_partital, int timetout){
            final Message tMsg = obtainMessage();
            tMsg.what = WHAT_BLE_FLOWCHART;
            tMsg.arg1 = ARG_BLE_INIT_CONN;
            tMsg.arg2 =id_partital;
            if(timetout>0){
                mBleHandler.sendMessageDelayed(tMsg,timetout);
            }else{
                mBleHandler.sendMessage(tMsg);
            }
        }

        /**
         * Shared by all wait steps and reset whenever a step starts or ends its wait, so one
         * step's retries do not count toward another's limit.
         */
        static int iBusyCnt=0;
        @SuppressLint({"SetTextI18n", "MissingPermission"})
        @Override public void handleMessage(@NonNull Message nMsg) {
            super.handleMessage(nMsg);
            boolean bRet = false;
            if(nMsg.what==WHAT_BLE_FLOWCHART){
                switch (nMsg.arg1) {
                    case ARG_BLE_INIT_CONN: {
                        switch (nMsg.arg2) {
                            // Setup starts with the MTU, not the notify steps as the numbering
                            // suggests.
                            case 0: { doInitConnPart(ARG2_BLE_SYNC_MTU,0); }break;//顺序需要把ex-MTU也耦合进来
                            // A failed request reports INVALID, which closes the module and
                            // discards the link; otherwise the wait starts 100 ms later.
                            case ARG2_BLE_EN_NOTIFY_CMD:
                                bRet = postAction_cfgBleConnEnNotifyCmd();
                                if(!bRet){LogSdk.e(TAG,"EN_NOTIFY_CMD Request Failed. ");onBleConnStateChanged(BLEDEV_STATE_INVALID);}
                                else{iBusyCnt=0;doInitConnPart(ARG2_BLE_WAIT_NOTIFY_CMD, 100);LogSdk.d(TAG,"EN_NOTIFY_CMD Request OK, waiting responce. ");}
                                break;
                            // Keeps reposting itself every 100 ms until onDescriptorWrite sets the
                            // flag or the retry limit is reached.
                            case ARG2_BLE_WAIT_NOTIFY_CMD:
                                if(!bSyncDescriptorWrite){
                                    if(iBusyCnt++>MAX_BUSY_CNT_100MS){iBusyCnt=0;onBleConnStateChanged(BLEDEV_STATE_INVALID);LogSdk.e(TAG,"EN_NOTIFY_CMD wait responce timeout. ");}
                                    else{doInitConnPart(ARG2_BLE_WAIT_NOTIFY_CMD, 100);}}
                                else{iBusyCnt=0;doInitConnPart(ARG2_BLE_EN_NOTIFY_DATA, 0);LogSdk.d(TAG,"EN_NOTIFY_CMD responce OK ");}
                                break;
                            case ARG2_BLE_EN_NOTIFY_DATA:
                                bRet = postAction_cfgBleConnEnNotifyData();
                                if(!bRet){LogSdk.e(TAG,"EN_NOTIFY_DATA Request Failed. ");onBleConnStateChanged(BLEDEV_STATE_INVALID);}
                                else{iBusyCnt=0;doInitConnPart(ARG2_BLE_WAIT_NOTIFY_DATA, 100);LogSdk.d(TAG,"EN_NOTIFY_DATA Request OK, waiting responce. ");}
                                break;
                            case ARG2_BLE_WAIT_NOTIFY_DATA:
                                if(!bSyncDescriptorWrite){
                                    // On success, CONNECTED_AND_INITING is reported; nothing more
                                    // is posted here, and the watchdog moves the link on after 3
                                    // s.
                                    if(iBusyCnt++>MAX_BUSY_CNT_100MS){LogSdk.e(TAG,"EN_NOTIFY_DATA wait responce timeout. ");iBusyCnt=0;onBleConnStateChanged(BLEDEV_STATE_INVALID);}
                                    else{doInitConnPart(ARG2_BLE_WAIT_NOTIFY_DATA, 100);}}
                                else{iBusyCnt=0; LogSdk.d(TAG,"EN_NOTIFY_DATA responce OK. ");onBleConnStateChanged(BLEDEV_STATE_CONNECTED_AND_INITING);}
                                break;

                            // The count is reset before the first WAIT_MTU check, which runs with
                            // no delay.
                            case ARG2_BLE_SYNC_MTU:
                                iBusyCnt=0;
                                if(!postAction_cfgBleConnSyncMTU()) {onBleConnStateChanged(BLEDEV_STATE_INVALID); LogSdk.e(TAG,"ex_MTU request failed. ");}
                                else {doInitConnPart(ARG2_BLE_WAIT_MTU, 0);}
                                break;
                            case ARG2_BLE_WAIT_MTU:
                                if(!bSyncMtuChanged){
                                    if(iBusyCnt++>MAX_BUSY_CNT_100MS){iBusyCnt=0;onBleConnStateChanged(BLEDEV_STATE_INVALID); LogSdk.e(TAG,"ex_MTU wait responce timeout. connection invalid. ");}
                                    else{doInitConnPart(ARG2_BLE_WAIT_MTU, 100);}}
                                else {
                                    // The MTU must be exactly 247; for example, a link that
                                    // settles on 185 is reported INVALID even though the MTU
                                    // change itself succeeded.
                                    if(gMTU!=FIXED_MTU_SIZE) { iBusyCnt = 0; onBleConnStateChanged(BLEDEV_STATE_INVALID); LogSdk.e(TAG,"ex_MTU responce "+gMTU+" Meet minimum requirements. "+FIXED_MTU_SIZE); }
                                    else {doInitConnPart(ARG2_BLE_SYNC_PHY, 0);}
                                    }
                                break;
                            case ARG2_BLE_SYNC_PHY:
                                bRet = postAction_cfgBleConnSyncPHY();
                                if(!bRet){LogSdk.e(TAG,"Phy 1|2M Request Failed. ");onBleConnStateChanged(BLEDEV_STATE_INVALID);}
                                else{iBusyCnt=0;doInitConnPart(ARG2_BLE_WAIT_PHY, 100);LogSdk.d(TAG,"Phy 1|2M Request OK, waiting responce. ");}
                                break;
                            // After the PHY answer or the time-out, the command notify step
                            // follows either way.
                            case ARG2_BLE_WAIT_PHY:
                                if(!bSyncPHYChanged){
                                    // A PHY timeout is not fatal. Like success below, it goes on
                                    // to the cmd notify step.
                                    if(iBusyCnt++>MAX_BUSY_CNT_100MS){iBusyCnt=0;LogSdk.e(TAG,"Phy 1|2M wait responce timeout. continue sync-parameters. ");doInitConnPart(ARG2_BLE_EN_NOTIFY_CMD, 0);}
                                    else{doInitConnPart(ARG2_BLE_WAIT_PHY, 100);}}
                                else{doInitConnPart(ARG2_BLE_EN_NOTIFY_CMD, 0);}
                                break;
                            case ARG_BLE_WAIT_BLE_BUSY:
                                break;
                            default: break;
                        }
                    }break;

                    // Clears every pending message and callback on this handler, such as leftover
                    // wait reposts, before the UHF stage chain runs.
                    case ARG_BLE_GET_UHF: {
                        removeCallbacksAndMessages(null);
                        try {
                            if (mBleGatt != null) {
                                // Runs on the BLE thread, so sends made by the module in this call
                                // can block here for their own timeouts before the next stage is
                                // posted.
                                mSdkModule.postAction_UrmBleGetUhfID();
                                doNextFlowChart(ARG_BLE_CFG_X1500,0);
                            }
                            else{ onBleConnStateChanged(BLEDEV_STATE_INVALID);LogSdk.e(TAG,"mBleGatt has changed to null."); }
                        }catch (Exception e){
                            e.printStackTrace();
                            removeCallbacksAndMessages(null);
                            onBleConnStateChanged(BLEDEV_STATE_INVALID);
                        }
                    }break;

                    case ARG_BLE_CFG_X1500:{
                        try {
                            if (mBleGatt != null) {
                                mSdkModule.postAction_UrmBleCfgX1500();
                                doNextFlowChart(ARG_BLE_CFG_UHF,0);
                            }
                            else{ onBleConnStateChanged(BLEDEV_STATE_INVALID);LogSdk.e(TAG,"mBleGatt has changed to null."); }
                        }catch (Exception e){
                            e.printStackTrace();
                            removeCallbacksAndMessages(null);
                            onBleConnStateChanged(BLEDEV_STATE_INVALID);
                        }
                    }break;

                    // Last stage: reports CONNECTED_AND_READY if the link still exists; the
                    // watchdog leaves once it sees that state.
                    case ARG_BLE_CFG_UHF:{
                        try {
                            if (mBleGatt != null) {
                                onBleConnStateChanged(BLEDEV_STATE_CONNECTED_AND_READY);
                            }
                            else{ onBleConnStateChanged(BLEDEV_STATE_INVALID);LogSdk.e(TAG,"mBleGatt has changed to null."); }
                        }catch (Exception e){
                            e.printStackTrace();
                            removeCallbacksAndMessages(null);
                            onBleConnStateChanged(BLEDEV_STATE_INVALID);
                        }
                    }break;

                    // An unknown stage id clears the queue and ends the connection as INVALID.
                    default:{
                        removeCallbacksAndMessages(null);
                        onBleConnStateChanged(BLEDEV_STATE_INVALID); LogSdk.e(TAG,"unkown ARG_BLE_XXX_XXX."); }
                }
            }
        }
    }
}
