/*
 * Shows a booked order using the values passed in the launching Intent, lets the user pick one of
 * two payment channels, and runs a countdown shown in minutes and seconds. Pressing pay sends the
 * access token, order id and channel from a background task. A reply without a "code" key is taken
 * as a charge and handed to the Pingpp PaymentActivity, whose result comes back through
 * onActivityResult. On "success" the same Intent values are forwarded to OrderDetailActivity and
 * this screen closes, while "fail" and "cancel" open a notice dialog. The countdown state lives in
 * two int fields, driven by a Handler that initViews starts and onDestroy stops.
 */
package com.lanvador.ticket.activity;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.OrderPassengerAdapter;
import com.lanvador.ticket.dialog.NoticeDialog;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.entity.Contacts;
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
 * 订单确认页
 * 
 * @category 下一步，结算页面
 *
 */
public class OrderConfirmActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Work as a pair through onClick, so at most one is checked; getPayChannel turns their state
	 * into the channel string.
	 */
	private CheckBox cb_alipay, cb_wechat;
	private Button btn_pay;
	private ImageView iv_back;
	private XListView xListView;
	private OrderPassengerAdapter mAdapter;
	/**
	 * tv_fen and tv_miao are updated by the countdown handler with the minutes and seconds left.
	 */
	private TextView tv_orderid, tv_totalfee, tv_starttime, tv_fromXXtoXX,
			tv_banci, tv_startstop, tv_endstop, tv_unitfee, tv_number,
			tv_notice, tv_fen, tv_miao;

	/* intent传递的参数 */
	private String orderId, orderNo, trainNo, sName, seatType, totalfee,
			startcity, endcity, cids, number;
	/**
	 * The serialized Banci from the Intent supplies the start time, stops and member price, and is
	 * forwarded as is after a successful payment.
	 */
	private Banci banci;
	/**
	 * Read once in initViews and passed to payOrder when the pay button is pressed.
	 */
	private String accesstoken;
	/* 显示支付倒计时 */
	private int mSecondsLeft = 60;// 秒
	/**
	 * Starting from 60 seconds and 9 minutes, the seconds show 59 down to 0, then the minutes drop
	 * to 8 and the seconds restart at 59; the last tick comes at 0 minutes and 0 seconds, so the
	 * run lasts 60 + 9 × 60 = 600 seconds.
	 */
	private int mMinutesLeft = 9;// 分钟

	/**
	 * initViews must run before initEvents, because the listeners are attached to the views it
	 * looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_order_confirm_back);
		tv_notice = (TextView) findViewById(R.id.tv_order_finish_banci);
		tv_fen = (TextView) findViewById(R.id.tv_group_buying_minus);
		tv_miao = (TextView) findViewById(R.id.tv_group_buying_second);
		// The message is queued on the main thread and handled after onCreate returns, so the
		// countdown starts at once; tv_miao and tv_fen are already assigned above.
		handler.sendEmptyMessage(0);
		accesstoken = FileUtils.getAccessToken(this, "login_user");

		// initListView filters the contacts list held by this application object.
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

		// These extras are shown here and, on a successful payment, forwarded to the detail screen
		// under the same keys.
		orderId = getIntent().getStringExtra("orderId");
		orderNo = getIntent().getStringExtra("orderNo");
		trainNo = getIntent().getStringExtra("trainNo");
		sName = getIntent().getStringExtra("sName");
		seatType = getIntent().getStringExtra("seatType");
		totalfee = getIntent().getStringExtra("totalfee");
		startcity = getIntent().getStringExtra("startcity");
		endcity = getIntent().getStringExtra("endcity");
		number = getIntent().getStringExtra("number");
		cids = getIntent().getStringExtra("cids");
		// banci is dereferenced right below, so the launching Intent has to supply it.
		banci = (Banci) getIntent().getSerializableExtra("banci");

		tv_orderid.setText(orderNo);
		tv_totalfee.setText(totalfee);
		tv_starttime.setText(banci.getStartTime());
		tv_fromXXtoXX.setText(startcity + "-" + endcity);
		tv_banci.setText(trainNo + " " + sName + " " + seatType);
		tv_startstop.setText(banci.getStartStop());
		tv_endstop.setText(banci.getEndStop());
		// Appending "" turns the member price into display text.
		tv_unitfee.setText(banci.getMemberPrice() + "");
		tv_number.setText(number);

		// Runs last, because it needs cids and mApplication, which are set above.
		initListView();
	}

	/**
	 * Fetches the order on a background thread and applies it on the UI thread through
	 * resolveDataAndSetData. The reply counts as success only when its text contains "code":0.
	 */
	private void getOrderDetail(final String orderId) {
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
					// A fixed 2-second pause before the request keeps the loading dialog up for at
					// least that long.
					Thread.sleep(2000);
					String accesstoken = FileUtils.getAccessToken(
							OrderConfirmActivity.this,
							"login_user");
					resultStr = HttpClientUtil.orderDetail(orderId, accesstoken);
					Log.i("-----result------", resultStr + "");
					if (StringUtil.isEmpty(resultStr)) {
						return false;
					}
					// This is a substring test on the raw text, not a parsed field, so only that
					// exact spelling counts as success.
					if (resultStr.contains("\"code\":0")) {
						return true;
					} else {
						return false;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
				}
				// Any caught exception, including an interrupted sleep, ends here as failure;
				// resultStr may then still be null, which onPostExecute reports as a network
				// error.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					resolveDataAndSetData(resultStr);
				} else {
					// An empty reply means no answer arrived; otherwise the server's message is
					// pulled out with JsonUtil.resolveMsg and shown.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						String msg = JsonUtil.resolveMsg(resultStr);
						showShortToast("" + msg);
					}
				}
			}
		});
	}

	/**
	 * 解析数据并设置数据
	 */
	private void resolveDataAndSetData(String resultStr) {
		try {
			// "data" and "list" are read as strings and parsed again, so each must hold JSON text
			// or an object that prints as JSON.
			JSONObject json = new JSONObject(resultStr);
			String data = json.getString("data");
			JSONObject dataObject = new JSONObject(data);
			String orderNo = dataObject.getString("orderNo");
			tv_orderid.setText(orderNo);// 设置数据
			String list = dataObject.getString("list");
			JSONArray array = new JSONArray(list);
			String dateshow=null;
			// Each pass overwrites dateshow, so only the last item's train, station and seat text
			// is shown; an empty list leaves it null.
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String train_no = o.getString("train_no");
				String s_name = o.getString("s_name");
				String seat_type = o.getString("seat_type");
				dateshow=train_no+"  "+s_name+"  "+seat_type;
			}
			tv_banci.setText(dateshow);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void initListView() {
		// cids is a comma-separated list of contact ids such as "7,3"; each part goes through
		// Integer.parseInt, which throws on text that is not a number.
		Log.i("---cids----", cids);
		String[] id = cids.split(",");
		List<Contacts> mDatas = new ArrayList<Contacts>();
		// The outer loop over contacts keeps the application list's order. With contacts 3, 5 and
		// 7 and cids "7,3", mDatas becomes [3, 7]; an id repeated in cids adds that contact twice.
		for (int contactIndex = 0; contactIndex < mApplication.contacts.size(); contactIndex++) {
			for (int cidIndex = 0; cidIndex < id.length; cidIndex++) {
				if (Integer.parseInt(id[cidIndex]) == mApplication.contacts
						.get(contactIndex).getId()) {
					mDatas.add(mApplication.contacts.get(contactIndex));
				}
			}
		}
		mAdapter = new OrderPassengerAdapter(mApplication, this, mDatas);
		xListView.setAdapter(mAdapter);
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
		// Checking one box clears the other; unchecking the only checked box leaves none selected,
		// which getPayChannel reports as "wrong".
		case R.id.cb_group_buying_alipay:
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
			// With neither box checked the channel is "wrong": the user is asked to pick one.
			String channel = getPayChannel();
			if (channel.equals("wrong")) {
				showShortToast("请选择支付方式");
				break;
			}
			// The order id is passed in the parameter named orderNo.
			payOrder(accesstoken, orderId, channel);
			break;

		}

	}

	// ------Pingpp支付-----------------------------
	private void payOrder(final String accesstoken, final String orderNo,
			final String channel) {
		// Asks the server for a charge for the order and channel, then hands that charge text to
		// PaymentActivity on the UI thread.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在获取数据,请稍后...");
				// Touches outside the dialog don't close it while the request runs.
				mLoadingDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The same fixed 2-second pause runs before the request.
					Thread.sleep(2000);

					resultStr = HttpClientUtil.payOrder(accesstoken, orderNo,
							channel);
					Log.i("-----result------", resultStr + "");
					// A charge counts as success; the server's error reply carries a "code" and
					// is not handed to the payment screen.
					if (StringUtil.isEmpty(resultStr)) {
						return false;
					} else if (!resultStr.contains("\"code\"")) {
						return true;
					} else {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
			        Intent intent = new Intent(OrderConfirmActivity.this, PaymentActivity.class);
			        // The raw reply text is passed as the charge under the extra key that
			        // PaymentActivity reads.
			        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resultStr);
			        // The payment request code must match the check in onActivityResult.
			        startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_PAYMENT);
				} else {
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						// A reply containing "code" gets this generic toast; its message is not
						// shown.
						showShortToast("接收异常");
					}
				}
			}
		});
	}
	
	
    /**
     * Only replies with the payment request code and RESULT_OK are handled. pay_result is then
     * compared with "success", "fail" and "cancel"; any other value does nothing.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        //支付页面返回处理  
        if (requestCode == Contants.INTENT_REQUEST_CODE_PAYMENT) {  
            if (resultCode == Activity.RESULT_OK) {  
                String result = data.getExtras().getString("pay_result");  
                /* 处理返回值  
                 * "success" - payment succeed  
                 * "fail"    - payment failed  
                 * "cancel"  - user canceld  
                 */   
                if(result.equals("success"))
                {
	                // 到 OrderDetailActivity-订单详情页 
        			Intent intent = new Intent(this, OrderDetailActivity.class);
        			// Concatenating with "" turns a missing extra into the text "null"; startcity,
        			// endcity and cids are passed as they are.
        			intent.putExtra("orderId", ""+orderId);
        			intent.putExtra("orderNo", ""+orderNo);
        			intent.putExtra("trainNo", ""+trainNo);
        			intent.putExtra("sName", ""+sName);
        			intent.putExtra("seatType", ""+seatType);
        			intent.putExtra("totalfee", ""+totalfee);
        			intent.putExtra("startcity", startcity);
        			intent.putExtra("endcity", endcity);
        			intent.putExtra("number", ""+number);
        			intent.putExtra("cids", cids);
        			intent.putExtra("banci", banci);
        			startActivity(intent);
        			// Finishing removes this screen, so Back from the detail screen does not
        			// return to this confirm screen.
        			finish();
                }
                if(result.equals("fail"))
                {
                	String errorMsg = data.getExtras().getString("error_msg"); // 错误信息 
                	String extraMsg = data.getExtras().getString("extra_msg"); // 附加信息 
                	// The failure text is followed by the error message, and showMsg puts the
                	// extra message on its own line.
                	showMsg(result, "支付失败，请重试" + errorMsg , extraMsg);
                }
                if(result.equals("cancel"))
                {
                	String errorMsg = data.getExtras().getString("error_msg"); // 错误信息 
                	String extraMsg = data.getExtras().getString("extra_msg"); // 附加信息 
                	// A cancel shows the fixed notice plus any extra message.
                	showMsg(result, "您取消了订单" , extraMsg);
                }
            }  
        }  
    }  
    
    /**
     * Builds the title, then adds each non-empty part on a new line; for title "fail", msg1 "X"
     * and an empty msg2 the text is "fail\nX".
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
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The dialog has a single OK button, which only dismisses it.
        builder.create().show();

    }
    
    
	// 显示倒计时
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what == 0 is used, both for the first tick and for every re-post.
				if (msg.what == 0) {
					if (mSecondsLeft > 0) {
						mSecondsLeft--;
						tv_miao.setText(mSecondsLeft + "秒");
						// The message is re-posted each tick until the count ends; onDestroy
						// removes it.
						handler.sendEmptyMessageDelayed(0, 1000);
					} else {
						// With both counters at 0, nothing is posted again, so the countdown stops
						// and the display stays at 0秒.
						if (mMinutesLeft > 0) {
							mSecondsLeft = 60;
							mMinutesLeft--;
							tv_fen.setText(mMinutesLeft + "分");
							// Sent with no delay, so the reset value of 60 is shown as 59 at once,
							// with the new minute value already displayed.
							handler.sendEmptyMessage(0);
						}
					}
				}
			}
		};

	@Override
	protected void onDestroy() {
		// Drops any pending tick, so the handler no longer updates views after the screen is
		// destroyed.
		handler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * Alipay wins if both were somehow checked; "wx" stands for the second box, and "wrong" is
	 * what onClick treats as no selection.
	 */
	private String getPayChannel() {
		return cb_alipay.isChecked() ? "alipay" : cb_wechat.isChecked() ? "wx"
				: "wrong";
	}

}
