/*
 * Builds AlertDialogs through a chainable Builder that stores the title, message, button texts and
 * listeners, then fill copies them onto a new dialog. fill is generic so that subclass builders
 * such as DateDialog.Builder can reuse it on their own dialog type.
 */
package com.lanvador.ticket.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Notice dialog with a title, a message and up to two buttons, made through its Builder.
 * A button's listener gets this dialog; a button without a listener just closes it.
 */
public class NoticeDialog extends AlertDialog {

	public NoticeDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Protected so subclass builders can create their dialog with the same context.
		 */
		protected Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public NoticeDialog create() {
			return fill(new NoticeDialog(context));
		}

		/**
		 * The title is set even when null; the message and each button are applied only when their
		 * text is set, so a listener given with null text is never attached.
		 */
		protected <T extends NoticeDialog> T fill(T dialog) {
			dialog.setTitle(title);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (positiveButtonText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveButtonText, positiveButtonClickListener);
			}
			if (negativeButtonText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeButtonText, negativeButtonClickListener);
			}
			return dialog;
		}
	}
}
