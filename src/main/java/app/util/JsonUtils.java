/*
 * Reads values from a JSONObject without throwing. A missing key, a value of the wrong type or a
 * null jObj prints a stack trace and yields the given default, or null for getJsonArray.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
	
	public static int getInt(JSONObject jObj, String key, int defaultValue) {
		try {
			defaultValue = jObj.getInt(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	public static String getString(JSONObject jObj, String key, String defaultValue) {
		try {
			defaultValue = jObj.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	public static JSONArray getJsonArray(JSONObject jObj, String key) {
		JSONArray jsonArray = null;
		try {
			jsonArray = jObj.getJSONArray(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
