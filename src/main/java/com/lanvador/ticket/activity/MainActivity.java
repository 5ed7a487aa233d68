package com.lanvador.ticket.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.lanvador.ticket.R;

/**
 * The launcher: hosts the three tab screens. Tab 1 is the order list, which the order
 * counters on the Mine tab switch to.
 */
public class MainActivity extends TabActivity {

	TabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mTabHost = getTabHost();
		addTab("shouye", "首页", ShouyeActivity.class);
		// Tabs are indexed in the order they are added. The Mine tab relies on the order list
		// being index 1.
		addTab("order", "订单", OrderQueryActivity.class);
		addTab("mine", "我的", MineActivity.class);
		mTabHost.setCurrentTab(0);
	}

	private void addTab(String tag, String label, Class<?> screen) {
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(label)
				.setContent(new Intent(this, screen)));
	}
}
