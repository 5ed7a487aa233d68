/*
 * Runs the settings screen, where each row starts one action: reset the password, check for an
 * update, clear cached images, open about-us, or send feedback. The phone number saved with the
 * login record is read when the views are set up and handed to the password-reset screen. The
 * update check runs as a background task. A loading dialog covers it, and a toast reports the
 * server's answer.
 */
package com.lanvador.ticket.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class SetHelpActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back;
	private RelativeLayout rl_xiugaimima;
	private RelativeLayout rl_huancun;
	private RelativeLayout rl_gengxin;
	private RelativeLayout rl_guanyuwommen;
	private RelativeLayout rl_yijianfankui;
	/**
	 * Read once from the stored "login_user" record and passed as the "phone" extra when the
	 * password-reset screen is opened.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_help);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_sh_back);
		rl_gengxin = (RelativeLayout) findViewById(R.id.rl_sh_gengxin);
		rl_huancun = (RelativeLayout) findViewById(R.id.rl_sh_huancun);
		rl_xiugaimima = (RelativeLayout) findViewById(R.id.rl_sh_modifypassword);
		rl_guanyuwommen = (RelativeLayout) findViewById(R.id.rl_sh_guanyuwomen);
		rl_yijianfankui = (RelativeLayout) findViewById(R.id.rl_sh_yijianfankui);
		phone = FileUtils.getPhone(this, "login_user");

	}

	@Override
	protected void initEvents() {

		iv_back.setOnClickListener(this);
		rl_xiugaimima.setOnClickListener(this);
		rl_huancun.setOnClickListener(this);
		rl_gengxin.setOnClickListener(this);
		rl_guanyuwommen.setOnClickListener(this);
		rl_yijianfankui.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_sh_modifypassword:// 进入重置密码界面
			Intent intent = new Intent(this,FindPasswordActivity.class);
			intent.putExtra("phone", phone);
			startActivity(intent);
			break;
		case R.id.rl_sh_gengxin:// 版本更新
			gengxin();
			break;
		case R.id.iv_sh_back:
			finish();
			break;
		case R.id.rl_sh_huancun:
			// The cache is the image loader's memory and disc cache, which Home sets up for its ads.
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
			}
			showLongToast("缓存已清空");
			break;
		case R.id.rl_sh_guanyuwomen:
			Intent aboutIntent = new Intent(this,
					AboutUsActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.rl_sh_yijianfankui:// 意见反馈
			Intent adviceIntent = new Intent(this, AdviceActivity.class);
			startActivity(adviceIntent);
			break;
		}
	}

	/**
	 * Checks the server for a newer version and reports the result in one of three toasts. It does
	 * not change any state of this screen.
	 */
	private void gengxin() {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultStr = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is dismissed in onPostExecute, which runs for every outcome because
				// doInBackground always returns a value.
				showLoadingDialog("正在检查更新,请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The check is held back by a fixed two seconds before the request is sent.
					Thread.sleep(2000);
					resultStr = HttpClientUtil.genxin();
					Log.i("-----result------",""+resultStr);
					boolean state = StringUtil.isEmpty(resultStr);
					if (!state) {
						// A body containing "code":0 means an update exists. Any other non-empty
						// body is treated as already up to date.
						state = resultStr.contains("\"code\":0");
						if (state) {
							return true;
						} else
							return false;
					} else {
						return false;
					}
				} catch (InterruptedException e){
				} catch (IOException e) {
					// On an interrupt or IOException the task returns false. When resultStr is
					// still null, this is reported as a network error.
					e.printStackTrace();
				}
				return false;
			}
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					showLongToast("有更新版本，正在下载请稍后");// 显示更新
				} else {
					// An empty or null response means the request failed. Otherwise the server
					// answered without "code":0, and the user is told the current version is the
					// latest.
					if (StringUtil.isEmpty(resultStr)) {
						showLongToast("网络连接错误，请重试");
					} else {
						showLongToast("目前版本已经是最新");
					}
				}
			}
		});
	}
}
