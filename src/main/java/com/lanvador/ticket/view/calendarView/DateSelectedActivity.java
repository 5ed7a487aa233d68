/*
 * Lets the user pick a travel day no earlier than today, and hands the day back to the calling
 * screen. Changing the picker's day returns it at once. The 确定 button returns the day the picker
 * currently shows. Any other registered click finishes without a result.
 */
package com.lanvador.ticket.view.calendarView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.DateUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for the travel date. Picking a day, or 确定 for the day shown, returns result code 1
 * (not RESULT_OK) with date_fromat (yyyy-MM-dd) and date_show, e.g. "5月8日 星期日".
 */
public class DateSelectedActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_back;
	private TextView tv_ok;
	private DatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_selected);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.tv_date_selected_back);
		tv_ok = (TextView) findViewById(R.id.tv_date_selected_ok);
		datePicker = (DatePicker) findViewById(R.id.dp_date_selected);
	}

	@Override
	protected void initEvents() {
		tv_back.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// Days before today cannot be picked.
		datePicker.setMinDate(calendar.getTimeInMillis() - 1000);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int y, int m, int d) {
						// Any change of day ends the screen, so there is no separate confirm step
						// after picking.
						returnDate(y, m, d);
					}
				});
	}

	/** Returns the day; DatePicker months are 0-based. */
	private void returnDate(int y, int m, int d) {
		// For example, m = 4 (the picker's fifth month) with d = 8 gives month 5 and date_show
		// "5月8日 " followed by caculateWeekDay's text for that day.
		int month = m + 1;
		Intent intent = new Intent();
		intent.putExtra("date_fromat", y + "-" + DateUtils.dateConvert(month) + "-" + DateUtils.dateConvert(d));
		intent.putExtra("date_show", month + "月" + d + "日 " + DateUtils.caculateWeekDay(y, month, d));
		setResult(1, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_date_selected_ok) {
			returnDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			return;
		}
		// The only other view with this listener is tv_back. It finishes without setResult, so the
		// caller sees Android's default RESULT_CANCELED.
		finish();
	}
}
