package com.lanvador.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * A small store of named strings kept in the app's private preferences, plus file helpers.
 * "login_user" holds the JSON "data" object of the user/login reply.
 */
public class FileUtils {

	// name of the preferences file that holds every stored string
	public static final String PREFS_NAME = "ticket_store";

	private static SharedPreferences getPrefs(Context context) {
		// MODE_PRIVATE: only this app can read the file.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores content under name, replacing what was there.
	 */
	public static void saveInFile(Context context, String content, String name) {
		// commit writes to disk before it returns, so a read right after sees the new value.
		getPrefs(context).edit().putString(name, content).commit();
	}

	/**
	 * The text stored under name, or "" when there is none.
	 */
	public static String getFromFile(Context context, String name) {
		// Returns "" rather than null, so callers can test with StringUtil.isEmpty.
		return getPrefs(context).getString(name, "");
	}

	public static void deleteFromFile(Context context, String name) {
		getPrefs(context).edit().remove(name).commit();
	}

	/**
	 * The "accesstoken" of the login record stored under name, or null when not logged in.
	 */
	public static String getAccessToken(Context context, String name) {
		return getLoginValue(context, name, "accesstoken");
	}

	/**
	 * The user "id" of the login record stored under name, as text, or null.
	 */
	public static String getUserId(Context context, String name) {
		return getLoginValue(context, name, "id");
	}

	/**
	 * The "phone" of the login record stored under name, or null.
	 */
	public static String getPhone(Context context, String name) {
		return getLoginValue(context, name, "phone");
	}

	private static String getLoginValue(Context context, String name, String key) {
		String json = getFromFile(context, name);
		// Nothing stored under name means not logged in.
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			// True for both an absent key and a JSON null, so neither comes back as "null".
			if (jsonObject.isNull(key)) {
				return null;
			}
			// Numbers come back as text, e.g. an id of 42 gives "42".
			return String.valueOf(jsonObject.get(key));
		} catch (JSONException e) {
			// A malformed record is treated like a missing one.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the directory and any missing parents.
	 */
	public static File createDirFile(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Creates the file if it does not exist yet and returns it; the File is returned even when
	 * creating it failed.
	 */
	public static File createNewFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
