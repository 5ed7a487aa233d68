/*
 * Runs the password-recovery screen: the user enters a phone number, asks the SMS SDK to text a
 * code, then submits phone and code to the server for checking. Asking for a code validates the
 * number, starts a 60-second resend countdown and requests an SMS for country code 86. The "next"
 * step checks that both fields are filled, then verifies them on a background task. On a "200"
 * status it passes the reset token, phone and code to ResetPasswordActivity. SDK callbacks reach
 * the UI as handler messages: 0 ticks the countdown, 1 shows an SDK error text, and 2 reports an
 * accepted code.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.utils.SMSLog;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 找回密码页面
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView iv_back;
	private EditText et_phone;
	private EditText et_verifycode;
	private Button btn_findpassword;
	String phone;
	String password;
	String code;
	private String resettoken;
	private TextView tv_verifycode;

	private String phoneNumber;
	/**
	 * Seconds left before the code can be requested again; the handler counts it down and sets it
	 * back to 60 when the countdown ends.
	 */
	private int mReSendTime = 60;
	private static FindPasswordActivity instance;

	/**
	 * Returns the static field, building an instance with new on the first call while it is still
	 * null.
	 */
	public static FindPasswordActivity getInstance() {
		if (instance == null) {
			instance = new FindPasswordActivity();
		}
		return instance;
	}

	private static String APPKEY = "YOUR_APP_KEY";
	private static String APPSECRET = "YOUR_APP_SECRET";
	// 是否准备就绪
	private boolean ready;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		// 初始化SDK
		SMSSDK.initSDK(this, APPKEY, APPSECRET);
		// Maps SDK results onto handler messages. A submitted code that the SDK accepts sends
		// message 2, while a sent code or a country list is only logged. On failure, data is cast
		// to Throwable and its message is parsed as JSON. A non-empty "detail" goes out as message
		// 1, and any cast or parse exception is only logged.
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {

					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
						Log.i("--提交验证码成功", data + "");
                        handler.sendEmptyMessage(2);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功

						Log.i("--获取验证码成功", data + "");
					} else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {// 返回支持发送验证码的国家列表

						Log.i("-返回支持发送验证码的国家列表", data + "");
					}
				} else {
					try {
						((Throwable) data).printStackTrace();
						Throwable throwable = (Throwable) data;
						JSONObject object = new JSONObject(throwable.getMessage());
						String des = object.optString("detail");//错误描述
						if (!TextUtils.isEmpty(des)) {
							handler.obtainMessage(1, des).sendToTarget();
						}
					} catch (Exception e) {
						SMSLog.getInstance().w(e);
					}
				}
			}
		};
		SMSSDK.registerEventHandler(eh); // 注册短信回调
		// Set only after the handler is registered, so onDestroy unregisters only when
		// registration happened.
		ready = true;
		iv_back = (ImageView) findViewById(R.id.iv_findpassword_back);
		et_phone = (EditText) findViewById(R.id.et_findpassword_phone);
		// 修改密码 from 设置与帮助 hands in the logged-in phone; 忘记密码 hands in none.
		et_phone.setText(getIntent().getStringExtra("phone"));
		et_verifycode = (EditText) findViewById(R.id.et_findpassword_verifycode);
		btn_findpassword = (Button) findViewById(R.id.btn_findpassword);
		tv_verifycode = (TextView) findViewById(R.id.tv_findpassword_verifycode);

	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		btn_findpassword.setOnClickListener(this);
		tv_verifycode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//后退
		case R.id.iv_findpassword_back:
			finish();
			break;
		//获取验证码
		case R.id.tv_findpassword_verifycode:
			getVerifyCode();
			// Requesting a code turns the next button orange.
			btn_findpassword.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange));
			break;
		//点击下一步
		case R.id.btn_findpassword:
			next();

			break;
		default:
			break;
		}
		
	}
    
	private void next(){
		// Copied into fields so the background task and handler message 2 can read them later.
		phone = et_phone.getText().toString().trim();
		code = et_verifycode.getText().toString().trim();
		if (phone == null || phone.length() == 0) {
			showShortToast("手机号码不能为空");
			return ;
		}
		if (code == null || code.length() == 0) {
			showShortToast("验证码不能为空");
			return;
		}
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoadingDialog.setCanceledOnTouchOutside(false);
				showLoadingDialog("正在验证,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits two seconds before the request; an interruption drops to the final
					// return false, which shows the wrong-code toast.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.verifyCode(phone,code);
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络错误");
						return false;
					}
					// Success is judged by finding the text "code":0 in the raw response, without
					// parsing it.
					if(resultStr.contains("\"code\":0")){
						return true;
					}else
						return false;
				} catch (InterruptedException e) {
					e.printStackTrace();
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
						// The "data" member is itself a JSON string and is parsed a second time.
						// Any status other than "200" is shown as an expired code. A JSONException
						// is only printed, with no toast.
						String data = new JSONObject(resultStr).getString("data");
						JSONObject dataObject = new JSONObject(data);
						if (!dataObject.getString("status").equals("200")) {
							showLongToast("验证码已失效，请重试");
						} else {
							 resettoken = dataObject.getString("resettoken");
							showShortToast("验证成功");
							Intent intent = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
							intent.putExtra("resettoken", resettoken);
							intent.putExtra("phone",phone);
	                        intent.putExtra("verifycode", code);
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showShortToast("验证码错误");
				}
			}
		});
		
		
	}
	
	private void getVerifyCode(){
		phoneNumber = et_phone.getText().toString().trim();
		// 验证手机号
		if (validatePhoneNumber(phoneNumber)) {
			// Starts the countdown before the SDK request is sent.
			handler.sendEmptyMessage(0);
			SMSSDK.getVerificationCode("86", phoneNumber);
		}
		
	}
	
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// 重发倒计时
				if (mReSendTime > 1) {
					mReSendTime--;
					tv_verifycode.setEnabled(false);
					tv_verifycode.setText(mReSendTime + "");
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					mReSendTime = 60;
					tv_verifycode.setEnabled(true);
					tv_verifycode.setText("重   发");
				}
			} else if (msg.what == 1) {// 短信平台的错误描述
				showShortToast((String) msg.obj);
			} else if (msg.what == 2) {
				  // Uses the phone and code stored by next() and whatever resettoken was last
				  // assigned by a server verification.
				  showShortToast("验证成功");
				  Intent intent = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
				  intent.putExtra("resettoken", resettoken);
				  intent.putExtra("phone",phone);
	              intent.putExtra("verifycode", code);
				  startActivity(intent);
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		// Drops pending delayed ticks so the countdown stops updating the view after the screen is
		// destroyed.
		handler.removeCallbacksAndMessages(null);// 停止重发倒计时
		if (ready) {
			SMSSDK.unregisterAllEventHandler();
		}
		super.onDestroy();
	};
	

}
