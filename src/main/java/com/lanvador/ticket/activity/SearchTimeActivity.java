/*
 * Shows a single-choice filter for departure time and returns the choice to the caller. Five check
 * boxes act as one radio group: the first means any time, and the other four each stand for a
 * six-hour range of the day. Each click rewrites all five boxes and stores the matching text in
 * select_time. Confirm sends that text back with RESULT_OK, and cancel closes without a result.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;

import java.util.HashMap;

public class SearchTimeActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_cancel;
	private TextView tv_confirm;
	private CheckBox cb_1;
	private CheckBox cb_2;
	private CheckBox cb_3;
	private CheckBox cb_4;
	private CheckBox cb_5;
	/**
	 * Holds either "all" or one of the four range texts in HHMM-HHMM form, such as "0600-1200".
	 */
	private String select_time;
	private HashMap<String, Boolean> mMap = new HashMap<String, Boolean>();
	private String startCity;// 起点站
	private String endCity;// 终点站
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_time);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tv_cancel=(TextView) findViewById(R.id.tv_search_time_cancel);
		tv_confirm=(TextView) findViewById(R.id.tv_search_time_confirm);
		cb_1=(CheckBox) findViewById(R.id.cb_search_time1);
		cb_2=(CheckBox) findViewById(R.id.cb_search_time2);
		cb_3=(CheckBox) findViewById(R.id.cb_search_time3);
		cb_4=(CheckBox) findViewById(R.id.cb_search_time4);
		cb_5=(CheckBox) findViewById(R.id.cb_search_time5);
		mApplication=(BaseApplication) getApplication();
		startCity=getIntent().getStringExtra("start_city");
		endCity=getIntent().getStringExtra("end_city");
	}

	@Override
	protected void initEvents() {
		tv_cancel.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		cb_1.setOnClickListener(this);
		cb_2.setOnClickListener(this);
		cb_3.setOnClickListener(this);
		cb_4.setOnClickListener(this);
		cb_5.setOnClickListener(this);
		// The screen opens with "all" checked, so confirming without touching anything returns
		// "all".
		cb_1.setChecked(true);
		select_time="all";
		mMap.put("0000-0600", false);
		mMap.put("0600-1200", false);
		mMap.put("1200-1800", false);
		mMap.put("1800-2400", false);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_time_cancel:
			// Finishing without setResult gives the caller RESULT_CANCELED and no data.
			finish();
			break;
		case R.id.tv_search_time_confirm:
			Intent intent=new Intent();
			intent.putExtra("select_time", select_time);
			// Returns RESULT_OK, unlike the stop filter, which returns 1.
			setResult(RESULT_OK, intent);
			finish();
			break;
		// A CheckBox toggles itself before onClick runs, so clicking the box that is already
		// checked would uncheck it. Setting all five boxes explicitly keeps exactly one checked at
		// all times.
		case R.id.cb_search_time1:
			cb_1.setChecked(true);
			cb_2.setChecked(false);
			cb_3.setChecked(false);
			cb_4.setChecked(false);
			cb_5.setChecked(false);
			select_time="all";
			break;
		case R.id.cb_search_time2: //00:00-06:00
			cb_1.setChecked(false);
			cb_2.setChecked(true);
			cb_3.setChecked(false);
			cb_4.setChecked(false);
			cb_5.setChecked(false);
			select_time = "0000-0600";
			mMap.put("0000-0600", true);
			break;
		case R.id.cb_search_time3://06:00-12:00
			cb_1.setChecked(false);
			cb_2.setChecked(false);
			cb_3.setChecked(true);
			cb_4.setChecked(false);
			cb_5.setChecked(false);
			select_time = "0600-1200";
			mMap.put("0600-1200", true);
			break;
		case R.id.cb_search_time4://12:00-18:00
			cb_1.setChecked(false);
			cb_2.setChecked(false);
			cb_3.setChecked(false);
			cb_4.setChecked(true);
			cb_5.setChecked(false);
			select_time = "1200-1800";
			mMap.put("1200-1800", true);
			break;
		case R.id.cb_search_time5://18:00-24:00
			cb_1.setChecked(false);
			cb_2.setChecked(false);
			cb_3.setChecked(false);
			cb_4.setChecked(false);
			cb_5.setChecked(true);
			select_time = "1800-2400";
			mMap.put("1800-2400", true);
			break;
		}
	}

}
