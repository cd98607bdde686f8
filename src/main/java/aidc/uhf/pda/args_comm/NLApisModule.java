/*
 * Bridges Java and the native library "aidc_uhf_pda", which is loaded when the class is first
 * used, to drive UHF RFID modules over a serial port, a TCP client link or a BLE serial bridge.
 * Each open helper fills an NLUrmDevDescT with a model ID, link type and link settings, then hands
 * it to nlUrmOpen. Every close helper calls the same argument-less nlUrmClose. On BLE, NlsBleInst
 * is connected first; outgoing data staged in ble_send_buf goes out in chunks of at most 220
 * bytes, and short control commands go through bleSerialNetQA, whose replies return through
 * nlBleOnCmdArrive into a shared UfcParser. Events reach the app as Messages posted to mUIHandler,
 * and static helpers convert between bytes, hex text and integers.
 */
package aidc.uhf.pda.args_comm;

import aidc.uhf.pda.args_comm.nls_ble_impl.NlsBleInst;
import aidc.uhf.pda.args_comm.proto_parser.UfcCmdItem;
import aidc.uhf.pda.args_comm.proto_parser.UfcParser;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;
import aidc.uhf.pda.args_comm.pub_utils.NLParamUtils;
import aidc.uhf.pda.args_comm.pub_utils.PubUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class NLApisModule {
    static final String TAG="NLS-SDK";
    public  NLApisModule(){
    }
    static {
        // Every native method in this class depends on this library, so it is loaded once in the
        // static initializer, before any instance or static call can reach native code.
        System.loadLibrary("aidc_uhf_pda");
    }
    /**
     * While this is null, onAsyncMsg and onAsyncObject drop their events; urmBleOpenUR95 also
     * passes it to the BLE connect.
     */
    public  Handler mUIHandler;

    /**
     * raw_buffer and raw_len form the payload that onAsyncMsg posts: the first raw_len bytes must
     * be written before that call.
     */
    public byte[] raw_buffer=new byte[2048];
    public int raw_len=0;
    public long hdr_dev=0;
    /**
     * Posts one Message whose Bundle holds the event type under "event" and a copy of
     * raw_buffer[0..raw_len) under "Msg". Because of the copy, raw_buffer can be refilled as soon
     * as this returns. With raw_len at 0 nothing is posted.
     */
    public void onAsyncMsg(int event_Type,byte[] msg){
        if(mUIHandler==null)
            return;
        if(raw_len>0) {
            Message tMsg = mUIHandler.obtainMessage();
            Bundle tBundle = new Bundle();
            tBundle.putInt("event", event_Type);
            byte[] raw_data = new byte[raw_len];
            System.arraycopy(raw_buffer, 0, raw_data, 0, raw_len);
            tBundle.putByteArray("Msg", raw_data);
            tMsg.setData(tBundle);
            mUIHandler.sendMessage(tMsg);
        }
    }
    /**
     * Objects reach the handler as what DOURM_WHAT with the type in arg1.
     */
    public void onAsyncObject(int object_Type,Object obj){
        if(mUIHandler==null)
            return;
        Message tMsg = mUIHandler.obtainMessage();
        tMsg.what = NLArgUrmDefines.DOURM_WHAT;
        tMsg.arg1 = object_Type;
        tMsg.obj=obj;
        mUIHandler.sendMessage(tMsg);
    }
    //urm500
    public int urm500Open(String dev_path,int baut) {
        // Opens a URM500 on a serial device at the caller's baud rate; the URF520 and URF100
        // serial helpers below fix the rate at 115200 instead.
        NLUrmDevDescT desc_urm500 = new NLUrmDevDescT();
        desc_urm500.devExpect = NLLibUrmIdxT.ID_NLS_URM500;
        desc_urm500.phyIFace = NLLibUrmIFaceT.IURM_RS232;
        desc_urm500.rs232Desc.devPath = dev_path;
        desc_urm500.rs232Desc.baut = baut;
        desc_urm500.apiProtoType = 1;
        return nlUrmOpen(desc_urm500);
    }
    /**
     * Like every other close helper here, this ends the single native session through nlUrmClose,
     * whichever model or link opened it.
     */
    public int urm500Close() {
        return nlUrmClose();
    }

    //urf520
    public int urf520OpenUart(String dev_path){
        NLUrmDevDescT desc_urf520 = new NLUrmDevDescT();
        desc_urf520.devExpect = NLLibUrmIdxT.ID_NLS_URF520;
        desc_urf520.phyIFace = NLLibUrmIFaceT.IURM_RS232;
        desc_urf520.rs232Desc.devPath = dev_path;
        desc_urf520.rs232Desc.baut = 115200;
        desc_urf520.apiProtoType = 1;
        return nlUrmOpen(desc_urf520);
    }

    public int urf520CloseUart() {
        return nlUrmClose();
    }
    /**
     * The TCP client variant sets inetDesc instead of rs232Desc. Only the descriptor branch that
     * matches phyIFace is filled.
     */
    public int urf520OpenNetClient(String ip,short port){
        NLUrmDevDescT desc_urf520 = new NLUrmDevDescT();
        desc_urf520.devExpect = NLLibUrmIdxT.ID_NLS_URF520;
        desc_urf520.phyIFace = NLLibUrmIFaceT.IURM_INET_CLIENT;
        desc_urf520.inetDesc.ipAddr = ip;
        desc_urf520.inetDesc.port = port;
        desc_urf520.apiProtoType = 1;
        return nlUrmOpen(desc_urf520);
    }
    public int urf520CloseNetClient(){
        return nlUrmClose();
    }

    //URF100

    public int urf100OpenUart(String dev_path){
        NLUrmDevDescT desc_urf100 = new NLUrmDevDescT();
        desc_urf100.devExpect = NLLibUrmIdxT.ID_NLS_URF100;
        desc_urf100.phyIFace = NLLibUrmIFaceT.IURM_RS232;
        desc_urf100.rs232Desc.devPath = dev_path;
        desc_urf100.rs232Desc.baut = 115200;
        desc_urf100.apiProtoType = 1;
        return nlUrmOpen(desc_urf100);
    }

    public int urf100CloseUart() {
        return nlUrmClose();
    }
    public int urf100OpenNetClient(String ip,short port){
        NLUrmDevDescT desc_urf100 = new NLUrmDevDescT();
        desc_urf100.devExpect = NLLibUrmIdxT.ID_NLS_URF100;
        desc_urf100.phyIFace = NLLibUrmIFaceT.IURM_INET_CLIENT;
        desc_urf100.inetDesc.ipAddr = ip;
        desc_urf100.inetDesc.port = port;
        desc_urf100.apiProtoType = 1;
        return nlUrmOpen(desc_urf100);
    }
    public int urf100CloseNetClient(){
        return nlUrmClose();
    }

    // urf100&urf520 VSWR sync loss
    public int urf100Vswr(int ant_id,NLUrfSyncSwrRlT ret_loss_list){
        // URF100 shares the URF520 return-loss query and its reply format.
        return urf520Vswr(ant_id, ret_loss_list);
    }

    public int urf520Vswr(int ant_id,NLUrfSyncSwrRlT ret_loss_list){
        int ret=0;
        // count is reset before the query, so on any failure the caller sees an empty list for
        // this antenna.
        ret_loss_list.antenna = ant_id;
        ret_loss_list.count=0;
        // The antenna number goes into the command in plain decimal, e.g. antenna 2 gives
        // "URFAED2A".
        String cmd="URFAED"+Integer.toString(ant_id)+"A";
        byte[] info = new byte[1024];
        ret=nlUFCCommonQA(cmd, info, 3000);
        if(ret ==0){
            // The reply is decoded from the whole 1024-byte buffer and cut at the first 'D' at
            // index 4 or later. Characters 2-3 carry the status. If no such 'D' exists, indexOf
            // returns -1 and substring throws.
            String szResult = new String(info);
            szResult = szResult.substring(0, szResult.indexOf("D", 4));
            String szReturn  =szResult.substring(2, 4);
            if(szReturn.equals("0R")){
                String szValue  =szResult.substring(4);
                // Each entry is exactly 9 characters: a 6-digit frequency followed by a 3-digit
                // return-loss value. For example, "920125015" gives count 1, freq 920125 and VL
                // 15. Any leftover characters fewer than 9 are dropped by the integer division.
                ret_loss_list.count = szValue.length() /9;
                for(int i = 0; i<ret_loss_list.count; i++){
                    String szItem = szValue.substring(i * 9, i * 9 + 9);
                    String szFreq = szItem.substring(0, 6);
                    String szRL = szItem.substring(6, 9);
                    ret_loss_list.freqs[i] = Integer.parseInt(szFreq);
                    ret_loss_list.VL[i]=Integer.parseInt(szRL);
                    // Converts the reported value to a ratio and then to SWR. For VL 15: rl =
                    // 10^((15+0.1)/200) ≈ 1.190, so swr = 2.190/0.190 ≈ 11.5. A VL of -0.1 would
                    // make rl 1 and divide by zero, giving infinity.
                    double rl =  Math.pow(10.0, (ret_loss_list.VL[i] + 0.1) / 10.0 / 20.0);
                    ret_loss_list.swr[i] = (1 + rl) / (rl - 1);
                }
            }  else{
                // A reply that arrives but is not "0R" is reported as EURM_NAK. A nonzero query
                // result is returned unchanged.
                ret = NLLibUrmErrorT.EURM_NAK;
            }
        }
        return  ret;
    }
    //urm300 v2
    public int urm300V2Open(String dev_path,int baut) {
        NLUrmDevDescT desc_urm300V2 = new NLUrmDevDescT();
        desc_urm300V2.devExpect = NLLibUrmIdxT.ID_NLS_URM300V2;
        desc_urm300V2.phyIFace = NLLibUrmIFaceT.IURM_RS232;
        desc_urm300V2.rs232Desc.devPath = dev_path;
        desc_urm300V2.rs232Desc.baut = baut;
        desc_urm300V2.apiProtoType = 1;
        return nlUrmOpen(desc_urm300V2);
    }
    public int urm300V2Close() {
        return nlUrmClose();
    }

    /**
     * The BLE link is brought up first. The native session is opened on it only when that
     * succeeds; otherwise EURM_NODEV is returned.
     */
    @SuppressLint("MissingPermission")
    int urmBleOpenUR95(String mac_str, Context appCtx){
        int ret =NlsBleInst.urmRemoteBLEConnect(mac_str,appCtx,mUIHandler,this);
        if(0==ret){
            NLUrmDevDescT desc = new NLUrmDevDescT();
            desc.devExpect = NLLibUrmIdxT.ID_NLS_BLE_SERIAL_NET;
            desc.phyIFace = NLLibUrmIFaceT.IURM_BLE_SERIAL_NET;
            desc.bleSerialNetDesc.mac_addr= mac_str;
            desc.apiProtoType = 1;
            return nlUrmOpen(desc);
        }
        return NLLibUrmErrorT.EURM_NODEV;
    }
    /**
     * Tears down any previous state first: the native session is closed, the current BLE link is
     * discarded and the parser is reset. bIgnoreBonded is cleared, and only then is the new
     * connection made, so a reopen never mixes bytes from the old link.
     */
    public int urmBleCommonOpen(String mac_str, Context appCtx){
        nlUrmClose();
        NlsBleInst.discardCurrentBleConnection();
        ufcParser.reset();
        NlsBleInst.bIgnoreBonded=false;
        return urmBleOpenUR95(mac_str,appCtx);
    }
    private int urmBleOpenBonded(String mac_str, Context appCtx){
        // Same connect path as urmBleCommonOpen, but with bIgnoreBonded set and without the prior
        // teardown.
        NlsBleInst.bIgnoreBonded=true;
        return urmBleOpenUR95(mac_str,appCtx);
    }
    public int urmBleCommonClose(){
        // The native session is closed before the BLE link is dropped. The parser is reset last,
        // so the next open starts with no buffered reply data.
        int ret=nlUrmClose();
        NlsBleInst.urmRemoteBLEDisconn();
        ufcParser.reset();
        return ret;
    }
    /**
     * Defaults to URM300V2 until postAction_UrmBleGetUhfID identifies a model;
     * urmBleSetKeyInstuction checks this value before sending.
     */
    int mBleUhfDevID=NLLibUrmIdxT.ID_NLS_URM300V2;

    public boolean postAction_UrmBleCfgX1500() {
        // The key-instruction setup is attempted only on a connected link; otherwise false is
        // returned without sending anything.
        if(NlsBleInst.nlBleLastedConnStateGet()==BluetoothProfile.STATE_CONNECTED)
        {
            return urmBleSetKeyInstuction();
        }
        LogSdk.w(TAG, "postAction_UrmBleCfgX1500 (not connectted)");
        return false;
    }

    /**
     * ID_UNKOWN_DEV marks "no model found". URM500 is tested after URM300, so a reply naming both
     * gives ID_NLS_URM500. mBleUhfDevID changes only on a match.
     */
    public boolean postAction_UrmBleGetUhfID(){

        if(NlsBleInst.nlBleLastedConnStateGet()==BluetoothProfile.STATE_CONNECTED)
        {
            int devID=NLLibUrmIdxT.ID_UNKOWN_DEV;
            byte[] info = new byte[1024];
            // A 500 ms query; if it fails, false is returned and mBleUhfDevID keeps its previous
            // value.
            if(0==nlUFCCommonQA("QRYPDN",info,500))
            {
                // All 1024 bytes are decoded, trailing zeros included. The substring checks below
                // still work, since they only look for the model names.
                String szInfo=new String(info, 0, info.length, StandardCharsets.UTF_8);
                if(szInfo.contains("URM300")){
                    devID=NLLibUrmIdxT.ID_NLS_URM300V2;
                }
                if(szInfo.contains("URM500")){
                    devID=NLLibUrmIdxT.ID_NLS_URM500;
                }
                if(devID!=NLLibUrmIdxT.ID_UNKOWN_DEV){
                    mBleUhfDevID=devID;
                }else{
                    LogSdk.e(TAG, "postAction: Check URM500 | URM300V2 failed.");
                }
                return devID!=NLLibUrmIdxT.ID_UNKOWN_DEV;
            }
            return false;
        }
        LogSdk.w(TAG, "postAction_UrmBleGetUhfID (not connectted)");
        return false;
    }

    public int urmBleCommonEnterSleep(){
        // No response buffer is passed, so the reply value is discarded, but the call still waits
        // up to 1000 ms for an ACK.
        return bleSerialNetQA("URFEXT95T",null,1000);
    }
    public int urmBleCommonPeripheralPower(boolean powerUp){
        int ret=0;
        if(powerUp)
        {
            ret = bleSerialNetQA("URFEXT91T01V", null, 1000);
        }
        else{
            ret = bleSerialNetQA("URFEXT91T00V", null, 1000);
        }
        // The 800 ms pause runs whether or not the command succeeded, giving the peripheral time
        // to settle before the caller continues.
        PubUtils.delayTicks(800);
        return ret;
    }
    public int urmBleCommonBuzz(int beep_ms){
        // The duration is inserted in decimal, e.g. 200 gives "URFEXT94T200V"; the ACK wait is 300
        // ms.
        String szCmd="URFEXT94T"+beep_ms+"V";
        return  bleSerialNetQA(szCmd,null,300);
    }

    /**
     * Unlike the bleSerialNetQA commands, this goes through the native nlUFCCommonQA path with a
     * 3000 ms timeout. Only a result of 0 counts as success.
     */
    boolean urmBleUFCCfg(String cfg){
        byte[] info = new byte[1024];
        int ret = nlUFCCommonQA(cfg, info, 3000);
        return ret == 0;
    }

    public NLUrmFactoryInfoT urmBleGetDevInfo(){
        byte[] info = new byte[1024];
        // A nonzero result covers timeout, NAK, short write or bad command, and all of them yield
        // null here.
        int ret = bleSerialNetQA("URFEXT93T", info, 500);
        if(ret!=0){
            LogSdk.e("SDK", "urmBleGetDevInfo reqest timeout");
            return null;
        }
        NLUrmFactoryInfoT oInfo=new NLUrmFactoryInfoT();
        // The first three bytes of the reply are skipped, and the unused rest of the buffer is
        // trimmed. The remainder is split on '|' into the fields listed below, by position.
        // Fields missing from the end stay unset.
        String szInfo=new String(info, 3, info.length-3, StandardCharsets.UTF_8).trim();

        LogSdk.w("SDK","FactoryInfo ["+szInfo+"]");
        // Both an empty reply and one under 6 characters after trimming produce null rather than a
        // partly filled object.
        if(szInfo.isEmpty())
        {
            return null;
        }
        if(szInfo.length()<6)
        {
            return null;
        }
        // The split pattern escapes '|', which is a regex metacharacter. Empty fields between
        // separators become empty strings, while trailing empty fields are dropped by split.
        String items[] = szInfo.split("\\|");

        //SN|MID|Date|SKU|ModuleHdwVer| Name|ModuleHwDesc
        if(items.length>0&&items[0]!=null){
            oInfo.sn=items[0];
        }
        if(items.length>1&&items[1]!=null){
            oInfo.mid=items[1];
        }
        if(items.length>2&&items[2]!=null){
            oInfo.date=items[2];
        }
        if(items.length>3&&items[3]!=null){
            oInfo.sku=items[3];
        }
        if(items.length>4&&items[4]!=null){
            oInfo.hwVer=items[4];
        }
        if(items.length>5&&items[5]!=null){
            oInfo.name=items[5];
        }
        if(items.length>6&&items[6]!=null){
            oInfo.moduleHwDesc=items[6];
        }
        return  oInfo;
    }
    /**
     * Sends only for URM500 or URM300V2. For any other ID nothing is sent and true is returned.
     */
    public boolean urmBleSetKeyInstuction(){
        byte[] info = new byte[1024];
        int ret =0;
        // The command string is sent as is; only the model check decides whether anything goes
        // out.
        if(mBleUhfDevID==NLLibUrmIdxT.ID_NLS_URM300V2||mBleUhfDevID==NLLibUrmIdxT.ID_NLS_URM500){
            ret = bleSerialNetQA("URFEXT96T7E0130303030405552464945433054304E30522C495354313B03|7E0130303030405552464945433054304E30522C495354303B03V", info, 500);
        }

        return (ret==0);
    }
    //ble Driver
    public byte[] ble_recv_buf=new byte[2048];
    /**
     * The caller stages outgoing bytes here and sets ble_send_len before calling
     * cbBleSerialNetSend.
     */
    public byte[] ble_send_buf=new byte[2048];
    /**
     * Set by cbBleSerialNetRecv to the number of bytes NlsBleInst placed in ble_recv_buf.
     */
    public int ble_recv_len=0;
    public int ble_send_len=0;
    /**
     * The largest single BLE write, used to chunk both the data path in cbBleSerialNetSend and the
     * control path in bleSerialNetQA.
     */
    static final int MAX_BLE_PKG_SIZE=220;
    public native int nlBleOnDataArrive(byte[] data,int index,int len);
    public int cbBleSerialNetRecv(){
        ble_recv_len= NlsBleInst.urmRecvData(ble_recv_buf);
        return ble_recv_len;
    }
    /**
     * Returns the number of bytes written. A payload of up to 220 bytes goes in one write. Larger
     * ones go in 220-byte chunks with a 5 ms pause after each chunk; e.g. 500 bytes go as 220, 220
     * and 60. If a chunk is only partly written, the count before that chunk is returned, e.g. 220
     * when the second chunk fails.
     */
    public int cbBleSerialNetSend() {
        bytesToHexStr(ble_send_buf, 0, ble_send_len);
        String cmd = new String(ble_send_buf, 0, ble_send_len);
        LogSdk.d(TAG, "Data Send  >>["+ble_send_len+"] ["+cmd+"]");
        if (ble_send_len <= MAX_BLE_PKG_SIZE) {
            return NlsBleInst.urmSendData(Arrays.copyOfRange(ble_send_buf, 0, ble_send_len));
        } else {
            int iWrited = 0;
            while (iWrited < ble_send_len) {
                int remained = ble_send_len - iWrited;
                int pkg_size = Math.min(remained, MAX_BLE_PKG_SIZE);
                byte[] pkg = Arrays.copyOfRange(ble_send_buf, iWrited, iWrited + pkg_size);
                int iSend = NlsBleInst.urmSendData(pkg);
                String szPkg = bytesToHexStr(pkg, 0, pkg_size);
                LogSdk.d(TAG, "part >>["+pkg_size+"] ["+szPkg+"]");
                if (iSend != pkg_size)
                    return iWrited;
                iWrited += pkg_size;
                nlDelayMs(5);
            }
            return iWrited;
        }
    }

    /**
     * One parser instance, with a 64 KiB buffer, is shared by the request path, the incoming
     * control bytes and the open/close resets. Overlapping bleSerialNetQA calls would therefore
     * share the same reply state.
     */
    private  UfcParser ufcParser =new UfcParser("UFC", 64*1024);
    /**
     * Sends a UFC request over the BLE control channel. If timeout_ms > 0, it waits for the
     * matching reply. Returns 0, EURM_PARAM (command shorter than 6 chars), EURM_IO (short write),
     * EURM_TIMEOUT (no reply in time) or EURM_NAK (reply not ACK).
     */
    public int bleSerialNetQA(String cmd, byte[] response_buf_x1024, int timeout_ms){

        if (cmd.length()<6)
            return NLLibUrmErrorT.EURM_PARAM;
        // The request is built before the reset and sent after it, so the wait below starts from a
        // fresh parser state.
        byte[] cmd_req = ufcParser.genUFCRequest(cmd);
        ufcParser.reset();
        int iWrited = 0;
        // Here the one-write limit is strictly below 220, so a 220-byte request goes through the
        // loop as a single chunk. Every chunk must be written in full, or EURM_IO is returned at
        // once.
        if (cmd_req.length < MAX_BLE_PKG_SIZE) {
            int iSend = NlsBleInst.urmSendCtrl(cmd_req);
            if (iSend != cmd_req.length)
                return NLLibUrmErrorT.EURM_IO;
            iWrited = iSend;
        } else {
            while (iWrited < cmd_req.length) {
                int remained = cmd_req.length - iWrited;
                int pkg_size = Math.min(remained, MAX_BLE_PKG_SIZE);
                byte[] pkg = new byte[pkg_size];
                System.arraycopy(cmd_req, iWrited, pkg, 0, pkg_size);
                int iSend = NlsBleInst.urmSendCtrl(pkg);
                if (iSend != pkg_size)
                    return NLLibUrmErrorT.EURM_IO;
                iWrited += pkg_size;
            }
        }

        if (iWrited != cmd_req.length)
            return NLLibUrmErrorT.EURM_IO;

        // With timeout_ms at 0 or less, success means only that the request was sent: no reply is
        // awaited and the response buffer is left untouched.
        if (timeout_ms > 0) {
            // The reply is matched against the command text that was sent.
            UfcCmdItem res = ufcParser.waitForResponse(cmd, timeout_ms);
            if (res == null)
            {
                LogSdk.w(TAG, "ufcParser.waitForResponse timeout");
                return NLLibUrmErrorT.EURM_TIMEOUT;
            }
            // 0x06: ACK
            if (res.ack.isEmpty() || res.ack.getBytes()[0] != 6) {
                LogSdk.e(TAG, "ufcParser.Response not ack");
                return NLLibUrmErrorT.EURM_NAK;
            }
            // The reply value is copied from index 0 without a length check, so the buffer must be
            // at least as long as that value, or arraycopy throws.
            if(response_buf_x1024!=null) {
                LogSdk.w(TAG, "ufcParser.Response ["+res.value+"]");
                byte[] val = res.value.getBytes();
                System.arraycopy(val,0,response_buf_x1024,0,val.length);
            }
        }

        return 0;
    }


    public int  nlBleOnCmdArrive(byte[] data,int index,int len){
        // Incoming control-channel bytes go into the same parser that bleSerialNetQA waits on.
        return ufcParser.appendRaw(this,data,index,len);
    }
    /**
     * Returns true when the reply is an unsolicited report handled here. 99T, 98T, 97T and 90T
     * carry text from index 3 up to the next 'V', e.g. "99T12V" forwards "12" as the temperature.
     * 92T carries nothing and signals ready.
     */
    public boolean isBleReport(UfcCmdItem res){
        // For 99T, 98T, 97T and 90T, a value with no 'V' after index 3 makes indexOf return -1,
        // and substring throws.
        if(res.value.startsWith("99T"))
        {
            String szValue=res.value.substring(3,res.value.indexOf("V",3));
            NlsBleInst.onBleEvent(NlsBleInst.DTURM_BT_BATTTERY_TEMPERATURE,szValue.getBytes(),0);
            return  true;
        }
        if(res.value.startsWith("98T"))
        {
            String szValue=res.value.substring(3,res.value.indexOf("V",3));
            NlsBleInst.onBleEvent(NlsBleInst.DTURM_BT_BATTTERY_CHARGING,szValue.getBytes(),0);
            return  true;
        }
        if(res.value.startsWith("97T"))
        {
            String szValue=res.value.substring(3,res.value.indexOf("V",3));
            NlsBleInst.onBleEvent(NlsBleInst.DTURM_BT_BATTTERY_CAPACITY,szValue.getBytes(StandardCharsets.UTF_8),0);
            return  true;
        }
        if(res.value.startsWith("92T"))
        {
            NlsBleInst.postAction_onBleReady();
            return  true;
        }
        if(res.value.startsWith("90T"))
        {
            String szValue=res.value.substring(3,res.value.indexOf("V",3));
            NlsBleInst.onBleEvent(NlsBleInst.DTURM_BT_KEY_EVENT,szValue.getBytes(StandardCharsets.UTF_8),0);
            return  true;
        }
        return false;
    }
    /**
     * Out-of-range offsets give false instead of an exception. A len of 0 gives true whenever both
     * offsets are within the arrays.
     */
    public static boolean arrayCompare(byte[] src,int oft_src,byte[]dst,int oft_dst,int len){
        if(src.length<oft_src+len)
            return false;
        if(dst.length<oft_dst+len)
            return false;
        for(int i=0;i<len;i++){
            if(src[i+oft_src]!=dst[i+oft_dst])
            {
                return  false;
            }
        }
        return  true;
    }
    public native static short nlCalcCrc16OfEpc(byte[] epc);

    public native static int nlGetMsTick();

    public native static int nlGetSpanMs(int start_ms);

    public native static void nlDelayMs(int ms);

    public native static int nlUrmFetchUartModuleID(String dev_path);

    public native static  int nlUrmSdkInit(byte[] config);

    public native static int nlUrmSdkFinally();

    public native int nlUrmOpen(NLUrmDevDescT desc);

    public native int nlUrmClose();

    public native int nlUFCLoadCfgFactory();

    public native int nlUFCLoadCfgUser();

    public native int nlUFCLoadCfgDefault();

    public native int nlUFCSaveAsUserCfg();

    public native int nlUFCEraseUserCfg();

    public native int nlUFCSaveAsFactoryCfg();

    public native int nlUFCEraseFactoryCfg();

    public native int nlUFCSaveAsSystemCfg();

    public native int nlUFCEraseSystemCfg();

    public native int nlUFCLoadCfgSystem();

    public native int nlUFCGetFactoryInfo(NLUrmFactoryInfoT info);

    public native int nlUFCGetRfchipInfo(byte[] info);

    public native int nlUFCGetFwv(StringBuffer fwv);

    public native int nlUFCGetGpioState(NLUrmExtGpioConfigT gpio_cfg);

    public native int nlUFCSetGpioState(NLUrmExtGpioConfigT gpio_cfg);

    public native int nlUFCGetAntennaOnlineState(NLUrmAntsOnlineT ants_online);
    //设置各个天线的功率、轮询、灵敏度

    public native int nlUFCGetAntsPower(NLUrmAntsParamT ants_params);


    public native int nlUFCSetAntsPower(NLUrmAntsParamT ants_params);


    public native int nlUFCEnableBandSwitch(boolean enable);


    public native int nlUFCGetFreqList(NLUrmFreqsT freqs);


    public native int nlUFCSetFreqList(NLUrmFreqsT freqs);
    //通信协议  EPC/ISO18
    public native int nlUFCGetTagProtocal(NLUrmProtoT proto);

    public native int nlUFCSetTagProtocal(NLUrmProtoT proto);

    public native int nlUFCGetTagAdditionCfg(NLUrmTagAddtionalDataT addtional);


    public native int nlUFCSetTagAdditionCfg(NLUrmTagAddtionalDataT addtional);

    public native int nlUFCGetTagAdditionCfgExt(NLUrmTagAddtionalDataExtT addtional);

    public native int nlUFCSetTagAdditionCfgExt(NLUrmTagAddtionalDataExtT addtional);
    //EPC等过滤
    public native int nlUFCSetUfcFilter(NLUfcFilterT filter);


    public native int nlUFCGetUfcFilter(NLUfcFilterT filter);

    public native int nlUFCSetUfcAdditionalRead(NLUfcExtReadT read);

    public native int nlUFCGetUfcAdditionalRead(NLUfcExtReadT read);

    public native int nlUFCSetSelects(NLUfcMultiSelectT selects);

    public native int nlUFCGetSelects(NLUfcMultiSelectT selects);

    public native int nlUFCSetExtCmds(NLUfcExtCmdsT ext_cmds);

    public native int nlUFCGetExtCmds(NLUfcExtCmdsT ext_cmds);

    public native int nlUFCSetInventoryPAPersent(byte pa_persent);

    public native int nlUFCGetInventoryPAPersent(byte[] pa_persent);

    public native int nlUFCSetInventoryIdleTime(int idle_ms);

    public native int nlUFCGetInventoryIdleTime(int[] idle_ms);

    public native int nlUFCSetInventoryRegularTime(NLRegularTimeT reg_timer);

    public native int nlUFCGetInventoryRegularTime(NLRegularTimeT reg_timer);

    public native int nlUFCSetCarrayWaveRemainOn(boolean remain_on);

    public native int nlUFCGetCarrayWaveRemainOn(boolean[] remain_on);

    public native int nlUFCSetInventoryScene(byte scene_id);

    public native int nlUFCGetInventoryScene(byte[] scene_id);

    public native int nlUFCCheckInventoryState(boolean[] state);

    public native int nlUFCInvStart();

    public native int nlUFCInvStartEx(int start_mode,int timeout_ms);

    public native int nlUFCInvStop();
    /**
     * Reads each setting into the matching field of params, in a fixed order, and returns the
     * first nonzero error. Getters that already ran have filled their fields by then.
     * Single-element arrays serve as out-parameters.
     */
    public int nlUFCGetParams(NLUfcParamsT params){
        if(params==null)
            return NLLibUrmErrorT.EURM_PARAM_IS_NULL;
        int err=nlUFCGetCarrayWaveRemainOn(params.bEnableRemainOn);
        if(err!=0)
            return err;
        err=nlUFCGetInventoryRegularTime(params.reg_timer);
        if(err!=0)
            return err;
        err=nlUFCGetInventoryPAPersent(params.PA_persent);
        if(err!=0)
            return err;
        err=nlUFCGetInventoryIdleTime(params.idle_ms);
        if(err!=0)
            return err;
        err=nlUFCGetSelects(params.ufc_selects);
        if(err!=0)
            return err;
        err=nlUFCGetExtCmds(params.ufc_ext_cmds);
        if(err!=0)
            return err;
        err=nlUFCGetTagAdditionCfg(params.tag_addtional_enables);
        if(err!=0)
            return err;
        err=nlUFCGetTagProtocal(params.tag_proto);
        if(err!=0)
            return err;
        err=nlUFCGetFreqList(params.freqs_cfg);
        if(err!=0)
            return err;
        err=nlUFCGetAntsPower(params.obj_ants_params);
        if(err!=0)
            return err;
        err=nlUFCGetInventoryScene(params.scene_id);
        if(err!=0)
            return err;
        return 0;
    }
    /**
     * Writes the settings in the same order as nlUFCGetParams and stops at the first error, so the
     * settings applied before the failing step stay applied on the device. Array fields supply
     * their value from index 0.
     */
    public int nlUFCSetParams(NLUfcParamsT params){
        if(params==null)
            return NLLibUrmErrorT.EURM_PARAM_IS_NULL;
        int err=nlUFCSetCarrayWaveRemainOn(params.bEnableRemainOn[0]);
        if(err!=0)
            return err;
        err=nlUFCSetInventoryRegularTime(params.reg_timer);
        if(err!=0)
            return err;
        err=nlUFCSetInventoryPAPersent(params.PA_persent[0]);
        if(err!=0)
            return err;
        err=nlUFCSetInventoryIdleTime(params.idle_ms[0]);
        if(err!=0)
            return err;
        err=nlUFCSetSelects(params.ufc_selects);
        if(err!=0)
            return err;
        err=nlUFCSetExtCmds(params.ufc_ext_cmds);
        if(err!=0)
            return err;
        err=nlUFCSetTagAdditionCfg(params.tag_addtional_enables);
        if(err!=0)
            return err;
        err=nlUFCSetTagProtocal(params.tag_proto);
        if(err!=0)
            return err;
        err=nlUFCSetFreqList(params.freqs_cfg);
        if(err!=0)
            return err;
        err=nlUFCSetAntsPower(params.obj_ants_params);
        if(err!=0)
            return err;
        err=nlUFCSetInventoryScene(params.scene_id[0]);
        if(err!=0)
            return err;
        return 0;
    }

    public Map<String, String> getParams(){
        NLParamUtils util = new NLParamUtils();
        return util.getAllParams(this);
    }

    public native int nlUFCTagOpRead(NLUrfTagReadT read);

    public native int nlUFCTagOpWrite(NLUrfTagWriteT write);

    public native int nlUFCTagOpWriteEx(byte bank,NLUrfTagWriteT write);

    public native int nlUFCTagOpLock(NLUrfTagLockT lock);

    public native int nlUFCTagOpKill(NLUrfTagKillT kill);

    public native int nlUFCCommonQA(String cmd, byte[] info, int timeout_ms);

    public native int nlUFCGetTemperature(int[] temperature);

    public native int nlUFCVswr(NLSwrParamT swr);

    public native int nlUrmSwitchMucPowermodeUrm500(boolean enable);

    public native int nlUrmSwitchK1ModeUrm500(boolean enable);

    public native int nlUrmSetDevDebugModeUrm500(byte mode);



    /**
     * Indexed by a 4-bit value, so index 10 yields 'A'.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex characters, high nibble first; e.g. {0x0A, 0xFF} gives
     * "0AFF". bytes[start..start+lenght) must lie within the array.
     */
    public static String bytesToHexStr(byte[] bytes,int start,int lenght) {
        if(lenght==0)
            return "";
        char[] hexChars = new char[lenght* 2];
        for(int j=0; j<lenght; j++) {
            int v = bytes[start+j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static String unicodeByteToStr(byte[] bBuf) {
        // Decodes two bytes per UTF-16 unit, low byte first; e.g. {0x41, 0x00} gives "A".
        return new String(bBuf, StandardCharsets.UTF_16LE);
    }
    /**
     * Reads pairs of hex characters, high nibble first; e.g. "1A2f" gives {0x1A, 0x2F}. An
     * odd-length string makes charAt throw on the last character.
     */
    public static byte[] hexStrToBytes(String s) {
        int len = s.length();
        byte[] b = new byte[len /2];
        for(int i =0; i < len; i+=2) {
            b[i /2] =(byte)((Character.digit(s.charAt(i),16) <<4)
                    +Character.digit(s.charAt(i+1),16));
        }
        return b;
    }
    /**
     * Least significant byte first; e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. The byte cast
     * keeps only the low 8 bits of each shifted value, so sign extension has no effect.
     */
    public static byte[] int4BytesLE(int iValue){
        byte[] rst= new byte[4];
        rst[0]=(byte)(iValue&0xff);
        rst[1]=(byte)((iValue&0xff00)>>8);
        rst[2]=(byte)((iValue&0xff0000)>>16);
        rst[3]=(byte)((iValue&0xff000000)>>24);
        return rst;
    }
    /**
     * Returns a 4-byte array in which only bytes 0-1 are set, low byte first; e.g. 0x1234 gives
     * {0x34, 0x12, 0, 0}.
     */
    public static byte[] short2BytesLE(short iValue){
        byte[] rst= new byte[4];
        rst[0]=(byte)(iValue&0xff);
        rst[1]=(byte)((iValue&0xff00)>>8);
        return rst;
    }
    /**
     * Most significant byte first; e.g. 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] int4BytesBE(int iValue){
        byte[] rst= new byte[4];
        rst[3]=(byte)(iValue&0xff);
        rst[2]=(byte)((iValue&0xff00)>>8);
        rst[1]=(byte)((iValue&0xff0000)>>16);
        rst[0]=(byte)((iValue&0xff000000)>>24);
        return rst;
    }
    /**
     * Returns a 4-byte array in which only bytes 0-1 are set, high byte first; e.g. 0x1234 gives
     * {0x12, 0x34, 0, 0}.
     */
    public static byte[] short2BytesBE(short iValue){
        byte[] rst= new byte[4];
        rst[0]=(byte)((iValue&0xff00)>>8);
        rst[1]=(byte)(iValue&0xff);
        return rst;
    }
    public static short bytes2Short(boolean bBigEndian,byte[] data,int oft) {
        // wrap starts the buffer position at oft, so getShort reads data[oft] and data[oft+1].
        // Fewer than 2 bytes from oft makes wrap throw. For {0x01, 0x02}, big-endian gives 258 and
        // little-endian gives 513.
        ByteBuffer bb = ByteBuffer.wrap(data,oft,2);
        if(bBigEndian)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public static int bytes4Int(boolean bBigEndian,byte[] data,int oft) {
        // Reads data[oft..oft+4) in the chosen order. For {0, 0, 1, 0}, big-endian gives 256 and
        // little-endian gives 65536.
        ByteBuffer bb = ByteBuffer.wrap(data,oft,4);
        if(bBigEndian)
            bb.order(ByteOrder.BIG_ENDIAN);
        else
            bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public static int bytes4IntLE(byte[] data,int oft) {

        return  bytes4Int(false,data,oft);
    }
    public static int bytes4IntBE(byte[] data,int oft) {

        return  bytes4Int(true,data,oft);
    }
    public static short bytes2ShortLE(byte[] data,int oft) {

        return  bytes2Short(false,data,oft);
    }
    public static short bytes2ShortBE(byte[] data,int oft) {

        return  bytes2Short(true,data,oft);
    }
    public static boolean nlSetAppPriorityCpuSet(int priority,long cpu_mask){
        try {
            // On Linux the process ID is also the main thread's ID, so setThreadPriority here sets
            // the main thread's priority. Any exception from either call is printed and reported
            // as false.
            int pid = android.os.Process.myPid();
            android.os.Process.setThreadPriority(pid, priority);
            PubUtils.setProcessCpuAffinity(pid, cpu_mask);
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }

        return true;
    }

    public native static int nlGetCpuCount();
    public native static boolean nlBindCpus(byte[] cpu_ids);


}
