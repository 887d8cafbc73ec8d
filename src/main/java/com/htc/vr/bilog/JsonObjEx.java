/*
 * A JSONObject whose typed adders return the object itself for chaining and raise
 * DataConflictException in place of JSONException. Its create helpers attach a new child object or
 * array under a key before handing it back, so callers fill nested data in place. addArrayElement
 * builds arrays of objects: it reuses a matching array already stored under the key, or creates
 * one, then appends a new element.
 */
package com.htc.vr.bilog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjEx extends JSONObject implements JsonUtil.JsonEx {

	private final static String TAG = "[VrBi " + BiLogger.VERSION + "][JSON]";

	/**
	 * Copy is shallow: nested objects and arrays stay shared with the source. putOpt skips null
	 * values, and a null source yields an empty object.
	 */
	protected JsonObjEx(JSONObject src) throws JSONException {
		this();
		if (src != null) {
			Iterator<String> itr = src.keys();
			while (itr.hasNext()) {
				// Shallow copy of each field of the source object
				String key = itr.next();
				putOpt(key, src.opt(key));
			}
		}
	}
	protected JsonObjEx() { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx createJsonObject(String key) {
		JsonObjEx obj = new JsonObjEx();
		try {
			// Any earlier value under the key is replaced. If put fails, the new object is still
			// returned but is not attached.
			put(key, obj);
		} catch (JSONException je) {
			DebugLog.e(TAG, "Unexcepted JSON exception in field: \"" + key + "\"", je);
		}
		return obj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonArrEx createJsonArray(String key) {
		JsonArrEx obj = new JsonArrEx();
		try {
			put(key, obj);
		} catch (JSONException je) {
			DebugLog.e(TAG, "Unexcepted JSON exception in field: \"" + key + "\"", je);
		}
		return obj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx addData(String key, int value) throws DataConflictException {
		try {
			put(key, value);
		} catch (JSONException je) {
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx addData(String key, long value) throws DataConflictException {
		try {
			put(key, value);
		} catch (JSONException je) {
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx addData(String key, boolean value) throws DataConflictException {
		try {
			put(key, value);
		} catch (JSONException je) {
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx addData(String key, double value) throws DataConflictException {
		try {
			// A NaN or infinite double makes put throw, which surfaces here as
			// DataConflictException.
			put(key, value);
		} catch (JSONException je) {
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public JsonObjEx addData(String key, Object value) throws DataConflictException {
		try {
			put(key, value);
		} catch (JSONException je) {
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JsonObjEx addArrayElement(String key) throws DataConflictException {
		JsonArrEx arr;
		if (this.has(key)) {
			Object obj = null;
			// A JSON null, a value of another type, or a plain JSONArray that is not a JsonArrEx
			// is a conflict. For example, "items" holding the string "a" throws with type String.
			// For JSON null, obj stays null, so the message says "null".
			if (this.isNull(key) || !((obj = this.opt(key)) instanceof JsonArrEx)) {
				throw new DataConflictException("Field \"" + key +
						"\" existed already with type: " + (obj != null ? obj.getClass().getSimpleName() : "null"));
			}
			arr = JsonArrEx.class.cast(obj);
		} else {
			// A missing key gets a fresh array, so the first call for a key creates the array and
			// its first element together.
			arr = createJsonArray(key);
		}
		return arr.createJsonObject();
	}
}
