// Stand-in for the Baidu Map SDK's initialiser (com.baidu.mapapi.SDKInitializer). There is no
// map engine or key to set up here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	/** Keeps the application context; nothing else to initialise. */
	public static void initialize(Context appContext) {
		context = appContext;
	}
}
