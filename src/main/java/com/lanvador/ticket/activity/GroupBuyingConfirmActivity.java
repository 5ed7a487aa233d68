/*
 * Shows a group-buying order for payment and runs a payment countdown. initViews fills the text
 * views and a one-entry passenger list from the launching Intent's extras and starts a Handler
 * that reschedules itself each second. Two check boxes choose the pay channel. The pay button
 * sends the order number and channel to the server on a background task and passes a valid reply
 * to the Ping++ PaymentActivity. onActivityResult routes on the returned pay_result, and onDestroy
 * removes the Handler's pending messages to stop the countdown.
 */
package com.lanvador.ticket.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.GroupBuyingPassengerAdapter;
import com.lanvador.ticket.dialog.NoticeDialog;
import com.lanvador.ticket.entity.Contacts;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.XListView;
import com.pingplusplus.android.PaymentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 团购确认页面
 *
 * */
@SuppressWarnings("deprecation")
@SuppressLint("HandlerLeak")
public class GroupBuyingConfirmActivity extends BaseActivity implements OnClickListener {

	private ImageView iv_back;
	private Button btn_pay;

	private TextView tv_orderid; //订单编号
	private TextView tv_totalfee; //合计费用
	private TextView tv_starttime; //发车时间
	private TextView tv_fromXXtoXX; //行程信息
	private TextView tv_baoche; //包车费用
	private TextView tv_type; //票种
	private TextView tv_number; //每个类型的乘客人数
	private CheckBox cb_alipay; //支付宝
	private CheckBox cb_wechat; //微信支付
	private XListView xListView; //乘客列表

	private TextView tv_fen;
	private TextView tv_miao;

	/**
	 * Read from the "login_user" store in initViews and sent with the payment request.
	 */
	private String accesstoken; //access_token
	private GroupBuyingPassengerAdapter mAdapter;

	private String orderId;
	private String orderNo;
	private String seatType;
	private String totalfee;
	private String start_time;
	private String xingcheng;
	private String number;
	
	private String baoche;

	private String uname;
	private String phone;
	private String idcard;

	/**
	 * Holds exactly one Contacts, built in initViews from the name, phone and idcard extras,
	 * whatever count tv_number shows.
	 */
	public List<Contacts> contacts = new ArrayList<Contacts>();

	/**
	 * The first tick lowers the seconds to 59 at once, so the display runs 59 down to 0 for each
	 * of the minutes below.
	 */
	private int mSecondsLeft = 60;
	private int mMinutesLeft = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_buying_confirm);
		initViews();
		initEvents();
	}

	protected void initViews() {

		iv_back = (ImageView) findViewById(R.id.iv_group_buying_confirm_back);
		tv_fen = (TextView) findViewById(R.id.tv_group_buying_minus);
		tv_miao = (TextView) findViewById(R.id.tv_group_buying_second);
    /*
     * 开始支付倒计时
     */
		handler.sendEmptyMessage(0);

		accesstoken = FileUtils.getAccessToken(this, "login_user");
		mApplication =(BaseApplication) getApplication();

		tv_orderid = (TextView) findViewById(R.id.tv_group_buying_orderid);
		tv_totalfee = (TextView) findViewById(R.id.tv_group_buying_totalfee);
		tv_starttime = (TextView) findViewById(R.id.tv_group_buying_starttime);
		tv_fromXXtoXX = (TextView) findViewById(R.id.tv_group_buying_fromXXtoXX);
		tv_baoche = (TextView) findViewById(R.id.tv_group_buying_baoche);
		tv_type = (TextView) findViewById(R.id.tv_group_buying_type);
		tv_number = (TextView) findViewById(R.id.tv_group_buying_num);
		cb_alipay = (CheckBox) findViewById(R.id.cb_group_buying_alipay);
		cb_wechat = (CheckBox) findViewById(R.id.cb_group_buying_wechat);
		xListView = (XListView) findViewById(R.id.xListView_group_buying_passenger);
		// Both pull gestures are off; the list is filled once from the Intent and never reloaded.
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);		
		btn_pay = (Button) findViewById(R.id.btn_tuangou_pay);
		
		// Every order field comes from string extras of the launching Intent; nothing is fetched
		// from the server here.
		orderId = getIntent().getStringExtra("order_id");
		orderNo = getIntent().getStringExtra("order_no");
		seatType = getIntent().getStringExtra("type");
		totalfee = getIntent().getStringExtra("totalfee");
		start_time = getIntent().getStringExtra("start_time");
		xingcheng = getIntent().getStringExtra("xingcheng");
		number = getIntent().getStringExtra("number");
		baoche = getIntent().getStringExtra("baoche");

		uname = getIntent().getStringExtra("name");
		phone = getIntent().getStringExtra("phone");
		idcard = getIntent().getStringExtra("idcard");
		
		tv_orderid.setText(orderNo);
		tv_totalfee.setText(totalfee);
		tv_starttime.setText(start_time);
		tv_fromXXtoXX.setText(xingcheng);
		tv_baoche.setText(baoche);
		// Only "1" and "2" map to a label; any other type leaves tv_type with its layout text.
		if (seatType.equals("1")) {
			tv_type.setText("高级座席");
		}
		if (seatType.equals("2")) {
			tv_type.setText("卧铺");
		}
		tv_number.setText(number);

		Contacts con = new Contacts();
		con.setName(uname);
		con.setPhone(phone);
		con.setIdcard(idcard);
		contacts.add(con);

		mAdapter = new GroupBuyingPassengerAdapter(mApplication, this, contacts);
		xListView.setAdapter(mAdapter);
	}


	/**
	 * Must run after initViews, because it uses the views found there.
	 */
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		cb_wechat.setOnClickListener(this);
		cb_alipay.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		String channel;

		switch (v.getId()) {
		// Clicking one box clears the other, so at most one stays checked; clicking the checked
		// box again leaves neither checked.
		case R.id.cb_group_buying_alipay: //支付宝
			if (cb_wechat.isChecked()) {
				cb_wechat.setChecked(false);
			}
			break;		
		case R.id.cb_group_buying_wechat: //微信支付
			if (cb_alipay.isChecked()) {
				cb_alipay.setChecked(false);
			}
			break;

		case R.id.btn_tuangou_pay: //支付
			// Gives "alipay" or "wx" for the server; "wrong" means no box is checked.
			channel = getPayChannel();
			if (channel.equals("wrong")) {
				showShortToast("请选择支付方式");
				break;
			}
			// The display number orderNo, not orderId, is sent as the trade number.
			payOrder(accesstoken, orderNo,channel);
			break;

		case R.id.iv_group_buying_confirm_back: //右上角回退箭头
			finish();
			break;

		default:
			break;
		}
	}


	/**
	 * 获取Ping++支付凭据
	 * */
	private void payOrder(final String token,
			                  final String tradeno,
			                  final String channel) 
	{
		// The result string doubles as the Ping++ charge. A non-empty server response without a
		// "code" (the server's error reply has one) is passed straight to PaymentActivity.
		putAsyncTask(new AsyncTask<Void,Void,Boolean>() {
			// Kept on the task so onPostExecute can forward it as the charge or choose which error
			// toast to show.
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在获取数据,请稍后...");
				// Touching outside the dialog can't dismiss it while the request runs.
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A fixed two-second pause before every request.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.payGroupOrder(token, tradeno, channel);
					Log.i("-----result------", resultStr + "");
					// True exactly when the server returned a non-empty string that is no error reply.
					return 	StringUtil.isEmpty(resultStr) ? false
						                                        : !resultStr.contains("\"code\"") ? true
											                                    									            : false;
				} catch (InterruptedException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after either exception; resultStr may still be null then, which gives
				// the network error toast.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					Intent intent = new Intent(GroupBuyingConfirmActivity.this, PaymentActivity.class);
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resultStr);
					// The payment request code must match the check in onActivityResult.
					startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_PAYMENT);
				} else {
					// An empty or null reply counts as a network failure; a non-empty reply that
					// contains "code" gives the receive-error toast.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					}else {
						showShortToast("接收异常");
					}
				}
			}

		});

	}

	/**
	 * Ping++结果回调
	 * */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 支付页面返回处理
		if (requestCode == Contants.INTENT_REQUEST_CODE_PAYMENT) {
			// Only RESULT_OK is examined; any other result code from the payment screen is
			// ignored.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				/**
				 * result 的取值：
				 * success - 支付成功
				 * fail - 支付失败
				 * cancel - 取消支付
				 * **/
				if (result.equals("success")) { //支付成功
					// On success, opens the order query screen with type "团购" and closes this
					// screen, so Back does not return to the paid order.
					Intent intent = new Intent(this, OrderQueryActivity.class);
					intent.putExtra("type", "团购");
					startActivity(intent);
					finish();
				}  
				if (result.equals("fail")) { //支付失败
					String errorMsg = data.getExtras().getString("error_msg");
					String extraMsg = data.getExtras().getString("extra_msg");
					// The raw result word becomes the first line of the dialog text, followed by a
					// fixed message and any extra_msg.
					showMsg(result, "支付失败，请重试", extraMsg);
				}
				if (result.equals("cancel")) { //取消支付
					String errorMsg = data.getExtras().getString("error_msg");
					String extraMsg = data.getExtras().getString("extra_msg");
					showMsg(result, "您取消了订单", extraMsg);
				}

			}

		}

	}


	/**
	 * Joins the non-empty parts with newlines and skips null or empty parts. For example, ("fail",
	 * "支付失败，请重试", null) gives "fail\n支付失败，请重试". The dialog title is always "提示", and OK only
	 * dismisses it.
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

			@SuppressWarnings("static-access")
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	
	/**
	 * Alipay wins if both boxes are checked. If neither is checked, it gives "wrong", and the pay
	 * button asks for a channel instead of sending it.
	 */
	private String getPayChannel(){
		return cb_alipay.isChecked() ? "alipay" 
				    : cb_wechat.isChecked() ? "wx" : "wrong";
	}

	/**  
	 * 支付倒计时（分、秒）
	 * */
	Handler handler = new Handler() {
		// Each message lowers the seconds and posts the next tick one second later. When the
		// seconds reach 0 and minutes remain, it resets the seconds to 60, lowers the minutes and
		// ticks again at once, so 0秒 is followed straight by 59秒 of the next minute. At 0 minutes
		// and 0 seconds it posts nothing, and the countdown stops.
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
		};
	};

	@Override
	protected void onDestroy() {
		// Clears the pending tick, which ends the self-rescheduling loop so it no longer updates
		// the views of a destroyed activity.
		handler.removeMessages(0);
		super.onDestroy();
	}

	
}
