package com.htc.vr.bilog;

/**
 * The common form of the JSON builders BI logs are made of.
 */
public class JsonUtil {

	/**
	 * A JSON object that creates its nested objects and arrays, and takes typed data.
	 */
	public interface JsonEx {
		/** Puts a new empty object under key, replacing what was there, and returns it. */
		JsonObjEx createJsonObject(String key);

		/** Puts a new empty array under key, replacing what was there, and returns it. */
		JsonArrEx createJsonArray(String key);

		JsonEx addData(String key, int value) throws DataConflictException;

		JsonEx addData(String key, long value) throws DataConflictException;

		JsonEx addData(String key, boolean value) throws DataConflictException;

		JsonEx addData(String key, double value) throws DataConflictException;

		@Deprecated
		JsonEx addData(String key, Object value) throws DataConflictException;

		/** Appends a new empty object to the array under key (made if absent) and returns it. */
		JsonObjEx addArrayElement(String key) throws DataConflictException;
	}
}
