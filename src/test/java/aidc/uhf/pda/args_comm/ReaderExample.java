package aidc.uhf.pda.args_comm;

import static org.robolectric.Shadows.shadowOf;

import aidc.uhf.pda.args_comm.nls_ble_impl.NlsBleInst;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import stubs.BleReaderStandIn;

/**
 * The library in use, as an app uses it, on the stand-ins: a URF520 over TCP, then a BLE reader.
 * Run by: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    final NLApisModule module = new NLApisModule();
    volatile boolean bleReady;

    /** What the app's Handler does with what the library reports. */
    final Handler ui = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            int event = msg.getData().getInt("event", -1);
            byte[] raw = msg.getData().getByteArray("Msg");
            if (event == NLArgUrmDefines.DTURM_TAGINFO) {
                NLInvTagT tag = NLInvTagT.parser(raw);
                System.out.println("  tag EPC " + NLApisModule.bytesToHexStr(tag.mEpcInfo.epc, 0, tag.mEpcInfo.epcLength)
                        + " ant " + tag.mEpcInfo.antenna + " freq " + tag.mEpcInfo.freq + " RSSI " + tag.mEpcInfo.rssi);
            } else if (event == NLArgUrmDefines.DTURM_INV_SUMMARY) {
                System.out.println("  inventory summary: " + NLUfcSummaryT.parser(raw).invSpanMs + " ms");
            } else if (event == NlsBleInst.DTURM_BT_DEV_CONNECTION) {
                System.out.printf("  BLE state 0x%02X%n", raw[0]);
                bleReady |= raw[0] == NlsBleInst.BLEDEV_STATE_CONNECTED_AND_READY;
            } else if (event == NLArgUrmDefines.DTURM_INV_START || event == NLArgUrmDefines.DTURM_INV_STOP) {
                System.out.println(event == NLArgUrmDefines.DTURM_INV_START ? "  inventory started" : "  inventory stopped");
            }
        }
    };

    /** Lets the app's main thread run for a while. */
    static void runLooper(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test public void run() throws Exception {
        module.mUIHandler = ui;

        System.out.println("URF520 over TCP: " + module.urf520OpenNetClient("127.0.0.1", (short) 9900));
        NLUrmAntsParamT ants = new NLUrmAntsParamT();
        ants.validAnts = 1;
        ants.antsCfg[0].enable = true;
        ants.antsCfg[0].txPowerInv = 27;
        System.out.println("antenna power: " + module.nlUFCSetAntsPower(ants));
        System.out.println("params: " + module.getParams());
        NLUrfTagWriteT write = new NLUrfTagWriteT();
        write.writeArgs.memoryBank = NLArgUrmDefines.EPC;
        write.writeArgs.wordPointer = 2;
        write.writeArgs.wordCount = 6;
        System.arraycopy(NLApisModule.hexStrToBytes("E2003412013AF10012345678"), 0, write.writeArgs.data, 0, 12);
        System.out.println("write EPC: " + module.nlUFCTagOpWrite(write));
        System.out.println("inventory: " + module.nlUFCInvStart());
        runLooper(200);
        System.out.println("stop: " + module.nlUFCInvStop());
        runLooper(50);
        NLUrfSyncSwrRlT swr = new NLUrfSyncSwrRlT();
        System.out.println("urf520Vswr: " + module.urf520Vswr(1, swr));
        for (int i = 0; i < swr.count; i += 10)
            System.out.printf("  %d kHz  SWR %.2f%n", swr.freqs[i], swr.swr[i]);
        System.out.println("close: " + module.urf520CloseNetClient());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "C8:47:8C:10:20:30";
        new BleReaderStandIn(app, mac, "UR95-BLE-123456", false);
        System.out.println("BLE open: " + module.urmBleCommonOpen(mac, app));
        for (int i = 0; i < 500 && !bleReady; i++) runLooper(10);
        NLUrmFactoryInfoT info = module.urmBleGetDevInfo();
        System.out.println("device: SN " + info.sn + ", MID " + info.mid + ", date " + info.date + ", SKU " + info.sku
                + ", HW " + info.hwVer + ", name " + info.name + ", " + info.moduleHwDesc);
        System.out.println("buzz: " + module.urmBleCommonBuzz(100));
        System.out.println("BLE close: " + module.urmBleCommonClose());
        runLooper(50);
    }
}
