/*
 * Shows the passenger info layout with empty setup methods; onBackPressed is overridden with an
 * empty body, so the back key does not close this screen.
 */
package com.lanvador.ticket.activity;

import android.os.Bundle;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

public class PassengerInforActivity extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passenger_info);
		initPopupWindow();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {
		
	}
	
	private void initPopupWindow() {
		
	}

	@Override
	public void onBackPressed() {
		
	}
}
