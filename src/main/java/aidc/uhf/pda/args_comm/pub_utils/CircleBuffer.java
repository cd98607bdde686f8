package aidc.uhf.pda.args_comm.pub_utils;

/**
 * Ring buffer of bytes. readp is the next byte to read and writep the next slot to write. Both
 * stay in [0, data.length), and readp == writep means empty.
 */
public class CircleBuffer {

	public CircleBuffer(String name, int size) {
		this.name = name;
		data = new byte[size];
		readp = 0;
		writep = 0;
	}
	
	/**
	 * Bytes written but not yet read. For example, size 8, readp 6, writep 2 gives 8 - (6 - 2) =
	 * 4.
	 */
	public int getLenAvailable() {
		if (writep >= readp) {
			return writep- readp;
		} else {
			return data.length - (readp - writep);
		}
	}

	/**
	 * Free slots, equal to data.length minus getLenAvailable(). write() can fill one fewer than
	 * this.
	 */
	public int getLenUnused() {
		if (readp > writep) {
			return readp - writep;
		} else {
			return data.length - (writep - readp);
		}
	}
	
	public void reset() {
		readp = 0;
		writep = 0;
	}

	/**
	 * Wraps modulo the size but is not checked against getLenAvailable().
	 */
	public void incReadPos(int step) {
		readp += step;
		readp = readp % data.length;
	}
	
	public int write(byte[] raw, int offset, int length) {
		// one slot stays free so a full buffer is not mistaken for an empty one
		if (length >= getLenUnused()) {
			return 0;
		}
		int cnt_remain = data.length - writep;
		// Wrapped write: size 8, writep 6, length 3 copies 2 bytes to the end and 1 to the start,
		// leaving writep at 1.
		if (length > cnt_remain) { // not enough continue space
			System.arraycopy(raw, offset, data, writep, cnt_remain);
			System.arraycopy(raw, cnt_remain+offset, data, 0,
					length - cnt_remain);
			writep = length - cnt_remain;
		} else {
			System.arraycopy(raw, offset, data, writep, length);
			writep += length;
		}
		// writep += length can land exactly on the end.
		if (writep == data.length) {
			writep = 0;
		}
		return length;
	}

	public int peek(byte[] buffer, int offset, int count) {
		if ((buffer == null) || (buffer.length < offset+count)) {
			return -1;
		}
		// Never reads fewer bytes than asked for; returns 0 instead.
		if (count > getLenAvailable()) {
			return 0;
		}
		int cnt_remain = data.length - readp;
		if (count > cnt_remain) { // not enough continue space
			System.arraycopy(data, readp, buffer, offset, cnt_remain);
			System.arraycopy(data, 0, buffer, offset+cnt_remain,
					count - cnt_remain);
		} else {
			System.arraycopy(data, readp, buffer, offset, count);
		}
		return count;
	}

	public int read(byte[] buffer, int offset, int count) {
		int ret = peek(buffer, offset, count);
		if (ret > 0) {
			incReadPos(count);
		}
		return ret;
	}
	
	/**
	 * Reads up to max_cnt of the available bytes.
	 *
	 * @param max_cnt
	 *            maximum number of bytes to read
	 * @return bytes read, 0 if empty, -1 if the buffer is too small
	 */
	public int readValid(byte[] buffer, int offset, int max_cnt) {
		// The target must fit max_cnt bytes even when fewer are available.
		if ((buffer == null) || (buffer.length < offset + max_cnt)) {
			return -1;
		}
		int valid = getLenAvailable();
		if (valid == 0) {
			return 0;
		}
		if (valid > max_cnt) {
			valid = max_cnt;
		}

		int ret = peek(buffer, offset, valid);
		if (ret > 0) {
			incReadPos(valid);
		}
		return ret;
	}

	String name;
	byte[] data;
	int readp;
	int writep;
}
