/*
 * Shows the details of a group-purchase order. initViews takes the route, start time, shop name,
 * order number and status from an Order in the starting Intent, and init then fetches the order's
 * entries by that order number. The response's data is an array with one entry per ticket. Its
 * length gives the ticket count, and that count times the Order's price gives the total. Each
 * entry adds a charge id, name, id card and phone to parallel lists, which onClick passes to the
 * e-ticket screen or the refund screen.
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
 * 显示团购类订单的详情
 */
public class OrderDetailQueryTuanGouActivity extends BaseActivity implements View.OnClickListener {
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
		tv_chakan = (TextView) findViewById(R.id.tv_order_cancel_num);
		tv_orderno = (TextView) findViewById(R.id.tv_order_detail_orderNo);
		tv_unitfee = (TextView) findViewById(R.id.tv_order_detail_unitfee);
		tv_num2 = (TextView) findViewById(R.id.tv_order_detail_num);
		tv_totalfee = (TextView) findViewById(R.id.tv_order_detail_totalfee);

		rl_chakan = (RelativeLayout) findViewById(R.id.rl_order_detail_chakan);
		btn_tuipiao = (Button) findViewById(R.id.btn_order_detail_tuipiao);
		// Hidden for every order before the status checks below, so those checks only change its
		// text and enabled state and disable the ticket row.
		btn_tuipiao.setVisibility(View.INVISIBLE);
		
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		// 从上个界面获取订单
		order = (Order) getIntent().getSerializableExtra("order");
		
		orderId = this.getIntent().getStringExtra("orderId");
		
		// Null when no Order was passed; the request later concatenates it with "" and so sends
		// the text "null".
		orderNo=order == null ? null : order.getOrderNo();
		
		if (order != null) {
			tv_fromxtox.setText(order.getStartCity() + "-" + order.getEndCity());
			tv_orderno.setText("订单编号：" + orderNo);
			tv_starttime.setText(order.getStartTime());
			tv_shopname.setText(order.getsName());
			
			// Each status constant is distinct, so at most one of these blocks runs; for any other
			// status the ticket row stays enabled.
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
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
			String resultStr = "";

			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在查询,请稍后...");
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits two seconds before the request; an interrupt during the wait ends with
					// false and an empty resultStr.
					Thread.sleep(2000);
					Log.i("order.getOrderNo()", orderNo + "");
					// The lookup is keyed by the order number, not the order id; without an order the
					// server answers that there is no such order.
					resultStr = HttpClientUtil.groupOrderListItem(orderNo + "", accesstoken);
					Log.i("OrderDetailQueryTuangou", resultStr + "");
					if (StringUtil.isEmpty(resultStr)) {
						return false;
					} else {
						// A substring test on the raw body, so a server writing "code": 0 with a
						// space counts as a failure and its message is shown instead.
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

						// Here data is itself a JSON array with one element per ticket, so the
						// count is the array length and not a field sent by the server.
						JSONArray array = new JSONArray(data);
						number = array.length() + "";
						tv_num.setText("正价票" + number + "张");

						tv_num2.setText(number + "张");

						tv_chakan.setText("查看电子票（正票价" + number + "张）");

						// Unit price and total come from the passed Order's price rather than the
						// response, so this branch needs an Order; three entries at a price of 45
						// give 45 × 3 as the total.
						tv_unitfee.setText("单程车票：" + order.getPrice() + "元/张");
						tv_totalfee.setText("总金额：￥" + (order.getPrice() * array.length()));
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = (JSONObject) array.get(i);
							// The e-ticket screen receives the charge_id values through codes.
							codes.add(item.getString("charge_id"));
							cnames.add(item.getString("uname"));
							idcards.add(item.getString("idcard"));
							phones.add(item.getString("phone"));
						}
					} catch (JSONException e) {
						showLongToast("网络返回数据格式不对，数据解析错误");
					}
				} else {
					// Empty means the request threw or returned nothing; otherwise the server's
					// message is pulled from the body.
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
			intent = new Intent(this, OrderDetailQRCodeQueryActivity.class);
			intent.putExtra("order", order);
			intent.putExtra("orderNo", orderNo);
			// Tapping before the request completes passes an empty codes list.
			intent.putExtra("codes", codes);
			startActivity(intent);
			break;
		case R.id.iv_order_detail_back:
			this.finish();
			break;
		case R.id.btn_order_detail_tuipiao:
			// The button is invisible from initViews on, and Android delivers no taps to invisible
			// views, so this branch runs only if something makes the button visible; the order id
			// comes only from the "orderId" extra.
			intent = new Intent(this, OrderCancelActivity.class);
			intent.putExtra("banci", tv_fromxtox.getText().toString().trim());
			intent.putExtra("starttime", order.getStartTime());
			intent.putExtra("shopname", order.getsName());// 店铺名字
			intent.putExtra("number", number); // 数量
			intent.putExtra("cnames", cnames); // 姓名
			intent.putExtra("phones", phones);
			intent.putExtra("idcards", idcards);
			intent.putExtra("itemids", itemids);
			
			intent.putExtra("orderId", orderId);
			startActivity(intent);
			break;
		}
	}
}
