// Stand-in for Mob SMSSDK (cn.smssdk.SMSSDK). Instead of Mob's SMS service it asks the ticket
// server's SMS outbox (<HttpClientUtil.SERVER>mobsms/send and mobsms/verify) to send and to check
// a code.
package cn.smssdk;

import android.content.Context;

import com.lanvador.ticket.util.HttpClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends and checks SMS verification codes. Each request runs on its own background thread; the
 * registered handlers' afterEvent is then called from that thread with RESULT_COMPLETE (data:
 * the outbox's reply text) or RESULT_ERROR (data: a Throwable; when the outbox refused, its
 * message is JSON {"status":code,"detail":msg}).
 */
public class SMSSDK {

	public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	public static final int RESULT_ERROR = 0;
	public static final int RESULT_COMPLETE = 1;

	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();

	/** Nothing to set up: the outbox needs no app key or secret. */
	public static void initSDK(Context context, String appkey, String appSecrect) {
	}

	public static void registerEventHandler(EventHandler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public static void unregisterAllEventHandler() {
		synchronized (handlers) {
			handlers.clear();
		}
	}

	/** Asks the outbox to send a code to the phone. */
	public static void getVerificationCode(String zone, String phone) {
		request(EVENT_GET_VERIFICATION_CODE, "mobsms/send",
				"phone=" + encode(phone) + "&zone=" + encode(zone));
	}

	/** Asks the outbox whether the code is the one last sent to the phone. */
	public static void submitVerificationCode(String zone, String phone, String code) {
		request(EVENT_SUBMIT_VERIFICATION_CODE, "mobsms/verify",
				"phone=" + encode(phone) + "&zone=" + encode(zone) + "&code=" + encode(code));
	}

	private static void request(final int event, final String path, final String form) {
		new Thread("SMSSDK") {
			@Override
			public void run() {
				try {
					String reply = post(HttpClientUtil.SERVER + path, form);
					JSONObject json = new JSONObject(reply);
					int code = json.optInt("code", -1);
					if (code == 0) {
						afterEvent(event, RESULT_COMPLETE, reply);
					} else {
						JSONObject error = new JSONObject();
						error.put("status", code);
						error.put("detail", json.optString("msg"));
						afterEvent(event, RESULT_ERROR, new Throwable(error.toString()));
					}
				} catch (Exception e) {
					afterEvent(event, RESULT_ERROR, e);
				}
			}
		}.start();
	}

	private static void afterEvent(int event, int result, Object data) {
		List<EventHandler> copy;
		synchronized (handlers) {
			copy = new ArrayList<EventHandler>(handlers);
		}
		for (EventHandler handler : copy) {
			handler.afterEvent(event, result, data);
		}
	}

	private static String post(String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("SMS outbox answered HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
