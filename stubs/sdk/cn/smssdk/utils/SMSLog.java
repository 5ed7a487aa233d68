// Stand-in for Mob SMSSDK's logger (cn.smssdk.utils.SMSLog).
package cn.smssdk.utils;

import android.util.Log;

/** Writes the SMS SDK's warnings to the Android log. */
public class SMSLog {

	private static SMSLog instance;

	public static synchronized SMSLog getInstance() {
		if (instance == null) {
			instance = new SMSLog();
		}
		return instance;
	}

	public int w(Throwable t) {
		return Log.w("SMSSDK", t);
	}
}
