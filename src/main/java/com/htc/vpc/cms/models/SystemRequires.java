/*
 * Builds a system-requirements model from a JSON object: the os and osbits entries and the fields
 * of a nested others object each become string lists through JsonUtils.toStringList, so a key
 * holding one string and a key holding an array are read alike. Fields are filled once in the
 * constructors and only read afterwards.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class SystemRequires {
	private List<String> mOS;
	private Others mOthers;
	private List<String> mOsBits;

	public SystemRequires(JSONObject jsonObject) {
		// With a null object mOthers stays null, while mOS and mOsBits still become empty lists
		// because toStringList returns an empty list for null input.
		if(jsonObject != null) {
			mOthers = new Others(jsonObject.optJSONObject("others"));
		}
		mOS = JsonUtils.toStringList(jsonObject, "os");
		mOsBits = JsonUtils.toStringList(jsonObject, "osbits");
	}

	public List<String> getOS() {
		return mOS;
	}

	public List<String> getOsBits() {
		return mOsBits;
	}

	public Others getOthers() {
		return mOthers;
	}

	/**
	 * Inner class, so it needs an enclosing SystemRequires; a missing others key passes null to
	 * its constructor and every field becomes an empty list.
	 */
	public class Others {
		private List<String> mDirectXVersion;
		private List<String> mDiskSpace;
		private List<String> mDiskSpaceUnit;
		private List<String> mGraphics;
		private List<String> mMemorySize;
		private List<String> mMemoryUnit;
		private List<String> mNotes;
		private List<String> mProcessor;

		public Others(JSONObject jsonObject) {
			mProcessor = JsonUtils.toStringList(jsonObject, "processor");
			mMemorySize = JsonUtils.toStringList(jsonObject, "memory_size");
			mMemoryUnit = JsonUtils.toStringList(jsonObject, "memory_unit");
			mDirectXVersion = JsonUtils.toStringList(jsonObject, "directx_version");
			mDiskSpace = JsonUtils.toStringList(jsonObject, "disk_space");
			mDiskSpaceUnit = JsonUtils.toStringList(jsonObject, "disk_space_unit");
			mGraphics = JsonUtils.toStringList(jsonObject, "graphics");
			mNotes = JsonUtils.toStringList(jsonObject, "notes");
		}

		public List<String> getDirectXVersion() {
			return mDirectXVersion;
		}

		public List<String> getDiskSpace() {
			return mDiskSpace;
		}

		public List<String> getDiskSpaceUnit() {
			return mDiskSpaceUnit;
		}

		public List<String> getGraphics() {
			return mGraphics;
		}

		public List<String> getMemorySize() {
			return mMemorySize;
		}

		public List<String> getMemoryUnit() {
			return mMemoryUnit;
		}

		public List<String> getNotes() {
			return mNotes;
		}

		public List<String> getProcessor() {
			return mProcessor;
		}
	}
}
