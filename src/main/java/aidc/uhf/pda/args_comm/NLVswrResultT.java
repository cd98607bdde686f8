/*
 * Decodes a packed little-endian SWR record: frequency at offset 0 (4 bytes), power at 4 (2
 * bytes), antenna at 6 (1 byte) and scaled SWR at 7 (4 bytes), so the buffer needs at least 11
 * bytes.
 */
package aidc.uhf.pda.args_comm;

/**@brief SWR test result.
 */
public class NLVswrResultT {
    public int frequencyKhz;			/**< Frequency in KHz.	*/
    public short txPowerCdbm;           /**< RF output power. */
    public byte antenna;			    /**< Antenna index.		*/

    public float swr;				    /**< SWR value.			*/

    public NLVswrResultT(){

    }

    public static NLVswrResultT parser(byte[] rawData)
    {
        NLVswrResultT ret = new NLVswrResultT();
        {
            int ofs = 0;
            ret.frequencyKhz = NLApisModule.bytes4IntLE(rawData, ofs);
            ofs += Integer.BYTES;

            ret.txPowerCdbm = NLApisModule.bytes2ShortLE(rawData, ofs);
            ofs += Short.BYTES;

            ret.antenna = rawData[ofs];
            ofs++;

            // No padding follows the one-byte antenna, so this field starts at offset 7; a raw
            // value of 153 gives swr 1.53.
            int swr_expand_ret = NLApisModule.bytes4IntLE(rawData, ofs);
            ofs += Integer.BYTES;

            /* transmitted as SWR * 100 */
            ret.swr = (float)(swr_expand_ret / 100.0d);
        }


        return ret;
    }
}
