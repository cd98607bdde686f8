package aidc.uhf.pda.args_comm;

/**
 * @brief 过滤器Mask格式.
 */
public class NLUfcFilterT{
	public boolean enable; // 使能
	public byte memoryBank;
	public int addrBits;// !< int Bits
	public byte lenBits;
	public byte data[]; // !< Select mask data
	public boolean bInverse;

	public NLUfcFilterT(){
		data = new byte[NLArgUrmDefines.MAX_SELECT_BYTES];
		enable	 		= false;
		memoryBank 		= NLArgUrmDefines.EPC;
		// Bit 32 of the EPC bank lies past the 16-bit CRC and 16-bit PC, so the 16-bit mask covers
		// data[0..1].
		addrBits 		= 0x20;
		lenBits			= 0x10; // 16 bits AS MASK
		data[0] 		= (byte)0xE2;
		data[1] 		= (byte)0x80;
		bInverse 		= false;	//none
	}
}
