/*
 * Signs the user in two ways: by phone and password, sent in a background task, or through a QQ or
 * Wechat authorization whose account is then bound to a phone on the registration screen. Both
 * paths end in loggedIn, which stores the reply's data and reopens the tab host. onClick routes
 * every button: back also reopens the tabs, while register and forget password open their screens
 * on top of this one.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/**
 * Login with phone and password, or through a third-party platform bound to a phone account.
 * The reply's data is kept under "login_user", where FileUtils reads the token, user id and phone.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

	private TextView tv_back;
	private EditText et_phone;
	private EditText et_password;
	private Button btn_login;
	private TextView tv_register;
	private TextView tv_forget;
	private TextView tv_qq;
	private TextView tv_wechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// ShareSDK is set up here, before any tap can reach authorize and ShareSDK.getPlatform.
		ShareSDK.initSDK(this);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_login_back);
		et_phone = (EditText) findViewById(R.id.et_login_phone);
		et_password = (EditText) findViewById(R.id.et_login_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_register = (TextView) findViewById(R.id.tv_login_register);
		tv_forget = (TextView) findViewById(R.id.tv_login_forget);
		tv_qq = (TextView) findViewById(R.id.tv_login_qq);
		tv_wechat = (TextView) findViewById(R.id.tv_login_wechat);
	}

	@Override
	protected void initEvents() {
		tv_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_forget.setOnClickListener(this);
		tv_qq.setOnClickListener(this);
		tv_wechat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login_back:
			openTabs();
			break;
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_login_register:
			startActivity(new Intent(this, RegisterSendSMSActivity.class));
			break;
		case R.id.tv_login_forget:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		case R.id.tv_login_qq:
			authorize("QQ");
			break;
		case R.id.tv_login_wechat:
			authorize("Wechat");
			break;
		}
	}

	private void login() {
		// Both fields are trimmed, so spaces around the password are dropped before it is sent; an
		// empty field stops the flow with a toast and sends no request.
		final String phone = et_phone.getText().toString().trim();
		final String password = et_password.getText().toString().trim();
		if (StringUtil.isEmpty(phone)) {
			showShortToast("请输入手机号码");
			return;
		}
		if (StringUtil.isEmpty(password)) {
			showShortToast("请输入密码");
			return;
		}
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在登录，请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// An IOException leaves resultStr null, which the return line below reports as
					// failure.
					resultStr = HttpClientUtil.login(phone, password, "android");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Success is read from the raw reply text containing "code":0, without parsing it;
				// e.g. {"code":0,"data":{...}} gives true and {"code":1,"msg":"..."} gives false.
				return resultStr != null && resultStr.contains("\"code\":0");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				// On success only the "data" object is kept; an empty reply means no answer came
				// back, otherwise the server's msg is shown.
				if (result) {
					loggedIn(JsonUtil.resolveData(resultStr));
				} else if (StringUtil.isEmpty(resultStr)) {
					showShortToast("网络错误，请重试");
				} else {
					showShortToast(JsonUtil.resolveMsg(resultStr));
				}
			}
		});
	}

	private void loggedIn(String data) {
		// Any earlier login record is replaced before the tabs are reopened.
		FileUtils.saveInFile(this, data, "login_user");
		showShortToast("登录成功");
		openTabs();
	}

	// A tab that sends the user here finishes, and the tabs with it, so they are opened again.
	private void openTabs() {
		// CLEAR_TOP drops any screens above an existing MainActivity in the task, and finish
		// removes this one too, so back does not return to the login page.
		startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	private void authorize(String name) {
		Platform platform = ShareSDK.getPlatform(this, name);
		platform.setPlatformActionListener(this);
		// The result arrives in onComplete, onError or onCancel; the toasts there are posted
		// through BaseActivity's runOnUiThread, so they work from any thread.
		platform.authorize();
	}

	// The platform user is bound to a phone account on the registration screen, which returns
	// the login data.
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		PlatformDb db = platform.getDb();
		Intent intent = new Intent(this, RegisterSendSMSActivity.class);
		intent.putExtra("userid", db.getUserId());
		intent.putExtra("token", db.getToken());
		// getExpiresIn is a number; it is sent as text like the other extras.
		intent.putExtra("expires_in", String.valueOf(db.getExpiresIn()));
		intent.putExtra("nickname", db.getUserName());
		intent.putExtra("avatar", db.getUserIcon());
		intent.putExtra("type", platform.getName());
		// The registration screen answers with RESULT_OK and the login data in its "data" extra,
		// which onActivityResult handles.
		startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_THIRDLOGIN);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		showShortToast("授权失败");
	}

	@Override
	public void onCancel(Platform platform, int action) {
		showShortToast("授权已取消");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, and a cancelled or failed registration, are ignored and the user
		// stays on this screen.
		if (requestCode == Contants.INTENT_REQUEST_CODE_THIRDLOGIN && resultCode == RESULT_OK) {
			loggedIn(data.getStringExtra("data"));
		}
	}
}
