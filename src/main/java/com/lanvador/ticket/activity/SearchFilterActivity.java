/*
 * Lets the user pick one boarding stop and one alighting stop for a route and returns both names
 * to the caller. The stops come from the locally stored "city_stops" text when it holds data.
 * Otherwise a background task asks the server for the stops between the start and end cities
 * passed in the intent. Either path goes through setStops, which fills the application-wide start
 * and end lists, and then builds one adapter over each list. The two tabs swap which adapter the
 * list shows. Confirm reads each adapter's selection flags and returns the chosen names with
 * result code 1.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.StationAdapter;
import com.lanvador.ticket.entity.Stop;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.XListView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilterActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tv_cancel;
	private TextView tv_confirm;
	private TextView tv_start;
	private TextView tv_end;
	private XListView xListView;
	private StationAdapter mStartAdapter;
	private StationAdapter mEndAdapter;
	List<Map<String, Object>> list;
	private String startCity;// 起点站
	private String endCity;// 终点站
	/**
	 * Both selected names start as "" and are returned that way when no stop is checked in that
	 * list.
	 */
	private String select_start_stop="";// 上车站点
	private String select_end_stop="";// 下车站点
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_filter);
		initViews();
		initEvents();
		init();
	}

	@Override
	protected void initViews() {
		tv_cancel=(TextView) findViewById(R.id.tv_search_filter_cancel);
		tv_confirm=(TextView) findViewById(R.id.tv_search_filter_confirm);
		tv_start=(TextView) findViewById(R.id.tv_search_filter_start);
		tv_end=(TextView) findViewById(R.id.tv_search_filter_end);
		xListView=(XListView) findViewById(R.id.xListView_search_filter);
		// Both pull gestures are off and single-choice mode lets only one row per list be checked.
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		xListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mApplication=(BaseApplication) getApplication();
		// The start tab is highlighted first because init puts the start adapter on the list.
		tv_start.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_background_white));// 设置起始站点被选中
		// The cities are only used when the stops must be fetched from the server.
		startCity=getIntent().getStringExtra("start_city");
		endCity=getIntent().getStringExtra("end_city");
	}

	@Override
	protected void initEvents() {
		tv_cancel.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		tv_start.setOnClickListener(this);
		tv_end.setOnClickListener(this);
	}

	private void init() {// 加载上下车站点，本地没有时从服务器获取
		// The stored text goes straight to setStops, so it must be an object holding startStops
		// and endStops arrays. A stored "[]" counts as no data and triggers a fetch.
		String stops = FileUtils.getFromFile(this,"city_stops");
		boolean state = !StringUtil.isEmpty(stops) && !stops.equals("[]");// 判读该条路线是否有上下车点
		if (state) {//本地存有数据
			setStops(stops);// 设置上下车点
			// Both adapters wrap the application-wide stop lists, so they reflect whatever
			// setStops last wrote there.
			mStartAdapter = new StationAdapter(mApplication, this, mApplication.startStops);// 上车站点Adapter
			mEndAdapter = new StationAdapter(mApplication, this, mApplication.endStops);// 下车站点Adapter
			xListView.setAdapter(mStartAdapter);
		} else {// 本地数据为空
			// On this path both adapters stay null until the task succeeds. Until then, a tab
			// click sets a null adapter and confirm returns empty names.
			putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
				private String resultString = null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The request is held back by a fixed two seconds before it is sent.
						Thread.sleep(2000);
						resultString = HttpClientUtil.queryShop(startCity, endCity);// 获得上下车点
						boolean state = StringUtil.isEmpty(resultString);
						if (!state) {
							// Success is a plain text match on the raw body, not a parse, so the
							// body must contain "code":0 written exactly that way.
							state = resultString.contains("\"code\":0");
							if (state) {
								return true;
							} else {
								return false;
							}
						} else
							return false;
					} catch (ClientProtocolException e) {
						// A network or interrupt error falls through to return false with
						// resultString possibly still null, and onPostExecute reports that as a
						// server error.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return false;

				}

				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (result) {
						JSONObject jsonObject;
						try {
							// The "data" value has the same shape as the stored file. setStops
							// catches its own JSON errors, so this catch only covers an unreadable
							// body or a missing "data" key.
							jsonObject = new JSONObject(resultString);
							String data = jsonObject.getString("data");// 获得结构化数据
							setStops(data);// 设置上下车点
							mStartAdapter = new StationAdapter(mApplication, SearchFilterActivity.this, mApplication.startStops);// 上车站点Adapter
							mEndAdapter = new StationAdapter(mApplication, SearchFilterActivity.this, mApplication.endStops);// 下车站点Adapter
							xListView.setAdapter(mStartAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast("该班次无上下车点");
						}
					} else {
						// An empty body gets the generic error toast. Any other failed body, such
						// as one with a non-zero code, shows the message JsonUtil.resolveMsg
						// extracts from it.
						if (StringUtil.isEmpty(resultString)) {
							showLongToast("服务器错误，请重试");
						} else {

							String msg = JsonUtil.resolveMsg(resultString);
							showLongToast(msg);
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Parses the stop object into the application's start and end lists. If either array is empty,
	 * or the object cannot be read, both lists are left empty and a toast is shown.
	 */
	private void setStops(String data) {
		JSONObject dataObject;
		// The lists are shared with earlier routes, so they are cleared before this route's stops.
		mApplication.startStops.clear();
		mApplication.endStops.clear();
		try {
			// Each call clears both lists first, so a failure at any point leaves this route's
			// stops empty or only partly filled, never mixed with an earlier route.
			dataObject = new JSONObject(data);
			String startStops = dataObject.getString("startStops");
			String endStops = dataObject.getString("endStops");
			startStops = startStops.trim();
			endStops = endStops.trim();
			JSONArray startStopArray = new JSONArray(startStops);// 上车点
			JSONArray endStopArray = new JSONArray(endStops);// 下车点
			// For example, 3 start stops and 0 end stops leaves both lists empty, so neither tab
			// shows any stops.
			if(startStopArray.length()==0||endStopArray.length()==0){
				showLongToast("该班次无上下车点");
				return;
			}
			// A JSON error inside the loops below can leave the lists partly filled.
			for (int i = 0; i < startStopArray.length(); i++) {
				// Each element must be an object with stopName and longName. A string element
				// makes the cast throw ClassCastException, which the JSON catch does not handle.
				JSONObject jsonObject = (JSONObject) startStopArray.get(i);
				String stopName = jsonObject.getString("stopName");
				String longName = jsonObject.getString("longName");
				stopName = stopName.trim();
				longName = longName.trim();
				Stop stop = new Stop(stopName, longName);
				mApplication.startStops.add(stop);// 上车点

			}
			for (int i = 0; i < endStopArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) endStopArray.get(i);
				String stopName = jsonObject.getString("stopName");
				String longName = jsonObject.getString("longName");
				stopName = stopName.trim();
				longName = longName.trim();
				Stop stop = new Stop(stopName, longName);
				mApplication.endStops.add(stop);// 下车点
			}

		} catch (JSONException e) {
			showShortToast("该班次无上下车点");
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_filter_cancel:
			finish();
			break;
		case R.id.tv_search_filter_confirm:
			// The selection is collected before the result intent is built, so the extras hold the
			// names checked at the moment confirm is pressed.
			getselectStops();// 获得选中站点
			Intent intent =new Intent();
			intent.putExtra("select_start_stop", select_start_stop);
			intent.putExtra("select_end_stop", select_end_stop);
			// The caller has to test for code 1, not RESULT_OK.
			setResult(1,intent);
			this.finish();
			break;
		case R.id.tv_search_filter_start:// 选中上车站点
			tv_start.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_background_white));
			tv_end.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_background_gray));
			// The same adapter objects are reused, so each one keeps its own selection flags when
			// the user switches between tabs.
			xListView.setAdapter(mStartAdapter);
			break;
		case R.id.tv_search_filter_end:// 选中下车站点 
			tv_end.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_background_white));
			tv_start.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_background_gray));
			xListView.setAdapter(mEndAdapter);
			break;
		}
	}
	/**
	 * states is keyed by row index as a string. The loop keeps the last index flagged true: with
	 * {"0":false,"1":true,"2":false}, it takes the name of startStops.get(1). If no flag is true,
	 * the field keeps its previous value.
	 */
	private void getselectStops() {
		// The null checks cover the fetch not having finished or having failed.
		if (mStartAdapter!=null&&mStartAdapter.states.size()!=0) {
			for(int i=0;i<mStartAdapter.states.size();i++){
				if (mStartAdapter.states.get(i + "")) {//获得选中的站点
					select_start_stop = mApplication.startStops.get(i).getName();//获得站点名称
				}
			}
		}
		if (mEndAdapter!=null&&mEndAdapter.states.size() != 0){
			for(int i=0;i<mEndAdapter.states.size();i++){
				if (mEndAdapter.states.get(i + "")) {
					select_end_stop = mApplication.endStops.get(i).getName();//获得站点名称
				}
			}
		} 

	}
}
