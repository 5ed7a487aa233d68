/*
 * Shows a group-buy order's detail screen. It first fills the views from the launching intent's
 * extras and the stored access token. It then fetches the order detail in the background by
 * orderId and, when the reply contains "code":0, writes the single-ticket price into the unit-fee
 * view. initViews must run before init, because the request needs orderId and accesstoken and the
 * task's callbacks write to tv_unitfee. Clicks lead back, to the e-ticket QR screen, or to the
 * cancel screen.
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

public class OrderDetailTuanGouActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_fromxtox;
	private TextView tv_num;
	private TextView tv_starttime;
	private TextView tv_shopname;
	private TextView tv_chakan;
	private RelativeLayout rl_chakan;
	private TextView tv_orderno;
	private TextView tv_unitfee;
	private TextView tv_num2;
	private TextView tv_totalfee;
	private Button btn_tuipiao;
	
	private String accesstoken;
	private String orderId;
	private String orderNo;
	private String totalfee;
	private String xingcheng;
	private String startTime;
	private String number;
	private String uname;
	private String sName;
	private String seatType;
	private String phone;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		// Order matters: initViews reads orderId and accesstoken, which init's request needs, and
		// binds the views that initEvents and the task's callbacks use.
		initViews();
		initEvents();
		init();
	}

	private void init() {
		// 获取详情
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			// Starts as an empty string and keeps that value if the request throws before
			// assigning it; the failure branch checks for this to report a connection error.
			private String resultStr = "";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在提交,请稍后...");
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits two seconds on the worker thread before sending. An interrupt during
					// the wait skips the request, and the task reports failure.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.orderDetail(orderId,accesstoken);
					Log.i("-result-orderDetail-",""+resultStr);
	
					// Success is a plain substring test on the raw reply: {"code":0,"data":{...}}
					// passes and {"code":1,...} fails. The JSON is not parsed until onPostExecute.
					return StringUtil.isEmpty(resultStr)? false:(resultStr.contains("\"code\":0")? true: false);
				}catch (InterruptedException e) {
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached only after a caught exception. resultStr keeps whatever it held, so
				// onPostExecute chooses the connection-error or server-message branch from it.
				return false;
			}
			
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					String list;
					try {
						// The parsed values are held only in locals inside this block, so apart from
						// the unit price nothing read here reaches the fields or the views; the
						// screen keeps the values set from the intent.
						JSONObject json = new JSONObject(resultStr);
						// The order is nested under data, which is read as a string and parsed
						// again as its own object. Any missing key throws JSONException and ends
						// in the format-error toast.
						String data = json.getString("data");
						JSONObject dataObject = new JSONObject(data);
						String count = dataObject.getString("count");
						String orderNo = dataObject.getString("orderNo");
						list = dataObject.getString("list");
						String totalPrice = dataObject.getString("totalPrice");
						tv_unitfee.setText("单程车票：" + dataObject.getString("singlePrice") + "元/张");
						JSONArray array = new JSONArray(list);
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = (JSONObject) array.get(i);
							String banciNo = o.getString("train_no");
							String sName = o.getString("s_name");
							String seatType = o.getString("seat_type");
							String orderid = o.getString("orderid");
						}
					} catch (JSONException e) {
						showLongToast("网络返回数据格式不对，数据解析错误");
					}
				} else {
					// An empty reply means the request failed. Otherwise the reply lacked
					// "code":0, and JsonUtil extracts its message for the toast.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
						return;
					}
					String msg = JsonUtil.resolveMsg(resultStr);
					showShortToast(msg);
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
		// Group-buy orders carry no passengers to refund, so the refund button is hidden, as on
		// OrderDetailQueryTuanGouActivity.
		btn_tuipiao.setVisibility(View.INVISIBLE);
		
		// Read from the login_user store; init sends it with orderId to authorize the detail
		// request.
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		Intent intent = getIntent();
		// Every display value comes from these extras. A missing extra is null, and concatenation
		// below then shows the text "null", e.g. "订单号：null".
		orderId = intent.getStringExtra("orderId");
		orderNo = intent.getStringExtra("orderNo");
		totalfee = intent.getStringExtra("totalfee");
		xingcheng = intent.getStringExtra("xingcheng");
		startTime = intent.getStringExtra("startTime");
		number = intent.getStringExtra("number");
		uname = intent.getStringExtra("uname");
		sName = intent.getStringExtra("sName");
		seatType = intent.getStringExtra("seatType");
		phone = intent.getStringExtra("phone");
		
		tv_fromxtox.setText(xingcheng);
		tv_starttime.setText(startTime);
		// number feeds three labels: with number "2" they read 正价票2张, 2张 and 查看电子票（正票价2张）.
		tv_num.setText("正价票"+number+"张");
		tv_num2.setText(number+"张");
		tv_shopname.setText(sName);
		tv_chakan.setText("查看电子票（正票价"+number+"张）");
		tv_orderno.setText("订单号："+orderNo);
		tv_totalfee.setText("总金额："+totalfee+"元");
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		rl_chakan.setOnClickListener(this);
		// The listener stays attached while the button is hidden. An INVISIBLE view receives no
		// touches, so its case in onClick is reached only if the button is made visible.
		btn_tuipiao.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_order_detail_chakan:
			// Opens the e-ticket screen for this order with an empty codes list, since this screen
			// collects no ticket codes.
			Intent intent = new Intent(OrderDetailTuanGouActivity.this, OrderDetailQRCodeActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("number", number);
			intent.putExtra("codes", new ArrayList<String>());
			startActivity(intent);
			break;
		case R.id.iv_order_detail_back:
			finish();
			break;
		case R.id.btn_order_detail_tuipiao:
			Intent cancelIntent = new Intent(OrderDetailTuanGouActivity.this, OrderCancelActivity.class);
			// Passes the trip label exactly as displayed, trimmed, under the key banci.
			cancelIntent.putExtra("banci", tv_fromxtox.getText().toString().trim());
			startActivity(cancelIntent);
			break;
		}

	}

}
