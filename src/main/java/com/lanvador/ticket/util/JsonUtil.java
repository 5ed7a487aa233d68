package com.lanvador.ticket.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads parts of the server envelope {"code":0,"msg":"...","data":...}. Nothing here throws: a
 * missing, null or unparsable value gives "".
 */
public class JsonUtil {

	/**
	 * The "data" value as text; an object or array comes back as its JSON text.
	 */
	public static String resolveData(String json) {
		return resolve(json, "data");
	}

	/**
	 * The "msg" text, meant to be shown to the user.
	 */
	public static String resolveMsg(String json) {
		return resolve(json, "msg");
	}

	/**
	 * The city array of a trainstop/queryCity reply (its "data"), as JSON array text.
	 */
	public static String resolveCity(String json) {
		String data = resolveData(json);
		if (StringUtil.isEmpty(data)) {
			return "";
		}
		try {
			// Parsing and re-serialising means data that is not an array, such as an object, gives
			// "" instead of passing through.
			return new JSONArray(data).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String resolve(String json, String key) {
		if (StringUtil.isEmpty(json)) {
			return "";
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			// isNull is true both for a missing key and for a JSON null, so either case returns
			// "".
			if (jsonObject.isNull(key)) {
				return "";
			}
			// String.valueOf gives a nested object or array as its JSON text, and a number or
			// boolean as its literal.
			return String.valueOf(jsonObject.get(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
