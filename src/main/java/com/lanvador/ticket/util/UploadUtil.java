package com.lanvador.ticket.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Multipart/form-data uploads over HttpURLConnection: text fields plus files. Both calls block
 * until the server has answered, so they must run off the UI thread.
 */
public class UploadUtil {

	/**
	 * Each part starts with "--" + boundary, and the body ends with "--" + boundary + "--".
	 */
	private static final String TAG_BOUNDARY = "--";
	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "utf-8";
	// part name of the files sent by doPostUploadFile; the profile endpoint expects "avatar"
	private static final String FILE_KEY = "avatar";
	/**
	 * Applies to both connecting and reading, in milliseconds (10 s).
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * One shared instance, so setOnUploadProcessListener replaces the listener for every caller of
	 * uploadFile.
	 */
	private static UploadUtil uploadUtil;

	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * Posts the file at filePath as part fileKey, with params as text parts, to requestURL.
	 * The listener hears the file size, the bytes sent so far and the outcome. Returns the
	 * response body on HTTP 200, otherwise null.
	 */
	public String uploadFile(String filePath, String fileKey, String requestURL,
			Map<String, String> params) {
		File file = new File(filePath);
		if (!file.exists()) {
			// -1 tells the listener that nothing was sent; no connection is opened.
			sendDone(-1, "文件不存在");
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = post(requestURL, params, fileKey, Collections.singletonList(file),
					onUploadProcessListener);

			// Blocks until the server answers; post has already written and closed the whole body.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String result = readBody(conn.getInputStream());
				sendDone(code, result);
				return result;
			}
			// On a non-200 status only the code is reported; the error body is not read.
			sendDone(code, "上传失败：code=" + code);
		} catch (IOException e) {
			e.printStackTrace();
			sendDone(-1, "上传失败：" + e.getMessage());
		} finally {
			// conn stays null when post throws, and post has then disconnected it itself.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * Posts files (each as part "avatar") and params as text parts to url. Returns the response
	 * body on HTTP 200, otherwise "".
	 */
	public static String doPostUploadFile(String url, List<File> files, Map<String, Object> params)
			throws IOException {
		// No listener, so this path reports no progress; IOExceptions reach the caller instead of
		// being turned into a return value.
		HttpURLConnection conn = post(url, params, FILE_KEY, files, null);
		try {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readBody(conn.getInputStream());
			}
			return "";
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends params as text parts, then each file as part fileKey (the listener, if any, hears each
	 * file's size and the bytes sent); the caller reads the answer and disconnects.
	 */
	private static HttpURLConnection post(String requestURL, Map<String, ?> params, String fileKey,
			List<File> files, OnUploadProcessListener listener) throws IOException {
		// A random UUID as boundary is unlikely to appear inside the file bytes or field values.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = openConnection(requestURL, boundary);
		try {
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, ?> entry : params.entrySet()) {
					// A null value is sent as the text "null".
					writeField(dos, boundary, entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			if (files != null) {
				for (File file : files) {
					if (listener != null) {
						// Called once per file, before its bytes are written.
						listener.initUpload((int) file.length());
					}
					writeFile(dos, boundary, fileKey, file, listener);
				}
			}
			// This closing delimiter must come after the last part to end the multipart body.
			dos.write((TAG_BOUNDARY + boundary + TAG_BOUNDARY + LINE_END).getBytes(CHARSET));
			dos.flush();
			// Closing the stream completes the request; the caller reads the response.
			dos.close();
			return conn;
		} catch (IOException e) {
			// The caller never gets this connection, so it is released here before rethrowing.
			conn.disconnect();
			throw e;
		}
	}

	private static HttpURLConnection openConnection(String requestURL, String boundary)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
		conn.setReadTimeout(TIMEOUT);
		conn.setConnectTimeout(TIMEOUT);
		conn.setDoInput(true);
		// Needed so a request body can be written.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		// This boundary must be the same one written before each part.
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		return conn;
	}

	private static void writeField(DataOutputStream dos, String boundary, String name, String value)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_BOUNDARY).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"")
				.append(LINE_END);
		sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
		// The blank line separates the part headers from the value.
		sb.append(LINE_END);
		// The CRLF after the value, together with the next "--" + boundary, forms the delimiter.
		sb.append(value).append(LINE_END);
		dos.write(sb.toString().getBytes(CHARSET));
	}

	private static void writeFile(DataOutputStream dos, String boundary, String name, File file,
			OnUploadProcessListener listener) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_BOUNDARY).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
		sb.append("Content-Type: application/octet-stream").append(LINE_END);
		sb.append(LINE_END);
		dos.write(sb.toString().getBytes(CHARSET));
		InputStream is = new FileInputStream(file);
		try {
			byte[] bytes = new byte[1024];
			int len;
			int curLen = 0;
			while ((len = is.read(bytes)) != -1) {
				// curLen counts bytes within one file and starts again at 0 for each file.
				curLen += len;
				dos.write(bytes, 0, len);
				if (listener != null) {
					listener.onUploadProcess(curLen);
				}
			}
		} finally {
			is.close();
		}
		// The file bytes need a CRLF before the next delimiter.
		dos.write(LINE_END.getBytes(CHARSET));
	}

	private static String readBody(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] bytes = new byte[1024];
			int len;
			while ((len = is.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
		} finally {
			is.close();
		}
		// The whole body is decoded as UTF-8, whatever Content-Type the server sends.
		return out.toString(CHARSET);
	}

	private void sendDone(int responseCode, String message) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, message);
		}
	}

	/**
	 * Progress of uploadFile.
	 */
	public interface OnUploadProcessListener {
		/**
		 * Upload finished; responseCode is the HTTP status, or -1 when nothing was sent.
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * Bytes of the file sent so far.
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * Called once before the file is sent, with its size in bytes.
		 */
		void initUpload(int fileSize);
	}
}
