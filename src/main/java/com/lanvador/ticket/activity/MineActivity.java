/*
 * The "mine" tab screen: it shows the signed-in user's profile and how complete it is, and opens
 * the order, passenger, settings and profile-edit screens. It reads the stored access token first.
 * With no token it sends the user to login; otherwise it loads the profile in the background and
 * fills the header, sex icon, name and a completion percentage counted over eight items. A
 * non-empty avatar URL is downloaded to a fixed local file, and its path is saved under
 * "avatar_path" so that onResume can redraw the picture. Logout deletes the stored login and
 * avatar entries.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvador.ticket.R;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.PhotoUtils;
import com.lanvador.ticket.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every row and count label uses this single listener, and onClick tells them apart by view id.
 * Background work, dialogs and toasts come from the TabItemActivity helpers.
 */
public class MineActivity extends TabItemActivity implements View.OnClickListener {

	/**
	 * Read in initEvents from the stored "login_user" entry; an empty value means nobody is logged
	 * in.
	 */
	private String accesstoken; // 通过缓存文件获取

	private ImageView iv_head; // 头像
	private ImageView iv_xingbie; // 性别
	private TextView tv_name; // 用户名
	private TextView tv_percent; // 资料完成度

	private TextView tv_daifukuan;
	private TextView tv_daizuoche;
	private TextView tv_yizuoche;

	private ProgressBar pb_percent; // 完成度进度条

	private RelativeLayout rl_order; // 我的订单
	private RelativeLayout rl_gerenziliao; // 个人资料
	private RelativeLayout rl_lvke; // 常用旅客
	private RelativeLayout rl_settings; // 设置与帮助
	private RelativeLayout rl_exit; // 退出登录

	/**
	 * Cast from getParent in initViews, so this activity must be hosted by MainActivity; onClick
	 * uses its mTabHost to switch tabs.
	 */
	private MainActivity mainActivity; // 在主页面切换Tab

	private String status = "";
	private int pn = 1; // 查询第几页，默认第一页开始

	private int filledCount = 0; // 当资料信息完善一项时，统计加一

	// 用户信息用于传递值
	String avatar = "";
	String idtype = ""; // 证件类型
	String idnum = ""; // 证件号码
	String account = "";
	String nickname = "";
	String sex = ""; // 性别
	int age = 0; // 年龄
	String city = ""; // 所在地
	String phone = "";

	/**
	 * Both are set in initViews and give the download target for getAvatar, which then reads the
	 * image back through filePath.
	 */
	String path = ""; // 头像在SD的存储路径
	String filename = ""; // 头像名称
	/**
	 * 文件保存的路径
	 */
	String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		// 头像
		iv_head = (ImageView) findViewById(R.id.iv_mine_header);
		// 性别
		iv_xingbie = (ImageView) findViewById(R.id.iv_mine_xingbie);

		// 姓名
		tv_name = (TextView) findViewById(R.id.tv_mine_name);
		tv_percent = (TextView) findViewById(R.id.tv_mine_finish_persent);

		// 已完成度进度条
		pb_percent = (ProgressBar) findViewById(R.id.pb_mine_finish);

		// 我的订单
		rl_order = (RelativeLayout) findViewById(R.id.rl_mine_wodedingdan);

		// 个人资料
		rl_gerenziliao = (RelativeLayout) findViewById(R.id.rl_mine_gerenziliao);

		// 常用旅客
		rl_lvke = (RelativeLayout) findViewById(R.id.rl_mine_lvke);

		// 设置与帮助
		rl_settings = (RelativeLayout) findViewById(R.id.rl_mine_settings);

		// 退出登陆
		rl_exit = (RelativeLayout) findViewById(R.id.rl_mine_exit);

		tv_daifukuan = (TextView) findViewById(R.id.tv_mine_daifukuan);
		tv_daizuoche = (TextView) findViewById(R.id.tv_mine_daizuoche);
		tv_yizuoche = (TextView) findViewById(R.id.tv_mine_yizuoche);

		mainActivity = (MainActivity) getParent();

		// For example, IMAGE_PATH followed by the separator and "avatar.png" gives the one file
		// that every downloaded avatar overwrites.
		path = PhotoUtils.IMAGE_PATH + File.separator;
		filename = "avatar.png";
		filePath = path + filename;
	}

	@Override
	protected void initEvents() {
		rl_order.setOnClickListener(this);
		rl_gerenziliao.setOnClickListener(this);
		rl_lvke.setOnClickListener(this);
		rl_settings.setOnClickListener(this);
		rl_exit.setOnClickListener(this);
		tv_daifukuan.setOnClickListener(this);
		tv_yizuoche.setOnClickListener(this);
		tv_daizuoche.setOnClickListener(this);
		tv_percent.setOnClickListener(this);

		// Without a token the screen closes before init runs, so no request is sent without one.
		accesstoken = FileUtils.getAccessToken(MineActivity.this, "login_user");
		if (StringUtil.isEmpty(accesstoken)) {
			showLongToast("你还没登录，请先登录");
			// 跳到登录页面
			Intent intent = new Intent(MineActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			init();
		}
	}

	@Override
	protected void init() {
		// Called from initEvents and again from onActivityResult after an edit, so every step
		// below must be safe to repeat.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog("正在加载信息，请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits three seconds before the request; an interrupt or I/O error falls
					// through to false with resultString possibly still null.
					Thread.sleep(3000);
					resultString = HttpClientUtil.getUserInfo(accesstoken);
					Log.i("---getUserInfo----", "" + resultString);
					// 先判断是否返回json数据
					if (StringUtil.isEmpty(resultString)) {
						return false;
					}
					// Success is found by searching the raw text for "code":0, not by parsing, so
					// any other text returns false and is handled as a failure in onPostExecute.
					if (resultString.contains("\"code\":0")) {
						return true;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				String msg = "";
				if (result) {
					try {
						JSONObject json = new JSONObject(resultString);
						// A missing "data" or field key throws JSONException, which is only
						// printed and leaves the views as they were.
						String data = json.getString("data");
						if (StringUtil.isEmpty(data)) {
							showLongToast("请重新登录");
							Intent intent = new Intent(MineActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							msg = json.getString("msg");
							JSONObject o = new JSONObject(data);
							int uid = o.getInt("id");
							avatar = o.getString("avatar");// 头像
							idtype = o.getString("idtype");
							idnum = o.getString("idnum");
							account = o.getString("account");
							nickname = o.getString("nickname");
							sex = o.getString("sex");
							age = o.getInt("age");
							city = o.getString("city");
							phone = o.getString("phone");

							// Without this reset, a reload after editing would add onto the
							// previous count.
							filledCount = 0; // 还原初始值
							// 性别图标
							// Only the exact values "man" and "female" set the sex icon and count
							// toward completion; a user without a picture also gets that sex's
							// default head. Any other value leaves the layout's images.
							if (sex.equals("man")) {
								if (StringUtil.isEmpty(avatar)) {
									iv_head.setImageDrawable(getResources()
											.getDrawable(
													R.mipmap.head_pic_default_man));
								}
								filledCount++;
								iv_xingbie.setImageDrawable(getResources()
										.getDrawable(R.mipmap.xingbie_man));
							}
							if (sex.equals("female")) {
								if (StringUtil.isEmpty(avatar)) {
									iv_head.setImageDrawable(getResources()
											.getDrawable(
													R.mipmap.head_pic_default_woman));
								}
								filledCount++;
								iv_xingbie.setImageDrawable(getResources()
										.getDrawable(
												R.mipmap.xingbie_woman));
							}
							// A non-empty avatar counts as one item and starts the download, which
							// later replaces any default head set above.
							if (!StringUtil.isEmpty(avatar)) {
								filledCount++;
								getAvatar(avatar);
							}

							// 昵称
							if (StringUtil.isEmpty(nickname)) {
								tv_name.setText("未设置");
							} else {
								// The placeholder text is shown as the name but not counted as
								// filled.
								if (nickname.equals("未设置")) {
									tv_name.setText(nickname + "");
								} else { // 设置过
									tv_name.setText(nickname);
									filledCount++;
								}
							}
							// 证件类型
							if (!StringUtil.isEmpty(idtype)
									&& !idtype.equals("未设置")) {
								filledCount++;
							}
							// 证件号码
							if (!StringUtil.isEmpty(idnum)
									&& !idnum.equals("未设置")) {
								filledCount++;
							}
							// 年龄
							if (!StringUtil.isEmpty(age + "") && age != 0) {
								filledCount++;
							}
							// 城市
							if (!StringUtil.isEmpty(city)
									&& !city.equals("未设置")) {
								filledCount++;
							}
							// 手机号
							if (!StringUtil.isEmpty(phone)
									&& !phone.equals("未设置")) {
								filledCount++;
							}

							// 总共8项资料，计算完成度
							int percent = filledCount * 100 / 8;

							Log.i("--i", "" + filledCount);
							// The eight checks can add at most 8, because the two sex branches
							// cannot both match, so this cap only guards the 100 limit.
							percent = percent > 100 ? 100 : percent;
							pb_percent.setProgress(percent);
							Log.i("--l", "" + percent);
							tv_percent.setText("资料完成度" + percent + "%>>");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// An empty result means no usable response. A response whose data part
					// resolves empty is treated as an expired login, and any other response shows
					// its message.
					if (StringUtil.isEmpty(resultString)) {
						showLongToast("网络错误，请重试");
					} else {
						String datastr = JsonUtil.resolveData(resultString);
						if (StringUtil.isEmpty(datastr)) {
							// 提示重新登录
							showLongToast("请重新登录");
							Intent intent = new Intent(MineActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							showShortToast(JsonUtil.resolveMsg(resultString));
						}
					}
				}
			}
		});

	}

	// 页面获取焦点时重定义头像图片
	@Override
	protected void onResume() {
		super.onResume();
		// 已保存的头像 path
		String path = FileUtils.getFromFile(MineActivity.this, "avatar_path");
		if (!StringUtil.isEmpty(path)) {
			iv_head.setImageDrawable(null);
			iv_head.setImageBitmap(null);
			iv_head.setImageBitmap(BitmapFactory.decodeFile(path));
		}
	}

	// 下载网络头像并显示
	private void getAvatar(final String avatar) {
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Waits 2.5 seconds and then writes the image to path/filename; any exception
					// returns false and leaves the head image untouched.
					Thread.sleep(2500);
					// 加载网络图片，保存到SD卡，并设置给ImageView
					HttpClientUtil.download(avatar, path, filename);
					return true;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoadingDialog();
				if (result) {
					// filePath is always set in initViews. Saving it under "avatar_path" lets
					// onResume redraw the same file later.
					if (!StringUtil.isEmpty(filePath)) {
						// 保存图片创建成功
						FileUtils.saveInFile(MineActivity.this, filePath,
								"avatar_path");
						iv_head.setImageBitmap(BitmapFactory
								.decodeFile(filePath));
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// The completion label and the personal-info row open the same edit screen with the same
		// extras. Age is passed as text, and the result comes back through onActivityResult.
		case R.id.tv_mine_finish_persent:
			intent = new Intent(this, UserModifyActivity.class);
			intent.putExtra("avatar", avatar + "");
			intent.putExtra("idtype", idtype + "");
			intent.putExtra("idnum", idnum + "");
			intent.putExtra("name", nickname);
			intent.putExtra("sex", sex);
			intent.putExtra("age", age + "");
			intent.putExtra("city", city);
			intent.putExtra("phone", phone);
			startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_MODIFY_USRINFO);
			break;
		// All three order-count labels switch to the same tab, index 1.
		case R.id.tv_mine_daifukuan:
			mainActivity.mTabHost.setCurrentTab(1);
			break;
		case R.id.tv_mine_daizuoche:
			mainActivity.mTabHost.setCurrentTab(1);
			break;
		case R.id.tv_mine_yizuoche:
			mainActivity.mTabHost.setCurrentTab(1);
			break;
		case R.id.rl_mine_wodedingdan:
			intent = new Intent(this, OrderQueryTuikuanActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mine_gerenziliao:
			intent = new Intent(this, UserModifyActivity.class);
			intent.putExtra("avatar", avatar + "");
			intent.putExtra("idtype", idtype + "");
			intent.putExtra("idnum", idnum + "");
			intent.putExtra("name", nickname);
			intent.putExtra("sex", sex);
			intent.putExtra("age", age + "");
			intent.putExtra("city", city);
			intent.putExtra("phone", phone);
			startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_MODIFY_USRINFO);
			break;
		case R.id.rl_mine_lvke:
			intent = new Intent(this, PassengerUsuallyActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mine_settings:
			intent = new Intent(this, SetHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mine_exit:
			// Only the confirm button logs out; cancel just closes the dialog.
			showNoticeDialog("友情提示", "确定退出吗？", "确定", new DialogInterface.OnClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removing the stored login entry clears the access token, so the next visit
					// to this tab redirects to login; the user's picture goes with it.
					FileUtils.deleteFromFile(MineActivity.this, "login_user");
					FileUtils.deleteFromFile(MineActivity.this, "avatar_path");
					Intent intent = new Intent(MineActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is expected to carry the "filepath"
		// extra that is decoded below.
		if (resultCode == RESULT_OK) {
			// The returned file is shown at once, and init then reloads the edited profile, which
			// recounts completion.
			String filepath = data.getStringExtra("filepath");
			iv_head.setImageBitmap(BitmapFactory.decodeFile(filepath));
			init(); // 重新加载修改后的资料
		}
	}
}
