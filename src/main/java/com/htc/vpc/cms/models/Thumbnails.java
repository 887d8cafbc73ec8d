/*
 * Holds an item's thumbnail images in four size groups, each a list of Thumb entries that
 * JsonUtils.toThumbList builds from one JSON object.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class Thumbnails {
	public static class Thumb {
		private int mHeight;
		private String mUrl;
		private int mWidth;

		public Thumb(JSONObject jsonObject) {
			// toThumbList passes null for array elements that are not objects, which leaves the
			// url null and both sizes 0.
			if (jsonObject != null) {
				mUrl = jsonObject.optString("url");
				mWidth = jsonObject.optInt("width");
				mHeight = jsonObject.optInt("height");
			}
		}

		public int getHeight() {
			return mHeight;
		}

		public String getUrl() {
			return mUrl;
		}

		public int getWidth() {
			return mWidth;
		}
	}

	private List<Thumb> mLarge;
	private List<Thumb> mMedium;
	private List<Thumb> mSmall;
	private List<Thumb> mSquare;

	/**
	 * Each group may be a JSON array or a single object, and a missing key yields an empty list
	 * rather than null.
	 */
	public Thumbnails(JSONObject jsonObject) {
		mSmall = JsonUtils.toThumbList(jsonObject, "small");
		mMedium = JsonUtils.toThumbList(jsonObject, "medium");
		mLarge = JsonUtils.toThumbList(jsonObject, "large");
		mSquare = JsonUtils.toThumbList(jsonObject, "square");
	}

	public List<Thumb> getLarge() {
		return mLarge;
	}

	public List<Thumb> getMedium() {
		return mMedium;
	}

	public List<Thumb> getSmall() {
		return mSmall;
	}

	public List<Thumb> getSquare() {
		return mSquare;
	}
}
