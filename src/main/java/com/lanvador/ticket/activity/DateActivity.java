/*
 * Shows a date picker set to today and, as soon as the user changes the date, returns it to the
 * caller as two strings and closes. The picker listener calls caculateWeekDay for the day label,
 * then sets RESULT_OK. The back button closes without a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.lanvador.ticket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;

	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date);
		initViews();
		initEvents();

		init();

	}

	private void init() {
		datePicker = (DatePicker) findViewById(R.id.calendar);
		// Clears the picker's default background drawable.
		datePicker.setBackgroundDrawable(null);

		Calendar calendar = Calendar.getInstance(Locale.CHINA);

		int my_year = calendar.get(Calendar.YEAR);
		int my_month = calendar.get(Calendar.MONTH);
		int my_day = calendar.get(Calendar.DAY_OF_MONTH);

		datePicker.init(my_year, my_month, my_day,
				new DatePicker.OnDateChangedListener() {// 初始化监听
					@Override
					public void onDateChanged(DatePicker view, int y, int m,
							int d) {
						// DatePicker months are zero-based, so m + 1 gives the calendar month used
						// in both strings and in the weekday lookup.
						String week = caculateWeekDay(y, m + 1, d);
						Log.i("", y + "" + (m + 1) + "," + d + "," + week);

						// 返回选择的日期
						String date_fromat = y + "-"
								+ DateUtils.dateConvert(m + 1) + "-"
								+ DateUtils.dateConvert(d);
						// Month, day and weekday label are joined with no separators, so month 3
						// day 12 gives "312" followed by the label.
						String date_show = (m + 1) + "" + d + "" + week;

						// 数据传输Intent
						Intent intent = new Intent();
						intent.putExtra("date_fromat", date_fromat);
						intent.putExtra("date_show", date_show);

						// setResult must come before finish so the caller receives the extras; the
						// listener fires on the first change, so there is no separate confirm
						// step.
						setResult(Activity.RESULT_OK, intent);

						finish();
						return;
					}
				});
	}

	private String caculateWeekDay(int y, int m, int d) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			// On a parse failure the calendar keeps the current time, so the label is for today.
			calendar.setTime(format.parse(y + "-" + m + "-" + d));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Calendar.DAY_OF_WEEK counts Sunday as 1, so Sunday becomes 7 and every other day drops
		// by one, giving Monday 1 through Sunday 7.
		int dayForWeek = 0;
		if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
			dayForWeek = 7;
		} else {
			dayForWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		}
		String weekName = null;
		switch (dayForWeek) {
		case 1:
			weekName = "";
			break;
		case 2:
			weekName = "";
			break;
		case 3:
			weekName = "";
			break;
		case 4:
			weekName = "";
			break;
		case 5:
			weekName = "";
			break;
		case 6:
			weekName = "";
			break;
		case 7:
			weekName = "";
			break;
		}
		return "" + weekName;
	}

	@Override
	protected void initViews() {
		iv_back = (ImageView) findViewById(R.id.iv_date_back);
	}

	@Override
	protected void initEvents() {
		iv_back.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_date_back:
			finish();
			break;
		}
	}
}
