/*
 * Lists the user's refund orders as one tab of MainActivity and opens an order's detail screen
 * when a row is tapped. init, run from initEvents once the access token is read, and onRefresh,
 * run on pull-to-refresh, both fetch the refund list and rebuild the shared
 * mApplication.orders_tuikuan from it. The adapter reads that same list, so after a refresh it
 * only needs notifying. Load-more is disabled and onLoadMore does nothing.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.OrderQueryAdapter;
import com.lanvador.ticket.entity.Order;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.XListView;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**退款订单查询
 */
public class OrderQueryTuikuanActivity extends TabItemActivity implements View.OnClickListener,XListView.IXListViewListener,AdapterView.OnItemClickListener{
	private ImageView iv_back;
	private ImageView iv_loading;
	private XListView xListView;
	private OrderQueryAdapter mAdapter;
	/**
	 * A non-null parent that is not a MainActivity throws ClassCastException here.
	 */
	private MainActivity mainActivity;
	private String accesstoken;
	
	private String status="";
	private int pn=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_query_tuikuan);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_order_query_tuikuan_back);
		iv_loading = (ImageView) findViewById(R.id.iv_order_query_tuikuan_loading);
		mApplication = (BaseApplication) getApplication();
		xListView = (XListView) findViewById(R.id.xListView_order_query_tuikuan);
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);
		mainActivity = (MainActivity) getParent();
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		// The token is read before init because the request needs it.
		accesstoken=FileUtils.getAccessToken(this,"login_user");
		init();
	}

	@Override
	protected void init() {
		// Loads the list with no loading dialog; success is a text check for "code":0 in the raw
		// reply, and an empty reply shows the server-error toast.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
     	   private String resultString = null;
     	   @Override
     	   protected void onPreExecute() {
     	    	super.onPreExecute();
     	    }
     	   
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000L);
					resultString=HttpClientUtil.getRefundList(accesstoken);
					Log.i("---退款订单查询----",""+resultString);
					if (StringUtil.isEmpty(resultString)){
						return false;
					}else
						return resultString.contains("\"code\":0")?true:false;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// 用户界面更新等的操作，UI运行在主线程
				if(result){
				    try {
						JSONObject json = new JSONObject(resultString);
						String data=json.getString("data");
						String msg=json.getString("msg");
						JSONArray array = new JSONArray(data);
						// Clearing before refilling keeps repeated loads from duplicating rows.
						// When the reply has no rows no adapter is created, which leaves mAdapter
						// null for onRefresh.
						mApplication.orders_tuikuan.clear();
						if(array.length()==0){
							showLongToast("无退款订单");
						}else{
							for (int i = 0; i < array.length(); i++) {
								JSONObject o=array.getJSONObject(i);
								int orderid=o.getInt("id");
								int price=o.getInt("price");
								String startTime=o.getString("startTime");
								String startStop=o.getString("startStop");
								String startCity=o.getString("start_city");
								String endStop=o.getString("endStop");
								String endCity=o.getString("term_city");
								String shopName=o.getString("shop_name");
								String status=o.getString("status");
								// Each reply row maps start_city, term_city and shop_name into the
								// Order; id and price must be integers, or parsing stops in the
								// catch.
								Order order = new Order(orderid, startCity,startStop, endCity, endStop,
										startTime, "", shopName, price, status);
								mApplication.orders_tuikuan.add(order);
							}
							mAdapter = new OrderQueryAdapter(mApplication, OrderQueryTuikuanActivity.this, mApplication.orders_tuikuan);
							xListView.setAdapter(mAdapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("服务器错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultString);
						showShortToast(msg);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_order_query_tuikuan_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Repeats init's request, but an empty list gives no toast, and an existing adapter is
		// reused instead of rebuilt.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
      	   private String resultString = null;
      	   @Override
      	   protected void onPreExecute() {
      	    	super.onPreExecute();
      	    }
      	   
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000L);
					resultString=HttpClientUtil.getRefundList(accesstoken);
					if(StringUtil.isEmpty(resultString)){
						return false;
					}else
						return resultString.contains("\"code\":0")?true:false;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				String msg="";
				if(result){
				    try {
						JSONObject json = new JSONObject(resultString);
						String data=json.getString("data");
						msg=json.getString("msg");
						JSONArray array = new JSONArray(data);
						// This is the same list the adapter holds, so notifyDataSetChanged below
						// is enough to redraw it.
						mApplication.orders_tuikuan.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject o=array.getJSONObject(i);
							int orderid=o.getInt("id");
							int price=o.getInt("price");
							String startTime=o.getString("startTime");
							String startStop=o.getString("startStop");
							String startCity=o.getString("start_city");
							String endStop=o.getString("endStop");
							String endCity=o.getString("term_city");
							String shopName=o.getString("shop_name");
							String status=o.getString("status");
							Order order = new Order(orderid, startCity,startStop, endCity, endStop,
									startTime, "", shopName, price, status);
							mApplication.orders_tuikuan.add(order);
						}
						// 首次加载没有数据时还没有创建适配器
						if (mAdapter == null) {
							mAdapter = new OrderQueryAdapter(mApplication, OrderQueryTuikuanActivity.this, mApplication.orders_tuikuan);
							xListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
						// A failed request ends the refresh below as well.
						xListView.stopRefresh();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					xListView.stopRefresh();
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("服务器错误，请重试");
					} else {
						showShortToast(JsonUtil.resolveMsg(resultString));
					}
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index comes from the row id rather than position, so it assumes the adapter's ids
		// match positions in orders_tuikuan.
		int p = (int) id;
		Order order = mApplication.orders_tuikuan.get(p);
		Intent intent = new Intent(this, OrderDetailQueryActivity.class);
		intent.putExtra("order", order);
		startActivity(intent);
	}
}
