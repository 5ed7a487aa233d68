/*
 * Shows a group-purchase order that is waiting for payment, runs a visible minutes-and-seconds
 * countdown, and hands a charge for the chosen channel to the Ping++ payment screen. initViews
 * fills the header from the Order passed in the intent, starts the countdown, and then fetches the
 * order's passenger rows. resolveDataAndSetData takes the order number, ticket count and total
 * from that reply and fills the passenger list. The pay button reads the ticked checkbox, asks the
 * server for a charge and starts PaymentActivity with it. onActivityResult then opens the group
 * order detail screen on success, or shows a dialog on failure or cancel.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**支付拼团订单
 */
public class OrderQueryPayTuanGouActivity extends BaseActivity implements View.OnClickListener{
	private RelativeLayout rl_banci,rl_xiachedian,rl_shangchedian;
	private ImageView iv_back;
	private TextView tv_notice,tv_orderid, tv_totalfee, tv_starttime, tv_fromXXtoXX, tv_banci, tv_startstop, tv_endstop, tv_unitfee, tv_number;
	private TextView tv_fen;
	private TextView tv_miao;
	private CheckBox cb_wechat, cb_alipay;
	private Button btn_pay;
	private XListView xListView;

	/**
	 * Used only as the extra passed to the detail screen after a successful payment.
	 */
	private String orderId;
	/**
	 * Starts as the intent order's number and is replaced by the first row's order_no from the
	 * detail reply; this is the value sent to payGroupOrder.
	 */
	private String orderNo;
	private String number;
	private String totalfee;
	private String unitfee;
	private String trainNo;
	private String seatType;
	private String sName;
	private String startcity;
	private String endcity;
	private String startstop;
	private String endstop;
	private Order order;
	private OrderPassengerAdapter mAdapter;

	/**
	 * Parallel lists with one entry per passenger row, in reply order; mDatas holds the same rows
	 * as Contacts for the list adapter.
	 */
	ArrayList<String> codes = new ArrayList<String>();
	ArrayList<String> cnames = new ArrayList<String>();
	ArrayList<String> idcards = new ArrayList<String>();
	ArrayList<String> phones = new ArrayList<String>();
	ArrayList<String> itemids = new ArrayList<String>();

	private String accesstoken;
	List<Contacts> mDatas = new ArrayList<Contacts>();

	//运行9次，1次60秒，9次，9分钟
	//60+9倍减少到0
	private int mSecondsLeft = 60;//60秒，
	private int mMinutesLeft = 9;//减9次，变成0
	/**
	 * Each message 0 is one tick. While seconds remain, it counts down by one and schedules the
	 * next tick a second later. At zero it reloads 60 seconds, takes off a minute and fires the
	 * next tick at once, so the label then shows 59. Starting from 60 and 9, the minute label
	 * first changes to 8. Once both reach 0 no tick is scheduled, so the countdown stops.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (mSecondsLeft > 0) {
					mSecondsLeft--;
					tv_miao.setText(mSecondsLeft + "秒");
					// The countdown continues only through this delayed send, which is why
					// removing callbacks in onDestroy ends it.
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {//如果秒数减到了0，就重置为60，分就-1
					if (mMinutesLeft > 0) {
						mSecondsLeft = 60;
						handler.sendEmptyMessage(0);
						mMinutesLeft--;
						tv_fen.setText(mMinutesLeft + "分");
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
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
		//把这些布局都变为不可见的
		rl_banci = (RelativeLayout) findViewById(R.id.rl_order_pay_banci);
		rl_xiachedian = (RelativeLayout) findViewById(R.id.rl_order_pay_xiachedian);
		rl_shangchedian = (RelativeLayout) findViewById(R.id.rl_order_pay_shangchedian);

		rl_banci.setVisibility(View.GONE);
		rl_shangchedian.setVisibility(View.GONE);
		rl_xiachedian.setVisibility(View.GONE);

		iv_back = (ImageView) findViewById(R.id.iv_order_confirm_back);
		tv_notice = (TextView) findViewById(R.id.tv_order_finish_banci);
		tv_fen = (TextView) findViewById(R.id.tv_group_buying_minus);
		tv_miao = (TextView) findViewById(R.id.tv_group_buying_second);

		// The first tick is only queued here, so it runs after initViews returns; tv_fen and
		// tv_miao are already found above.
		handler.sendEmptyMessage(0);

		accesstoken = FileUtils.getAccessToken(this, "login_user");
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

		// The intent must carry a Serializable Order under "order"; every header field and the
		// detail request read from it.
		order = (Order) getIntent().getSerializableExtra("order");
		orderId = "" + order.getOrderid();
		orderNo = "" + order.getOrderNo();
		sName = order.getsName();
		startcity = order.getStartCity();
		endcity = order.getEndCity();
		startstop = order.getStartStop();
		endstop = order.getEndStop();
		tv_orderid.setText(orderNo);
		tv_totalfee.setText(totalfee);
		tv_starttime.setText(order.getStartTime());
		tv_fromXXtoXX.setText(startcity + "-" + endcity);
		tv_startstop.setText(startstop);
		tv_endstop.setText(endstop);
		// The unit fee comes from the intent order, while the ticket count and total are written
		// only once the detail reply arrives.
		tv_unitfee.setText("" + order.getPrice());

		getOrderDetail();
	}

	private void getOrderDetail() {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在获取数据,请稍后...");
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A fixed two-second pause before the request keeps the loading dialog up for
					// at least that long.
					Thread.sleep(2000L);
					Log.i("--order.getOrderNo()--",""+order.getOrderNo());
					resultStr = HttpClientUtil.groupOrderListItem(order.getOrderNo(), accesstoken);
					Log.i("-groupOrderListItem--",""+resultStr);
					if (StringUtil.isEmpty(resultStr))
						return false;
					// Success is a plain text check on the raw reply for "code":0 written with no
					// space, made before any JSON parsing.
					return resultStr.contains("\"code\":0")?true:false;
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
					resolveDataAndSetData(resultStr);
				} else {
					// An empty reply, including an interrupted or failed request, means a network
					// error; otherwise the server's message is read from the reply.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(""+msg);
					}
				}
			}
		});
	}
	/**
	 * Reads the data array of passenger rows. An empty array fails at get(0) and lands in the
	 * catch, leaving the count, total, list and the intent's orderNo unchanged. A missing field
	 * fails partway through instead, so earlier rows stay in the lists but no adapter is set.
	 */
	private void resolveDataAndSetData(String resultStr) {
		try {
			JSONObject json = new JSONObject(resultStr);
			String data = json.getString("data");
			JSONArray array = new JSONArray(data);
			orderNo = ((JSONObject)array.get(0)).getString("order_no");
			number= "" + array.length();
			tv_number.setText(number);
			//总价 = 单价 * 人数
			tv_totalfee.setText("￥"+order.getPrice()*array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String id = o.getString("uid");
				String name = o.getString("uname");
				String idcard = o.getString("idcard");
				String phone = o.getString("phone");
				String code = o.getString("charge_id");
				codes.add(code);
				cnames.add(name);
				idcards.add(idcard);
				phones.add(phone);
				Contacts contacts = new Contacts();
				contacts.setIdcard(idcard);
				// uid must be decimal digits; other text throws NumberFormatException, which the
				// JSONException catch does not handle.
				contacts.setId(Integer.parseInt(id));
				contacts.setPhone(phone);
				contacts.setName(name);
				mDatas.add(contacts);
			}
			mAdapter = new OrderPassengerAdapter(mApplication, this, mDatas);
			xListView.setAdapter(mAdapter);
		} catch (JSONException e) {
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
			// The two checkboxes act as a radio pair: ticking one clears the other, but both may
			// still be left unticked, which the pay button refuses.
			case R.id.cb_group_buying_alipay:
				if(cb_wechat.isChecked()){
					cb_wechat.setChecked(false);
				}
				break;
			case R.id.cb_group_buying_wechat:
				if(cb_alipay.isChecked()){
					cb_alipay.setChecked(false);
				}
				break;
			case R.id.iv_order_confirm_back:
				finish();
				break;
			case R.id.btn_order_confirm_pay:
				//pay it
				String channel = getPayChannel();
				// orderNo is the value from the detail response when that has loaded, and the
				// intent's value otherwise. With neither box ticked the user is asked to pick one.
				if (channel.equals("wrong")) {
					showShortToast("请选择支付方式");
					break;
				}
				payOrder(accesstoken, orderNo, channel);
				break;
		}
	}

	/**
	 * Asks the server for a payment charge for the group order number on the chosen channel
	 * ("alipay" or "wx").
	 */
	private void payOrder(final String accesstoken, //用户token
						  final String groupOrderNo,
						  final String channel) {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在提交,请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(2000L);
					resultStr = HttpClientUtil.payGroupOrder(accesstoken, groupOrderNo, channel);
					Log.i("-----payGroupOrder---",""+resultStr);
					if (StringUtil.isEmpty(resultStr))
						return false;
					// Only a Ping++ charge counts as success and is passed to Ping++ whole; the
					// server's error reply carries a "code" and shows its message.
					if (!resultStr.contains("\"code\""))
						return true;
					return false;
				} catch (InterruptedException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// 用户界面更新等的操作，UI运行在主线程
				dismissLoadingDialog();
				if (result) {
					// The raw reply is passed unchanged as the charge extra that Ping++ reads.
					Intent intent = new Intent(OrderQueryPayTuanGouActivity.this, PaymentActivity.class);
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resultStr);
					// The payment request code must match the check in onActivityResult.
					startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_PAYMENT);
				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast(""+msg);
					}
				}
			}
		});
	}

	/**
	 * Acts only on the payment request code with RESULT_OK; "pay_result" is then compared with
	 * success, fail and cancel in turn, and any other value does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 支付页面返回处理
		if (requestCode == Contants.INTENT_REQUEST_CODE_PAYMENT) {
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				if(result.equals("success")){
					Intent intent = new Intent(this, OrderDetailQueryTuanGouActivity.class);
					intent.putExtra("orderId", ""+orderId);
					intent.putExtra("order", order);
					startActivity(intent);
					// Finishing here means the back key from the detail screen does not return to
					// this payment screen.
					finish();
				}
				if(result.equals("fail")){
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
					showMsg(result, "支付失败，请重试"+errorMsg,extraMsg);
				}
				if(result.equals("cancel")){
					String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
					String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
					showMsg(result, "您取消了订单",extraMsg);
				}
				// 处理返回值
				// "success" - payment succeed
				// "fail"    - payment failed
				// "cancel"  - user canceld
			}
		}
	}

	/**
	 * Joins the title with each non-empty message on its own line; for example ("cancel",
	 * "您取消了订单", "") gives "cancel\n您取消了订单". The dialog's only button dismisses it.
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
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	//根据勾选的选项返回支付渠道
	private String getPayChannel() {
		// Alipay wins if both boxes are somehow ticked. With neither ticked it is the literal
		// "wrong", which onClick does not send.
		return cb_alipay.isChecked()?"alipay":cb_wechat.isChecked()?"wx":"wrong";
	}
}
