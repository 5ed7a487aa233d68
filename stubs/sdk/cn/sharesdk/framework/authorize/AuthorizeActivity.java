// Stand-in for ShareSDK's auth page (cn.sharesdk.framework.authorize.AuthorizeActivity). No
// platform is reached: "授权" completes the platform with this device's user id for it and a fresh
// token. Views are built in code, so no app resources are needed.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.Locale;
import java.util.UUID;

/**
 * Started by Platform.authorize() with the extra "platform" (the platform's name). Like
 * ShareSDK's page, it builds the AuthorizeAdapter class named by its own manifest meta-data
 * "AuthorizeAdapter", hands it the title layout and itself, and calls its onCreate.
 */
public class AuthorizeActivity extends Activity implements View.OnClickListener {

	private static final long EXPIRES_IN = 90L * 24 * 60 * 60; // seconds

	private Platform platform;
	private TextView tv_back;
	private Button btn_authorize;
	private Button btn_cancel;
	// Set once the listener has been told, so it hears one answer only.
	private boolean answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("platform");
		platform = ShareSDK.getPlatform(this, name);

		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(Color.WHITE);

		// Title bar: back button at child 0, title at child 1.
		RelativeLayout title = new RelativeLayout(this);
		title.setBackgroundColor(Color.rgb(0x3B, 0x99, 0xE0));
		page.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

		tv_back = new TextView(this);
		tv_back.setText("返回");
		tv_back.setTextColor(Color.WHITE);
		tv_back.setGravity(Gravity.CENTER_VERTICAL);
		tv_back.setPadding(dp(12), 0, dp(12), 0);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		title.addView(tv_back, backParams);

		TextView tv_title = new TextView(this);
		tv_title.setText(name + " 授权登录");
		tv_title.setTextColor(Color.WHITE);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.addView(tv_title, titleParams);

		TextView tv_message = new TextView(this);
		tv_message.setText("授权后，应用将获得你的 " + name + " 账号信息（用户ID、昵称）。");
		tv_message.setPadding(dp(16), dp(24), dp(16), dp(24));
		page.addView(tv_message);

		btn_authorize = new Button(this);
		btn_authorize.setText("授权");
		page.addView(btn_authorize);

		btn_cancel = new Button(this);
		btn_cancel.setText("取消");
		page.addView(btn_cancel);

		setContentView(page);

		tv_back.setOnClickListener(this);
		btn_authorize.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		AuthorizeAdapter adapter = createAdapter();
		if (adapter != null) {
			adapter.setActivity(this);
			adapter.setTitleLayout(title);
			adapter.onCreate();
		}
	}

	/** The adapter named by this activity's meta-data "AuthorizeAdapter", or null. */
	private AuthorizeAdapter createAdapter() {
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(
					new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				return null;
			}
			String className = info.metaData.getString("AuthorizeAdapter");
			if (className == null) {
				return null;
			}
			return (AuthorizeAdapter) Class.forName(className).newInstance();
		} catch (Exception e) {
			// Without its adapter the page still works, as ShareSDK's does.
			Log.w("AuthorizeActivity", e);
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_authorize) {
			authorize();
		} else {
			cancel();
		}
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void authorize() {
		if (answered) {
			return;
		}
		answered = true;
		String userId = userId();
		String token = randomHex();
		String userName = platform.getName() + "用户" + userId.substring(0, 6);
		finish();
		platform.completeAuthorize(userId, token, EXPIRES_IN, userName, "");
	}

	private void cancel() {
		if (answered) {
			return;
		}
		answered = true;
		finish();
		platform.cancelAuthorize();
	}

	/** This device's user id on the platform: made once, then kept in the page's preferences. */
	private String userId() {
		SharedPreferences prefs = getSharedPreferences("sharesdk_authorize", MODE_PRIVATE);
		String key = "user_id_" + platform.getName();
		String userId = prefs.getString(key, null);
		if (userId == null) {
			userId = randomHex();
			prefs.edit().putString(key, userId).commit();
		}
		return userId;
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
