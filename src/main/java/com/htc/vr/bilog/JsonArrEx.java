package com.htc.vr.bilog;

import org.json.JSONArray;

/**
 * A JSON array whose elements are made through it, so that JsonObjEx.addArrayElement can tell it
 * from a plain JSONArray.
 */
public class JsonArrEx extends JSONArray {

	protected JsonArrEx() { }

	/**
	 * Appends a new empty object and returns it; edits through the returned reference appear in
	 * this array.
	 */
	public JsonObjEx createJsonObject() {
		JsonObjEx obj = new JsonObjEx();
		put(obj);
		return obj;
	}
}
