/*
 * Calls NLApisModule's serial and TCP reader API the way an app would, with the native side
 * answering for a reader on PORT or on a loopback address. Each test opens a session, and tearDown
 * closes whatever is open; with nothing open, nlUrmClose only returns EURM_HANDLER. Synchronous
 * calls are checked by their return codes and output arguments. Events the module posts go to
 * mUIHandler and are copied into events, where awaitEvent pumps the looper until one arrives. The
 * tests cover sessions on each interface, refused arguments, parameter round trips, config sets,
 * tag memory operations, inventory events, diagnostics and byte conversions.
 */
package aidc.uhf.pda.args_comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import aidc.uhf.pda.args_comm.pub_utils.NLParamUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

/** Serial and TCP readers through NLApisModule, as an app calls it, on the native driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NLApisModuleTest {
    static final String PORT = "/dev/null";   // a path that opens: the simulated reader answers there
    final NLApisModule module = new NLApisModule();
    final List<Message> events = new ArrayList<>();

    @Before public void setUp() {
        module.mUIHandler = new Handler(Looper.getMainLooper()) {
            // The Looper recycles a Message after dispatch, so a copy is stored instead of msg
            // itself.
            @Override public void handleMessage(Message msg) { events.add(Message.obtain(msg)); }
        };
    }

    /**
     * Closes the session each test opened so that none carries over; when none is open, the call
     * just returns an error code.
     */
    @After public void tearDown() { module.nlUrmClose(); }

    /** Runs the main looper until an event passes the test, or fails after 5 s. */
    Message awaitEvent(int event, Predicate<Message> also) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // idle runs only messages already due and does not move the shadow clock; events
            // posted by other threads during the sleep are picked up on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : events)
                if (m.getData().getInt("event", -1) == event && also.test(m)) return m;
            Thread.sleep(10);
        }
        fail("no event " + event + " in " + events.size() + " events");
        return null;
    }

    static byte[] msg(Message m) { return m.getData().getByteArray("Msg"); }

    @Test public void sessionsOpenAndCloseOnEachInterface() {
        // Empty init data is accepted; init and finally bracket all the sessions below.
        assertEquals(0, NLApisModule.nlUrmSdkInit(new byte[0]));
        assertEquals(0, module.urm500Open(PORT, 115200));
        // The module ID is looked up by port and follows the type last opened there: URM500 here,
        // then URM300V2 after the next open.
        assertEquals(NLLibUrmIdxT.ID_NLS_URM500, NLApisModule.nlUrmFetchUartModuleID(PORT));
        assertEquals(0, module.urm500Close());
        assertEquals(0, module.urm300V2Open(PORT, 921600));
        assertEquals(NLLibUrmIdxT.ID_NLS_URM300V2, NLApisModule.nlUrmFetchUartModuleID(PORT));
        assertEquals(0, module.urm300V2Close());
        assertEquals(0, module.urf520OpenUart(PORT));
        assertEquals(0, module.urf520CloseUart());
        // Network clients take an IPv4 literal here and an IPv6 literal for URF100 below; the port
        // is a short.
        assertEquals(0, module.urf520OpenNetClient("127.0.0.1", (short) 9900));
        assertEquals(0, module.urf520CloseNetClient());
        assertEquals(0, module.urf100OpenUart(PORT));
        assertEquals(0, module.urf100CloseUart());
        assertEquals(0, module.urf100OpenNetClient("::1", (short) 9900));
        assertEquals(0, module.urf100CloseNetClient());
        assertEquals(0, NLApisModule.nlUrmSdkFinally());
    }

    @Test public void badDescriptorsAndMissingSessionsAreRefused() {
        // A path that can't be opened gives EURM_NODEV, and no module ID is found for it.
        assertEquals(NLLibUrmErrorT.EURM_NODEV, module.urf520OpenUart("/no/such/tty"));
        assertEquals(NLLibUrmIdxT.ID_UNKOWN_DEV, NLApisModule.nlUrmFetchUartModuleID("/no/such/tty"));
        // A host name instead of an address literal is refused as a parameter, as is port 0 below.
        assertEquals(NLLibUrmErrorT.EURM_PARAM, module.urf520OpenNetClient("reader.local", (short) 9900));
        assertEquals(NLLibUrmErrorT.EURM_PARAM, module.urf100OpenNetClient("127.0.0.1", (short) 0));
        assertEquals(NLLibUrmErrorT.EURM_PARAM_IS_NULL, module.nlUrmOpen(null));
        // nothing is open: every reader call answers EURM_HANDLER, a second close too
        assertEquals(NLLibUrmErrorT.EURM_HANDLER, module.nlUFCInvStart());
        assertEquals(NLLibUrmErrorT.EURM_HANDLER, module.nlUrmClose());
        assertEquals(NLLibUrmErrorT.EURM_HANDLER, module.nlUFCSetParams(new NLUfcParamsT()));
        // A null argument with no session open answers 60940, not EURM_HANDLER.
        assertEquals(60940, module.nlUFCGetParams(null));
    }

    @Test public void settingsRoundTrip() {
        assertEquals(0, module.urf520OpenNetClient("127.0.0.1", (short) 9900));
        NLUfcParamsT set = new NLUfcParamsT();
        set.PA_persent[0] = 40;
        set.idle_ms[0] = 25;
        set.bEnableRemainOn[0] = true;
        set.scene_id[0] = 2;
        // REG_ID_CHINA sets up the regulatory timer, whose nominal value reads back as 1800.
        set.reg_timer = new NLRegularTimeT(NLArgUrmDefines.REG_ID_CHINA);
        // One select whose first data byte is 0x30 and one write transaction; the read-back keeps
        // the transaction's concrete class.
        set.ufc_selects.count = 1;
        set.ufc_selects.selects[0].data[0] = 0x30;
        set.ufc_ext_cmds.count = 1;
        set.ufc_ext_cmds.transactions[0] = new NLUfcExtCmdWriteT();
        set.tag_addtional_enables.enRssi = true;
        set.tag_proto.session = NLArgUrmDefines.SESSION_S2;
        set.freqs_cfg.cntFreqs = 2;
        set.obj_ants_params.antsCfg[0].enable = true;
        set.obj_ants_params.antsCfg[0].txPowerInv = 27;
        // Every field set above goes out in one call and comes back from nlUFCGetParams into a new
        // object.
        assertEquals(0, module.nlUFCSetParams(set));

        NLUfcParamsT got = new NLUfcParamsT();
        assertEquals(0, module.nlUFCGetParams(got));
        assertEquals(40, got.PA_persent[0]);
        assertEquals(25, got.idle_ms[0]);
        assertTrue(got.bEnableRemainOn[0]);
        assertEquals(2, got.scene_id[0]);
        assertEquals(1800, got.reg_timer.nominal);
        assertEquals(0x30, got.ufc_selects.selects[0].data[0]);
        assertTrue(got.ufc_ext_cmds.transactions[0] instanceof NLUfcExtCmdWriteT);
        assertTrue(got.tag_addtional_enables.enRssi);
        assertEquals(NLArgUrmDefines.SESSION_S2, got.tag_proto.session);
        assertEquals(2, got.freqs_cfg.cntFreqs);
        assertEquals(27, got.obj_ants_params.antsCfg[0].txPowerInv);
        // the caller's object is a copy: changing it later changes nothing kept
        set.obj_ants_params.antsCfg[0].txPowerInv = 5;
        // This reads the antenna powers into got, over what nlUFCGetParams put there; getting 27
        // rather than 5 shows the module kept its own copy.
        assertEquals(0, module.nlUFCGetAntsPower(got.obj_ants_params));
        assertEquals(27, got.obj_ants_params.antsCfg[0].txPowerInv);

        // getParams renders the kept settings as strings keyed by NLParamUtils: the antenna power
        // as JSON, the scene as a plain number.
        Map<String, String> params = module.getParams();
        JsonObject power = JsonParser.parseString(params.get(NLParamUtils.KEY_NL_URM_TAG_POWER)).getAsJsonObject();
        assertEquals(27, power.getAsJsonArray("antsCfg").get(0).getAsJsonObject().get("txPowerInv").getAsInt());
        // Built from bEnableRemainOn true and PA_persent 40, then the timer's nominal 1800 and
        // idle_ms 25 as a JSON string array, all joined without separators.
        assertEquals("RemainOn:trueWorkPercent:40CustomRegular:[\"1800\",\"25\"]",
                params.get(NLParamUtils.KEY_NL_URM_CARRIER_WAVE));
        assertEquals("2", params.get(NLParamUtils.KEY_NL_URM_INVENTORY_SCENE));

        // the pairs outside NLUfcParamsT
        NLUrmExtGpioConfigT gpio = new NLUrmExtGpioConfigT();
        // These settings are set and read through their own calls, not through NLUfcParamsT.
        gpio.gpoLvl[1] = 1;
        assertEquals(0, module.nlUFCSetGpioState(gpio));
        NLUrmTagAddtionalDataExtT ext = new NLUrmTagAddtionalDataExtT();
        ext.enWithTid = false;
        assertEquals(0, module.nlUFCSetTagAdditionCfgExt(ext));
        NLUfcFilterT filter = new NLUfcFilterT();
        filter.enable = true;
        assertEquals(0, module.nlUFCSetUfcFilter(filter));
        NLUfcExtReadT read = new NLUfcExtReadT();
        read.wordCount = 2;
        assertEquals(0, module.nlUFCSetUfcAdditionalRead(read));
        assertEquals(0, module.nlUFCEnableBandSwitch(true));
        NLUrmExtGpioConfigT gpioBack = new NLUrmExtGpioConfigT();
        NLUrmTagAddtionalDataExtT extBack = new NLUrmTagAddtionalDataExtT();
        NLUfcFilterT filterBack = new NLUfcFilterT();
        NLUfcExtReadT readBack = new NLUfcExtReadT();
        assertEquals(0, module.nlUFCGetGpioState(gpioBack));
        assertEquals(0, module.nlUFCGetTagAdditionCfgExt(extBack));
        assertEquals(0, module.nlUFCGetUfcFilter(filterBack));
        assertEquals(0, module.nlUFCGetUfcAdditionalRead(readBack));
        assertEquals(1, gpioBack.gpoLvl[1]);
        assertFalse(extBack.enWithTid);
        assertTrue(filterBack.enable);
        assertEquals(2, readBack.wordCount);
        // gpoLvl[1] set to 1 shows in the GPIO JSON as "GPO_1":true.
        assertTrue(module.getParams().get(NLParamUtils.KEY_NL_URM_GPIO).contains("\"GPO_1\":true"));
    }

    @Test public void configSetsSaveLoadAndErase() {
        assertEquals(0, module.urm500Open(PORT, 115200));
        byte[] pa = new byte[1];
        // user, factory and system sets: each keeps its own copy
        IntSupplier[] save = {module::nlUFCSaveAsUserCfg, module::nlUFCSaveAsFactoryCfg, module::nlUFCSaveAsSystemCfg};
        IntSupplier[] load = {module::nlUFCLoadCfgUser, module::nlUFCLoadCfgFactory, module::nlUFCLoadCfgSystem};
        IntSupplier[] erase = {module::nlUFCEraseUserCfg, module::nlUFCEraseFactoryCfg, module::nlUFCEraseSystemCfg};
        // Saves 41 to the user set, 42 to factory and 43 to system, then the next line overwrites
        // the live value with 10.
        for (int k = 0; k < 3; k++) {
            assertEquals(0, module.nlUFCSetInventoryPAPersent((byte) (41 + k)));
            assertEquals(0, save[k].getAsInt());
        }
        assertEquals(0, module.nlUFCSetInventoryPAPersent((byte) 10));
        // Loading set k must bring back 41 + k over the 10; for example, factory (k = 1) gives 42.
        // Once a set is erased, loading it answers EURM_NOT_FOUND, while the sets not yet erased
        // still load.
        for (int k = 0; k < 3; k++) {
            assertEquals(0, load[k].getAsInt());
            assertEquals(0, module.nlUFCGetInventoryPAPersent(pa));
            assertEquals(41 + k, pa[0]);
            assertEquals(0, erase[k].getAsInt());
            assertEquals(NLLibUrmErrorT.EURM_NOT_FOUND, load[k].getAsInt());
        }
        // Defaults still load after all three sets are erased, with a PA percent of 0.
        assertEquals(0, module.nlUFCLoadCfgDefault());
        assertEquals(0, module.nlUFCGetInventoryPAPersent(pa));
        assertEquals(0, pa[0]);
    }

    /**
     * wordCount is data.length / 2, since a word is two bytes, so the 12-byte EPC is 6 words; data
     * needs an even length, and pwd at least 4 bytes, because 4 are always copied.
     */
    static NLUrfTagWriteT write(int bank, int word, byte[] data, byte[] pwd) {
        NLUrfTagWriteT w = new NLUrfTagWriteT();
        w.writeArgs.memoryBank = (byte) bank;
        w.writeArgs.wordPointer = word;
        w.writeArgs.wordCount = (byte) (data.length / 2);
        System.arraycopy(data, 0, w.writeArgs.data, 0, data.length);
        System.arraycopy(pwd, 0, w.writeArgs.accessPwd, 0, 4);
        return w;
    }

    static final byte[] NO_PWD = new byte[4];
    /**
     * 24 hex digits give a 12-byte EPC.
     */
    static final byte[] EPC = NLApisModule.hexStrToBytes("E2003412013AF10012345678");

    @Test public void tagWriteReadLockKill() {
        assertEquals(0, module.urf100OpenUart(PORT));
        // EPC Gen2 keeps the CRC and PC at words 0 and 1, so writing from word 2 replaces the
        // tag's EPC itself.
        assertEquals(0, module.nlUFCTagOpWrite(write(NLArgUrmDefines.EPC, 2, EPC, NO_PWD)));
        NLUrfTagReadT read = new NLUrfTagReadT();
        read.readArgs.memoryBank = NLArgUrmDefines.EPC;
        read.readArgs.wordPointer = 2;
        read.readArgs.wordCount = 6;
        assertEquals(0, module.nlUFCTagOpRead(read));
        // readbackLen counts bytes: 6 words give 12.
        assertEquals(12, read.readbackLen);
        assertArrayEquals(EPC, Arrays.copyOf(read.readback, 12));

        // an access password, then the EPC bank locked: writes to it need that password
        byte[] access = {0x11, 0x22, 0x33, 0x44};
        // Gen2 keeps the access password at reserved words 2 and 3; here RESERVED is passed
        // alongside a request built for word 2.
        assertEquals(0, module.nlUFCTagOpWriteEx(NLArgUrmDefines.RESERVED, write(NLArgUrmDefines.USER, 2, access, NO_PWD)));
        NLUrfTagLockT lock = new NLUrfTagLockT();
        // Once an access password exists, a lock with the zeroed default password fails, and the
        // same lock with the password succeeds.
        assertEquals(NLLibUrmErrorT.EURM_OP_FAILED, module.nlUFCTagOpLock(lock));
        System.arraycopy(access, 0, lock.lockArgs.accessPwd, 0, 4);
        assertEquals(0, module.nlUFCTagOpLock(lock));
        byte[] epc2 = NLApisModule.hexStrToBytes("AABB");
        // After the lock, an EPC write needs the access password; only the first two EPC bytes
        // change, to AA BB.
        assertEquals(NLLibUrmErrorT.EURM_OP_FAILED, module.nlUFCTagOpWrite(write(NLArgUrmDefines.EPC, 2, epc2, NO_PWD)));
        assertEquals(0, module.nlUFCTagOpWrite(write(NLArgUrmDefines.EPC, 2, epc2, access)));
        // USER is not locked; TID is read-only; a filter that doesn't match finds no tag
        assertEquals(0, module.nlUFCTagOpWrite(write(NLArgUrmDefines.USER, 0, epc2, NO_PWD)));
        assertEquals(NLLibUrmErrorT.EURM_OP_FAILED, module.nlUFCTagOpWrite(write(NLArgUrmDefines.TID, 0, epc2, NO_PWD)));
        // The filter compares its 16 bits with the start of the EPC, now AA BB, so 0xAABC finds no
        // tag and 0xAABB does.
        read.limitArgs.enableFilter = true;
        read.limitArgs.lenBits = 16;
        read.limitArgs.data[0] = (byte) 0xAA;
        read.limitArgs.data[1] = (byte) 0xBC;
        assertEquals(NLLibUrmErrorT.EURM_NOTAG, module.nlUFCTagOpRead(read));
        read.limitArgs.data[1] = (byte) 0xBB;
        assertEquals(0, module.nlUFCTagOpRead(read));

        // kill: a zero kill password can't kill, a wrong one neither, the right one removes the tag
        NLUrfTagKillT kill = new NLUrfTagKillT();
        assertEquals(NLLibUrmErrorT.EURM_OP_FAILED, module.nlUFCTagOpKill(kill));
        byte[] killPwd = {0x0A, 0x0B, 0x0C, 0x0D};
        // The kill password goes to word 0, where Gen2 keeps it in the reserved bank.
        assertEquals(0, module.nlUFCTagOpWriteEx(NLArgUrmDefines.RESERVED, write(NLArgUrmDefines.USER, 0, killPwd, NO_PWD)));
        // Only the first byte is set, so this password is nonzero but wrong.
        kill.killPwd[0] = 1;
        assertEquals(NLLibUrmErrorT.EURM_OP_FAILED, module.nlUFCTagOpKill(kill));
        System.arraycopy(killPwd, 0, kill.killPwd, 0, 4);
        assertEquals(0, module.nlUFCTagOpKill(kill));
        read.limitArgs.enableFilter = false;
        // After the kill, even an unfiltered read finds no tag.
        assertEquals(NLLibUrmErrorT.EURM_NOTAG, module.nlUFCTagOpRead(read));
    }

    @Test public void inventoryEventsReachTheHandler() throws Exception {
        assertEquals(0, module.urf520OpenNetClient("127.0.0.1", (short) 9900));
        // The known EPC is written first so the inventoried tag can be compared byte for byte.
        assertEquals(0, module.nlUFCTagOpWrite(write(NLArgUrmDefines.EPC, 2, EPC, NO_PWD)));
        assertEquals(0, module.nlUFCInvStart());
        // A second start while the inventory runs answers EURM_BUSY, and the state reads true.
        assertEquals(NLLibUrmErrorT.EURM_BUSY, module.nlUFCInvStart());
        boolean[] state = new boolean[1];
        assertEquals(0, module.nlUFCCheckInventoryState(state));
        assertTrue(state[0]);
        awaitEvent(NLArgUrmDefines.DTURM_INV_START, m -> true);
        // Events carry raw bytes; NLInvTagT.parser turns the Msg payload into the tag object.
        NLInvTagT tag = NLInvTagT.parser(msg(awaitEvent(NLArgUrmDefines.DTURM_TAGINFO, m -> true)));
        assertEquals(12, tag.mEpcInfo.epcLength);
        assertArrayEquals(EPC, Arrays.copyOf(tag.mEpcInfo.epc, 12));
        // The top five bits of the PC word give the EPC length in words, so 6 words shifted into
        // the high byte make 0x30.
        assertEquals(0x30, tag.mEpcInfo.pc[0]);
        assertEquals(902750, tag.mEpcInfo.freq);
        assertTrue(tag.mCrcValid);
        // The stored CRC covers the PC and EPC together: 2 + 12 = 14 bytes.
        byte[] pcEpc = new byte[14];
        System.arraycopy(tag.mEpcInfo.pc, 0, pcEpc, 0, 2);
        System.arraycopy(EPC, 0, pcEpc, 2, 12);
        assertEquals(NLApisModule.nlCalcCrc16OfEpc(pcEpc), tag.mCrcInfo.storedCrc);
        assertTrue(tag.mTidValid);
        assertEquals((byte) 0xE2, tag.mTidInfo.tid[0]);

        assertEquals(0, module.nlUFCInvStop());
        assertEquals(0, module.nlUFCCheckInventoryState(state));
        assertFalse(state[0]);
        // The stop posts a summary with a span above zero and a stop event whose first two bytes,
        // read little-endian, are the reason.
        NLUfcSummaryT summary = NLUfcSummaryT.parser(msg(awaitEvent(NLArgUrmDefines.DTURM_INV_SUMMARY, m -> true)));
        assertTrue(summary.invSpanMs > 0);
        assertEquals(NLArgUrmDefines.REASON_INV_STOP_NORMAL, NLApisModule.bytes2ShortLE(msg(awaitEvent(NLArgUrmDefines.DTURM_INV_STOP, m -> true)), 0));

        // with a timeout the inventory stops by itself
        events.clear();
        // events was cleared first, so the earlier stop event can't satisfy the wait below.
        assertEquals(0, module.nlUFCInvStartEx(1, 200));
        awaitEvent(NLArgUrmDefines.DTURM_INV_STOP, m -> true);
        // After its stop event the inventory reads as off without nlUFCInvStop being called.
        assertEquals(0, module.nlUFCCheckInventoryState(state));
        assertFalse(state[0]);
    }

    @Test public void readerInfoAndDiagnostics() throws Exception {
        assertEquals(0, module.urf520OpenUart(PORT));
        NLUrmFactoryInfoT info = new NLUrmFactoryInfoT();
        // The factory info names the URF520 opened on the port, and the firmware string starts
        // with the same name.
        assertEquals(0, module.nlUFCGetFactoryInfo(info));
        assertEquals("URF520", info.name);
        byte[] chip = new byte[32];
        assertEquals(0, module.nlUFCGetRfchipInfo(chip));
        assertTrue(chip[0] != 0);
        StringBuffer fwv = new StringBuffer();
        assertEquals(0, module.nlUFCGetFwv(fwv));
        assertTrue(fwv.toString().startsWith("URF520"));
        int[] temperature = new int[1];
        assertEquals(0, module.nlUFCGetTemperature(temperature));
        assertTrue(temperature[0] > 0);
        NLUrmAntsOnlineT online = new NLUrmAntsOnlineT();
        // Four antennas are reported, with only the first one online.
        assertEquals(0, module.nlUFCGetAntennaOnlineState(online));
        assertEquals(4, online.antCount);
        assertTrue(online.online[0]);
        assertFalse(online.online[1]);

        byte[] product = new byte[64];
        // A raw query: QRYPDN returns the product name, padded in the buffer, hence the trim; an
        // unknown query gets EURM_NAK.
        assertEquals(0, module.nlUFCCommonQA("QRYPDN", product, 500));
        assertEquals("URF520", new String(product).trim());
        assertEquals(NLLibUrmErrorT.EURM_NAK, module.nlUFCCommonQA("QRYXXX", product, 500));

        // return loss of antenna 1, one item a frequency, SWR lowest at 915 MHz
        NLUrmFreqsT freqs = new NLUrmFreqsT();
        freqs.cntFreqs = 3;
        freqs.freqs[0] = 902750;
        freqs.freqs[1] = 915000;
        freqs.freqs[2] = 927250;
        // The VSWR calls below scan these three frequencies, with one result item for each.
        assertEquals(0, module.nlUFCSetFreqList(freqs));
        NLUrfSyncSwrRlT list = new NLUrfSyncSwrRlT();
        // Antenna 1 has its lowest SWR, 1.15, at 915000; the value at 902750 is higher.
        assertEquals(0, module.urf520Vswr(1, list));
        assertEquals(3, list.count);
        assertEquals(915000, list.freqs[1]);
        assertEquals(1.15, list.swr[1], 0.01);
        assertTrue(list.swr[0] > list.swr[1]);
        // The same list object is refilled for antenna 2, whose SWR at 915000 is above 9.
        assertEquals(0, module.urf100Vswr(2, list));
        assertEquals(2, list.antenna);
        assertTrue(list.swr[1] > 9);

        NLSwrParamT swr = new NLSwrParamT();
        // nlUFCVswr posts one DTURM_VSWR event per frequency; the wait matches the last one, at
        // 927250.
        assertEquals(0, module.nlUFCVswr(swr));
        NLVswrResultT last = NLVswrResultT.parser(msg(awaitEvent(NLArgUrmDefines.DTURM_VSWR,
                m -> NLVswrResultT.parser(msg(m)).frequencyKhz == 927250)));
        assertEquals(3000, last.txPowerCdbm);
        assertEquals(1, last.antenna);
        assertEquals(1.76, last.swr, 0.01);
        // Exactly three events means the three VSWR results were the only events posted in this
        // test.
        assertEquals(3, events.size());

        // These URM500 mode switches are expected to answer 0 on this URF520 session.
        assertEquals(0, module.nlUrmSwitchMucPowermodeUrm500(true));
        assertEquals(0, module.nlUrmSwitchK1ModeUrm500(true));
        assertEquals(0, module.nlUrmSetDevDebugModeUrm500(NLArgUrmDefines.DEBUG_LEVEL_WARN));
    }

    @Test public void nativeUtilities() {
        // CRC-16 of EPC Gen2 (polynomial 0x1021, preset 0xFFFF, inverted): "123456789" gives 0xD64E
        assertEquals((short) 0xD64E, NLApisModule.nlCalcCrc16OfEpc("123456789".getBytes()));
        // nlGetSpanMs measures from the tick taken by nlGetMsTick, so the 50 ms delay must show as
        // at least 50.
        int start = NLApisModule.nlGetMsTick();
        NLApisModule.nlDelayMs(50);
        assertTrue(NLApisModule.nlGetSpanMs(start) >= 50);
        int cpus = NLApisModule.nlGetCpuCount();
        assertTrue(cpus > 0);
        byte[] all = new byte[cpus];
        for (int i = 0; i < cpus; i++) all[i] = (byte) i;
        // Binding every CPU index from 0 to count − 1 succeeds; index 250 is refused.
        assertTrue(NLApisModule.nlBindCpus(all));
        assertFalse(NLApisModule.nlBindCpus(new byte[] {(byte) 250}));
        // The mask has one bit per CPU: with 4 CPUs, (1 << 4) − 1 = 0xF.
        assertTrue(NLApisModule.nlSetAppPriorityCpuSet(0, (1L << cpus) - 1));
    }

    @Test public void conversions() {
        assertEquals("0AFF", NLApisModule.bytesToHexStr(new byte[] {0x0A, (byte) 0xFF}, 0, 2));
        // An empty range gives an empty string.
        assertEquals("", NLApisModule.bytesToHexStr(new byte[0], 0, 0));
        // Hex parsing accepts both lower-case and upper-case digits.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, NLApisModule.hexStrToBytes("0aFF"));
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, NLApisModule.int4BytesLE(0x12345678));
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, NLApisModule.int4BytesBE(0x12345678));
        // The short conversions still return 4 bytes, with the upper two zero.
        assertArrayEquals(new byte[] {0x34, 0x12, 0, 0}, NLApisModule.short2BytesLE((short) 0x1234));
        assertArrayEquals(new byte[] {0x12, 0x34, 0, 0}, NLApisModule.short2BytesBE((short) 0x1234));
        byte[] b = {0x12, 0x34, 0x56, 0x78};
        assertEquals(0x78563412, NLApisModule.bytes4IntLE(b, 0));
        assertEquals(0x12345678, NLApisModule.bytes4IntBE(b, 0));
        // From offset 1 the bytes are 0x34 and 0x56: read LE they give 0x5634, read BE 0x3456.
        assertEquals(0x5634, NLApisModule.bytes2ShortLE(b, 1));
        assertEquals(0x3456, NLApisModule.bytes2ShortBE(b, 1));
        // Two bytes per character, low byte first.
        assertEquals("AB", NLApisModule.unicodeByteToStr(new byte[] {'A', 0, 'B', 0}));
        // arrayCompare: equal ranges, a difference, a range past the end (false, no throw), nothing
        assertTrue(NLApisModule.arrayCompare(b, 1, new byte[] {0, 0x34, 0x56}, 1, 2));
        assertFalse(NLApisModule.arrayCompare(b, 0, new byte[] {0x12, 0x35}, 0, 2));
        assertFalse(NLApisModule.arrayCompare(b, 3, b, 0, 2));
        assertTrue(NLApisModule.arrayCompare(b, 4, new byte[0], 0, 0));
    }

    @Test public void logSdkWritesOnlyWhenEnabled() {
        // Logging is off by default, so this line is dropped.
        aidc.uhf.pda.args_comm.pub_utils.LogSdk.w("SDK-TEST", "dropped");
        aidc.uhf.pda.args_comm.pub_utils.LogSdk.bLogEnable = true;
        aidc.uhf.pda.args_comm.pub_utils.LogSdk.w("SDK-TEST", "written");
        // Turned off again so that other tests don't log.
        aidc.uhf.pda.args_comm.pub_utils.LogSdk.bLogEnable = false;
        List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogsForTag("SDK-TEST");
        assertEquals(1, logs.size());
        assertEquals("written", logs.get(0).msg);
    }
}
