/*
 * Lazily creates a single Gson and a single JsonParser on first request and returns the same
 * instances on every later call.
 */
package com.taltafen.mini.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class JsonHelper {
	private static Gson gson;
	private static JsonParser jsonParser;
	
	public static Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}
	
	public static JsonParser getJsonParser() {
		if (jsonParser == null) {
			jsonParser = new JsonParser();
		}
		return jsonParser;
	}
}
