/*
 * Millisecond timing helpers based on wall-clock time, plus a CPU affinity setter.
 */
package aidc.uhf.pda.args_comm.pub_utils;

public class PubUtils {

	static public long getSysTick() {
		return System.currentTimeMillis();
	}

	static public long getSpanTicks(long uStartTick) {
		return getSysTick()-uStartTick;
	}

	/**
	 * Sleeps the calling thread for uTicks milliseconds.
	 */
	static public void delayTicks(long uTicks) {
		try {
			Thread.sleep(uTicks);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	static public void setProcessCpuAffinity(int pid, long cpu_mask) {
		try {
			// A mask of 3 with pid 1234 runs taskset -pa 3 1234 without waiting for it to finish.
			String cmd = "taskset -pa " + Long.toHexString(cpu_mask) + " " + pid;
			Runtime.getRuntime().exec(cmd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
