/*
 * Shows a paid order using Intent extras, then fetches the order's detail on a background task to
 * collect per-ticket data. The reply's items fill five parallel lists of codes, names, id cards,
 * phones and item ids, where the same index always refers to the same ticket. The
 * electronic-ticket row sends the codes and trip values to OrderDetailQRCodeActivity. The refund
 * button sends the names, phones, id cards and item ids to OrderCancelActivity, but only once item
 * ids have loaded. onCreate runs initViews before init, so orderId and accesstoken are set before
 * the request is made.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单完成页
 * 
 * @category 跳转到电子票页面
 *
 */


public class OrderDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView iv_back;
	/**
	 * Tapping this row opens the electronic-ticket screen with the loaded codes.
	 */
	private RelativeLayout rl_chakan;
	private Button btn_tuipiao;
	private TextView tv_orderno;
	private TextView tv_unitfee;
	private TextView tv_num2;
	private TextView tv_totalfee;
	private TextView tv_fromxtox;
	private TextView tv_num;
	private TextView tv_starttime;
	private TextView tv_shopname;
	private TextView tv_chakan;
	/* intent传递的参数 */
	private String orderId, orderNo, trainNo, sName, seatType, totalfee,
			startcity, endcity, cids, number;
	/**
	 * banci is dereferenced in initViews and onClick, so the launching Intent has to supply it.
	 */
	private Banci banci;
	private String accesstoken;
	/* resultStr */
	ArrayList<String> codes = new ArrayList<String>();
	/**
	 * init fills these lists in reply order; each one is sent to the next screens as a
	 * Serializable ArrayList extra.
	 */
	ArrayList<String> cnames = new ArrayList<String>();
	ArrayList<String> idcards = new ArrayList<String>();
	ArrayList<String> phones = new ArrayList<String>();
	ArrayList<String> itemids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		initViews();
		initEvents();
		// Must follow initViews, which reads orderId and accesstoken from the Intent and stored
		// login data.
		init();
	}

	private void init() {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			// Starting from "" means that when a request throws, onPostExecute still sees an empty
			// result and shows the network error toast.
			private String resultStr = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在提交,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A fixed 2-second pause before the request keeps the loading dialog up for at
					// least that long.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.orderDetail(orderId, accesstoken);
					Log.i("-result-orderDetail-", "" + resultStr);
					if (StringUtil.isEmpty(resultStr)) {
						return false;
					} else if (resultStr.contains("\"code\":0")) {
						return true;
					} else {
						return false;
					}
				} catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An interrupted sleep and any IO error both end here as failure.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					try {
						JSONObject json = new JSONObject(resultStr);
						String data = json.getString("data");
						JSONObject dataObject = new JSONObject(data);
						// getString throws JSONException when a key is absent, so each of these
						// reads also requires the reply to contain that key.
						String count = dataObject.getString("count");
						String orderNo = dataObject.getString("orderNo");
						String list = dataObject.getString("list");
						String totalPrice = dataObject.getString("totalPrice");
						JSONArray array = new JSONArray(list);
						// Each item is one ticket; a list of two items adds two entries to each of
						// the five lists.
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							String train_no = item.getString("train_no");
							String s_name = item.getString("s_name");
							String seat_type = item.getString("seat_type");
							String orderid = item.getString("orderid");

							// If a key is missing partway through, the catch below empties all
							// five lists, so they never reach the next screens at unequal lengths.
							codes.add(item.getString("code"));
							cnames.add(item.getString("c_name"));
							idcards.add(item.getString("idcard"));
							phones.add(item.getString("phone"));
							itemids.add(item.getString("itemid"));
						}
					} catch (JSONException e) {
						codes.clear();
						cnames.clear();
						idcards.clear();
						phones.clear();
						itemids.clear();
						showLongToast("网络返回数据格式不对，数据解析错误");
					}

				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						// The server's message is pulled out of the reply and shown as a short
						// toast.
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
			}
		});
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_order_detail_back);
		tv_fromxtox = (TextView) findViewById(R.id.tv_order_finish_banci);
		tv_num = (TextView) findViewById(R.id.tv_order_detail_number);
		tv_starttime = (TextView) findViewById(R.id.tv_order_finish_time);
		tv_shopname = (TextView) findViewById(R.id.tv_order_detail_shopname);
		tv_chakan = (TextView) findViewById(R.id.tv_order_cancel_num);
		tv_orderno = (TextView) findViewById(R.id.tv_order_detail_orderNo);
		tv_unitfee = (TextView) findViewById(R.id.tv_order_detail_unitfee);
		tv_num2 = (TextView) findViewById(R.id.tv_order_detail_num);
		tv_totalfee = (TextView) findViewById(R.id.tv_order_detail_totalfee);
		rl_chakan = (RelativeLayout) findViewById(R.id.rl_order_detail_chakan);
		btn_tuipiao = (Button) findViewById(R.id.btn_order_detail_tuipiao);

		// Used by init for the detail request.
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		banci = (Banci) getIntent().getSerializableExtra("banci");
		orderId = getIntent().getStringExtra("orderId");
		orderNo = getIntent().getStringExtra("orderNo");
		totalfee = getIntent().getStringExtra("totalfee");
		startcity = getIntent().getStringExtra("startcity");
		endcity = getIntent().getStringExtra("endcity");
		number = getIntent().getStringExtra("number");
		trainNo = getIntent().getStringExtra("trainNo");
		sName = getIntent().getStringExtra("sName");
		seatType = getIntent().getStringExtra("seatType");
		cids = getIntent().getStringExtra("cids");

		// With startcity "A", start stop "S1", endcity "B" and end stop "S2", this shows
		// "A(S1)-B(S2)"; the same text is later sent to the refund screen.
		tv_fromxtox.setText(startcity + "(" + banci.getStartStop() + ")" + "-"
				+ endcity + "(" + banci.getEndStop() + ")");
		// number is the ticket count as passed in the Intent, shown as it is.
		tv_num.setText("正价票" + number + "张");
		tv_num2.setText(number + "张");
		tv_starttime.setText(banci.getStartTime());
		tv_shopname.setText(sName);
		tv_chakan.setText("查看电子票（正票价" + number + "张）");
		tv_orderno.setText("订单号：" + orderNo);
		tv_unitfee.setText("单程车票：" + banci.getMemberPrice() + "元/张");
		tv_totalfee.setText("总金额：" + totalfee + "元");

	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		rl_chakan.setOnClickListener(this);
		btn_tuipiao.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_order_detail_chakan:
			// 到 OrderDetailQRCodeActivity-查看电子码页 
			Intent intent = new Intent(this, OrderDetailQRCodeActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("starttime", banci.getStartTime());
			// Tapping the row before the fetch finishes, or after it fails, sends an empty list.
			intent.putExtra("codes", codes);
			intent.putExtra("startcity", startcity);
			intent.putExtra("startstop", banci.getStartStop());
			intent.putExtra("endcity", endcity);
			intent.putExtra("endstop", banci.getEndStop());
			intent.putExtra("totalfee", totalfee);
			// The member price is sent as text, matching the other string extras.
			intent.putExtra("unitfee", banci.getMemberPrice() + "");
			intent.putExtra("number", number);
			startActivity(intent);
			break;
		case R.id.iv_order_detail_back:
			finish();
			break;
		case R.id.btn_order_detail_tuipiao:
			// 退票
			if (itemids.isEmpty()) {// 车票未加载（加载中或失败），退票页无乘客可显示
				showShortToast("未获取到车票信息");
				break;
			}
			Intent cancelIntent = new Intent(this, OrderCancelActivity.class);
			// Under the key "banci" this screen sends the route text shown above, not the Banci
			// object.
			cancelIntent.putExtra("banci", tv_fromxtox.getText().toString().trim());
			cancelIntent.putExtra("starttime", banci.getStartTime());
			cancelIntent.putExtra("shopname", banci.getShopName());
			cancelIntent.putExtra("number", number);
			cancelIntent.putExtra("cnames", cnames);
			cancelIntent.putExtra("phones", phones);
			cancelIntent.putExtra("idcards", idcards);
			// The four lists share one index per ticket, so the refund screen can match a name to
			// its item id.
			cancelIntent.putExtra("itemids", itemids);
			cancelIntent.putExtra("orderId", orderId);
			startActivity(cancelIntent);
			break;
		}
	}

}
