// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK), reduced to third-party
// login: no app key, no network, no sharing.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	// One Platform per name, so the auth page finds the instance the caller set its listener on.
	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	/** Nothing to set up: the stand-in needs no app key. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name (any name, e.g. "QQ", "Wechat", "SinaWeibo"). */
	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(name);
			platforms.put(name, platform);
		}
		platform.context = context.getApplicationContext();
		return platform;
	}
}
