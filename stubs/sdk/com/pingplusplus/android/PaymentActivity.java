// Stand-in for the Ping++ Android SDK's payment page (com.pingplusplus.android.PaymentActivity).
// No payment channel exists here: the page answers at once, and by default the order stays unpaid.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Started for result with the extra "com.pingplusplus.android.PaymentActivity.CHARGE" (the
 * server's charge reply). Finishes with RESULT_OK and the extras pay_result ("success", "fail" or
 * "cancel"), error_msg and extra_msg. The answer is "cancel" unless a test has called
 * {@link #setNextResult(String)} first.
 */
public class PaymentActivity extends Activity {

	private static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

	private static String nextResult = "cancel";

	/**
	 * Test hook: the answer ("success", "fail" or "cancel") the next payment page gives. It is
	 * used once, then the answer is "cancel" again. Nothing in the app calls this.
	 */
	public static synchronized void setNextResult(String payResult) {
		nextResult = payResult;
	}

	private static synchronized String takeNextResult() {
		String result = nextResult;
		nextResult = "cancel";
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String charge = getIntent().getStringExtra(EXTRA_CHARGE);
		String payResult = takeNextResult();
		Log.i("PaymentActivity", "charge " + charge + " -> " + payResult);

		Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		if ("success".equals(payResult)) {
			data.putExtra("error_msg", "");
			data.putExtra("extra_msg", "");
		} else if ("fail".equals(payResult)) {
			data.putExtra("error_msg", "fail");
			data.putExtra("extra_msg", "支付未完成（支付SDK替身）");
		} else {
			data.putExtra("error_msg", "user_cancelled");
			data.putExtra("extra_msg", "订单未支付（支付SDK替身）");
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
