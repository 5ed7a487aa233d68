/*
 * Shows the coach runs (Banci) for the route and date passed in the Intent, and lets the user
 * filter them, reverse their order, step the date and open one to order. init() does the full load
 * on a background task: it fetches the route's stops and runs, saves the stops to the "city_stops"
 * file, parses the runs into the application-wide mApplication.bancis list and binds a new
 * BanciAdapter to that list. onRefresh() reloads only the runs when the list is pulled. Filtering,
 * reversing and reloading all rewrite mApplication.bancis in place, so a notifyDataSetChanged on
 * the adapter is all the view needs afterwards.
 */
package com.lanvador.ticket.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.BaseApplication;
import com.lanvador.ticket.R;
import com.lanvador.ticket.adapter.BanciAdapter;
import com.lanvador.ticket.dialog.DateDialog;
import com.lanvador.ticket.entity.Banci;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.DateUtils;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.view.SpinerPopWindow;
import com.lanvador.ticket.view.XListView;
import com.lanvador.ticket.view.calendarView.DateSelectedActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for view taps, list item taps and XListView pull events; initEvents
 * registers it on each view.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		XListView.IXListViewListener {

	private TextView tv_qianyitian, tv_houyitian, tv_fromXXToXX, tv_map,
			tv_title;
	private Button btn_date;
	private ImageView iv_back;
	private LinearLayout ll_filter, ll_start, ll_from;

	private BanciAdapter mAdapter;
	/**
	 * start_place and end_place come from the Intent and stay fixed. date_fromat is the
	 * "year-month-day" text sent to getBanCi and split on "-" by the day buttons. date_show is the
	 * label shown on the date button.
	 */
	private String start_place, end_place, date_show, date_fromat;
	private boolean flag_station, flag_time, flag_from;
	/**
	 * Day-stepping bounds, set once in initEvents: the moment the screen opened, and the value
	 * DateUtils.getAfter3Day gives for it.
	 */
	Calendar calendar_today, calendar_3day_after;
	/**
	 * Picks which label the order toggle shows next: 0 shows "从早到晚" on the next tap, 1 shows
	 * "从晚到早".
	 */
	private int sortState = 0;
	private SpinerPopWindow mSpinerPopWindow;
	private XListView xListView = null;

	private List<String> nameList = new ArrayList<String>();
	/**
	 * Scratch lists for the stop filter and the time filter. Each is cleared and refilled on every
	 * use, then copied back into mApplication.bancis.
	 */
	private List<Banci> selectStations = new ArrayList<Banci>();
	private List<Banci> selectTime = new ArrayList<Banci>();
	/**
	 * Empty-result view. initViews appends a tappable retry link to its text.
	 */
	TextView tv_bancinull;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tv_title = (TextView) findViewById(R.id.tv_search_title);
		btn_date = (Button) findViewById(R.id.btn_filter_date);
		iv_back = (ImageView) findViewById(R.id.iv_search_filter_back);
		tv_qianyitian = (TextView) findViewById(R.id.tv_search_qianyitian);
		tv_houyitian = (TextView) findViewById(R.id.tv_search_houyitian);
		tv_fromXXToXX = (TextView) findViewById(R.id.tv_search_from);
		tv_map = (TextView) findViewById(R.id.tv_search_filter_map);
		tv_bancinull = (TextView) findViewById(R.id.tv_search_null);
		
		String refresh_text = "请重试";
		
		// The whole retry text is one ClickableSpan that runs resetQuery. The green underline
		// comes from updateDrawState.
		SpannableString spStr = new SpannableString(refresh_text);
		spStr.setSpan(new ClickableSpan() {

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.GREEN);
				ds.setUnderlineText(true);

			}

			@Override
			public void onClick(View widget) {
				Log.i("tvrefresh", "");
				resetQuery();
			}

		}, 0, refresh_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv_bancinull.append(spStr);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		tv_bancinull.setMovementMethod(LinkMovementMethod.getInstance());
		ll_filter = (LinearLayout) findViewById(R.id.ll_search_filter);
		ll_start = (LinearLayout) findViewById(R.id.ll_search_start);
		ll_from = (LinearLayout) findViewById(R.id.ll_search_from);
		start_place = getIntent().getStringExtra("start_place");
		end_place = getIntent().getStringExtra("end_place");
		date_show = getIntent().getStringExtra("date_show");
		// The Intent key is "date_format", but the value is stored in the field date_fromat.
		date_fromat = getIntent().getStringExtra("date_format");
		tv_title.setText(start_place + "-" + end_place);
		btn_date.setText(date_show);

		xListView = (XListView) findViewById(R.id.xListView_search);
		// Only pull-to-refresh is on; onLoadMore has an empty body.
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(true);
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		btn_date.setOnClickListener(this);
		ll_filter.setOnClickListener(this);
		ll_start.setOnClickListener(this);
		ll_from.setOnClickListener(this);
		xListView.setXListViewListener(this);
		xListView.setOnItemClickListener(this);
		tv_qianyitian.setOnClickListener(this);
		tv_houyitian.setOnClickListener(this);
		tv_map.setOnClickListener(this);

		// Must be set before init() runs, because the task's onPostExecute reads and fills
		// mApplication.bancis.
		mApplication = (BaseApplication) getApplication();

		calendar_today = Calendar.getInstance(Locale.CHINA);
		calendar_3day_after = DateUtils.getAfter3Day(calendar_today);

		init();
	}

	private void init() {

		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			private String resultBanci = null;
			private String resultStop = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The loading dialog cannot be closed by tapping outside it while the data loads.
				mLoadingDialog.setCanceledOnTouchOutside(false);
				showLoadingDialog("正在加载数据，请稍候...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					// Waits 3 seconds before the two requests. They run one after the other: stops
					// first, then runs for date_fromat.
					Thread.sleep(3000);
					resultStop = HttpClientUtil
							.queryShop(start_place, end_place);
					resultBanci = HttpClientUtil.getBanCi(start_place,
							end_place, date_fromat);
					Log.i("SearchresultStops", "" + resultStop);
					Log.i("SearchresultBanci", "" + resultBanci);
					if (StringUtil.isEmpty(resultBanci)) {
						return false;
					}
					// Success is a plain text check on the runs reply: a reply containing "code":0
					// passes, and one with "code":1 fails. The stops reply has no effect on the
					// result.
					if (resultBanci.contains("\"code\":0")) {
						return true;
					}
					return false;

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
				if (result) {
					// 保存上下车点
					String stops = JsonUtil.resolveData(resultStop);
					// Only "[]" and "[ ]" are treated as an empty stop list.
					if (StringUtil.isEmpty(stops)||stops.equals("[]")||stops.equals("[ ]")) {
						showShortToast("服务器数据有误，城市无上下车点");
						// The file is deleted so a later screen does not use the stops of the
						// previous route.
						FileUtils.deleteFromFile(SearchActivity.this, "city_stops");// 不留上一条路线的上下车点
					} else {
						FileUtils.saveInFile(SearchActivity.this, stops,
								"city_stops");
					}

					// resolveData fills mApplication.bancis before the adapter is built over it.
					// Every successful init creates a fresh adapter.
					resolveData(resultBanci);
					mAdapter = new BanciAdapter(mApplication,
							SearchActivity.this, mApplication.bancis);
					xListView.setAdapter(mAdapter);
				} else {

					// A null or empty reply counts as a network failure. Any other failed reply
					// shows the server's msg field.
					if (StringUtil.isEmpty(resultBanci)) {
						showLongToast("网络太慢了，请重试");

						tv_bancinull.setVisibility(View.VISIBLE);
					} else {

						String msg = JsonUtil.resolveMsg(resultBanci);

						// An empty msg adds the generic server-error toast. The short toast with
						// msg is shown either way.
						if (StringUtil.isEmpty(msg)) {
							showLongToast("服务器错误，请重试");
						}
						showShortToast(msg);

						tv_bancinull.setVisibility(View.VISIBLE);

					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search_filter_back:
			finish();
			break;
		case R.id.tv_search_filter_map:
			Intent mapIntent = new Intent(this, MapActivity.class);
			mapIntent.putExtra("start_city", start_place);
			mapIntent.putExtra("end_city", end_place);
			startActivity(mapIntent);
			break;
		case R.id.tv_search_qianyitian:
			Log.i("date_fromat-前一天", date_fromat);
			// Parses date_fromat into year, month and day, and steps back one day. Calendar.MONTH
			// is zero-based, so 1 is added before formatting; the first month reads back as 0 and
			// becomes 1.
			String[] split = date_fromat.split("-");
			Calendar setCalendar = DateUtils.setCalendar(
					Integer.parseInt(split[0]), Integer.parseInt(split[1]),
					Integer.parseInt(split[2]));
			Calendar beforeDay = DateUtils.getBeforeDay(setCalendar);// 转入参数做时间计算
			int year = beforeDay.get(Calendar.YEAR);
			int month = beforeDay.get(Calendar.MONTH) + 1;
			int date = beforeDay.get(Calendar.DATE);
			date_fromat = year + "-" + DateUtils.dateConvert(month) + "-"
					+ DateUtils.dateConvert(date);
			String week = DateUtils.caculateWeekDay(year, month, date);

			// If the earlier day falls before the stored opening moment, date_fromat is reset to
			// today's date. The button label and the list stay as they were, and no reload runs.
			if (beforeDay.before(calendar_today)) {
				showLongToast("日期不能低于今天");
				int year_today = calendar_today.get(Calendar.YEAR);
				int month_today = calendar_today.get(Calendar.MONTH) + 1;
				int date_today = calendar_today.get(Calendar.DATE);
				date_fromat = year_today + "-"
						+ DateUtils.dateConvert(month_today) + "-"
						+ DateUtils.dateConvert(date_today);
				Log.i("calendar_today", date_fromat);
			} else {
				date_show = month + "月" + date + "日" + " " + week;
				Log.i("date_show", date_show);
				btn_date.setText(date_show);
				resetQuery();
			}
			break;
		case R.id.tv_search_houyitian:
			Log.i("date_fromat后一天", date_fromat);
			// Mirrors the previous-day case: parses date_fromat, moves forward one day and
			// rebuilds the text.
			String[] split_after = date_fromat.split("-");
			Calendar setCalendar_after = DateUtils.setCalendar(
					Integer.parseInt(split_after[0]), Integer.parseInt(split_after[1]),
					Integer.parseInt(split_after[2]));
			Calendar afterDay = DateUtils.getAfterDay(setCalendar_after);// 转入参数做时间计算
			int year_after = afterDay.get(Calendar.YEAR);
			int month_after = afterDay.get(Calendar.MONTH) + 1;
			int date_after = afterDay.get(Calendar.DATE);
			date_fromat = year_after + "-"
					+ DateUtils.dateConvert(month_after) + "-"
					+ DateUtils.dateConvert(date_after);
			String week_after = DateUtils.caculateWeekDay(year_after,
					month_after, date_after);

			// Past the upper bound, date_fromat is reset to DateUtils.getAfterToday3Day() and
			// nothing reloads. Otherwise the label changes and resetQuery reloads.
			if (afterDay.after(calendar_3day_after)) {
				showLongToast("日期不能大于3天");
				Calendar calendar_3day_after_today = DateUtils
						.getAfterToday3Day();
				int year_after_today = calendar_3day_after_today
						.get(Calendar.YEAR);
				int month_after_today = calendar_3day_after_today
						.get(Calendar.MONTH) + 1;
				int date_after_today = calendar_3day_after_today
						.get(Calendar.DATE);
				date_fromat = year_after_today + "-"
						+ DateUtils.dateConvert(month_after_today) + "-"
						+ DateUtils.dateConvert(date_after_today);
				Log.i("calendar_3day_today", date_fromat);
			} else {
				date_show = month_after + "月" + date_after + "日" + " "
						+ week_after;
				Log.i("date_show", date_show);
				btn_date.setText(date_show);
				resetQuery();
			}
			break;

		case R.id.btn_filter_date:
			Intent dateIntent = new Intent(this, DateSelectedActivity.class);
			// The picked date comes back through onActivityResult under
			// INTENT_REQUEST_CODE_GETDATE.
			startActivityForResult(dateIntent, Contants.INTENT_REQUEST_CODE_GETDATE);
			break;

		case R.id.tv_search_refresh:
			Log.i("tvrefresh", "");
			resetQuery();
			break;

		case R.id.ll_search_filter:
			// The filter screens open only while at least one run is listed.
			if (mApplication.bancis.size() == 0) {
				showLongToast("当前无班次筛选");
				break;
			}
			Intent intent = new Intent(this, SearchFilterActivity.class);
			intent.putExtra("start_city", start_place);
			intent.putExtra("end_city", end_place);
			// The chosen start and end stops come back as select_start_stop and select_end_stop.
			startActivityForResult(intent, Contants.INTENT_REQUEST_CODE_FILTER);
			break;

		case R.id.ll_search_start:
			if (mApplication.bancis.size() == 0) {
				showLongToast("当前无班次筛选");
				break;
			}
			Intent timeIntent = new Intent(this, SearchTimeActivity.class);
			timeIntent.putExtra("start_city", start_place);
			timeIntent.putExtra("end_city", end_place);
			// The chosen time range comes back as select_time, or "all".
			startActivityForResult(timeIntent, Contants.INTENT_REQUEST_CODE_FILTER_TIME);
			break;

		case R.id.ll_search_from:
			if (mApplication.bancis.size() == 0) {
				showLongToast("当前无班次筛选");
				break;
			}
			// Both branches call the same reversal, so each tap just flips the current order. sortState
			// only chooses the label text; the list is assumed to already be in one time order.
			switch (sortState) {
			case 0:

				sortLateFrom(mApplication.bancis);

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				tv_fromXXToXX.setText("从早到晚");
				sortState = 1;

				break;
			case 1:

				sortLateFrom(mApplication.bancis);

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				tv_fromXXToXX.setText("从晚到早");
				sortState = 0;
				break;
			default:
				break;
			}

			break;
		}
	}

	/**
	 * Reverses the list by copying it backwards into a new list, then refilling
	 * mApplication.bancis from that copy. The copy is needed because callers pass
	 * mApplication.bancis itself, which is cleared before the refill. For example, [A, B, C]
	 * becomes [C, B, A]. An empty list is left alone.
	 */
	private void sortLateFrom(List<Banci> bancis) {

		if (bancis.size() > 0) {
			List<Banci> bancis_sort = new ArrayList<Banci>();
			for (int j = bancis.size() - 1; j >= 0; j--) {
				bancis_sort.add(bancis.get(j));
			}
			mApplication.bancis.clear();
			for (int j = 0; j < bancis_sort.size(); j++) {
				mApplication.bancis.add(bancis_sort.get(j));
			}
		}

	}

	/**
	 * Makes the same backward copy as sortLateFrom, but without the empty check.
	 */
	private void sortEaryFrom(List<Banci> bancis) {

		List<Banci> bancis_sort = new ArrayList<Banci>();
		for (int j = bancis.size() - 1; j >= 0; j--) {
			bancis_sort.add(bancis.get(j));
		}
		mApplication.bancis.clear();
		for (int j = 0; j < bancis_sort.size(); j++) {
			mApplication.bancis.add(bancis_sort.get(j));
		}

	}
	
	/**
	 * Runs a full init() while there is no adapter or the empty-result view is showing, and shows
	 * the list again first. Otherwise it asks xListView to refresh through setOnReFresh.
	 */
	private void resetQuery(){
		
		if (mAdapter==null|tv_bancinull.getVisibility()==View.VISIBLE) {
			
			tv_bancinull.setVisibility(View.INVISIBLE);
			xListView.setVisibility(View.VISIBLE);
			
			init();
			
		} else {
			
			xListView.setOnReFresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 筛选结果常量
		switch (requestCode) {
		case Contants.INTENT_REQUEST_CODE_GETDATE:

			// The date and stop-filter screens report success with result code 1. The time screen
			// uses RESULT_OK.
			if (resultCode == 1) {
				date_fromat = data.getStringExtra("date_fromat");

				date_show = data.getStringExtra("date_show");

				Log.i("searchdate_show", date_show);
				// Message 0 makes the handler put the new date_show on the button.
				handler.sendEmptyMessage(0);
				
				resetQuery();
			}
			break;

		case Contants.INTENT_REQUEST_CODE_FILTER:
			if (resultCode == 1) {
				String select_start_stop = data
						.getStringExtra("select_start_stop");
				String select_end_stop = data.getStringExtra("select_end_stop");

				// Keeps only the runs whose start stop text contains the chosen start stop and
				// whose end stop text contains the chosen end stop. It narrows the current list,
				// so runs removed earlier come back only after a reload.
				selectStations.clear();
				for (int i = 0; i < mApplication.bancis.size(); i++) {
					boolean contains = mApplication.bancis.get(i)
							.getStartStop().contains(select_start_stop);
					if (mApplication.bancis.get(i).getEndStop()
							.contains(select_end_stop)
							& contains) {
						selectStations.add(mApplication.bancis.get(i));
					}
				}
				mApplication.bancis.clear();
				// With no match, the shared list is left empty and the list is swapped for the
				// empty-result view.
				if (selectStations.size() == 0) {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					xListView.setVisibility(View.INVISIBLE);
					tv_bancinull.setVisibility(View.VISIBLE);
					break;
				}
				for (int i = 0; i < selectStations.size(); i++) {
					mApplication.bancis.add(selectStations.get(i));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			break;

		case Contants.INTENT_REQUEST_CODE_FILTER_TIME:

			if (RESULT_OK == resultCode) {
				String select_time = data.getStringExtra("select_time");

				// "all" leaves the list unchanged, and filtering needs a bound adapter. An empty
				// match still empties the list after the toast.
				if (mAdapter != null && !select_time.equals("all")) {
					setSelectTime(mApplication.bancis, select_time);
					if (selectTime.size() == 0) {
						showLongToast("该时间段无班次");
					}
					mApplication.bancis.clear();
					for (int i = 0; i < selectTime.size(); i++) {
						mApplication.bancis.add(selectTime.get(i));
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}

			}

			break;

		default:
			break;
		}

	}

	/**
	 * Collects into selectTime the runs whose departure falls within seltimes, inclusive at both
	 * ends. Characters 11 to 15 of getStartTime must be "HH:mm", so the text needs at least 16
	 * characters. The hour and minute digits are joined into one number, so "14:05" gives 1405.
	 * That number is checked against seltimes written as "start-end", for example "1200-1800", so
	 * 1405 is kept.
	 */
	private void setSelectTime(List<Banci> selector, String seltimes) {

		int t_start;
		int t_end;

		selectTime.clear();

		for (int i = 0; i < selector.size(); i++) {
			String time = selector.get(i).getStartTime().substring(11, 16);
			int t = Integer.parseInt(time.substring(0, 2)
					+ time.substring(3, 5));

			String[] bounds = seltimes.split("-");
			t_start = Integer.parseInt(bounds[0]);
			t_end = Integer.parseInt(bounds[1]);
			if (t <= t_end & t_start <= t) {

				selectTime.add(selector.get(i));

			}

		}

	}

	/**
	 * The handler is created as a field while the activity is being constructed, so it is tied to
	 * that thread's Looper. An empty date_show leaves the button text unchanged.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				if (!StringUtil.isEmpty(date_show)) {
					btn_date.setText(date_show);
				}
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Builds a date dialog whose confirm action sets date_fromat and the button text, then calls
	 * setOnReFresh. It does not change date_show.
	 */
	private void showDateDialog() {

		final DateDialog.Builder builder = new DateDialog.Builder(this);
		builder.setTitle("请选择日期");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int y = builder.getDatePicker().getYear();
				// DatePicker months are zero-based, hence the +1.
				int m = builder.getDatePicker().getMonth() + 1;
				int d = builder.getDatePicker().getDayOfMonth();
				String week = DateUtils.caculateWeekDay(y, m, d);
				Log.i("-------年月日星期-------", y + "，" + m + "," + d + "," + week);
				date_fromat = y + "-" + DateUtils.dateConvert(m) + "-"
						+ DateUtils.dateConvert(d);
				btn_date.setText(m + "月" + d + "日" + " " + week);
				xListView.setOnReFresh();

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A run can be opened only when a "login_user" entry is saved. Otherwise a dialog offers
		// to open LoginActivity, and this screen closes when it is accepted.
		String login_user = FileUtils.getFromFile(this, "login_user");
		if (StringUtil.isEmpty(login_user)) {
			showNoticeDialog("友情提示", "请先登录", "确定",
					new DialogInterface.OnClickListener() {

						@TargetApi(Build.VERSION_CODES.LOLLIPOP)
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(SearchActivity.this,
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
		} else {
			// The row id, cast to int, is used as the index into mApplication.bancis.
			int p = (int) id;

			Banci banci = mApplication.bancis.get(p);
			// A run with remain of zero or less is reported as sold out and does not open.
			if (banci.getRemain() <= 0) {
				showLongToast("该班次已售完");
				return;
			}
			Intent intent = new Intent(this, OrderSearchItemActivity.class);
			intent.putExtra("start_city", start_place);
			intent.putExtra("end_city", end_place);
			intent.putExtra("date_show", date_show);
			// Passing banci as an extra requires Banci to be Serializable or Parcelable.
			intent.putExtra("banci", banci);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {

		// Reloads only the runs for the current date_fromat; the saved stops file is not touched.
		// It waits 3 seconds and uses the same "code":0 text check as init.
		putAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			private String resultString = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				xListView.setVisibility(View.VISIBLE);
				if (mApplication.bancis.size() == 0) {

				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					Thread.sleep(3 * 1000);
					resultString = HttpClientUtil.getBanCi(start_place,
							end_place, date_fromat);
					Log.i("getBanCi", "" + resultString);
					if (StringUtil.isEmpty(resultString)) {
						return false;
					}
					if (resultString.contains("\"code\":0")) {
						return true;
					}
					return false;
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

				if (result) {
					// A pull on the list after a failed first load finds no adapter: set one up
					// as init() does. The empty-result view is hidden either way.
					if (mAdapter == null) {
						mAdapter = new BanciAdapter(mApplication,
								SearchActivity.this, mApplication.bancis);
						xListView.setAdapter(mAdapter);
					}
					tv_bancinull.setVisibility(View.INVISIBLE);
					resolveData(resultString);
					mAdapter.notifyDataSetChanged();
				} else {

					if (StringUtil.isEmpty(resultString)) {
						showShortToast("网络太慢了，请重试");
						// The runs listed are of the date asked before (前一天/后一天 already moved
						// it): clear them and show the empty-result view, as an empty reply does.
						mApplication.bancis.clear();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						xListView.setVisibility(View.INVISIBLE);
						tv_bancinull.setVisibility(View.VISIBLE);
					} else {

						// A failed reply that is not empty shows its msg. It is still passed to
						// resolveData, which clears the list when data is empty and leaves the
						// list unchanged if parsing fails.
						String msg = JsonUtil.resolveMsg(resultString);

						showLongToast(msg);
						resolveData(resultString);
					}
				}

				// Runs after every result, ending the pull state and stamping the refresh time.
				stopOnload();
			}
		});

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Parses a reply of the form {"msg":..., "data":[...]} into mApplication.bancis and returns
	 * msg, though callers ignore the return value. A missing "data" or "msg" key throws, which is
	 * caught; the list is then untouched and null is returned. An empty data clears the list,
	 * shows the empty-result view and returns "".
	 */
	private String resolveData(String resultString) {
		String msg = null;
		try {
			JSONObject json = new JSONObject(resultString);
			String data = json.getString("data");
			msg = json.getString("msg");
			if (StringUtil.isEmpty(data)) {
				mApplication.bancis.clear();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				xListView.stopRefresh();
				xListView.setVisibility(View.INVISIBLE);
				tv_bancinull.setVisibility(View.VISIBLE);
				msg = "";
			} else {
				// getString coerces the data array to its JSON text, which is parsed again here.
				// The list is cleared before the loop. If an entry lacks any key, parsing stops
				// there and the list keeps only the runs read so far.
				JSONArray array = new JSONArray(data);
				mApplication.bancis.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					int trainId = o.getInt("trainId");
					String startStop = o.getString("startStop");
					String endStop = o.getString("endStop");
					String startTime = o.getString("startTime");
					String shopName = o.getString("shopName");

					// 获取出发与到达站完整信息
					String startlongNameStop = o.getString("startlongNameStop");
					String endlongNameStop = o.getString("endlongNameStop");

					int price = o.getInt("price");
					int memberPrice = o.getInt("memberPrice");
					String seatType = o.getString("seatType");
					int remain = o.getInt("remain");
					Banci banci = new Banci(trainId, startStop, endStop,
							startTime, shopName, price, memberPrice, seatType,
							remain);
					banci.setStartlongNameStop(startlongNameStop);
					banci.setEndlongNameStop(endlongNameStop);

					mApplication.bancis.add(banci);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Ends both the refresh and load-more states, and sets the list's refresh-time label to
	 * DateUtils.getStringNow().
	 */
	private void stopOnload() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(DateUtils.getStringNow());
	}

}
