package com.lanvador.ticket.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;

/**
 * Shows the searched route, from the "start_city" extra to the "end_city" extra, on the map;
 * the back button closes the page.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_back;
	private MapView mv_map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		initViews();
		initEvents();
		// Runs after initViews because it draws on mv_map.
		showRoute();
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_map_back);
		mv_map = (MapView) findViewById(R.id.mv_map);
	}

	@Override
	protected void initEvents() {
		tv_back.setOnClickListener(this);
	}

	/** The route as one line, then a marker label for each end. */
	private void showRoute() {
		String start = getIntent().getStringExtra("start_city");
		String end = getIntent().getStringExtra("end_city");
		// A missing extra is shown as the text "null", because this is string concatenation.
		mv_map.addLabel(start + " → " + end);
		mv_map.addLabel("起点：" + start);
		mv_map.addLabel("终点：" + end);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_map_back:
			finish();
			break;

		default:
			break;
		}
	}
}
