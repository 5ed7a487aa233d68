// Stand-in for Baidu LocSDK's listener interface (com.baidu.location.BDLocationListener).
package com.baidu.location;

/** Gets each fix of a started LocationClient, on the main thread. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
