package com.lanvador.ticket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ticketserver.TicketServer;

/** Shared by the tests: the replacement server in-process, waiting for tasks, a logged-in user. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the replacement ticket server once and points the app at it. */
	public static TicketServer server() {
		try {
			// Started once per JVM and kept for later tests; port 0 takes any free port.
			if (TicketServer.current() == null) {
				TicketServer.start(0);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Reset even when the server is already running, undoing tests that pointed the app
		// elsewhere.
		HttpClientUtil.SERVER = TicketServer.current().baseUrl();
		return TicketServer.current();
	}

	/** Runs the main looper until the condition holds (tasks finish on worker threads). */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				// Runs work posted to the main thread, such as results of finished tasks.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// Gives worker threads time before the next check; the whole wait is capped at 30
				// seconds.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what + "; the latest toast: " + ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Ends what a test's screens leave behind, as their destruction would: the tasks still queued
	 * finish (AsyncTask runs them one at a time and they share HttpClientUtil's one connection),
	 * and their SMS handlers stop hearing the next test's codes (a FindPasswordActivity left open
	 * would answer a RegisterActivity's code with 验证成功).
	 */
	public static void endTest() {
		CountDownLatch done = new CountDownLatch(1);
		// Queued behind every task on the serial executor, so it runs only once those before it
		// finish.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			if (!done.await(60, TimeUnit.SECONDS)) {
				fail("the screens' tasks did not finish");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Delivers the finished tasks' results to the main thread before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
		SMSSDK.unregisterAllEventHandler();
	}

	/** Waits until the latest toast is the given text. */
	public static void waitForToast(final String text) {
		waitUntil("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast counts; a same-text toast from earlier also passes, so
				// callers reset ShadowToast first.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Opens a tab of MainActivity. Robolectric's TabHost keeps the tabs' intents but starts no
	 * screen, so the tab's screen is started here with the launcher as its parent.
	 */
	public static Activity openTab(Activity main, int index) {
		TabHost tabs = ((android.app.TabActivity) main).getTabHost();
		tabs.setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> controller = controller(intent);
		// Set before setup, so the tab's screen already has its parent during onCreate.
		shadowOf(controller.get()).setParent(main);
		return controller.setup().get();
	}

	/** Starts the screen an intent names, as Android would. */
	public static Activity launch(Intent intent) {
		return controller(intent).setup().get();
	}

	/** Starts the screen that the activity started last. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Each call consumes one started intent; null means none is left.
		if (intent == null) {
			fail("no screen was started from " + from.getClass().getSimpleName());
		}
		return launch(intent);
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	public static void deliverResult(Activity caller, Activity finished) {
		Intent started = finished.getIntent();
		// The result is matched by the intent the finished screen was started with.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> controller(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** What the TextView with this id shows. */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The first view under root that shows exactly this text, e.g. a dialog's button, or null. */
	public static View withText(View root, String text) {
		// Depth first, whole text only: the first exact match wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Decodes the QR code an e-ticket screen shows. */
	public static String qrShown(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// PURE_BARCODE tells the reader the image holds only the code, with no other content.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** Registers the phone on the server and stores its login, as LoginActivity does. */
	public static String loginAs(String phone, String password) {
		server();
		try {
			HttpClientUtil.getVerifyCode(phone);
			// The server's last SMS code for the phone stands in for the one a user would type.
			HttpClientUtil.verifyCodeRegister(phone, TicketServer.lastSmsCode(phone));
			HttpClientUtil.register(phone, password);
			String data = JsonUtil.resolveData(HttpClientUtil.login(phone, password, "android"));
			Context context = RuntimeEnvironment.getApplication();
			FileUtils.saveInFile(context, data, "login_user");
			return FileUtils.getAccessToken(context, "login_user");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
