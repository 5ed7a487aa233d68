/*
 * Changes the ShareSDK authorization page by hiding the second child of its title layout.
 */
package com.lanvador.ticket.adapter;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAuthPageAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		// 隐藏分享标题信息
		getTitleLayout().getChildAt(1).setVisibility(View.GONE);
	}
}
