// Stand-in for Baidu LocSDK's location options (com.baidu.location.LocationClientOption).
package com.baidu.location;

/** What a LocationClient is asked for. By default: coordinates only, no address. */
public class LocationClientOption {

	private boolean needAddress;

	/** Whether the fix should name its city. */
	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}
}
