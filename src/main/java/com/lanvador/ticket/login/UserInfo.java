/*
 * A plain holder of four strings with getters and setters; every field starts null, and the
 * setters accept any value, null included, without checks.
 */
package com.lanvador.ticket.login;

/**
 * The user info filled in at registration, or taken from a third-party account.
 */
public class UserInfo {

	private String userName;
	private String userIcon;
	/**
	 * Free text as given; no set of allowed values is enforced here.
	 */
	private String userGender;
	private String userNote;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUserGender() {
		return userGender;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public String getUserNote() {
		return userNote;
	}

	public void setUserNote(String userNote) {
		this.userNote = userNote;
	}
}
