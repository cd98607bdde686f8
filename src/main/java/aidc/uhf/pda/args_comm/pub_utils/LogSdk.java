/*
 * Thin wrappers over android.util.Log that pass each debug, error, warning, info or verbose
 * message on only while the shared bLogEnable flag is set; otherwise the call does nothing.
 */
package aidc.uhf.pda.args_comm.pub_utils;

import android.util.Log;

public class LogSdk {

	/**
	 * Off by default, and any caller can change it at run time for all tags at once.
	 */
	static public boolean bLogEnable = false;

	static public void d(String TAG, String msg) {
		if (bLogEnable) {
			Log.d(TAG, msg);
		}
	}
	static public void d(String TAG, String msg, Throwable tr) {
		if (bLogEnable) {
			Log.d(TAG, msg, tr);
		}
	}
	static public void e(String TAG, String msg) {
		if (bLogEnable) {
			Log.e(TAG, msg);
		}
	}
	static public void e(String TAG, String msg, Throwable tr) {
		if (bLogEnable) {
			Log.e(TAG, msg, tr);
		}
	}
	static public void w(String TAG, String msg) {
		if (bLogEnable) {
			Log.w(TAG, msg);
		}
	}
	static public void i(String TAG, String msg) {
		if (bLogEnable) {
			Log.i(TAG, msg);
		}
	}
	static public void v(String TAG, String msg) {
		if (bLogEnable) {
			Log.v(TAG, msg);
		}
	}
}
