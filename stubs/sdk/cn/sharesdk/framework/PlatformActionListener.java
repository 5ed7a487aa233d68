// Stand-in for ShareSDK's platform callback (cn.sharesdk.framework.PlatformActionListener).
package cn.sharesdk.framework;

import java.util.HashMap;

/** Hears how a platform action (here only authorizing) ended; called on the main thread. */
public interface PlatformActionListener {

	/** @param res the platform user's profile: "nickname", "icon" */
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
