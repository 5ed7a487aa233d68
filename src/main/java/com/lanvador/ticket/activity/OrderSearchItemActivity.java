/*
 * Shows one chosen run passed in as a Banci extra, lets the user pick saved passengers and a child
 * count, and submits an order. onCreate binds views, then initEvents fills the header from the
 * intent and registers listeners, then init loads the account's contacts and the remaining child
 * tickets in the background. The contacts live in the shared mApplication.contacts list, whose
 * indexes line up with ContactsAdapter's static selection flags, and getSelectCids relies on that
 * when building the order. Adding a passenger or choosing children goes through other activities
 * whose results arrive in onActivityResult, and a successful order opens OrderConfirmActivity.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.ContactsAdapter;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.util.Contants;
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

public class OrderSearchItemActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private ImageView iv_back;
	private TextView tv_time, tv_start, tv_end, tv_money, tv_style,
			tv_add_notice, tv_shuoming, tv_total_fee,tv_start_station,tv_end_station;
	TextView tv_childnum;
	private XListView xListView;
	private Button btn_add, btn_submit;
	/**
	 * Stays null until contacts load with at least one entry or a passenger is added; the submit
	 * check treats null as no passengers chosen.
	 */
	private ContactsAdapter mAdapter;

	private String cid1, cid2, cid3, trainId, accesstoken;
	private int count1 = 0, count2 = 0, count3 = 0,flag=1;
	private LinearLayout ll_endstops;
	private int unit,total;
	private CheckBox cb_needchirld;
	private RelativeLayout rl_1,rl_2,rl_3;
	/**
	 * remianNum holds the remaining child tickets as a decimal string and is parsed on each child
	 * "+" press, so it must stay numeric or Integer.parseInt throws.
	 */
	String startcity,endcity,remianNum="0",childNum_remian;
	/**
	 * The run taken from the intent; genOrder reads its stops, start time and seat type, and it is
	 * passed on whole to OrderConfirmActivity.
	 */
	private Banci banci;
	ScrollView sv_endstops;
	ImageView iv_childjia,iv_childjian;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_search_item);
		initViews();
		initEvents();
		// init runs last because its task reads trainId and accesstoken, which initEvents sets.
		init();
	}

	@Override
	protected void initViews() {
		iv_back=(ImageView) findViewById(R.id.iv_order_item_back);
		ll_endstops=(LinearLayout) findViewById(R.id.ll_item_endstation);
		sv_endstops=(ScrollView) findViewById(R.id.sv_endstops);
		tv_time=(TextView) findViewById(R.id.tv_order_item_time);
		tv_start=(TextView) findViewById(R.id.tv_order_item_start_city);
		tv_start_station=(TextView) findViewById(R.id.tv_order_finish_time);
		tv_end=(TextView) findViewById(R.id.tv_order_item_end_city);
		tv_money=(TextView) findViewById(R.id.tv_order_item_fee);
		tv_style=(TextView) findViewById(R.id.tv_order_item_car_style);
		btn_add=(Button) findViewById(R.id.btn_add_passenger_order_search_item);
		tv_childnum=(TextView) findViewById(R.id.tv_search_item_childnum);tv_childnum.setText("0");
		iv_childjia=(ImageView) findViewById(R.id.iv_search_item_childjia);
		iv_childjian = (ImageView) findViewById(R.id.iv_search_item_childjian);
		tv_add_notice=(TextView) findViewById(R.id.tv_add_notice);
		tv_shuoming=(TextView) findViewById(R.id.tv_order_item_tuigaiqianshuoming);
		tv_total_fee=(TextView) findViewById(R.id.tv_total_fee);
		xListView=(XListView) findViewById(R.id.xListView_order_search_item);xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		btn_submit=(Button) findViewById(R.id.btn_order_submit);
		cb_needchirld=(CheckBox) findViewById(R.id.cb_search_item_needchird);
	}

	@Override
	protected void initEvents() {
		// Token saved under "login_user"; it is sent with both the contacts request and the order.
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		
		
		startcity=getIntent().getStringExtra("start_city");
		endcity=getIntent().getStringExtra("end_city");
		String date_show=getIntent().getStringExtra("date_show");
		
		// The "banci" extra is required: without it the getTrainId call on the next line throws a
		// NullPointerException.
		banci=(Banci) getIntent().getSerializableExtra("banci");
		trainId=banci.getTrainId()+"";
		String time=banci.getStartTime();
		// For a start time shaped "yyyy-MM-dd HH:mm:ss", substring(11,16) keeps "HH:mm", which is
		// appended after the display date; a string shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		String time_show=date_show+" "+time.substring(11,16);
		tv_time.setText(time_show);
		tv_start.setText(startcity);
		tv_end.setText(endcity);
		tv_start_station.setText(banci.getStartlongNameStop());
		
		//设置经过的站点动态添加
		String[] endlongstops=banci.getEndlongNameStop().split(",");
		// Each comma-separated stop becomes its own TextView; an empty stop string still splits
		// into one empty entry, giving one blank row.
		for (int i = 0; i < endlongstops.length; i++) {
			TextView tv=new TextView(this);
			tv.setText(endlongstops[i]+"");
			tv.setTextColor(getResources().getColor(R.color.order_query_text_color));
			float dimen = getResources().getDimension(R.dimen.search_item_end_stop_text_size);
			// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
			// scaling it a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
			ll_endstops.addView(tv);
		}
		
		
		// More than five stops turns on the scroll bar of the surrounding ScrollView.
		if(endlongstops.length>5){
			sv_endstops.setVerticalScrollBarEnabled(true);
		}
	
		// unit is the per-ticket price handed to ContactsAdapter together with tv_total_fee; the
		// total starts at ￥0 since nothing is selected yet.
		unit = banci.getMemberPrice();
		tv_money.setText("￥" + unit);
		tv_style.setText(banci.getSeatType());
		tv_total_fee.setText("￥" + 0);
		btn_add.setOnClickListener(this);
		tv_shuoming.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_childjian.setOnClickListener(this);
		iv_childjia.setOnClickListener(this);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);
		cb_needchirld.setOnClickListener(this);
	}

	//初始化数据：乘客、儿童、
	private void init() {

		// Fetches two replies on a background thread, the child-ticket count for trainId and the
		// contact list for the token, and updates the screen in onPostExecute.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;
			private String resultStr_childnum = null;

			protected void onPreExecute() {
				super.onPreExecute();
				// The loading dialog can't be dismissed by tapping outside while the data loads.
				mLoadingDialog.setCanceledOnTouchOutside(false);
				showLoadingDialog("正在加载数据，请稍候...");
			}

			protected Boolean doInBackground(Void... arg0) {

				try {
					// Waits two seconds before the requests; an interrupt here skips them and
					// returns false with resultStr still null, which shows the network-error
					// toast.
					Thread.sleep(2000);
					resultStr_childnum=HttpClientUtil.getChildNum(trainId);
					resultStr = HttpClientUtil.getContacts(accesstoken);
					Log.i("-----getChildNum---", resultStr_childnum + "");
					Log.i("-----result------", resultStr + "");
					// Success depends only on the contacts reply containing "code":0. The
					// child-count reply is not checked: in onPostExecute, after the passengers are
					// shown, a missing one is skipped and a malformed one ends in a JSONException.
					return StringUtil.isEmpty(resultStr) ? false : resultStr
							.contains("\"code\":0") ? true : false;
				} catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					try {
						// The reply's "data" value is read as a string and parsed again as a JSON
						// array.
						JSONObject json = new JSONObject(resultStr);
						String data = json.getString("data");
						JSONArray array = new JSONArray(data);
						// An empty array leaves mAdapter unset, so submitting asks for a passenger
						// until one is added through PassengerAddActivity.
						if (array.length() == 0) {
							mApplication.contacts.clear();// 不留上一个账号的乘客
							tv_add_notice.setVisibility(View.VISIBLE);
						} else {
							tv_add_notice.setVisibility(View.INVISIBLE);
							// resolveData parses the same reply again and refills
							// mApplication.contacts, which the new adapter then shows.
							resolveData(resultStr);
							mAdapter = new ContactsAdapter(mApplication,
									OrderSearchItemActivity.this,
									mApplication.contacts, tv_total_fee, unit);
							xListView.setAdapter(mAdapter);

						}
						// The child count is read after the passengers are shown. A decimal count
						// is cut to its whole part; no reply, or a missing, null or empty count,
						// leaves remianNum "0", so the child "+" adds none.
						if (!StringUtil.isEmpty(resultStr_childnum)) {
							JSONObject childNumJson = new JSONObject(resultStr_childnum);
							remianNum = childNumJson.getInt("data") + "";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null or empty reply means no response came back; otherwise the server's
					// message is pulled from the reply and shown.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
			}
		});
	}

	/**
	 * Replaces mApplication.contacts with the entries of the reply's "data" array in server order.
	 * Each entry needs id, name, phone, idcard, owner, time and status; the first entry missing
	 * one stops the loop, leaving only the entries before it.
	 */
	private void resolveData(String resultStr) {
		try {
			JSONObject json = new JSONObject(resultStr);
			String data = json.getString("data");
			JSONArray array = new JSONArray(data);
			mApplication.contacts.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				int id = o.getInt("id");
				String name = o.getString("name");
				String phone = o.getString("phone");
				String idcard = o.getString("idcard");
				int owner = o.getInt("owner");
				int time = o.getInt("time");
				String status = o.getString("status");
				Contacts contacts = new Contacts(id, name, phone, idcard,
						owner, time, status);
				mApplication.contacts.add(contacts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_order_item_back:
			finish();
			break;
		case R.id.tv_order_item_tuigaiqianshuoming:
			// 进入规则说明界面
			Intent shuomingIntent = new Intent(this, TuipiaoShuomingActivity.class);
			shuomingIntent.putExtra("title", "售票、取票，退改签说明");
			startActivity(shuomingIntent);
			break;
		case R.id.btn_add_passenger_order_search_item:
			// 进入添加乘客界面
			Intent intent = new Intent(this, PassengerAddActivity.class);
			startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_ADD_USER);
			break;
		case R.id.iv_search_item_childjian:
			//减一个小孩儿
			if(childCount>0){
				childCount--;
				tv_childnum.setText(childCount+"");
			}
			break;
		case R.id.iv_search_item_childjia:
			//加一个小孩儿，不超过剩余儿童票数
		    int  n=Integer.parseInt(remianNum);
		    if(childCount<n){
		    	childCount++;
		    	tv_childnum.setText(childCount+"");
		    }else{
		    	showLongToast("最多只能添加"+n+"张儿童票");
		    }
			break;
			
		case R.id.cb_search_item_needchird:
			//勾选携童票
			cb_needchirld.setChecked(true);
			Intent xieTongIntent = new Intent(this,XieTongPiaoActivity.class);
			xieTongIntent.putExtra("trainId", trainId);
			startActivityForResult(xieTongIntent, Contants.INTENT_REQUEST_CODE_CHILD);
			break;
		case R.id.btn_order_submit:
			//提交订单--成功后跳转
			if(mAdapter==null||ContactsAdapter.getSelectNum()==0){// 没有乘客列表时，勾选的是别的页面的乘客
				showLongToast("请至少选择一名乘客选择");
				break;
			}
			// One order carries at most three passengers; four or more selections stop here with a
			// toast.
			if(ContactsAdapter.getSelectNum()>3){
				showLongToast("一个订单最多只能订购3张票");
				break;
			}

			// Builds the comma-separated contact ids and submits them with the run and the token.
			String cids=getSelectCids();
			Log.i("cid:trainid:accexxtoken",cids+":"+trainId);
			genOrder(cids,trainId,accesstoken);
			break;
		default:
			break;
		}
	}

	/**
	 * Submits the order and, on success, opens OrderConfirmActivity with the parsed order details.
	 * The child count sent is the one on screen (childCount).
	 */
	private void genOrder(final String cids, final String trainId,
			final String accesstoken) {

		// Sends the order on a background thread; resultStr starts as an empty string and keeps
		// that value when the request fails, which selects the network-error toast.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				showLoadingDialog("正在提交,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Same two-second wait as the load; an interrupt returns false without
					// sending.
					Thread.sleep(2000);
					// childCount is sent as a decimal string and may come from the child "-"/"+"
					// buttons or from XieTongPiaoActivity.
					resultStr = HttpClientUtil.orderGen(cids, trainId,
							 accesstoken,banci.getStartStop(),banci.getEndStop(),
							  banci.getStartTime(),banci.getSeatType(),childCount+"");

					Log.i("-----result------", resultStr + "");
					return StringUtil.isEmpty(resultStr) ? false : resultStr
							.contains("\"code\":0") ? true : false;
				} catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) { // 订单生成成功，拿到order_no去获取订单信息。
					try {
						JSONObject json = new JSONObject(resultStr);
						String data = json.getString("data");
						// "data" is itself parsed as an object holding orderNo and a "list" array
						// of tickets.
						JSONObject dataObject = new JSONObject(data);
						String orderNo = dataObject.getString("orderNo");
						String list = dataObject.getString("list");
						JSONArray array = new JSONArray(list);
						String trainNo = null, s_name = null, orderId = null, seatType = null;
						// Each pass overwrites the four values, so the last ticket's values are
						// used; an empty list leaves them null, and null + "" passes the text
						// "null".
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = (JSONObject) array.get(i);
							trainNo = o.getString("train_no");
							s_name = o.getString("s_name");
							seatType = o.getString("seat_type");
							orderId = o.getString("orderid");
						}

						Intent intent=new Intent(OrderSearchItemActivity.this,OrderConfirmActivity.class);
						intent.putExtra("orderId", orderId+"");
						intent.putExtra("orderNo", orderNo+"");
						intent.putExtra("trainNo", trainNo+"");
						intent.putExtra("sName", s_name+"");
						intent.putExtra("seatType", seatType+"");
						// totalfee is the displayed text, including its ￥ prefix.
						intent.putExtra("totalfee", tv_total_fee.getText().toString()+"");
						intent.putExtra("startcity", startcity);
						intent.putExtra("endcity", endcity);
						// number is the selection count read again from ContactsAdapter when the
						// reply arrives.
						intent.putExtra("number", ContactsAdapter.getSelectNum()+"");
						intent.putExtra("cids", cids);
						intent.putExtra("banci", banci);
						
					    startActivity(intent);
						
					} catch (JSONException e) {
						showLongToast("网络返回数据格式不对，数据解析错误");
					}

				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						// 订单加载失败
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
			}
		});

	}


	/**
	 * Child tickets to order, shared by the child buttons, the XieTongPiaoActivity result and
	 * genOrder; starts at 0.
	 */
	int childCount=0;
	/**
	 * 获取选中的联系人cids，“,”分隔
	 * 
	 * @return
	 */
	private String getSelectCids() {
		// Index i of ContactsAdapter's selection flags must match index i of
		// mApplication.contacts. With flags set at 0 and 2 and ids 5 and 9, the loop builds "5,9,"
		// and the trailing comma is cut to give "5,9"; no selection returns "".
		String contacts = "";
		for (int i = 0; i < ContactsAdapter.getIsSelected().size(); i++) {
			if (ContactsAdapter.getIsSelected().get(i)) {
				contacts += mApplication.contacts.get(i).getId() + ",";
			}
		}
		if (contacts.endsWith(",")) {
			contacts = contacts.substring(0, contacts.length() - 1);
		}
		return contacts;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Contants.INTENT_REQUEST_CODE_ADD_USER:
			// 显示添加成功，添加到结束位置且0为选中全部为勾选
			if (resultCode == RESULT_OK) {
				// Extras come from PassengerAddActivity; "id" fills the Contacts idcard position
				// and "cid" is parsed as the contact id, so a non-numeric cid throws
				// NumberFormatException.
				String name = data.getStringExtra("name");
				String phone = data.getStringExtra("phone");
				String id = data.getStringExtra("id");
				String cid = data.getStringExtra("cid");

				tv_add_notice.setVisibility(View.INVISIBLE);
				// The owner is the stored user id under "login_user" and must parse as an int.
				int owner = Integer.parseInt(FileUtils.getUserId(this,
						"login_user"));
				Contacts contact = new Contacts(Integer.parseInt(cid), name,
						phone, id, owner, 1471739354, "Y");
				if (mApplication.contacts.size() == 0) {
				}
				// The new passenger is appended, so it takes the last index in the list the
				// adapter shows.
				mApplication.contacts.add(contact);
				tv_total_fee.setText("￥" + 0);
				// The first passenger on an empty screen creates the adapter; later ones call the
				// static initData and redraw the same list.
				if (mAdapter == null) {
					mAdapter = new ContactsAdapter(mApplication, this,
							mApplication.contacts, tv_total_fee, unit);
					xListView.setAdapter(mAdapter);
				} else {
					ContactsAdapter.initData();
					mAdapter.notifyDataSetChanged();
				}
			}
			break;

		case Contants.INTENT_REQUEST_CODE_CHILD:
			if (resultCode == RESULT_OK) {
				// The returned "num" becomes the child count on screen, which the order sends.
				childCount=Integer.parseInt(data.getStringExtra("num"));
				tv_childnum.setText(childCount+"");
				
			}

			break;

		default:
			break;
		}
	}
 
	/**
	 * Required by XListView.IXListViewListener; both pull actions were switched off in initViews,
	 * so nothing is loaded here.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
	/**
	 * Row taps do nothing in this activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
