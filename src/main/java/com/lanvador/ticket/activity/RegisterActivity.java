/*
 * Registration screen that collects a phone number, an SMS verification code and a password, then
 * creates an account or binds a third-party login. Tapping the code label asks SMSSDK to send a
 * code and starts a 60-step resend countdown driven by handler messages. On submit, a background
 * task hands the code to SMSSDK and blocks on the verified queue until the SDK event callback
 * reports the outcome. Only then does it call HttpClientUtil. It calls register when no userid
 * extra arrived and thirdLogin otherwise. initViews must run before initEvents, because the
 * listeners attach to views that initViews looks up.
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
import android.widget.RadioButton;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.utils.SMSLog;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;// 返回按钮
	private EditText et_phone;// 手机号
	private EditText et_verifycode;
	private EditText et_password;// 密码
	private Button btn_register;// 注册按钮
	private TextView tv_verifycode;
	private TextView tv_agree;

	private RadioButton rb;
	/**
	 * Flips between 0 and 1 on each radio-button click and only chooses which drawables the
	 * register button and radio button show.
	 */
	private int agreeState = 0;

	private String phoneNumber;

	private static String APPKEY = "YOUR_SMSSDK_APPKEY";
	private static String APPSECRET = "YOUR_SMSSDK_APPSECRET";
	/**
	 * Set once the SMS event handler is registered, so onDestroy unregisters only after a
	 * registration has happened.
	 */
	private boolean ready;
	String phone;
	String password;
	String code;

	/**
	 * Seconds left before a resend is allowed. The first message 0 turns 60 into 59, and each
	 * later tick shows one less, down to 1. The tick after 1 restores 60 and re-enables the label.
	 */
	private int mReSendTime = 60;
	// 短信平台核对验证码的结果，verifyVerifycode等它
	private final LinkedBlockingQueue<Boolean> verified = new LinkedBlockingQueue<Boolean>();

	/**
	 * Third-party login data read from the launching intent's extras. A missing extra leaves its
	 * field null, and userid decides between plain registration and binding.
	 */
	String userid;
	String token;
	String expires_in;
	String nickname;
	String avatar;
	String type;

	/**
	 * Created on the UI thread, so SDK callbacks and the countdown reach the views through it.
	 * Message 0 is a countdown tick, 1 shows the wrong-code toast, and 2 needs no action.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {// 重发倒计时
				if (mReSendTime > 1) {
					mReSendTime--;
					tv_verifycode.setEnabled(false);
					tv_verifycode.setText(mReSendTime + "");
					// Each tick schedules the next one a second later, until the count runs out.
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					mReSendTime = 60;
					tv_verifycode.setEnabled(true);
					tv_verifycode.setText("重   发");
				}
			} else if (msg.what == 1) {// 验证码错误
				showShortToast("验证码错误");
			} else if (msg.what == 2) {// 验证码输入正确
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		SMSSDK.initSDK(this, APPKEY, APPSECRET);
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					// Offered before the success and failure branches, so a waiting
					// verifyVerifycode gets true or false on both paths. The failure branch's
					// early return would otherwise skip this.
					verified.offer(result == SMSSDK.RESULT_COMPLETE);
				}
				if (result == SMSSDK.RESULT_COMPLETE) {// 根据result判断此次的请求执行是否成功
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
						Log.i("--提交验证码成功", data + "");
						handler.sendEmptyMessage(2);
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功
						Log.i("--获取验证码成功", data + "");

					} else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {// 返回支持发送验证码的国家列表
						Log.i("-返回支持发送验证码的国家列表", data + "");
					}

				} else {// 请求失败,data是带有错误信息的异常
					// On failure, data is a Throwable whose message is parsed as JSON. A non-empty
					// "detail" sends message 1 for any failed event, including a failed code
					// request. A message that is not JSON ends up in the SMSLog warning.
					try {
						((Throwable) data).printStackTrace();
						Throwable throwable = (Throwable) data;
						JSONObject object = new JSONObject(
								throwable.getMessage());
						String des = object.optString("detail");// 错误描述
						if (!TextUtils.isEmpty(des)) {
							handler.sendEmptyMessage(1);
							return;
						}
						
					} catch (Exception e) {
						SMSLog.getInstance().w(e);
					}
				}
			}
		};
		// 注册短信验证码事件回调
		SMSSDK.registerEventHandler(eh);

		ready = true;

		// 获取布局中的控件的id
		iv_back = (ImageView) findViewById(R.id.iv_register_back);
		et_phone = (EditText) findViewById(R.id.et_reget_phone);
		et_verifycode = (EditText) findViewById(R.id.et_reget_verifycode);
		et_password = (EditText) findViewById(R.id.et_reget_password);
		btn_register = (Button) findViewById(R.id.btn_register);
		tv_verifycode = (TextView) findViewById(R.id.tv_register_verifycode);
		tv_agree = (TextView) findViewById(R.id.tv_register_agree);
		rb = (RadioButton) findViewById(R.id.rb_register);
	}

	@Override
	protected void initEvents() {
		// 控件的点击事件
		iv_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		tv_verifycode.setOnClickListener(this);
		tv_agree.setOnClickListener(this);
		rb.setOnClickListener(this);

		userid = getIntent().getStringExtra("userid");
		token = getIntent().getStringExtra("token");
		expires_in = getIntent().getStringExtra("expires_in");
		nickname = getIntent().getStringExtra("nickname");
		avatar = getIntent().getStringExtra("avatar");
		type = getIntent().getStringExtra("type");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击返回按钮时,结束Activity
		case R.id.iv_register_back:
			finish();
			break;
		case R.id.tv_register_verifycode:
			getVerifyCode();
			break;
		case R.id.rb_register:

			switch (agreeState) {
			case 0:
				btn_register.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_orange));
				rb.setButtonDrawable(getResources().getDrawable(
						R.mipmap.radio_button_onclick));
				agreeState = 1;
				break;
			case 1:
				btn_register.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_register));
				rb.setButtonDrawable(getResources().getDrawable(
						R.mipmap.radio_button_gray));
				agreeState = 0;
				break;
			}

			break;
		case R.id.tv_register_agree:
			Intent intent = new Intent(RegisterActivity.this,
					TuipiaoShuomingActivity.class);
			intent.putExtra("title", "用户注册协议");
			startActivity(intent);
			break;

		// 注册
		case R.id.btn_register:
			// A non-empty userid means the user arrived from a third-party login, so the phone is
			// bound through thirdLogin instead of creating a plain account.
			if (StringUtil.isEmpty(userid)) {
				register();
			} else {
				thirdLogin();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 绑定手机号登陆
	 */
	private void thirdLogin() {

		// Stored in fields so the background task reads the same trimmed values that passed
		// validation.
		phone = et_phone.getText().toString().trim();
		code = et_verifycode.getText().toString().trim();
		password = et_password.getText().toString().trim();

		// Checks run in order, and only the first empty field gets a toast.
		if (phone == null || phone.length() == 0) {
			showShortToast("手机号码不能为空");
			return;
		} else if (code == null || code.length() == 0) {
			showShortToast("验证码不能为空");
			return;
		} else if (password == null || password.length() == 0) {
			showShortToast("密码不能为空");
			return;
		}
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			// Written in doInBackground and read in onPostExecute. It stays null when verification
			// fails or an exception is thrown, so no server message is shown in those cases.
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoadingDialog.setCanceledOnTouchOutside(false);
				showLoadingDialog("正在注册,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(1500);
					// Blocks this worker thread for up to 30 seconds while SMSSDK checks the code.
					if (!verifyVerifycode(phone, code)) {// 验证码错误由handler提示
						return false;
					}
					resultStr = HttpClientUtil.thirdLogin(userid, token,
							expires_in, nickname, avatar, type, phone,
							password, "android");
					Log.i("-----thirdLogin------", "" + resultStr);
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络错误");
						return false;
					}

					// Success is a raw substring match, not a JSON parse. A reply containing
					// "code":0 passes, while one written as "code": 0 with a space counts as
					// failure.
					if (resultStr.contains("\"code\":0")) {// 注册成功
						return true;
					} else {// 注册失败
						return false;
					}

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
					showShortToast("绑定注册成功,直接跳转登录");

					// The resolved data goes back to the calling activity as the RESULT_OK payload
					// under the key "data".
					String datastr = JsonUtil.resolveData(resultStr);
					Intent data = new Intent();
					data.putExtra("data", datastr);
					setResult(RESULT_OK, data);
					finish();

				} else {
					// When the server replied but not with code 0, its own message is shown.
					if (!StringUtil.isEmpty(resultStr)) {
						String msg = JsonUtil.resolveMsg(resultStr);
						showLongToast(msg);
					}

				}
			}

		});
	}

	private void register() {
		phone = et_phone.getText().toString().trim();
		code = et_verifycode.getText().toString().trim();
		password = et_password.getText().toString().trim();

		// 判断用户的输入是否合法
		if (phone == null || phone.length() == 0) {
			showShortToast("手机号码不能为空");
			return;
		} else if (code == null || code.length() == 0) {
			showShortToast("验证码不能为空");
			return;
		} else if (password == null || password.length() == 0) {
			showShortToast("密码不能为空");
			return;
		}
		// Follows the same verify-then-request flow as thirdLogin, but sends only the phone and
		// password.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoadingDialog.setCanceledOnTouchOutside(false);
				showLoadingDialog("正在注册,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Thread.sleep(1500);
					if (!verifyVerifycode(phone, code)) {// 验证码错误由handler提示
						return false;
					}
					resultStr = HttpClientUtil.register(phone, password);
					Log.i("-----result------", "" + resultStr);
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络错误");
						return false;
					}

					if (resultStr.contains("\"code\":0")) {// 注册成功
						return true;
					} else {// 注册失败
						return false;
					}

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
					showShortToast("注册成功");
					finish();

				} else {
					// Any non-empty reply without code 0 is reported as an already-registered
					// number.
					if (!StringUtil.isEmpty(resultStr)) {
						showShortToast("该手机号码已注册");
					}

				}
			}

		});
	}

	/** 验证验证码是否正确 */
	private boolean verifyVerifycode(String phoneNumber, String verifyCode) throws InterruptedException {
		// 提交验证码到短信平台核对，等它的结果
		verified.clear();
		SMSSDK.submitVerificationCode("86", phoneNumber, verifyCode);
		// poll returns null after 30 seconds without an event, and Boolean.TRUE.equals turns both
		// null and false into false.
		return Boolean.TRUE.equals(verified.poll(30, TimeUnit.SECONDS));
	}

	/** 获取验证码 */
	private void getVerifyCode() {
		phoneNumber = et_phone.getText().toString().trim();
		// The countdown starts and the code request goes out only for a number accepted by
		// validatePhoneNumber.
		if (validatePhoneNumber(phoneNumber)) {
			// 开始倒计时
			handler.sendEmptyMessage(0);
			SMSSDK.getVerificationCode("86", phoneNumber);
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending message, which stops the countdown from touching
		// views after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);// 停止重发倒计时
		// 注销短信事件回调
		if (ready) {
			SMSSDK.unregisterAllEventHandler();
		}
		super.onDestroy();
	}
}
