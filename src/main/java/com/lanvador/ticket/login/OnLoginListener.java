package com.lanvador.ticket.login;

import java.util.HashMap;

/**
 * Hooks that let the host app take over registration and login; returning false means the event
 * was not handled.
 */
public interface OnLoginListener {
	/**
	 * 如果处理了注册逻辑,请返回true,否则返回fasle
	 * @param info 注册时填写的用户信息
	 */
	public boolean onRegister(UserInfo info);
	/**
	 * 如果处理了登录逻辑,请返回true,否则返回fasle
	 * 在该方法中,请处理好"自动登录的逻辑"
	 * @param username 用户名(如果是第三方登录,则为第三方登录平台的userid)
	 * @param thirdPartyInfo 第三方登录的用户信息
	 */
	public boolean onLogin(String username, HashMap<String,Object> thirdPartyInfo);
}
