package aidc.uhf.pda.args_comm.pub_utils;

import java.util.Timer;
import java.util.TimerTask;

public class PubUtils {

	static public long getSysTick() {
		long tick = System.currentTimeMillis();
		return tick;
	}

	/**
	 * Milliseconds elapsed since a value returned by getSysTick().
	 */
	static public long getSpanTicks(long uStartTick) {
		return getSysTick()-uStartTick;
	}

	static public void delayTicks(long uTicks) {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				super.cancel();
			}
		};
		timer.schedule(task, uTicks);
	}
	
	/**
	 * Starts taskset without waiting for it. A failure to start is only printed.
	 */
	static public void setProcessCpuAffinity(int pid, long cpu_mask) {
		try {
			String cmd = "taskset -pa " + cpu_mask + " " + pid;
			Runtime.getRuntime().exec(cmd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
