package com.lanvador.ticket.dialog;

import android.content.Context;
import android.widget.DatePicker;

/**
 * Date picking dialog made through its Builder: a title, a DatePicker and up to two buttons.
 * The listeners read the date from Builder.getDatePicker().
 */
public class DateDialog extends NoticeDialog {

	public DateDialog(Context context) {
		super(context);
	}

	public static class Builder extends NoticeDialog.Builder {

		// Made with the builder, so the listeners can read it once the user picked a date
		private DatePicker datePicker;

		public Builder(Context context) {
			super(context);
			// Created with the builder, so listeners can read the date before create is called.
			this.datePicker = new DatePicker(context);
		}

		/** The picker shown in the dialog; its month is 0-based. */
		public DatePicker getDatePicker() {
			return datePicker;
		}

		@Override
		public DateDialog create() {
			// fill sets the title, message and buttons; the picker is added after it as the view.
			DateDialog dialog = fill(new DateDialog(context));
			dialog.setView(datePicker);
			return dialog;
		}
	}
}
