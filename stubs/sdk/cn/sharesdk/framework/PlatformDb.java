// Stand-in for ShareSDK's per-platform account record (cn.sharesdk.framework.PlatformDb).
package cn.sharesdk.framework;

/** The account a platform was last authorized with; empty until then. */
public class PlatformDb {

	private String userId;
	private String token;
	private long expiresIn;
	private String userName;
	private String userIcon;

	void set(String userId, String token, long expiresIn, String userName, String userIcon) {
		this.userId = userId;
		this.token = token;
		this.expiresIn = expiresIn;
		this.userName = userName;
		this.userIcon = userIcon;
	}

	/** The user's id on the platform (stable for this device and platform). */
	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	/** Seconds the token is valid for. */
	public long getExpiresIn() {
		return expiresIn;
	}

	/** The user's nickname on the platform. */
	public String getUserName() {
		return userName;
	}

	/** Address of the user's picture; "" as this stand-in has none. */
	public String getUserIcon() {
		return userIcon;
	}
}
