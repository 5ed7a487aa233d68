/*
 * Collects a group trip booking and submits it as an order. The form holds start and end places,
 * travel date, contact details, seat type and whether the whole bus is chartered. Place and date
 * pickers are opened for a result, and onActivityResult writes their answers into the text views
 * and the date string that the submit step reads later. Seat type is kept as two opposite int
 * flags that their icons toggle. Submitting runs the request on a background task and, on success,
 * opens the confirmation screen with the returned order id and number.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.dialog.DateDialog;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.DateUtils;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.calendarView.DateSelectedActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团购预约
 * 
 */
public class GroupBuyingActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back,iv_exchange,iv_gaojizuoxi,iv_wopu;
	private TextView tv_start_place,tv_end_place,tv_dingjin;
	private RelativeLayout rl_chakan;
	private Button btn_date,btn_xiadan;
	private CheckBox cb_baoche;
	private EditText et_uname,et_phone,et_idcard,et_num,et_beizhu;
	/**
	 * Read once in initViews. If it is empty, ordering is blocked and a login prompt is shown
	 * instead.
	 */
	private String accesstoken;
	/**
	 * Date string sent as the order date. It is set in initViews, replaced in init, and
	 * overwritten by the date dialog or the calendar screen's result.
	 */
	private String date_fromat;
	
	/**
	 * Seat-type flags, where 1 means selected. Every icon tap leaves exactly one flag at 1.
	 * Because the premium seat starts at 1, type "1" is sent if the user never taps either icon.
	 */
	private int gaojizuoxiSelected = 1;
	private int wopuSelected = 0;
	
	/**
	 * Order values are copied from the form in tuangouxiadan. The background task and
	 * onPostExecute read these fields, so they always hold the values from the latest submit.
	 */
	private String whole_bus,start_city,term_city,date,uname,phone,idcard,num,type,pre_price,remark,baoche;
	
	
	/**
	 * Display text returned by the calendar screen; the handler puts it on the date button.
	 */
	private String date_show;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_buying);
		
		// Order matters: initViews must find the views and read the token before initEvents
		// attaches listeners, and init writes to btn_date.
		initViews();
		initEvents();
		init();
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_tuangou_back);
		iv_exchange = (ImageView) findViewById(R.id.iv_tuangou_exchange);
		iv_gaojizuoxi = (ImageView) findViewById(R.id.iv_tuangou_gaojizuoxi);
		iv_wopu = (ImageView) findViewById(R.id.iv_tuangou_wopu);
		tv_start_place = (TextView) findViewById(R.id.tv_tuangou_start_place);
		tv_end_place = (TextView) findViewById(R.id.tv_tuangou_end_place);
		rl_chakan = (RelativeLayout) findViewById(R.id.rl_tuanagou_chakan);
		btn_date = (Button) findViewById(R.id.btn_tuangou_time);
		btn_xiadan = (Button) findViewById(R.id.btn_tuangou_xiadan);
		cb_baoche = (CheckBox) findViewById(R.id.cb_tuangou_baoche);
		et_uname = (EditText) findViewById(R.id.et_tuangou_name);
		et_phone = (EditText) findViewById(R.id.et_tuangou_phone);
		et_idcard = (EditText) findViewById(R.id.et_tuangou_id);
		et_num = (EditText) findViewById(R.id.et_tuangou_num);
		tv_dingjin = (TextView) findViewById(R.id.tv_tuangou_dingjin);
		et_beizhu = (EditText) findViewById(R.id.et_tuangou_beizhu);
		
		accesstoken = FileUtils.getAccessToken(this, "login_user");
		
		// This value is replaced by init, which runs right after initEvents.
		date_fromat = DateUtils.getStringToday();
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		iv_exchange.setOnClickListener(this);
		iv_gaojizuoxi.setOnClickListener(this);
		iv_wopu.setOnClickListener(this);
		tv_start_place.setOnClickListener(this);
		tv_end_place.setOnClickListener(this);
		rl_chakan.setOnClickListener(this);
		btn_date.setOnClickListener(this);
		btn_xiadan.setOnClickListener(this);
	}
	
	protected void init(){
		//按星期获取当前日期
		date_fromat = DateUtils.getStringDate();
		
		// Calendar.MONTH is zero-based, hence the +1. On a Wednesday 5 March the button reads
		// "3月5日 星期三".
		Calendar calendar = Calendar.getInstance(Locale.CHINA);  
        int my_year = calendar.get(Calendar.YEAR);
        int my_month = calendar.get(Calendar.MONTH) + 1;
        int my_day = calendar.get(Calendar.DAY_OF_MONTH);
        
        String week = caculateWeekDay(my_year, my_month, my_day);
        btn_date.setText(my_month + "月" + my_day + "日 " +  week);
	}
	

	@Override
	public void onClick(View v) {
		// Dispatches by id each view that initEvents registered.
		switch (v.getId()) {
		case R.id.iv_tuangou_back:
			finish();
			break;
		case R.id.tv_tuangou_start_place:
			Intent startPlaceIntent = new Intent(GroupBuyingActivity.this, PlaceShowActivity.class);
			// The start-place code fills the start place and the end-place code the end place in
			// onActivityResult, so these codes must match there.
			startActivityForResult(startPlaceIntent, Contants.INTENT_REQUEST_CODE_START_PLACE);
			break;
		case R.id.iv_tuangou_exchange:
			exchange();
			break;
		case R.id.tv_tuangou_end_place:
			Intent endPlaceIntent = new Intent(GroupBuyingActivity.this, PlaceShowActivity.class);
			startActivityForResult(endPlaceIntent, Contants.INTENT_REQUEST_CODE_END_PLACE);
			break;
		case R.id.btn_tuangou_time:
			/*日历选择界面*/
			Intent dateIntent = new Intent(GroupBuyingActivity.this, DateSelectedActivity.class);
			startActivityForResult(dateIntent, Contants.INTENT_REQUEST_CODE_GETDATE);
			break;
		case R.id.iv_tuangou_gaojizuoxi:
			// If the premium seat was selected (1), tapping moves the selection to sleeper; if it
			// was not (0), tapping selects it and clears sleeper. The icons are swapped to match,
			// so the two flags stay opposite.
			switch (gaojizuoxiSelected) {
			case 0:
				iv_gaojizuoxi.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select));
				iv_wopu.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select_not));
				gaojizuoxiSelected = 1;
				wopuSelected = 0;
				break;
			case 1:
				iv_gaojizuoxi.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select_not));
				iv_wopu.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select));
				wopuSelected = 1;
				gaojizuoxiSelected = 0;
				break;

			default:
				break;
			}
			
			
			break;
		case R.id.iv_tuangou_wopu:
			// Mirror of the premium-seat toggle: sleeper selects or deselects itself and sets the
			// premium seat to the opposite state.
			switch (wopuSelected) {
			case 0:
				iv_wopu.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select));
				iv_gaojizuoxi.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select_not));
				wopuSelected = 1;
				gaojizuoxiSelected = 0;
				break;
			case 1:
				iv_wopu.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select_not));
				iv_gaojizuoxi.setImageDrawable(getResources().getDrawable(R.mipmap.pay_icon_select));
				wopuSelected = 0;
				gaojizuoxiSelected = 1;
				break;
			default:
				break;
			}
			
			break;
		case R.id.rl_tuanagou_chakan:
			Intent shuomingIntent = new Intent(GroupBuyingActivity.this, TuipiaoShuomingActivity.class);
			shuomingIntent.putExtra("title", "团购业务说明");
			startActivity(shuomingIntent);
			break;
		case R.id.btn_tuangou_xiadan:
			// With no token, confirming the dialog opens login and closes this screen, so anything
			// typed is lost. Cancelling keeps the form.
			if (StringUtil.isEmpty(accesstoken)) {
				showNoticeDialog("友情提示", "请先登录", "确定",
						new DialogInterface.OnClickListener() {
							
							@TargetApi(Build.VERSION_CODES.LOLLIPOP)
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(GroupBuyingActivity.this, LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}, "取消",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				
			} else {
				
				tuangouxiadan();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a date picker dialog. On confirm, it builds date_fromat from year, month and day
	 * joined with hyphens, and relabels the button. The month gets +1 because DatePicker months
	 * are zero-based.
	 */
	private void showDateDialog() {
		DateDialog.Builder builder = new DateDialog.Builder(
				GroupBuyingActivity.this);
		
		builder.setTitle("请选择日期");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int y = builder.getDatePicker().getYear();
				int m = builder.getDatePicker().getMonth() + 1;
				int d = builder.getDatePicker().getDayOfMonth();
				String week = caculateWeekDay(y, m, d);
				Log.i("-------年月日星期-------", y + "，" + m + "," + d + "," + week);
				date_fromat = y + "-" + DateUtils.dateConvert(m) + "-" + DateUtils.dateConvert(d);
				btn_date.setText(m + "月" + d + "日 " +  week);
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	private String caculateWeekDay(int y, int m, int d) {
		// "y-m-d" is built without padding, for example "2024-3-5". It still parses, because
		// SimpleDateFormat accepts fewer digits in numeric fields when parsing. If parsing fails,
		// c keeps the current time, so today's weekday is returned.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(y+"-"+m+"-"+d));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int dayForWeek = 0;
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Sunday is moved to 7 and the others shift
		// down by one, so a Monday (2) becomes 1 and maps to "一".
		if (c.get(Calendar.DAY_OF_WEEK) == 1) {
			dayForWeek = 7;
		} else {
			dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		}
		String weekName = null;
		switch (dayForWeek) {
		case 1:
			weekName = "一";
			break;
		case 2:
			weekName = "二";
			break;
		case 3:
			weekName = "三";
			break;
		case 4:
			weekName = "四";
			break;
		case 5:
			weekName = "五";
			break;
		case 6:
			weekName = "六";
			break;
		case 7:
			weekName = "日";
			break;

		default:
			break;
		}
		
		
		// If dayForWeek falls outside 1 to 7, weekName stays null and the result reads "星期null".
		return "星期" + weekName;
	}
	
	
	private void tuangouxiadan() {
		
		// whole_bus is the flag sent to the server; baoche is the label shown on the confirmation
		// screen.
		if (cb_baoche.isChecked()) {
			whole_bus = "1";
			baoche="包车";
		} else {
			whole_bus = "0";
			baoche="不包车";
		}
		start_city = tv_start_place.getText().toString().trim();
		term_city = tv_end_place.getText().toString().trim();
		date = date_fromat;
		uname = et_uname.getText().toString().trim();
		// Name, then phone, then ID card are checked in turn. The first empty one stops with a
		// toast naming it, and later fields are not read. Passenger number and remark are not
		// checked.
		if (StringUtil.isEmpty(uname)) {
			showLongToast("联系人不能为空");
		} else {
			phone = et_phone.getText().toString().trim();
			
			if (StringUtil.isEmpty(phone)) {
				showLongToast("联系电话不能为空");
			} else {
				idcard = et_idcard.getText().toString().trim();
				
				if (StringUtil.isEmpty(idcard)) {
					showLongToast("身份证号不能为空");
				} else {
					num = et_num.getText().toString().trim();
					//1-高级坐席 2-卧铺
					if (gaojizuoxiSelected == 1) {
						type = "1";
					}
					if (wopuSelected == 1) {
						type = "2";
					}
					pre_price = tv_dingjin.getText().toString().trim();
					// Drops the first character of the deposit label, so a label of ¥50 is sent as
					// 50.
					pre_price = pre_price.substring(1, pre_price.length());
					remark = et_beizhu.getText().toString().trim();
					
					// The order request runs off the UI thread, and onPostExecute handles the
					// reply back on it.
					putAsyncTask(new AsyncTask<Void, Void, Boolean>() {
						
						private String resultString = null;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected Boolean doInBackground(Void... params) {

							try {
								// Waits two seconds before the request is made.
								Thread.sleep(2000);
								resultString = HttpClientUtil.groupOrder(accesstoken, whole_bus, start_city, term_city, date, uname, phone, idcard, num, type, pre_price, remark);
								Log.i("groupbuying---", resultString + "");

								if (StringUtil.isEmpty(resultString)) {
									return false;
								}

								// Success is judged on the raw text containing "code":0 with no
								// space; the JSON is not parsed here. A reply written as "code": 0
								// counts as a failure.
								if (resultString.contains("\"code\":0")) {
									return true;
								} else {
									return false;
								}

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

							// The "data" value is itself a JSON string, so it is parsed a second
							// time to reach order_no and id. A JSONException is only printed,
							// which leaves the user on this screen with no message.
							if (result) {
								try {
									JSONObject json = new JSONObject(resultString);
									String data = json.getString("data");
									JSONObject o = new JSONObject(data);
									String order_no = o.getString("order_no");
									String order_id = o.getString("id");
									
									
									// The deposit is passed as totalfee. finish() then removes
									// this form, so Back from the confirmation screen does not
									// return here.
									Intent intent = new Intent(GroupBuyingActivity.this, GroupBuyingConfirmActivity.class);
									intent.putExtra("order_id", order_id);
									intent.putExtra("order_no", order_no);
									intent.putExtra("totalfee", pre_price);
									intent.putExtra("start_time", date);
									intent.putExtra("xingcheng", start_city + "-" + term_city);
									intent.putExtra("number", num + "");
									intent.putExtra("baoche", baoche);
									intent.putExtra("type", type);
									intent.putExtra("name", uname);
									intent.putExtra("phone", phone);
									intent.putExtra("idcard", idcard);
									startActivity(intent);
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Reached when the call failed (no reply) or the code was not 0.
								if (StringUtil.isEmpty(resultString)) {
									showLongToast("网络连接错误，请重试");
								} else {
									String msg = JsonUtil.resolveMsg(resultString);
									showLongToast(msg);
								}
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Swaps the start and end place texts, including empty ones.
	 */
	private void exchange() {
		String start = tv_start_place.getText().toString().trim();
		String end = tv_end_place.getText().toString().trim();
		tv_start_place.setText(end);
		tv_end_place.setText(start);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Place results carry the extra "place" and are applied only on RESULT_OK. The date result
		// is accepted only when resultCode is 1, so the calendar screen must return exactly that
		// code.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Contants.INTENT_REQUEST_CODE_START_PLACE:
			if (resultCode == RESULT_OK) {
				String place = data.getStringExtra("place");
				tv_start_place.setText(place);
			}
			break;
		case Contants.INTENT_REQUEST_CODE_END_PLACE:
			if (resultCode == RESULT_OK) {
				String place = data.getStringExtra("place");
				tv_end_place.setText(place);
			}
			break;
		case Contants.INTENT_REQUEST_CODE_GETDATE:
			if (1 == resultCode) {
				date_fromat = data.getStringExtra("date_fromat");
	            date_show = data.getStringExtra("date_show");
	            Log.i("onActivityRedate_show", date_show);
	            // The date button is updated through handler message 0 rather than set directly
	            // here.
	            handler.sendEmptyMessage(0);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The Handler is built during construction on the main thread, so handleMessage runs on the UI
	 * thread. Only message 0 is acted on, and an empty date_show leaves the button text unchanged.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(0 == msg.what) {
				if (!StringUtil.isEmpty(date_show)) {
					btn_date.setText(date_show);
				}
			}
		};
	};
	
}
