package com.lanvador.ticket;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvador.ticket.dialog.NoticeDialog;

/**
 * Base of the app's screens: the shared application, one loading dialog, background tasks,
 * toasts and the notice dialog.
 */
public abstract class BaseActivity extends Activity {

	protected BaseApplication mApplication;
	// Made once in onCreate; showLoadingDialog shows this same dialog, so flags set on it stay.
	protected Dialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (BaseApplication) getApplication();
		// Created here, so showLoadingDialog works only after super.onCreate has run.
		mLoadingDialog = new ProgressDialog(this);
	}

	protected abstract void initViews();

	protected abstract void initEvents();

	/**
	 * An AsyncTask instance can be executed only once, and execute must be called on the UI
	 * thread.
	 */
	protected void putAsyncTask(AsyncTask<Void, Void, Boolean> asyncTask) {
		asyncTask.execute();
	}

	protected void showLoadingDialog(String text) {
		((ProgressDialog) mLoadingDialog).setMessage(text);
		// The message is set even when finishing, but the dialog is shown only while the activity
		// is not finishing.
		if (!isFinishing()) {
			mLoadingDialog.show();
		}
	}

	protected void dismissLoadingDialog() {
		// The null check lets this run before onCreate has made the dialog.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	// Toasts may be asked for from a task's doInBackground, so they are posted to the UI thread.
	protected void showShortToast(final String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	protected void showLongToast(final String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, duration).show();
			}
		});
	}

	protected void showNoticeDialog(String title, String message, String positiveText,
			DialogInterface.OnClickListener onPositive, String negativeText,
			DialogInterface.OnClickListener onNegative) {
		NoticeDialog.Builder builder = new NoticeDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, onPositive);
		builder.setNegativeButton(negativeText, onNegative);
		builder.create().show();
	}

	/** Tells the user why a phone number is refused; true when it can be used. */
	protected boolean validatePhoneNumber(String phone) {
		// Null, empty and all-blank input are all refused with the same prompt.
		if (phone == null || phone.trim().length() == 0) {
			showShortToast("请输入手机号码");
			return false;
		}
		// Only the trimmed text is checked: a 1 followed by exactly ten digits, eleven digits in
		// all.
		if (!phone.trim().matches("1\\d{10}")) {
			showShortToast("手机号码格式不正确");
			return false;
		}
		return true;
	}
}
