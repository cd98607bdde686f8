/*
 * Turns bytes received from the module into queued command responses and posted events, and builds
 * outgoing command frames. appendRaw stores bytes in a circular buffer, then parseRecvedBuffer
 * peeks at its head for two framings. XOR-checked binary frames open with AA 55 BB CC, and
 * procAsyncReportData turns their TLVs into apisModule events. Text frames open with 02 01 30 30
 * 30 30 and end in ';' 0x03, and parseOneCmdItem splits them into UfcCmdItem entries on cmdList.
 * getUfcResponse and waitForResponse take those entries oldest first. All parsing shares the
 * buffer and the scratch array frame.
 */
package aidc.uhf.pda.args_comm.proto_parser;

import aidc.uhf.pda.args_comm.NLApisModule;
import aidc.uhf.pda.args_comm.NLArgUrmDefines;
import aidc.uhf.pda.args_comm.NLInvTagT;
import aidc.uhf.pda.args_comm.NLUfcSummaryT;
import aidc.uhf.pda.args_comm.NLUrmExtGpiEventT;
import aidc.uhf.pda.args_comm.NLVswrResultT;
import aidc.uhf.pda.args_comm.pub_utils.CircleBuffer;
import aidc.uhf.pda.args_comm.pub_utils.LogSdk;
import aidc.uhf.pda.args_comm.pub_utils.PubUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UfcParser {
    private static final String TAG = "UFC-SDK";
    /**
     * Holds received bytes not yet consumed; parsing peeks first and reads (consumes) only once a
     * whole frame is present or bytes are being skipped.
     */
    CircleBuffer mBufRecved ;
    /**
     * Parsed responses, oldest first; getUfcResponse also locks the list so its empty test and
     * removal happen as one step.
     */
    List<UfcCmdItem> cmdList = Collections.synchronizedList(new ArrayList<UfcCmdItem>());
    List<byte[]> dataList = new ArrayList<byte[]>();

    public static final int MAX_LEN_UFC_REQ = 2048;
    public static final int MAX_RES_ITEM = 1024;
    /**
     * mem_capacity sizes the circular buffer; parser_name only labels it.
     */
    public UfcParser( String parser_name, int mem_capacity ) {
        mBufRecved = new CircleBuffer(parser_name + "_circleBuf", mem_capacity);
    }
    /**
     * Drops unparsed bytes and every queued item, so the next parse starts on whatever bytes
     * arrive after this.
     */
    public void reset(){
        mBufRecved.reset();
        cmdList.clear();
        dataList.clear();
    }
    /**
     * Returns the count the buffer accepted; when that falls short of length, nothing is parsed in
     * this call. A full write parses every complete frame now buffered, which may post events and
     * queue responses before this returns.
     */
    public int appendRaw( NLApisModule apisModule, byte [] raw, int offset, int length ){
        int ret = mBufRecved.write( raw, offset, length );
        if( ret != length){
            return ret;
        }
        parseRecvedBuffer(apisModule);
        return ret;
    }


    /**
     * Outgoing command frame: this 6-byte header, a storage byte, the command text, then UFR_TAIL.
     */
    static final byte[] UFC_HEADER = {0x7E, 0x01, 0x30, 0x30, 0x30, 0x30};
    static final byte[] UFR_TAIL = {';', 0x03};
    /**
     * Incoming text responses start with this header and end at the first ';' 0x03 pair.
     */
    static final byte[] UFR_HEADER = {0x02, 0x01, 0x30, 0x30, 0x30, 0x30};

    /**
     * Binary async frames: this header, a 2-byte big-endian payload length, the payload, then one
     * XOR byte over everything before it.
     */
    static final byte[] UFC_DATA_HDR = {(byte) 0xAA, 0x55, (byte) 0xBB, (byte) 0xCC};

    /**
     * Bytes needed before either header is tested; this covers the 4-byte data header with its 2
     * length bytes, and the 6-byte command header.
     */
    static final int MIN_LEN_UFC_RES = 9;
    static final byte NLUNIFORM_STORE_SAVE = 0x40;/* Save config, bit 6 set means save.*/
    /**
     * Prepended by genUFCRequest when a command starts with neither this nor the save byte.
     */
    static final byte NLUNIFORM_STORE_TEMP = 0x23;

    static final byte NLUNIFORM_DATA_QRY_CUR = 0x2A;
    static final byte NLUNIFORM_DATA_QRY_DEF = 0x26;
    static final byte NLUNIFORM_DATA_QRY_RANGE = 0x5E;

    /**
     * The last character of a response sub-command may be one of these three; parseOneCmdItem
     * moves it into ack.
     */
    public static final byte NLUNIFORM_RES_ACK = 0x06;
    public static final byte NLUNIFORM_RES_NAK = 0x15;
    public static final byte NLUNIFORM_RES_ENQ = 0x05;


    /**
     * XOR of len bytes starting at oft; 0 when len is 0.
     */
    public static  byte getXor( byte[] data, int oft, int len){
        byte ret = 0;
        for(int i=0; i<len; i++)
        {
            ret ^= data[oft+i];
        }
        return ret;
    }

    /**
     * Outcome of one header test in parseRecvedBuffer: NO_READY stops parsing until more bytes
     * arrive, ERROR skips the header, NOTHING skips one byte.
     */
    enum FrameStatus{
        FS_NOTHING,
        FS_DATA_NO_READY,
        FS_DATA_ERROR,
        FS_DATA_OK,
        FS_CMD_NO_READY,
        FS_CMD_ERROR,
        FS_CMD_OK
    }
    /**
     * Scratch array for peeked frames, sized to the longest command window searched; a data frame
     * needs at most 4+2+128+1 = 135 bytes.
     */
    byte[] frame = new byte[MAX_LEN_UFC_REQ];
    int frame_len = 0;

    /**
     * Each pass tests the head for a data frame, then for a command frame, and consumes what it
     * recognizes. It returns when fewer than 9 bytes remain or a frame is incomplete.
     */
    private void parseRecvedBuffer(NLApisModule apisModule) {

        while( mBufRecved.getLenAvailable() >= MIN_LEN_UFC_RES ){
            FrameStatus bFrameFound = FrameStatus.FS_NOTHING;
            mBufRecved.peek( frame, 0, MIN_LEN_UFC_RES);
            if( (frame[0] == UFC_DATA_HDR[0]) && NLApisModule.arrayCompare( frame, 0, UFC_DATA_HDR, 0, UFC_DATA_HDR.length) ) {
                    // "0xAA55BBCC " + lengthInfo[2bytes] + UFC-ITEM data
                int idx = UFC_DATA_HDR.length;
                // The length is big-endian; e.g. bytes 00 0E give 14, so the whole frame is
                // 4+2+14+1 = 21 bytes.
                short len = (short)(((frame[idx]&0xFF)<<8) + (frame[idx+1]&0xFF));
                // An out-of-range length is treated as a false header match, and only the 4 header
                // bytes are skipped.
                if( len<3 ||  len>128 ){
                    bFrameFound  = FrameStatus.FS_DATA_ERROR;
                }else {
                    int pkg_length = UFC_DATA_HDR.length+2+len+1;
                    if( mBufRecved.getLenAvailable() < pkg_length ) {
                        bFrameFound  = FrameStatus.FS_DATA_NO_READY;
                    }else {
                        mBufRecved.peek( frame, 0, pkg_length );
                        // The check byte is the XOR of all bytes before it, header and length
                        // included.
                        byte xor = getXor(frame, 0, pkg_length-1);
                        if( xor != frame[pkg_length-1] ){
                            bFrameFound  = FrameStatus.FS_DATA_ERROR;
                        }else {
                            bFrameFound = FrameStatus.FS_DATA_OK;
                            // Consumed only after the checksum passes, so a bad frame never loses
                            // the bytes after its header.
                            mBufRecved.read(frame, 0, pkg_length);
                            procAsyncReportData(apisModule, frame,pkg_length );
                        }
                    }
                }
            }
            // The rest of the frame has not arrived; the bytes stay buffered for the next
            // appendRaw.
            if( bFrameFound == FrameStatus.FS_DATA_NO_READY ){
                return;
            }
            if( bFrameFound == FrameStatus.FS_DATA_ERROR ){
                // After a data frame, good or bad, the same pass goes on to test for a command
                // frame at the new read position, when 9 bytes are left to test.
                mBufRecved.incReadPos( UFC_DATA_HDR.length );
            }
            if( mBufRecved.getLenAvailable() < MIN_LEN_UFC_RES ){
                return;
            }
            bFrameFound = FrameStatus.FS_NOTHING;
            mBufRecved.peek( frame, 0, MIN_LEN_UFC_RES);
            if( (frame[0] == UFR_HEADER[0]) && NLApisModule.arrayCompare( frame, 0, UFR_HEADER, 0, UFR_HEADER.length) ) {
                // Peeks everything buffered, up to 2048 bytes, because a text frame's length is
                // only known once its tail is found.
                int pkg_length = mBufRecved.getLenAvailable();
                if (pkg_length > MAX_LEN_UFC_REQ) {
                    pkg_length = MAX_LEN_UFC_REQ;
                }
                mBufRecved.peek( frame, 0, pkg_length );
                // The search stops one short of the end so the 0x03 after ';' lies inside the
                // peeked bytes.
                for( int i=UFR_HEADER.length; i<pkg_length-1; i++ ){
                    if( NLApisModule.arrayCompare( frame, i, UFR_TAIL, 0, UFR_TAIL.length)){
                        bFrameFound = FrameStatus.FS_CMD_OK;
                        // Consumes the header through 0x03 (i+2 bytes); the parse gets offsets 6
                        // to i, where i is the ';'.
                        mBufRecved.read(frame, 0, i+2);
                        parseOneCmdItem(apisModule, frame, UFR_HEADER.length, i );
                        break;
                    }
                }
                if( bFrameFound != FrameStatus.FS_CMD_OK ) {
                    // No tail within a full 2048-byte window means the header is dropped; with
                    // fewer bytes buffered, the frame may still be arriving.
                    if( pkg_length == MAX_LEN_UFC_REQ ) {
                        bFrameFound = FrameStatus.FS_CMD_ERROR;
                    }else{
                        bFrameFound = FrameStatus.FS_CMD_NO_READY;

                    }
                }
            }

            if( bFrameFound == FrameStatus.FS_NOTHING ){
                // Neither header is at the head, so one byte is dropped and the tests are retried,
                // which resynchronizes after noise.
                mBufRecved.incReadPos(1);
            }else if( bFrameFound == FrameStatus.FS_CMD_NO_READY ){
                return;
            }else if( bFrameFound == FrameStatus.FS_CMD_ERROR ) {
                // Skips the 6 header bytes so the search resumes past the failed header.
                mBufRecved.incReadPos( UFR_HEADER.length );
            }
        }
    }
    /**
     * Splits the text between the storage byte and the tail into ';'-separated items, each a
     * 3-letter tag followed by ','-separated sub-commands, and queues one UfcCmdItem per
     * sub-command.
     */
    private void parseOneCmdItem( NLApisModule apisModule, byte[] frame, int start, int end) {

        if ( end < start) {
            return;
        }
        if (frame == null) {
            return;
        }
        if (frame.length < end) {
            return;
        }
        LogSdk.w( TAG, "UFC-frame. ["+new String(frame,start,end-start, StandardCharsets.UTF_8 )+"]");
        // storage gets the byte's decimal text, e.g. 0x23 gives "35", not the character.
        String storage = String.valueOf(frame[start]);
        // Runs from just past the storage byte through the ';' at end, so the text ends in ';' and
        // split leaves no empty last item.
        String szVal = new String( frame, start+1, end-start, StandardCharsets.UTF_8 );

        // Fewer than 7 characters cannot hold a 3-letter tag plus one 4-character sub-command.
        if( szVal.length() <= 6 ){
            LogSdk.e( TAG, "invalid UFC-frame. [" + szVal + "]");
            return;
        }

        String[] items = szVal.split(";");
        for(int i=0; i<items.length; i++){

            if( items[i]==null || items[i].length() < 7 ){
                LogSdk.e( TAG, "invalid UFC-Items. [" + items[i] + "]");
                continue;
            }

            // E.g. the item "URFIST1" followed by an ACK gives cmd_tag "URF" and one sub-command,
            // "IST1" plus the ACK character.
            String cmd_tag = items[i].substring(0,3);
            String [] cmds = (items[i].substring(3)).split(",");

            for(int j=0; j<cmds.length; j++) {

                // A sub-command needs a 3-letter sub-tag plus at least one more character.
                if( cmds[j]==null || cmds[j].length() < 4 ){
                    LogSdk.e( TAG, "invalid UFC-Items-cmds. [" + cmds[j] + "]");
                    continue;
                }

                UfcCmdItem item = new UfcCmdItem();
                item.storage = storage;
                // The first sub-command of an item is marked ';' and later ones ','.
                item.sep_char = (j == 0) ? ";" : ",";
                item.cmd_tag = cmd_tag;
                item.sub_tag = cmds[j].substring( 0, 3 );

                item.ack = cmds[j].substring( cmds[j].length()-1 );
                int iAck = 0;
                // The last character counts as an ack only if it is 0x06, 0x15 or 0x05; otherwise
                // it stays in the value and ack becomes empty.
                byte bAck = item.ack.getBytes()[0];
                if( (bAck != NLUNIFORM_RES_ACK) && (bAck != NLUNIFORM_RES_NAK) && (bAck != NLUNIFORM_RES_ENQ) ){
                    iAck = 0;
                    item.ack = "";
                }else{
                    iAck = 1;
                }

                // E.g. "IST1" plus ACK: iAck 1, val_len 5-3-1 = 1, value "1"; a bare "IST1" also
                // gives val_len 4-3-0 = 1 and value "1".
                item.val_len = cmds[j].length()-3-iAck;
                item.value = cmds[j].substring( 3, cmds[j].length()-iAck );

                // Items for which isBleReport returns true are neither dispatched nor queued here.
                if( ! apisModule.isBleReport(item) ){

                    // An acknowledged IST value starting "1" posts DOURM_INV_START with no payload.
                    // One starting "0" posts DOURM_INV_STOP with reason 0, the same event the 0xEE
                    // data TLV posts.
                    if( item.cmd_tag.equals("URF") && item.sub_tag.equals("IST") && (bAck == NLUNIFORM_RES_ACK) ){

                        if( item.value.startsWith("1") ){
                            apisModule.onAsyncObject( NLArgUrmDefines.DOURM_INV_START, null );
                        }else if( item.value.startsWith("0") ){
                            Short reason = 0;
                            apisModule.onAsyncObject( NLArgUrmDefines.DOURM_INV_STOP, reason );
                        }
                    }else if( item.cmd_tag.equals("URF") && (item.sub_tag.equals("GIA") || item.sub_tag.equals("GIB")) ) {
                        // GIA maps to input index 0 and GIB to 1; the level is 1 only when the
                        // value starts with "1", and no ack is required.
                        NLUrmExtGpiEventT gpi = new NLUrmExtGpiEventT();
                        gpi.gpi_idx = (byte)(item.sub_tag.equals("GIA") ? 0 : 1);
                        gpi.gpi_lvl = (byte)( item.value.startsWith("1") ? 1 : 0 );
                        apisModule.onAsyncObject( NLArgUrmDefines.DOURM_GPI, gpi );
                    }
                    // Queued even when an event was posted above, so waitForResponse can still
                    // match it.
                    cmdList.add(item);
                }
            }

        }
    }

    /**
     * Returns null when the list is empty, else removes and returns the oldest item.
     */
    public UfcCmdItem  getUfcResponse(){
        synchronized (cmdList) {
            if( cmdList.isEmpty() ){
                return null;
            }else{
                return cmdList.remove(0);
            }
        }
    }

    /**
     * Returns null when empty, else removes and returns the oldest entry; unlike cmdList, this
     * list takes no lock.
     */
    public byte[] getUfcAsyncData(){
        if( dataList.isEmpty() ){
            return null;
        }else{
            return dataList.remove(0);
        }
    }

    // sample: {AA 55 BB CC 00 0E 10 00 00 12 34 56 78 09 08 0A 01 08 10 00 00}:
    // sample: {AA 55 BB CC 00 1A 10 00 00 12 34 56 78 09 08 0A 01 08 10 00 00 0C 00 00 02 60 0D 01 02 0E 01 00}:
    private void procAsyncReportData(NLApisModule apisModule, byte[] frame, int pkgLength ){
        // Walks the payload TLVs and posts events: tag, summary, stop, SWR and log.
        int idx = UFC_DATA_HDR.length;
        // The payload length must equal the frame size minus 7 (4 header bytes, 2 length bytes, 1
        // check byte).
        int len = NLApisModule.bytes2ShortBE( frame, idx);
        if( len != (pkgLength - (UFC_DATA_HDR.length+2+1)) ){
            LogSdk.e( TAG, "invalid UFC-AsyncData. len="+len+" pkgLength="+pkgLength);
            return;
        }

        NLInvTagT tagInfo = new NLInvTagT();
        NLUfcSummaryT summary = new NLUfcSummaryT();

        // Skips the 2 length bytes and the first payload byte, so TLVs start at offset 7.
        idx += 3;
        // tlvEnd is the index of the XOR byte, so that byte is never read as TLV data.
        int tlvEnd = len+UFC_DATA_HDR.length+2;

        while( idx < tlvEnd ){
            // Each TLV is a type byte, a length byte l, then l value bytes.
            byte t = frame[ idx ];
            idx ++;
            byte l = frame[ idx ];
            idx ++;
            int v = idx;
            idx += l;
            // l is a signed byte, so lengths of 128 or more read as negative and end the walk, as
            // does a value running past tlvEnd. After this break, tag data and summary gathered so
            // far are still posted below.
            if( l < 0 || idx > tlvEnd ){
                LogSdk.e( TAG, "invalid UFC-AsyncData TLV. t="+t+" l="+l);
                break;
            }

            switch(t){
                // This only leaves the switch; the walk goes on to tlvEnd.
                case 0: // NLUNIFORM_DATA_TLV_END
                    break;

                case (byte)0xEE: // inventory stop with reason
                    // The reason is the first 2 value bytes, big-endian.
                    Short reason = NLApisModule.bytes2ShortBE(frame, v);
                    apisModule.onAsyncObject( NLArgUrmDefines.DOURM_INV_STOP, reason );
                    break;

                case 4: // EPC
                    // An EPC longer than the target array is skipped, leaving mReadCnt unchanged.
                    if( l > tagInfo.mEpcInfo.epc.length ){
                        break;
                    }
                    // Setting the count to 1 is what makes a frame with an EPC post DOURM_TAGINFO;
                    // a later count TLV overrides it.
                    tagInfo.mReadCnt = 1;
                    tagInfo.mEpcInfo.epcLength = l;
                    System.arraycopy( frame, v, tagInfo.mEpcInfo.epc,0, l );
                    break;

                case 5: // NLUNIFORM_DATA_TLV_TID
                    if( l > tagInfo.mTidInfo.tid.length ){
                        break;
                    }
                    tagInfo.mTidValid = true;
                    tagInfo.mTidInfo.tidLength = l;
                    System.arraycopy(frame, v, tagInfo.mTidInfo.tid, 0, l);
                    break;

                case 6: // NLUNIFORM_DATA_TLV_XPC
                    tagInfo.mXpcValid = true;
                    tagInfo.mXpcInfo.xpcW1 = NLApisModule.bytes2ShortBE(frame,v);
                    tagInfo.mXpcInfo.xpcW2 = NLApisModule.bytes2ShortBE(frame,v+2);
                    break;

                case 7: // NLUNIFORM_DATA_TLV_CRC
                    tagInfo.mCrcValid = true;
                    tagInfo.mCrcInfo.storedCrc = NLApisModule.bytes2ShortBE(frame, v);
                    break;
                case 8: // NLUNIFORM_DATA_TLV_PC:
                    tagInfo.mEpcInfo.pc[0] = frame[v];
                    tagInfo.mEpcInfo.pc[1] = frame[v+1];
                    break;

                case 9: // NLUNIFORM_DATA_TLV_RSSI:
                    tagInfo.mEpcInfo.rssi = frame[v];
                    break;

                case 10: // NLUNIFORM_DATA_TLV_ANT:
                    tagInfo.mEpcInfo.antenna = frame[v];
                    break;

                case 11: // NLUNIFORM_DATA_TLV_FREQ:
                    byte [] bFreq=new byte[4];
                    bFreq[0] = 0;
                    // Three big-endian bytes are zero-extended to an int, e.g. 0D 3A 20 gives
                    // 866848.
                    bFreq[1] = frame[v]; bFreq[2] = frame[v+1]; bFreq[3] = frame[v+2];
                    tagInfo.mEpcInfo.freq = NLApisModule.bytes4IntBE(bFreq, 0);
                    break;

                case 12: // NLUNIFORM_DATA_TLV_TIME:
                    tagInfo.mEpcInfo.timestamp = NLApisModule.bytes4IntBE(frame, v);
                    break;

                case 13: // RF phase begin/end
                    tagInfo.mEpcInfo.rfPhaseBegin = frame[v];
                    tagInfo.mEpcInfo.rfPhaseEnd = frame[v+1];
                    break;

                case 14: // read count
                    // The byte is signed, so a count of 0, or 128 and up, leaves mReadCnt at or
                    // below 0 and the tag is not posted.
                    tagInfo.mReadCnt = frame[v];
                    break;

                case 16: // NLUNIFORM_DATA_TLV_TEMP:
                    // Temperature is only posted with the summary, which needs a positive span
                    // from type 29.
                    summary.temperature = NLApisModule.bytes2ShortBE(frame, v);
                    break;
                case 17: // NLUNIFORM_DATA_TLV_FREQS:
                    break;
                case 18: // NLUNIFORM_DATA_TLV_PHYSP:
                    break;
                case 19: // NLUNIFORM_DATA_TLV_ENV:
                    break;
                case 20:
                    break;
                case 21: // NLUNIFORM_DATA_TLV_AUTONOMOUS,
                    break;
                case 22: // NLUNIFORM_DATA_TLV_AISPEC_RESULT,
                    break;
                case 23: // NLUNIFORM_DATA_TLV_PROT_PARAM,
                    break;
                case 24:
                    break;
                case 25:
                    break;
                case 26:
                    break;
                case 27:
                    break;
                case 28:
                    break;
                case -1:
                    break;

                case 29: // NLUNIFORM_SUM_TLV_TIME:
                    summary.invSpanMs = NLApisModule.bytes4IntBE(frame, v);
                    break;
                case 30:
                    break;
                case 31:
                    break;
                case 32: // NLUNIFORM_DATA_TLV_TARGET:
                    tagInfo.mEpcInfo.target = frame[v];
                    break;
                case 33: // NLUNIFORM_DATA_TLV_Q:
                    tagInfo.mEpcInfo.q = frame[v];
                    break;
                case 34: // NLUNIFORM_DATA_TLV_SWR:
                    // Value layout: 4-byte frequency, 2-byte power, 8 unread bytes, the 2-byte ADC
                    // reading at v+14, and the antenna at v+16.
                    NLVswrResultT swr = new NLVswrResultT();
                    swr.frequencyKhz = NLApisModule.bytes4IntBE(frame, v);
                    swr.txPowerCdbm = NLApisModule.bytes2ShortBE(frame, v+4);
                    swr.antenna = frame[v + 4 + 2 + 8 + 2];
                    short adc = NLApisModule.bytes2ShortBE(frame, v + 4 + 2 + 8);

                    // With frequency 0 the SWR conversion is skipped, but the result is still
                    // posted.
                    if( swr.frequencyKhz !=0 ) {
                        swr.swr = UrmSWRConvert.nl_urm_trans_swr_urmxxx( adc, swr.txPowerCdbm );
                    }
                    apisModule.onAsyncObject(NLArgUrmDefines.DOURM_VSWR, swr);
                    break;

                case 35: // NLUNIFORM_DATA_TLV_MYLOG,
                    byte log_lvl = frame[ v ];
                    // Log value: a level byte, a 2-byte little-endian text length, then the text;
                    // a length beyond l-3 drops the log.
                    short log_len = NLApisModule.bytes2ShortLE(frame, v + 1);
                    if( log_len < 0 || log_len + 3 > l ){
                        break;
                    }
                    String log = new String( frame, v + 3, log_len);
                    String lvl = "Debug";
                    if( log_lvl == NLArgUrmDefines.DEBUG_LEVEL_INFO ){
                        lvl = "[Info]";
                    }else if( log_lvl == NLArgUrmDefines.DEBUG_LEVEL_DEBUG ){
                        lvl = "[Debug]";
                    }else if( log_lvl == NLArgUrmDefines.DEBUG_LEVEL_WARN ){
                        lvl = "[Warn]";
                    }else if( log_lvl == NLArgUrmDefines.DEBUG_LEVEL_ERROR ){
                        lvl = "[Error]";
                    }else if( log_lvl == NLArgUrmDefines.DEBUG_LEVEL_FATAL ) {
                        lvl = "[Fatal]";
                    }
                    // E.g. level INFO, payload length 20 and text "boot" give "[Info]@20[boot]".
                    // len is the frame's payload length, not the log's, and an unknown level keeps
                    // the unbracketed "Debug".
                    log = lvl + "@"+ String.valueOf(len)+"[" + log + "]";
                    apisModule.onAsyncObject( NLArgUrmDefines.DOURM_LOG, log );
                    break;

                default:

                    // transparent reply TLVs 0xF0..0xF9
                    if( (t >= (byte)0xF0 ) && (t <= (byte)0xF9) ){
                        // All of 0xF0..0xF9 are negative as bytes, so the signed comparison holds;
                        // e.g. 0xF2 gives reply count 3 and index 2. The count is raised before
                        // the bounds check, so a reply whose data is dropped is still counted.
                        byte cnt_reply = (byte)( t - (byte)0xF0 + 1 );
                        if( cnt_reply > tagInfo.mCntReply ) {
                            tagInfo.mCntReply = cnt_reply;
                        }

                        byte idx_replay = (byte)( t - (byte)0xF0 )        ;
                        if( idx_replay >= tagInfo.mTransReply.length
                                || l > tagInfo.mTransReply[idx_replay].data.length ){
                            break;
                        }
                        tagInfo.mTransReply[idx_replay].orderEnabled = -1;
                        tagInfo.mTransReply[idx_replay].len = l;
                        System.arraycopy( frame, v, tagInfo.mTransReply[idx_replay].data,0, l );
                    }
                    break;
            }
        }

        // Checked once all TLVs are read, so each frame posts its tag and summary at most once.
        if( tagInfo.mReadCnt > 0){
            apisModule.onAsyncObject( NLArgUrmDefines.DOURM_TAGINFO, tagInfo );
        }
        // Only a type 29 TLV with a positive span posts the summary.
        if( summary.invSpanMs > 0){
            apisModule.onAsyncObject( NLArgUrmDefines.DOURM_INV_SUMMARY, summary );
        }
    }


    /**
     * Builds header, storage byte, command and tail; e.g. "URFIST1" becomes 7E 01 30 30 30 30 23,
     * then the command bytes, then ';' 0x03.
     */
    public  byte[] genUFCRequest( String cmd ){

        byte[] baCmd = new byte[MAX_LEN_UFC_REQ];
        int idx = 0;
        System.arraycopy( UFC_HEADER, 0,baCmd,idx,UFC_HEADER.length );
        idx += UFC_HEADER.length;

        byte[] byteCmd = cmd.getBytes();
        // A command that already starts with 0x40 or 0x23 keeps its own storage byte; an empty
        // command throws on byteCmd[0].
        if( (NLUNIFORM_STORE_SAVE != byteCmd[0]) && (NLUNIFORM_STORE_TEMP != byteCmd[0])){
            baCmd[idx++] = NLUNIFORM_STORE_TEMP; // default
        }
        System.arraycopy( byteCmd, 0,baCmd,idx,byteCmd.length );
        idx += byteCmd.length;

        // A trailing ';' in cmd is reused, so the tail is never doubled.
        if( byteCmd[byteCmd.length-1] == UFR_TAIL[0] ){
            baCmd[idx++] = UFR_TAIL[1];
        }else {
            baCmd[idx++] = UFR_TAIL[0];
            baCmd[idx++] = UFR_TAIL[1];
        }
        return Arrays.copyOfRange(baCmd, 0, idx);
    }

    /**
     * Polls cmdList until an item matching the command's tag and sub-tag arrives, or until timeout
     * passes in PubUtils tick units; returns null on timeout.
     */
    public UfcCmdItem waitForResponse(String cmd, int timeout ){

        // Skips a leading storage byte, so "#URFIST1" and "URFIST1" both give tag "URF" and
        // sub-tag "IST"; cmd needs at least 6 characters after it.
        int oft = 1;
        byte[] byteCmd = cmd.getBytes();
        if( (NLUNIFORM_STORE_SAVE != byteCmd[0]) && (NLUNIFORM_STORE_TEMP != byteCmd[0])){
            oft = 0;
        }

        String tag =  cmd.substring( oft,     oft+3 );
        String sub_tag = cmd.substring( oft+3, oft+3+3 );
        long startTick = PubUtils.getSysTick();
        do {
            // A response that does not match is taken off the queue and dropped.
            UfcCmdItem res = getUfcResponse();
            if( res != null ){
                if( res.cmd_tag.equals(tag) && res.sub_tag.equals(sub_tag) ){
                    return res ;
                }
            }else{
                // Sleeps only when the queue is empty, so queued items drain without delay.
                PubUtils.delayTicks( 10 );
            }
        }while( PubUtils.getSpanTicks(startTick) < timeout  );
        return null;
    }
}
