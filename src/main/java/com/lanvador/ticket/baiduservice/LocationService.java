package com.lanvador.ticket.baiduservice;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One Baidu LocationClient for a screen: listeners, the option it locates with, start and stop.
 * Made with the application context.
 */
public class LocationService {

	private final LocationClient client;

	public LocationService(Context appContext) {
		client = new LocationClient(appContext);
	}

	public void registerListener(BDLocationListener listener) {
		// Register before start so the first fix has a receiver.
		client.registerLocationListener(listener);
	}

	public void unregisterListener(BDLocationListener listener) {
		// Pass the same listener object that was registered.
		client.unRegisterLocationListener(listener);
	}

	/** Takes effect at the next start. */
	public void setLocationOption(LocationClientOption option) {
		client.setLocOption(option);
	}

	/** The screens need the city name, so the default option asks for the address. */
	public LocationClientOption getDefaultLocationClientOption() {
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		return option;
	}

	/** The option the client locates with now. */
	public LocationClientOption getOption() {
		return client.getLocOption();
	}

	public void start() {
		// Uses the option set most recently with setLocationOption.
		client.start();
	}

	/** Stops locating; a fix not yet delivered is dropped. Calling it again does nothing more. */
	public void stop() {
		client.stop();
	}
}
