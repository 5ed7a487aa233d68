/*
 * Shows the user's trip orders in a list, with one server query per tab: all, unpaid, paid,
 * finished, group-buy and cancelled. Each query is an AsyncTask handed to putAsyncTask. It fetches
 * JSON through HttpClientUtil on a background thread, then on the UI thread parses the data array
 * into Order objects kept in mApplication.orders, and binds or refreshes an OrderQueryAdapter. The
 * status and pn fields carry the selected tab's filter into the request. The tuangou flag is set
 * by tab clicks or by an incoming "type" extra, and tells onItemClick which pay or detail screen
 * to start.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.OrderQueryAdapter;
import com.lanvador.ticket.entity.Order;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.GifView;
import com.lanvador.ticket.view.XListView;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单查询
 *
 */
public class OrderQueryActivity extends TabItemActivity implements View.OnClickListener ,XListView.IXListViewListener ,AdapterView.OnItemClickListener{

	/**
	 * Read from the login_user store in initEvents and sent with every request; on a launch
	 * without a "type" extra, an empty value sends the user to LoginActivity instead of loading.
	 */
	private String accesstoken;
	/**
	 * Tab labels; each click paints exactly one of the six with the onclick color and the rest
	 * with the plain color.
	 */
	private TextView tv_all, tv_daifukuan, tv_daizuoche, tv_yizuoche,
			tv_tuangou,tv_cancel;
	private XListView xListView;
	private OrderQueryAdapter mAdapter;
	private MainActivity mainActivity;
	private String status = "";// "NOTPAID":未支付"PAID":已支付但未出发"FINISHED":已完成
	/**
	 * Page number sent to orderList together with status; every status tab click resets it to 1.
	 */
	private int pn =1;
	private GifView iv_loading;
	private String type;
	/**
	 * Holds "tuangou" while group-buy orders are listed and "" otherwise; onItemClick reads it to
	 * pick the group-buy pay or detail screen.
	 */
	String tuangou ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_query);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_loading = (GifView) findViewById(R.id.iv_order_query_loading);
		// The loading animation stays visible until init gets a successful response.
		iv_loading.setMovieResource(R.mipmap.loading_background);
		tv_all = (TextView) findViewById(R.id.tv_order_query_all);
		tv_daifukuan = (TextView) findViewById(R.id.tv_order_query_daifukuan);
		tv_daizuoche = (TextView) findViewById(R.id.tv_order_query_daizuoche);
		tv_yizuoche = (TextView) findViewById(R.id.tv_order_query_yizuoche);
		tv_tuangou = (TextView) findViewById(R.id.tv_order_query_tuangou);
		tv_cancel = (TextView) findViewById(R.id.tv_order_query_cancel);

		mApplication = (BaseApplication) getApplication();
		// The all tab starts highlighted; initEvents repaints the tabs when the activity is opened
		// on the group-buy tab.
		tv_all.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));

		xListView = (XListView) findViewById(R.id.xListView_order_query);
		// Both pull gestures are switched off here, so the listener set below reaches onRefresh or
		// onLoadMore only once the matching flag is enabled.
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);
		mainActivity = (MainActivity) getParent();
	}

	@Override
	protected void initEvents() {
		tv_all.setOnClickListener(this);
		tv_daifukuan.setOnClickListener(this);
		tv_daizuoche.setOnClickListener(this);
		tv_yizuoche.setOnClickListener(this);
		tv_tuangou.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);

		accesstoken = FileUtils.getAccessToken(this, "login_user");
		// 从另一个activity跳转到本   加载出团购订单
		type = getIntent().getStringExtra("type");
		// A "type" extra equal to 团购 opens straight on the group-buy tab with page 1, without the
		// login check; any other non-empty type loads nothing.
		if(!StringUtil.isEmpty(type)){
			if(type.equals("团购")){
				tuangou = "tuangou";
				tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
				tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
				queryTuan(1);
			}
		}else{
			// A missing token ends this screen and opens login, so no request is sent without one.
			if (StringUtil.isEmpty(accesstoken)) {
				showLongToast("你还没登录，请先登录");
				Intent intent = new Intent(OrderQueryActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				init();
			}
		}
	}

	@Override
	protected void init() {
		// Loads the first list for the current status and pn, which on a normal start means all
		// orders. Unlike query, an empty data field here is read as an expired session and sends
		// the user to login.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在加载，请稍后...");
				// Set after the dialog is shown so that a touch outside it cannot dismiss it while
				// the request runs.
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Every request in this class waits two seconds on the worker thread before
					// calling the server.
					Thread.sleep(2000);
					resultString = HttpClientUtil.orderList(accesstoken,status,pn);
					Log.i("---order_all----", ""+resultString);
					// Success is a plain substring test, so the raw text must contain "code":0
					// exactly; a reply like {"code": 0}, with a space, falls into the error
					// branch.
					return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reached after any caught exception, with resultString possibly still null;
				// onPostExecute then shows the server-error toast.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					iv_loading.setVisibility(View.INVISIBLE);
					try {
						JSONObject json = new JSONObject(resultString);
						String data = json.getString("data");
						if (StringUtil.isEmpty(data)) {
							showLongToast("请重新登录");
							Intent intent = new Intent(OrderQueryActivity.this,LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							// The shared list is cleared only after data parses as an array. An
							// empty array just shows 无订单 and leaves any existing adapter as it
							// was.
							JSONArray array = new JSONArray(data);
							mApplication.orders.clear();
							if(array.length()==0){
								showLongToast("无订单");
							}else{
								for (int i = 0; i < array.length(); i++) {
									JSONObject o = array.getJSONObject(i);
									int orderid = o.getInt("orderid");
									int price = o.getInt("price");
									String startTime = o.getString("start_time");
									String end_time = o.getString("end_time");
									String startStop = o.getString("start_stop");
									String startCity = o.getString("start_city");
									String endStop = o.getString("term_stop");
									String endCity = o.getString("term_city");
									String shopName = o.getString("s_name");
									String status = o.getString("status");
									String totalPrice = o.getString("total_price");
									String orderNo = o.getString("order_no");
									// Constructor order is id, start city, start stop, end city,
									// end stop, start time, end time, shop name, price, status;
									// total price and order number are set afterwards.
									Order order = new Order(orderid,startCity,startStop,endCity,endStop,startTime,end_time,shopName,price,status);
									order.setTotalPrice(totalPrice);
									order.setOrderNo(orderNo);
									mApplication.orders.add(order);
								}
								// Each successful init with orders builds and binds a new adapter
								// over the refilled list.
								mAdapter = new OrderQueryAdapter(mApplication,OrderQueryActivity.this,mApplication.orders);
								xListView.setAdapter(mAdapter);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("服务器错误，请重试");
					} else {
						// In a failed reply, an empty data field is taken to mean the login is no
						// longer valid; otherwise the server's msg is shown.
						if(StringUtil.isEmpty(JsonUtil.resolveData(resultString))){
							showLongToast("请重新登录");
							Intent intent = new Intent(OrderQueryActivity.this,LoginActivity.class);
							startActivity(intent);
							finish();
						}else{
							String msg = JsonUtil.resolveMsg(resultString);
							showShortToast(msg);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Decides which detail or payment screen onItemClick opens: only the 团购 tab's rows are group orders.
		tuangou = v.getId() == R.id.tv_order_query_tuangou ? "tuangou" : "";
		// Each case highlights its own tab, greys the other five and starts a load. The four
		// status tabs also set status and reset pn to 1 before calling query, so later refreshes
		// repeat that filter.
		switch (v.getId()) {
		// 全部
		case R.id.tv_order_query_all:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_color));
			// An empty status asks orderList for orders of every status.
			status = "";
			pn = 1;
			query();
			break;
		// 待付款
		case R.id.tv_order_query_daifukuan:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_color));
			status = "NOTPAID";
			pn = 1;
			query();
			break;
		// 待坐车
		case R.id.tv_order_query_daizuoche:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_color));
			status = "PAID";
			pn = 1;
			query();
			break;
		// 已坐车
		case R.id.tv_order_query_yizuoche:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_color));
			status = "FINISHED";
			pn = 1;
			query();
			break;
		// 团购
		case R.id.tv_order_query_tuangou:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_color));
			// Page 2 makes queryTuan reuse an existing adapter and notify it, rather than building
			// a new one.
			queryTuan(2);
			break;
		// 已取消
		case R.id.tv_order_query_cancel:
			tv_all.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daifukuan.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_daizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_yizuoche.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_tuangou.setTextColor(getResources().getColor(R.color.order_query_text_color));
			tv_cancel.setTextColor(getResources().getColor(R.color.order_query_text_onclick_color));
				queryCancel();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询团购订单
	 */
	private void queryTuan(final int page) {
		// Fetches group-buy orders with the token only, ignoring status and pn. Items carry fewer
		// fields, so stops, end time and shop name are stored as empty strings, and pre_price
		// becomes the price.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在加载中，请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultString = HttpClientUtil.groupOrderList(accesstoken);
					// Logs the raw response of the group-buy request.
					Log.i("---order_tuangou----", resultString);
					return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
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
				dismissLoadingDialog();
				String msg = "";
				if (result) {
					try {
						JSONObject json = new JSONObject(resultString);
						String data = json.getString("data");
						// The value is discarded, but getString throws JSONException when the key
						// is absent, so a reply without msg is dropped before the shared list is
						// cleared.
						json.getString("msg");
						JSONArray array = new JSONArray(data);
						mApplication.orders.clear();
						for (int j = 0; j < array.length(); j++) {
							JSONObject o = array.getJSONObject(j);
							int   orderid = o.getInt ("id");
							String order_no = o.getString("order_no");
							int    pre_price= o.getInt("pre_price");
							String bus_date = o.getString("bus_date");
							String startCity = o.getString("start_city");
							String endCity = o.getString("term_city");
							String status = o.getString("status");

							Order order = new Order(orderid,startCity,"",endCity,"",bus_date,"","",pre_price,status);
							order.setOrderNo(order_no);
							mApplication.orders.add(order);
						}
						// Page 1, from the startup extra, or a missing adapter builds a new
						// adapter. Otherwise the current one is notified: for example, tapping the
						// group-buy tab after the all tab has loaded reuses the adapter.
						if(page == 1 || mAdapter == null){
							mAdapter = new OrderQueryAdapter(mApplication,OrderQueryActivity.this,mApplication.orders);
							xListView.setAdapter(mAdapter);
						}else{
							mAdapter.notifyDataSetChanged();
							xListView.stopRefresh();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("服务器错误，请重试");
					} else {
						showShortToast(JsonUtil.resolveMsg(resultString));
					}
				}
			}
		});
	}

	/**
	 * 取消
	 */
	private void queryCancel() {
		// Lists the orders shown on the 已取消 tab from getRefundList. This reply uses different
		// field names (id, startTime, startStop, endStop, shop_name) and has no end time, total
		// price or order number.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在加载中，请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultString = HttpClientUtil.getRefundList(accesstoken);
					Log.i("---order_getRefundList-", ""+resultString);
					return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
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
				dismissLoadingDialog();
				String msg = "";
				if (result) {
					try {
						JSONObject json = new JSONObject(resultString);
						String data = json.getString("data");
						json.getString("msg");
						JSONArray array = new JSONArray(data);
						mApplication.orders.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							int orderid = o.getInt("id");
							int price = o.getInt("price");
							String startTime = o.getString("startTime");
							String startStop = o.getString("startStop");
							String startCity = o.getString("start_city");
							String endStop = o.getString("endStop");
							String endCity = o.getString("term_city");
							String shopName = o.getString("shop_name");
							String status = o.getString("status");
							Order order = new Order(orderid,startCity,startStop,endCity,endStop,startTime,"",shopName,price,status);
							mApplication.orders.add(order);
						}
						// Only a missing adapter forces a new one; otherwise the refilled shared
						// list is announced through notifyDataSetChanged.
						if(mAdapter == null){
							mAdapter = new OrderQueryAdapter(mApplication,OrderQueryActivity.this,mApplication.orders);
							xListView.setAdapter(mAdapter);
						}else{
							mAdapter.notifyDataSetChanged();
							xListView.stopRefresh();
						}
						// Ends any pull-refresh indicator on both paths above.
						xListView.stopRefresh();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("服务器错误，请重试");
					} else {
						showShortToast(JsonUtil.resolveMsg(resultString));
					}
				}
			}
		});
	}

	/**
	 * 查询
	 */
	private void query() {
		// Reloads the list for the current status and pn after a status tab click. Unlike init, an
		// empty data field here means "no orders", not an expired session.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在加载中，请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultString = HttpClientUtil.orderList(accesstoken,status,pn);
					Log.i("-orderquery"+status, ""+resultString);
					return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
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
				dismissLoadingDialog();
				String msg = "";
				if (result) {
					try {
						JSONObject json = new JSONObject(resultString);
						String data = json.getString("data");
						json.getString("msg");
						// The single | evaluates all three tests. The text checks catch only those
						// two exact spellings; any other empty array goes through the parse loop
						// and yields an empty list without the toast.
						if(StringUtil.isEmpty(data)|data.equals("[]")|data.equals("[ ]")){
							showLongToast("当前无订单");
							// Clearing and notifying removes the previous tab's rows, so an empty
							// result does not leave stale orders on screen.
							mApplication.orders.clear();
							if(mAdapter != null){
								mAdapter.notifyDataSetChanged();
							}
							xListView.stopRefresh();
						}else{
							JSONArray array = new JSONArray(data);
							mApplication.orders.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								int orderid = o.getInt("orderid");
								int price = o.getInt("price");
								String startTime = o.getString("start_time");
								String end_time = o.getString("end_time");
								String startStop = o.getString("start_stop");
								String startCity = o.getString("start_city");
								String endStop = o.getString("term_stop");
								String endCity = o.getString("term_city");
								String shopName = o.getString("s_name");
								String status = o.getString("status");
								String totalPrice = o.getString("total_price");
								String orderNo = o.getString("order_no");
								Order order = new Order(orderid,startCity,startStop,endCity,endStop,startTime,end_time,shopName,price,status);
								order.setTotalPrice(totalPrice);
								order.setOrderNo(orderNo);
								mApplication.orders.add(order);
							}
							// A first load creates the adapter; later loads reuse it and only
							// announce the refilled list.
							if(mAdapter == null){
								mAdapter = new OrderQueryAdapter(mApplication,OrderQueryActivity.this,mApplication.orders);
								xListView.setAdapter(mAdapter);
							}else{
								mAdapter.notifyDataSetChanged();
								xListView.stopRefresh();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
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
	public void onRefresh() {
		//订单刷新
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultString = HttpClientUtil.orderList(accesstoken,status,pn);
					return StringUtil.isEmpty(resultString) ? false : resultString.contains("\"code\":0") ? true : false;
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
				String msg = "";
				if (result) {
					try {
						JSONObject json = new JSONObject(resultString);
						String data = json.getString("data");
						json.getString("msg");
						JSONArray array = new JSONArray(data);
						mApplication.orders.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							int orderid = o.getInt("orderid");
							int price = o.getInt("price");
							String startTime = o.getString("start_time");
							String end_time = o.getString("end_time");
							String startStop = o.getString("start_stop");
							String startCity = o.getString("start_city");
							String endStop = o.getString("term_stop");
							String endCity = o.getString("term_city");
							String shopName = o.getString("s_name");
							String status = o.getString("status");
							Order order = new Order(orderid,startCity,startStop,endCity,endStop,startTime,end_time,shopName,price,status);
							mApplication.orders.add(order);
						}
						// No adapter is created here, so this path expects an earlier load to have
						// bound one.
						mAdapter.notifyDataSetChanged();
						xListView.stopRefresh();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (StringUtil.isEmpty(resultString)) {
						// An empty or null reply means the request failed or threw; a non-empty
						// one carries the server's own message.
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
		// The row id, not the position, indexes mApplication.orders, so this lookup holds only
		// while the adapter's item ids equal indexes in that list.
		int p = (int) id;
		Order order = mApplication.orders.get(p);
		// NOTPAID orders open a pay screen and every other status opens a detail screen. Within
		// each, the tuangou flag picks the group-buy variant. The order travels as the "order"
		// extra, so Order must be Serializable or Parcelable for putExtra to accept it.
		if(order.getStatus().equals("NOTPAID")){
			if(tuangou.equals("tuangou")){
				Intent intent = new Intent(OrderQueryActivity.this, OrderQueryPayTuanGouActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}else{
				Intent intent = new Intent(OrderQueryActivity.this, OrderQueryPayActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		}else{
			if(tuangou.equals("tuangou")){
				Intent intent = new Intent(OrderQueryActivity.this, OrderDetailQueryTuanGouActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}else{
				Intent intent = new Intent(OrderQueryActivity.this, OrderDetailQueryActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		}

	}
}
