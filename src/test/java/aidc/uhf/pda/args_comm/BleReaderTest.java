/*
 * Exercises the BLE path of NLApisModule under Robolectric, with a BleReaderStandIn object acting
 * as the reader the module connects to. Every message the module posts to mUIHandler is copied
 * into messages, and await pumps the main looper until one of them matches a predicate built by
 * event, state or object. connect must create the reader before the open, then blocks until the
 * ready state arrives. tearDown always closes, so no connection outlives its test. The tests check
 * the order of connection states, command replies, parsed reader reports, closing and the
 * splitting of long writes.
 */
package aidc.uhf.pda.args_comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import aidc.uhf.pda.args_comm.nls_ble_impl.NlsBleInst;
import aidc.uhf.pda.args_comm.nls_ble_impl.NlsBlePairReceiver;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.BleReaderStandIn;

/** The BLE reader through NLApisModule, as an app uses it, against the BLE reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    static final String MAC = "C8:47:8C:10:20:30";
    final NLApisModule module = new NLApisModule();
    /**
     * Filled only from handleMessage, in order of delivery; states() and the stream counts read
     * it, so a test sees every message posted so far.
     */
    final List<Message> messages = new ArrayList<>();
    Application app;
    BleReaderStandIn reader;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the receiver registers once per process; each test here has a new Application
        NlsBlePairReceiver.iCntCustomPairedRegisted = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set directly on the module, so the test receives what an app's UI handler would receive.
        module.mUIHandler = new Handler(Looper.getMainLooper()) {
            // The Looper recycles a Message once handleMessage returns, so a copy is stored;
            // keeping msg itself would leave its fields cleared or reused.
            @Override public void handleMessage(Message msg) { messages.add(Message.obtain(msg)); }
        };
    }

    @After public void tearDown() {
        // Closing posts work of its own; idling the looper lets that work run before the next test
        // starts with a new module.
        module.urmBleCommonClose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until a message passes the test, or fails after 6 s. The clock that
     * delays Handler messages moves only here, about as fast as real time.
     */
    Message await(Predicate<Message> test) throws InterruptedException {
        // The deadline is on the wall clock and is separate from the shadow clock that idleFor
        // moves.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the shadow clock 10 ms and runs whatever falls due, so delayed Handler
            // messages such as timeouts fire in step with the sleep below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (messages) {
                for (Message m : messages) if (test.test(m)) return m;
            }
            Thread.sleep(10);
        }
        // The state list in the failure message shows how far the connection got.
        fail("not reached; connection states: " + states());
        return null;
    }

    /**
     * Matches module events by the "event" int in the data Bundle; the default of -1 keeps
     * messages without that key from matching any event.
     */
    static Predicate<Message> event(int event) { return m -> m.getData().getInt("event", -1) == event; }
    static Predicate<Message> state(byte state) {
        return m -> event(NlsBleInst.DTURM_BT_DEV_CONNECTION).test(m) && m.getData().getByteArray("Msg")[0] == state;
    }
    /**
     * Object messages use what 1001, with the object kind in arg1 and the object itself in obj,
     * unlike events, which carry bytes in a Bundle.
     */
    static Predicate<Message> object(int type) { return m -> m.what == 1001 && m.arg1 == type; }

    /**
     * Collects the first Msg byte of each connection event in order; the cast to int lets 0x62
     * compare equal to the int 0x62 in the assertions.
     */
    List<Integer> states() {
        List<Integer> s = new ArrayList<>();
        for (Message m : messages)
            if (event(NlsBleInst.DTURM_BT_DEV_CONNECTION).test(m)) s.add((int) m.getData().getByteArray("Msg")[0]);
        return s;
    }

    void connect(boolean bonded) throws InterruptedException {
        // With bonded false the reader starts unpaired, so the open has to go through PIN pairing.
        reader = new BleReaderStandIn(app, MAC, "UR95-BLE-123456", bonded);
        // The open returns 0 at once; readiness arrives later as a state message, hence the await.
        assertEquals(0, module.urmBleCommonOpen(MAC, app));
        await(state(NlsBleInst.BLEDEV_STATE_CONNECTED_AND_READY));
    }

    @Test public void openRunsTheConnectionStatesAndPairsByPin() throws Exception {
        connect(false);
        // The full sequence of state bytes posted while an unbonded reader is opened; a missing or
        // reordered state fails here.
        assertEquals(List.of(0x62, 0x63, 0x64, 0x68, 0x65), states());
        // The PIN the reader received is the same digits the device name ends with.
        assertEquals("123456", reader.pinReceived);
        assertTrue(reader.bonded);
        // the UHF model query went over the data channel, the key configuration over the cmd channel
        assertTrue(reader.requests.contains("QRYPDN"));
        // The key configuration command is expected to be the last request of the open.
        assertTrue(reader.requests.get(reader.requests.size() - 1).startsWith("URFEXT96T"));
    }

    @Test public void pairingWithinItsOwnTimeoutStillConnects() throws Exception {
        reader = new BleReaderStandIn(app, MAC, "UR95-BLE-123456", false);
        reader.pinDelayMs = 2400;   // longer than discovery alone may take, within the pairing's 3 s
        assertEquals(0, module.urmBleCommonOpen(MAC, app));
        await(state(NlsBleInst.BLEDEV_STATE_CONNECTED_AND_READY));
        // These are the same five states as in the direct open, so the slower pairing must not
        // trip a discovery timeout.
        assertEquals(List.of(0x62, 0x63, 0x64, 0x68, 0x65), states());
    }

    @Test public void openFailures() throws Exception {
        // A MAC with five groups instead of six; every failure here returns the same 60163, so
        // only the posted state tells them apart.
        assertEquals(60163, module.urmBleCommonOpen("C8:47:8C:10:20", app));
        await(state(NlsBleInst.BLEDEV_STATE_ERROR_MAC_ADDRESS_FORMAT));
        // The adapter state is set before each open and turned back on before the third case.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(60163, module.urmBleCommonOpen(MAC, app));
        await(state(NlsBleInst.BLEDEV_STATE_BLE_NOT_ENABLED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(60163, module.urmBleCommonOpen("C8:47:8C:10:20:31", app));   // a device with no name
        await(state(NlsBleInst.BLEDEV_STATE_INVALID));
    }

    @Test public void commandsReachTheReaderAndItsRepliesComeBack() throws Exception {
        connect(true);
        // The device info fields come back parsed from the reader's replies.
        NLUrmFactoryInfoT info = module.urmBleGetDevInfo();
        assertEquals("SN0001", info.sn);
        assertEquals("20260801", info.date);
        assertEquals("BLE-UHF", info.moduleHwDesc);
        assertEquals(0, module.urmBleCommonBuzz(100));
        // The buzz length sits in the request between T and V: 100 gives URFEXT94T100V.
        assertTrue(reader.requests.contains("URFEXT94T100V"));
        long start = System.currentTimeMillis();
        // The call is expected to block for at least 800 ms before it returns, measured on the
        // wall clock.
        assertEquals(0, module.urmBleCommonPeripheralPower(true));
        assertTrue(System.currentTimeMillis() - start >= 800);
        assertTrue(reader.requests.contains("URFEXT91T01V"));
        assertEquals(0, module.urmBleCommonEnterSleep());
        assertTrue(reader.requests.contains("URFEXT95T"));
        assertTrue(module.urmBleSetKeyInstuction());
        assertEquals(60936, module.bleSerialNetQA("URFXYZ1", null, 300));   // NAK
        // A bare URF prefix gets a different code, 60172, from the NAK case above.
        assertEquals(60172, module.bleSerialNetQA("URF", null, 300));
        reader.acks = false;
        assertEquals(60936, module.urmBleCommonBuzz(100));   // a reply with no ack byte
        // With answering off nothing comes back: the device info is null and the buzz ends with
        // 60169 rather than the NAK code.
        reader.answering = false;
        assertNull(module.urmBleGetDevInfo());
        assertEquals(60169, module.urmBleCommonBuzz(100));
    }

    @Test public void reportsReachTheHandler() throws Exception {
        connect(true);
        // Each report carries its value between T and V, and the handler gets it as the Msg bytes
        // of its own event number; for example, URFEXT97T55V arrives as event 34 with "55".
        reader.push("URFEXT97T55V");
        reader.push("URFEXT98T1V");
        reader.push("URFEXT99T36V");
        reader.push("URFEXT90T2V");
        assertEquals("55", new String(await(event(34)).getData().getByteArray("Msg")));
        assertEquals("1", new String(await(event(35)).getData().getByteArray("Msg")));
        assertEquals("36", new String(await(event(37)).getData().getByteArray("Msg")));
        assertEquals("2", new String(await(event(38)).getData().getByteArray("Msg")));

        // URFIST1 and, later, URFIST0 arrive as object messages for inventory start and stop, not
        // as byte events.
        reader.push("URFIST1");
        await(object(NLArgUrmDefines.DOURM_INV_START));
        // URFGIB1 arrives as a GPI object with index 1 and level 1.
        reader.push("URFGIB1");
        NLUrmExtGpiEventT gpi = (NLUrmExtGpiEventT) await(object(NLArgUrmDefines.DOURM_GPI)).obj;
        assertEquals(1, gpi.gpi_idx);
        assertEquals(1, gpi.gpi_lvl);

        // a tag (EPC, 3-byte frequency, RSSI, antenna) with a bad checksum, then the same frame cut in two
        byte[] frame = BleReaderStandIn.dataFrame(new byte[] {4, 4, (byte) 0xE2, 0x00, 0x12, 0x34,
                11, 3, 0x0D, (byte) 0xF7, 0x52, 9, 1, -60, 10, 1, 2});
        byte[] bad = frame.clone();
        // Flipping the lowest bit of the last byte breaks the checksum, and the frame must then be
        // dropped.
        bad[bad.length - 1] ^= 1;
        reader.pushRaw(bad);
        // The good frame arrives as two writes, 8 bytes and then the rest, so the module has to
        // join them before it parses the frame.
        reader.pushRaw(java.util.Arrays.copyOf(frame, 8), java.util.Arrays.copyOfRange(frame, 8, frame.length));
        reader.push("URFIST0");
        await(object(NLArgUrmDefines.DOURM_INV_STOP));
        // Counted only after the stop report pushed behind the frames has arrived; exactly one tag
        // shows that the bad frame was dropped and the split frame was parsed once.
        long tags = messages.stream().filter(object(NLArgUrmDefines.DOURM_TAGINFO)).count();
        assertEquals(1, tags);   // one frame, posted once
        NLInvTagT tag = (NLInvTagT) await(object(NLArgUrmDefines.DOURM_TAGINFO)).obj;
        assertEquals(4, tag.mEpcInfo.epcLength);
        // EPC bytes 2 and 3 are 0x12 and 0x34, read big-endian as 0x1234.
        assertEquals(0x1234, NLApisModule.bytes2ShortBE(tag.mEpcInfo.epc, 2));
        // The frequency bytes 0x0D 0xF7 0x52 read big-endian: 13·65536 + 247·256 + 82 = 915282.
        assertEquals(915282, tag.mEpcInfo.freq);
        assertEquals(-60, tag.mEpcInfo.rssi);
        assertEquals(2, tag.mEpcInfo.antenna);

        // summary, stop with reason, SWR and log TLVs
        reader.pushRaw(BleReaderStandIn.dataFrame(new byte[] {29, 4, 0, 0, 0x01, 0x2C, 16, 2, 0, 40}));
        // TLV 29 of length 4 holds 0x0000012C, which is 300, the inventory span in ms; a TLV 16 of
        // length 2 follows it.
        assertEquals(300, ((NLUfcSummaryT) await(object(NLArgUrmDefines.DOURM_INV_SUMMARY)).obj).invSpanMs);
        assertEquals(1, messages.stream().filter(object(NLArgUrmDefines.DOURM_INV_SUMMARY)).count());
        // TLV 0xEE of length 2 carries the stop reason 0x0001, which the stop message holds as a
        // Short in obj.
        reader.pushRaw(BleReaderStandIn.dataFrame(new byte[] {(byte) 0xEE, 2, 0, 1}));
        await(m -> object(NLArgUrmDefines.DOURM_INV_STOP).test(m) && Short.valueOf((short) 1).equals(m.obj));
        // This TLV carries the same three frequency bytes as the tag frame, and antenna 1 as its
        // last byte.
        reader.pushRaw(BleReaderStandIn.dataFrame(new byte[] {34, 17, 0, 0x0D, (byte) 0xF7, 0x52, 0x0B, (byte) 0xB8,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}));
        NLVswrResultT swr = (NLVswrResultT) await(object(NLArgUrmDefines.DOURM_VSWR)).obj;
        assertEquals(915282, swr.frequencyKhz);
        assertEquals(1, swr.antenna);
        assertEquals(10.0, swr.swr, 0.001);   // an ADC reading of 0
        // TLV 35 of length 6 ends with the text abc; the module formats the whole entry as the
        // string asserted below.
        reader.pushRaw(BleReaderStandIn.dataFrame(new byte[] {35, 6, 2, 3, 0, 'a', 'b', 'c'}));
        assertEquals("[Warn]@9[abc]", await(object(NLArgUrmDefines.DOURM_LOG)).obj);
    }

    @Test public void closeReportsClosedAndMutesLaterStates() throws Exception {
        connect(false);
        // The GATT is taken before the close so that its closed flag can be checked afterwards.
        android.bluetooth.BluetoothGatt gatt = reader.gatt;
        assertEquals(0, module.urmBleCommonClose());
        await(state(NlsBleInst.BLEDEV_STATE_CLOSED));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(android.bluetooth.BluetoothDevice.BOND_NONE, reader.device.getBondState());   // the bond made on open is removed
        messages.clear();
        // A state change after the close must post nothing; messages was just cleared, so any post
        // would show.
        NlsBleInst.onBleConnStateChanged(NlsBleInst.BLEDEV_STATE_CONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
    }

    @Test public void longDataGoesOutIn220BytePieces() throws Exception {
        connect(true);
        reader.dataWrites.clear();
        // Each byte holds its index mod 256, so the first byte of a piece shows where that piece
        // starts.
        for (int i = 0; i < 500; i++) module.ble_send_buf[i] = (byte) i;
        module.ble_send_len = 500;
        assertEquals(500, module.cbBleSerialNetSend());
        // The 500 bytes go out as two full 220-byte writes and a final 60 (500 − 440).
        assertEquals(List.of(220, 220, 60), reader.dataWrites.stream().map(b -> b.length).toList());
        // The second write starts at index 220, whose byte is (byte) 220.
        assertEquals((byte) 220, reader.dataWrites.get(1)[0]);
    }

    @Test public void bluetoothAvailability() {
        assertTrue(NlsBleInst.isBluetoothSupport());
        // Bluetooth reported as unsupported must give false; support is restored before the enable
        // checks.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(NlsBleInst.isBluetoothSupport());
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With the adapter off, isBluetoothEnabled is expected to return true and to start the
        // system request to enable Bluetooth for a result from the given activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // a running activity asks, then, once it is gone, another one
        for (int i = 0; i < 2; i++) {
            org.robolectric.android.controller.ActivityController<androidx.activity.ComponentActivity> controller =
                    org.robolectric.Robolectric.buildActivity(androidx.activity.ComponentActivity.class).setup();
            assertTrue(NlsBleInst.isBluetoothEnabled(controller.get()));
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                    shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
            controller.pause().stop().destroy();
        }
    }
}
