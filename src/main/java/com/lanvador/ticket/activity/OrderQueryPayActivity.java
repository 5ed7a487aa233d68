/*
 * Lets the user pay an existing order. The Order from the intent fills a summary, and a background
 * request then fetches the order detail to replace the count and prices and to build the passenger
 * list. The pay button sends the order id and the chosen channel to obtain a Ping++ charge, which
 * is handed to PaymentActivity. In onActivityResult, success opens the order detail screen, while
 * failure or cancel shows a dialog. A Handler runs an on-screen minute/second countdown from
 * initViews until onDestroy clears its queue.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.OrderPassengerAdapter;
import com.lanvador.ticket.dialog.NoticeDialog;
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.entity.Order;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.XListView;
import com.pingplusplus.android.PaymentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 选择支付方式进行支付
 */
public class OrderQueryPayActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private CheckBox cb_wechat;
	private CheckBox cb_alipay;
	private XListView xListView;
	private Button btn_pay;
	private TextView tv_orderid;
	private TextView tv_totalfee;
	private TextView tv_starttime;
	private TextView tv_fromXXtoXX;
	// 车次、车站、座位类型
	private TextView tv_banci;
	// 上车点
	private TextView tv_startstop;
	// 下车点
	private TextView tv_endstop;
	// 单价
	private TextView tv_unitfee;
	private TextView tv_number;
	private TextView tv_notice;

	private OrderPassengerAdapter mAdapter;
	private String accesstoken;
	// 城市
	private String startcity;
	private String endcity;
	// 车站
	private String startstop;
	private String endstop;
	// 张数
	private String number;
	// 总价
	private String totalfee;
	private String orderId;
	private Order order;
	private String orderNo;
	private String sName;
	private String trainNo;
	private String seatType;
	private String unitfee;
	// 选择的联系人的uid，以逗号分隔
	private String cids = "";
	/**
	 * Parallel lists with one entry per passenger, appended in reply order; nothing clears them.
	 */
	ArrayList<String> codes = new ArrayList<String>();
	ArrayList<String> cnames = new ArrayList<String>();
	ArrayList<String> idcards = new ArrayList<String>();
	ArrayList<String> phones = new ArrayList<String>();
	ArrayList<String> itemids = new ArrayList<String>();

	/**
	 * Backs the passenger adapter and is filled in the same loop as the lists above.
	 */
	List<Contacts> mDatas = new ArrayList<Contacts>();
	
	// 分钟数,计时使用
	private TextView tv_fen;
	// 秒数,计时使用
	private TextView tv_miao;

	/**
	 * Countdown state, starting at 9 minutes plus 60 seconds; only the Handler below changes it.
	 */
	private int mSecondsLeft = 60;
	private int mMinutesLeft = 9;

	/**
	 * Each what-0 message is one tick. With seconds left, it lowers them and schedules the next
	 * tick one second later. At 0 seconds with minutes left, it resets seconds to 60, lowers the
	 * minute and ticks at once, so 0秒 is shown for a second and then 59秒 with the new minute. At 0
	 * minutes and 0 seconds, nothing is sent and the countdown stops.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				if (mSecondsLeft > 0) {
					mSecondsLeft--;
					tv_miao.setText(mSecondsLeft + "秒");
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					if (mMinutesLeft > 0) {
						mSecondsLeft = 60;
						mMinutesLeft--;
						tv_fen.setText(mMinutesLeft + "分");
						handler.sendEmptyMessage(0);
					}
				}

			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);

		// initViews also starts the countdown and the detail request; initEvents only attaches
		// click listeners.
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen, so no tick reaches its views after it is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_order_confirm_back);
		tv_notice = (TextView) findViewById(R.id.tv_order_finish_banci);
		tv_fen = (TextView) findViewById(R.id.tv_group_buying_minus);
		tv_miao = (TextView) findViewById(R.id.tv_group_buying_second);
		// Starts the countdown once both timer views are bound; the first tick shows 59秒.
		handler.sendEmptyMessage(0);
		
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		// Kept for the passenger adapter built in resolveDataAndSetData.
		mApplication = (BaseApplication) getApplication();
		tv_orderid = (TextView) findViewById(R.id.tv_order_confirm_orderid);
		tv_totalfee = (TextView) findViewById(R.id.tv_order_confirm_totalfee);
		tv_starttime = (TextView) findViewById(R.id.tv_order_confirm_starttime);
		tv_fromXXtoXX = (TextView) findViewById(R.id.tv_order_confirm_fromXXtoXX);
		tv_banci = (TextView) findViewById(R.id.tv_order_confirm_banci);
		tv_startstop = (TextView) findViewById(R.id.tv_order_confirm_startstop);
		tv_endstop = (TextView) findViewById(R.id.tv_order_confirm_endstop);
		tv_unitfee = (TextView) findViewById(R.id.tv_order_confirm_unitfee);
		tv_number = (TextView) findViewById(R.id.tv_order_confirm_piaoshu);
		cb_alipay = (CheckBox) findViewById(R.id.cb_group_buying_alipay);
		cb_wechat = (CheckBox) findViewById(R.id.cb_group_buying_wechat);
		xListView = (XListView) findViewById(R.id.xListView_order_confirm_passenger);
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		btn_pay = (Button) findViewById(R.id.btn_order_confirm_pay);
		
		// The intent must carry a serialized Order under "order". Without it, order is null and
		// the next line throws NullPointerException.
		order = (Order) getIntent().getSerializableExtra("order");
		orderId = order.getOrderid()+"";
		sName = order.getsName();
		totalfee = order.getPrice()+"";
		startcity = order.getStartCity();
		endcity = order.getEndCity();
		startstop = order.getStartStop();
		endstop = order.getEndStop();
		// The count shows 1 until resolveDataAndSetData replaces it with the reply's count.
		number = "1";
		
		tv_totalfee.setText(totalfee);
		tv_starttime.setText(order.getStartTime());
		tv_fromXXtoXX.setText(startcity + "-" + endcity);
		tv_startstop.setText(startstop);
		tv_endstop.setText(endstop);
		// The unit fee first shows the order's total price; the detail reply later sets
		// singlePrice here.
		tv_unitfee.setText(totalfee);
		tv_number.setText(number);
		
		// Needs orderId and accesstoken, both set above.
		getOrderDetail(orderId);
	}

	// 获取订单详情
	private void getOrderDetail(final String orderId) {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在获取数据,请稍后...");
				// Tapping outside does not close the loading dialog while the detail loads.
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultStr = HttpClientUtil.orderDetail(orderId,accesstoken);
					Log.i("-----orderDetail------", "" + resultStr);

					// Same substring test as elsewhere: a non-empty reply containing "code":0
					// counts as success.
					return StringUtil.isEmpty(resultStr) ? false
							: (resultStr.contains("\"code\":0") ? true : false);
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
					// 解析数据，对界面赋值
					resolveDataAndSetData(resultStr);
				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
						return;
					}
					String msg = JsonUtil.resolveMsg(resultStr);
					showShortToast("" + msg);
				}
			}
		});
	}

	// 解析数据，对界面赋值
	private void resolveDataAndSetData(String resultStr) {
		try {
			JSONObject json = new JSONObject(resultStr);
			String data = json.getString("data");
			JSONObject dataObject = new JSONObject(data);
			// These values overwrite the intent-based ones. A reply with count "3" and totalPrice
			// "90" shows 3 and ￥90; only the total gets the ￥ prefix.
			orderNo = dataObject.getString("orderNo");
			number = dataObject.getString("count");
			totalfee = dataObject.getString("totalPrice");
			unitfee = dataObject.getString("singlePrice");
			
			tv_number.setText(number);
			tv_orderid.setText(orderNo);
			tv_totalfee.setText("￥" + totalfee);
			tv_unitfee.setText(unitfee);
			
			// Stays null for an empty list. Otherwise each entry overwrites it, so the label shows
			// the last passenger's values: train_no "G1", s_name "A" and seat_type "2" give "G1  A
			// 2". trainNo, sName and seatType likewise end with the last entry's values.
			String banci = null;
			// 解析list集合，并显示
			String list = dataObject.getString("list");
			JSONArray array = new JSONArray(list);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				trainNo = o.getString("train_no");
				sName = o.getString("s_name");
				seatType = o.getString("seat_type");
				String id = o.getString("uid");
				String name = o.getString("c_name");
				String idcard = o.getString("idcard");
				String phone = o.getString("phone");
				String itemid = o.getString("itemid");
				// Each passenger adds its uid plus a comma, so uids 5 and 7 give "5,7,".
				cids = cids + o.getString("uid") + ",";
				codes.add(o.getString("code"));
				cnames.add(name);
				idcards.add(idcard);
				phones.add(phone);
				itemids.add(itemid);
				Contacts contacts = new Contacts();
				contacts.setIdcard(idcard);
				// uid must parse as an int. Integer.parseInt otherwise throws
				// NumberFormatException, and only JSONException is caught in this method.
				contacts.setId(Integer.parseInt(id));
				contacts.setPhone(phone);
				contacts.setName(name);
				mDatas.add(contacts);
				banci = trainNo + "  " + sName+ "  " + seatType;
			}
			tv_banci.setText(banci);
			
			//adapter显示乘车人身份信息
			mAdapter = new OrderPassengerAdapter(mApplication,this, mDatas);
			xListView.setAdapter(mAdapter);

		} catch (JSONException e) {
			// A parse error is only logged. Views set before the failing key keep their new
			// values, and the rest keep the intent's.
			e.printStackTrace();
		}

	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		cb_wechat.setOnClickListener(this);
		cb_alipay.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cb_group_buying_alipay:
			// Checking either box clears the other. Clicking the checked box unchecks it and
			// leaves both clear.
			if (cb_wechat.isChecked()) {
				cb_wechat.setChecked(false);
			}
			break;
		case R.id.cb_group_buying_wechat:
			if (cb_alipay.isChecked()) {
				cb_alipay.setChecked(false);
			}
			break;
		case R.id.iv_order_confirm_back:
			finish();
			break;
		case R.id.btn_order_confirm_pay:
			String channel = getPayChannel();
			// orderId goes into the parameter named orderNo. If neither box is checked, the user
			// is asked to pick one and nothing is sent.
			if (channel.equals("wrong")) {
				showShortToast("请选择支付方式");
				break;
			}
			payOrder(accesstoken, orderId, channel);
			break;
		}
	}

	// 支付订单
	private void payOrder(final String accesstoken, final String orderNo,final String channel) {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在获取数据,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000);
					resultStr = HttpClientUtil.payOrder(accesstoken, orderNo,channel);
					Log.i("-----payOrder------", "" + resultStr);

					// Only a Ping++ charge is passed to the payment screen; the server's error reply
					// carries a "code" and shows its message.
					return StringUtil.isEmpty(resultStr) ? false
							: (!resultStr.contains("\"code\"")?true:false);
				} catch (InterruptedException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					//获取了ping++的charge，跳转到支付
					Intent intent = new Intent(OrderQueryPayActivity.this, PaymentActivity.class);
					// The response body is passed as the charge under the extra key
					// PaymentActivity reads; the payment request code links the result back to
					// onActivityResult.
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resultStr);
					startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_PAYMENT);
				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
						return;
					}
					String msg = JsonUtil.resolveMsg(resultStr);
					showShortToast("" + msg);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the payment request code with RESULT_OK, and reads pay_result from the
		// returned extras. A value other than success, fail or cancel leaves the screen unchanged.
		if (requestCode == Contants.INTENT_REQUEST_CODE_PAYMENT && resultCode == RESULT_OK) {
			String result = data.getExtras().getString("pay_result");
			// 支付成功，跳转到订单详情
			if (result.equals("success")) {
				// Opens the order detail with the same id and Order, then finishes so that Back
				// does not return to this payment screen.
				Intent intent = new Intent(this, OrderDetailQueryActivity.class);
				intent.putExtra("orderId", ""+orderId);
				intent.putExtra("order",order);
				startActivity(intent);
				finish();
			}
			if (result.equals("fail")) {
				String errorMsg = data.getExtras().getString("error_msg");
				String extraMsg = data.getExtras().getString("extra_msg");
				// error_msg is appended directly, so a null value shows as the text "null" after
				// 支付失败，请重试.
				showMsg(result, "支付失败，请重试"+errorMsg, extraMsg);
			}
			if (result.equals("cancel")) {
				String errorMsg = data.getExtras().getString("error_msg");
				String extraMsg = data.getExtras().getString("extra_msg");
				showMsg(result, "您取消了订单", extraMsg);
			}

		}

	}

	/**
	 * Joins the title with each non-null, non-empty message on its own line: ("cancel", "您取消了订单",
	 * "") gives "cancel\n您取消了订单". The title argument becomes the first line of the body, while the
	 * dialog title is always 提示.
	 */
	public void showMsg(String title, String msg1, String msg2) {
		String str = title;
		if (null != msg1 && msg1.length() != 0) {
			str += "\n" + msg1;
		}
		if (null != msg2 && msg2.length() != 0) {
			str += "\n" + msg2;
		}
		NoticeDialog.Builder builder = new NoticeDialog.Builder(this);
		builder.setMessage(str);
		builder.setTitle("提示");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@TargetApi(21)
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 获取支付方式
	 * 
	 */
	private String getPayChannel() {
		// Alipay is tested first. "wrong" is the marker that onClick checks to refuse payment when
		// neither box is checked.
		return cb_alipay.isChecked() ? "alipay"
				: cb_wechat.isChecked() ? "wx" : "wrong";
	}

}
