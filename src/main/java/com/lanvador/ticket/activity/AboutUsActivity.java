/*
 * Shows a static about page; the layout is set before the back text is looked up, and that view
 * must exist before it gets this activity as its click listener.
 */
package com.lanvador.ticket.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

/**
 * 关于我们: a page of text about the app.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_about_us_back);
	}

	@Override
	protected void initEvents() {
		tv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only tv_back is given this listener, so any click here closes the page.
		finish();
	}
}
