/*
 * Converts fields of org.json objects into Java lists for the CMS model classes. Most helpers take
 * an object and a key and accept either an array, giving one item per element, or a single value,
 * giving a one-element list; a null object or a missing key gives an empty list, so callers never
 * receive null. toBundleVRList merges two fixed arrays, and toList with getInstance maps array
 * elements through a reflective getter looked up by class name in a map built on first use.
 */
package com.htc.vpc.cms.utils;

import android.content.Context;
import android.util.Log;

import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.ExtraDoc;
import com.htc.vpc.cms.models.Media;
import com.htc.vpc.cms.models.Thumbnails;
import com.htc.vpc.common.VpcConfigs;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static final String TAG = JsonUtils.class.getSimpleName();
	/**
	 * Keyed by canonical class name; stays null until the first getInstance call runs initMap.
	 */
	private static Map<String, Method> mHandlerMap;

	public static List<String> toStringList(JSONObject jobject, String name) {
		List<String> list = new ArrayList<String>();
		if (jobject != null) {
			// optJSONArray returns null when the value is missing or is not an array, which sends
			// a scalar value to the single-value branch below.
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					// optString turns each element into text, so [1, "a"] becomes ["1", "a"].
					list.add(jarray.optString(i));
				}
			} else {
				try {
					list.add(jobject.getString(name));
				} catch (JSONException e) {
					// missing value: leave the list empty
				}
			}
		}
		return list;
	}

	public static List<Thumbnails.Thumb> toThumbList(JSONObject jobject, String name) {
		List<Thumbnails.Thumb> list = new ArrayList<Thumbnails.Thumb>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					// optJSONObject yields null for an element that is not an object; Thumb
					// accepts null, so such an element still adds an entry with default values and
					// the list length matches the array.
					list.add(new Thumbnails.Thumb(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject thumb = jobject.optJSONObject(name);
				if (thumb != null) {
					list.add(new Thumbnails.Thumb(thumb));
				}
			}
		}
		return list;
	}

	public static List<Thumbnails> toThumbnailsList(JSONObject jobject, String name) {
		List<Thumbnails> list = new ArrayList<Thumbnails>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					list.add(new Thumbnails(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject thumbs = jobject.optJSONObject(name);
				if (thumbs != null) {
					list.add(new Thumbnails(thumbs));
				}
			}
		}
		return list;
	}

	public static List<ExtraDoc> toExtraDocList(JSONObject jobject, String name) {
		List<ExtraDoc> list = new ArrayList<ExtraDoc>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					list.add(new ExtraDoc(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject extraDoc = jobject.optJSONObject(name);
				if (extraDoc != null) {
					list.add(new ExtraDoc(extraDoc));
				}
			}
		}
		return list;
	}

	public static List<ExtraDoc.Attributes> toAttributeList(JSONObject jobject, String name) {
		List<ExtraDoc.Attributes> list = new ArrayList<ExtraDoc.Attributes>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					list.add(new ExtraDoc.Attributes(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject extraAttrs = jobject.optJSONObject(name);
				if(extraAttrs != null) {
					list.add(new ExtraDoc.Attributes(extraAttrs));
				}
			}
		}
		return list;
	}
	
	public static List<Media> toMediaList(JSONObject jobject, String name) {
		List<Media> list = new ArrayList<Media>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					list.add(new Media(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject extraDoc = jobject.optJSONObject(name);
				if (extraDoc != null) {
					list.add(new Media(extraDoc));
				}
			}
		}
		return list;
	}

	public static List<Number> toNumberList(JSONObject jobject, String name) {
		List<Number> list = new ArrayList<Number>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					// optLong stores 0 for an element that cannot be read as a number, keeping
					// list positions aligned with the array; values are boxed as Long.
					list.add(jarray.optLong(i));
				}
			} else {
				try {
					list.add(jobject.getLong(name));
				} catch (JSONException e) {
					// missing or non-numeric value: leave the list empty
				}
			}
		}
		return list;
	}

	public static List<BigDecimal> toBigDecimalList(JSONObject jobject, String name) {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					// Each element is read as a double and turned into a BigDecimal by
					// VpcConfigs.getPriceInst.
					list.add(VpcConfigs.getPriceInst(jarray.optDouble(i)));
				}
			} else {
				try {
					BigDecimal decimal = VpcConfigs.getPriceInst(jobject.getDouble(name));
					list.add(decimal);
				} catch (JSONException e) {
					// A missing or unreadable single value is logged at debug level and the list
					// is returned empty.
					Log.d(TAG, "JSONException=" + e.getLocalizedMessage());
				}
			}
		}
		return list;
	}
	
	/**
	 * Reads only jobject.contents, appending every entry of its vr array and then every entry of
	 * its mvr array; with 2 vr and 1 mvr entries the result has 3 items, the vr ones at indexes 0
	 * and 1. A key that is missing or not an array adds nothing.
	 */
	public static List<CmsContent> toBundleVRList(JSONObject jobject){
		List<CmsContent> list = new ArrayList<CmsContent>();
		if(jobject != null){
			JSONObject contents = jobject.optJSONObject("contents");
			if (contents != null)
			{
				JSONArray jsonArray = contents.optJSONArray("vr");
				if (jsonArray != null)
				{
					int length = jsonArray.length();
					for (int i = 0; i < length; i++)
					{
						list.add(new CmsContent(jsonArray.optJSONObject(i)));
					}
				}
				jsonArray = contents.optJSONArray("mvr");
				if (jsonArray != null)
				{
					int length = jsonArray.length();
					for (int i = 0; i < length; i++)
					{
						list.add(new CmsContent(jsonArray.optJSONObject(i)));
					}
				}
			}
			
		}
		return list;
	}
	
	public static List<CmsContent> toContentList(JSONObject jobject, String name, Context c) {
		List<CmsContent> list = new ArrayList<CmsContent>();
		if (jobject != null) {
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null) {
				int length = jarray.length();
				for (int i = 0; i < length; i++) {
					list.add(new CmsContent(jarray.optJSONObject(i)));
				}
			} else {
				JSONObject content = jobject.optJSONObject(name);
				if (content != null) {
					list.add(new CmsContent(content));
				}
			}
		}
		return list;
	}
	
	public static List<App> toAppList(JSONObject jobject, String name)
	{
		List<App> list = new ArrayList<App>();
		if (jobject != null)
		{
			JSONArray jarray = jobject.optJSONArray(name);
			if (jarray != null)
			{
				int length = jarray.length();
				for (int i = 0; i < length; i++)
				{
					list.add(new App(jarray.optJSONObject(i)));
				}
			}
			else
			{
				JSONObject content = jobject.optJSONObject(name);
				if (content != null)
				{
					list.add(new App(content));
				}
			}
		}
		return list;
	}

	private static void initMap() {
		// Only String is registered, mapped to JSONArray.optString(int); any other class finds no
		// handler.
		mHandlerMap = new HashMap<String, Method>();

		try {
			mHandlerMap.put(String.class.getCanonicalName(), JSONArray.class.getMethod("optString", int.class));
		} catch (NoSuchMethodException e) {
			// If the lookup fails, the map stays empty and every getInstance call returns null.
			Log.e("Exception", "NoSuchMethodException=", e);
		}
	}

	public static <T> List<T> toList(JSONArray jsonArray, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		// A null array or a null class gives an empty list.
		if (jsonArray != null && cls != null) {
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				T obj = getInstance(cls, jsonArray, i);
				// Elements with no handler, or whose read fails, come back null and are dropped,
				// so toList(array, Integer.class) returns an empty list for any array.
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}

	// Reads the element at index through the JSONArray getter registered for cls
	private static <T> T getInstance(Class<T> cls, JSONArray jsonArray, int index) {
		T obj = null;
		try {
			// The map is built on first use and reused by later calls.
			if (mHandlerMap == null) {
				initMap();
			}
			Method handler = mHandlerMap.get(cls.getCanonicalName());
			if (handler != null) {
				// The index is boxed for Method.invoke; the cast to T is unchecked and relies on
				// the handler having been registered under the canonical name of cls.
				obj = (T) handler.invoke(jsonArray, index);
			}
		} catch (Exception e) {
			// Any reflection error is logged and yields null, which toList skips.
			Log.e("Exception", "Exception=", e);
		}
		return obj;
	}
}
