// Stand-in for ShareSDK's third-party platform (cn.sharesdk.framework.Platform): authorizing
// opens the stand-in auth page, which completes with a local user id and a fresh token.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import java.util.HashMap;

/** One login platform (e.g. "QQ", "Wechat", "SinaWeibo"), got from ShareSDK.getPlatform. */
public class Platform {

	/** The action passed to the listener for an authorization. */
	public static final int ACTION_AUTHORIZING = 1;

	// The application context of the last getPlatform call; the auth page is started from it.
	Context context;
	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Opens the auth page; its answer goes to the listener. */
	public void authorize() {
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.putExtra("platform", name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Called by the auth page when the user authorized: fills the db, tells the listener. */
	public void completeAuthorize(String userId, String token, long expiresIn, String userName,
			String userIcon) {
		db.set(userId, token, expiresIn, userName, userIcon);
		if (listener != null) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("nickname", userName);
			res.put("icon", userIcon);
			listener.onComplete(this, ACTION_AUTHORIZING, res);
		}
	}

	/** Called by the auth page when the user backed out. */
	public void cancelAuthorize() {
		if (listener != null) {
			listener.onCancel(this, ACTION_AUTHORIZING);
		}
	}
}
