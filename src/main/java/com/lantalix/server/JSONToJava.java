/*
 * Converts JSON text into Java maps, lists and string arrays; parseArray runs parseJava on each
 * element, and every method returns null when the input is not valid JSON.
 */
package com.lantalix.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToJava {

	/**
	 * 将json－》map
	 */
	public static Map<String, Object> parseJava(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<String> iterator = jObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// A JSON null is stored as an empty string, so callers never get JSONObject.NULL;
				// opt leaves nested objects and arrays as JSONObject and JSONArray.
				if (jObject.isNull(key)) {
					map.put(key, "");
					continue;
				}
				Object value = jObject.opt(key);
				map.put(key, value);
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 将json－》list
	 */
	public static List<Map<String, Object>> parseArray(String json) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jO = jArray.optJSONObject(i);
				// Each element should be an object; it is turned back into text and parsed again,
				// giving one map per element in array order.
				Map<String, Object> map = parseJava(jO.toString());
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	public static String[] arrayParse(String json)
	{
		String[] list=null;
		try {
			JSONArray jArray = new JSONArray(json);
			list = new String[jArray.length()];
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jO = jArray.optJSONObject(i);
				// Keeps each element as its JSON text instead of a map.
				list[i]= jO.toString();
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
