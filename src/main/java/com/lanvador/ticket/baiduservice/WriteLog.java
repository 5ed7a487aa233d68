package com.lanvador.ticket.baiduservice;

/**
 * The location screens' debug log, set up once with init(). Fixes are logged through
 * android.util.Log by the screens themselves, so there is no file to open.
 */
public class WriteLog {

	private static WriteLog instance;

	/**
	 * synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized WriteLog getInstance() {
		if (instance == null) {
			instance = new WriteLog();
		}
		return instance;
	}

	/**
	 * Empty; calling it again has no effect.
	 */
	public void init() {
	}
}
