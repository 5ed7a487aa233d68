/*
 * Shows one order's details. initViews fills the route, start time, shop name and refund-button
 * state from an Order passed in the starting Intent. init then runs a background request for the
 * order detail, keyed by the order's id or, without an Order, by the "orderId" extra. When the
 * response parses, the screen shows the count, prices and order number and fills five parallel
 * lists with each passenger's code, name, id card, phone and item id. onClick hands those lists to
 * the e-ticket screen or the refund screen, so they only carry data once the request has finished.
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
import com.lanvador.ticket.entity.Order;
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
 * 显示订单详情
 */
public class OrderDetailQueryActivity extends BaseActivity implements View.OnClickListener {
	private String sName;
	private String startcity;
	private String endcity;
	private String number;
	private String totalfee;
	private String trainNo;
	private String seatType;

	private ImageView iv_back;
	private TextView tv_fromxtox;
	private TextView tv_num;
	private TextView tv_starttime;
	private TextView tv_shopname;
	private TextView tv_chakan;
	private TextView tv_orderno;
	private TextView tv_unitfee;
	private TextView tv_num2;
	private TextView tv_totalfee;
	private RelativeLayout rl_chakan;
	private Button btn_tuipiao;
	private String orderNo;
	private String accesstoken;
	private Order order;
	private String cids;
	
	private String orderId;

	/**
	 * Parallel lists in which the entries at one index belong to one passenger from the detail
	 * response; they stay empty until a successful parse and are emptied again if parsing fails.
	 */
	ArrayList<String> codes = new ArrayList<String>();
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
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_order_detail_back);
		tv_fromxtox = (TextView) findViewById(R.id.tv_order_finish_banci);
		tv_num = (TextView) findViewById(R.id.tv_order_detail_number);
		tv_starttime = (TextView) findViewById(R.id.tv_order_finish_time);
		tv_shopname = (TextView) findViewById(R.id.tv_order_detail_shopname);
		tv_chakan = (TextView) findViewById(R.id.tv_order_cancel_num);// 查看电子票
		tv_orderno = (TextView) findViewById(R.id.tv_order_detail_orderNo);
		tv_unitfee = (TextView) findViewById(R.id.tv_order_detail_unitfee);
		tv_num2 = (TextView) findViewById(R.id.tv_order_detail_num);
		tv_totalfee = (TextView) findViewById(R.id.tv_order_detail_totalfee);

		rl_chakan = (RelativeLayout) findViewById(R.id.rl_order_detail_chakan);
		btn_tuipiao = (Button) findViewById(R.id.btn_order_detail_tuipiao);

		// Read here, before init is called, because the background request sends this token.
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		// 从上个界面获取订单
		order = (Order) this.getIntent().getSerializableExtra("order");

		// May be null; it is only used when no Order was passed, both for the request and for the
		// refund screen.
		orderId = this.getIntent().getStringExtra("orderId");
		if (order != null) {
			tv_fromxtox.setText(order.getStartCity() + "(" + order.getStartStop() + ")-" + order.getEndCity() + "("
					+ order.getEndStop() + ")");
			tv_starttime.setText(order.getStartTime());
			tv_shopname.setText(order.getsName());

			// The four status checks are independent, but each compares against a distinct
			// constant, so at most one applies; any other status leaves the refund button visible
			// and the ticket row enabled.
			if (order.getStatus().equals("REFUNDING")) {
				btn_tuipiao.setText("退款审核中");
				btn_tuipiao.setEnabled(false);
				rl_chakan.setEnabled(false);
				btn_tuipiao.setVisibility(View.INVISIBLE);
			}
			if (order.getStatus().equals("AUDITING")) {
				btn_tuipiao.setText("退款审核中");
				btn_tuipiao.setEnabled(false);
				rl_chakan.setEnabled(false);
				btn_tuipiao.setVisibility(View.INVISIBLE);
			}
			if (order.getStatus().equals("REFUSED")) {
				btn_tuipiao.setText("退款已拒绝");
				btn_tuipiao.setEnabled(false);
				rl_chakan.setEnabled(false);
				btn_tuipiao.setVisibility(View.INVISIBLE);
			}
			if (order.getStatus().equals("SUCCESS")) {
				btn_tuipiao.setText("退款已成功");
				btn_tuipiao.setEnabled(false);
				rl_chakan.setEnabled(false);
				btn_tuipiao.setVisibility(View.INVISIBLE);
			}
		}

		// 加载页面
		init();
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		rl_chakan.setOnClickListener(this);
		btn_tuipiao.setOnClickListener(this);
	}

	/**
	 * 从接口中获取这个订单的乘车人信息等
	 */
	private void init() {
		// The task keeps the raw response in resultStr so onPostExecute can either parse it or
		// pull an error message from it.
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
			String resultStr = "";

			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在查询,请稍后...");
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Delays every request by two seconds; an interrupt during the wait falls
					// through to the final return false.
					Thread.sleep(2000);
					// Without an order the "orderId" extra names it.
					String id = order != null ? order.getOrderid() + "" : orderId;
					Log.i("order.getOrderid()", id);
					resultStr = HttpClientUtil.orderDetail(id, accesstoken);
					Log.i("OrderDetailQuery", resultStr + "");
					if (StringUtil.isEmpty(resultStr)) {
						return false;
					} else {
						// Success is a text match on the raw body rather than a parse, so a body
						// written as "code": 0, with a space, is treated as a failure.
						if (resultStr.contains("\"code\":0")) {
							return true;
						} else {
							return false;
						}
					}
				} catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On an exception resultStr is still empty, which onPostExecute reports as a
				// connection error.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					try {
						// The detail sits in a "data" value that is read as a string and parsed a
						// second time as an object; count, prices and order number are shown as
						// the server sends them, e.g. count "2" gives 正价票2张 and 2张.
						JSONObject json = new JSONObject(resultStr);
						String data = json.getString("data");
						JSONObject dataObject = new JSONObject(data);
						number = dataObject.getString("count");
						tv_num.setText("正价票" + number + "张");
						tv_num2.setText(number + "张");
						orderNo = dataObject.getString("orderNo");

						String list = dataObject.getString("list");
						String total = dataObject.getString("totalPrice");
						String unit = dataObject.getString("singlePrice");
						tv_chakan.setText("查看电子票（正票价" + number + "张）");
						tv_unitfee.setText("单程车票：" + unit + "元/张");
						tv_totalfee.setText("总金额：￥" + total);

						JSONArray array = new JSONArray(list);
						// Every element appends one value to each of the five lists, keeping their
						// indexes aligned. A missing key throws part way through, and the catch
						// below then empties all five lists.
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							codes.add(item.getString("code"));
							cnames.add(item.getString("c_name"));
							idcards.add(item.getString("idcard"));
							phones.add(item.getString("phone"));
							itemids.add(item.getString("itemid"));
						}
						// Set only after every passenger has parsed, so a parse failure leaves the
						// order number unshown while the count and prices set above stay on
						// screen.
						tv_orderno.setText("订单编号：" + orderNo);
					} catch (JSONException e) {
						codes.clear();
						cnames.clear();
						idcards.clear();
						phones.clear();
						itemids.clear();
						showLongToast("网络返回数据格式不对，数据解析错误");
					}
				} else {
					// An empty result means the request threw or returned nothing; otherwise the
					// server's own message is extracted and shown.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(msg);
					}
				}
			}
		};
		putAsyncTask(asyncTask);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_order_detail_chakan:
			// The codes are passed as they are at tap time, so tapping before the request finishes
			// sends an empty list.
			intent = new Intent(this, OrderDetailQRCodeQueryActivity.class);
			intent.putExtra("order", order);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("codes", codes);
			startActivity(intent);
			break;
		case R.id.iv_order_detail_back:
			this.finish();
			break;
		case R.id.btn_order_detail_tuipiao:
			if (itemids.isEmpty()) {// 车票未加载（加载中或失败），退票页无乘客可显示
				showShortToast("未获取到车票信息");
				break;
			}
			intent = new Intent(this, OrderCancelActivity.class);
			intent.putExtra("banci", tv_fromxtox.getText().toString().trim());
			// With no Order, start time and shop name go out as null extras, and the order id
			// falls back to the "orderId" extra, matching the id used for the request.
			intent.putExtra("starttime", order == null ? null : order.getStartTime());
			intent.putExtra("shopname", order == null ? null : order.getsName());// 店铺名字
			intent.putExtra("number", number); // 数量
			intent.putExtra("cnames", cnames); // 姓名
			intent.putExtra("phones", phones);
			intent.putExtra("idcards", idcards);
			intent.putExtra("itemids", itemids);
			intent.putExtra("orderId", order == null ? orderId : "" + order.getOrderid());
			startActivity(intent);
			break;
		}
	}
}
