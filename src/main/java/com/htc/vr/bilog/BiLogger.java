package com.htc.vr.bilog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import org.bouncycastle.jcajce.provider.digest.SHA3;

/**
 * BiLogger collects a set of data as logs and sends them to the upload service.
 *
 */
public final class BiLogger {
	/**
	 * The version is repeated in every tag so that log output shows which logger version wrote it.
	 */
	private static final String TAG = "[VrBi " + BiLogger.VERSION + "][Logger]";
	static final String DEBUG_TAG = "VrBi";

	/**
	 * BiLogger Version is added to each log. This version shall be changed when
	 * the BiLogger has been changed in a non-backward-compatible way.
	 */
	public static final int VERSION = 25;
	private static int logVersion;

	// Application information keys
	private static final String KEY_VERSION = "version";
	private static final String KEY_APPID = "app_id";

	// Mandatory log keys
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_TIMESTAMP_MS = "tms";
	private static final String KEY_TIMEOFFSET = "tz";

	private static final String KEY_ENVIRONMENT = "environment";
	private static final String KEY_SERIAL_NUM = "serial_num";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_MANUFACTURER = "manufacturer";
	private static final String KEY_ANDROID_VERSION = "sdk_int";
	private static final String KEY_MODEL = "model";
	private static final String KEY_ANDROID_ID = "android_id";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_APPVERSION = "app_version";

	// Hashing related
	public enum EHash { NONE, SHA3_224 }
	/**
	 * Per-install random suffix. An empty value means it has not been loaded yet, and
	 * getBiMagicStr fills it on first use.
	 */
	private static String MAGIC_STR = "";
	public static final String BI_MAGIC_STR = "B_MAGIC_I_STR";
	private static EHash mHash = EHash.SHA3_224;
	/**
	 * The four cached hashes are computed once per process and never cleared. Later changes to
	 * login state only choose which cached value is used.
	 */
	private static String hashed_sn = null;
	private static String hashed_sn_with_random = null;
	private static String hashed_android = null;
	private static String hashed_android_with_random = null;
	private static AtomicBoolean sAccountLogin = new AtomicBoolean(false);
	private static String defaultAppId;

	// Error log related constants
	private static final String DEFAULT_CATEGORY = "DefaultCategory";
	private static final String ERROR_LOG_APP_ID = "error_log";
	private static final String ERROR_LOG_KEY_APPID = "error_appid";
	private static final String ERROR_LOG_KEY_TYPE = "error_type";
	private static final String ERROR_LOG_KEY_MESSAGE = "error_message";
	public static final int BILOGGER_ERROR_LOG_MAX_LENGTH = 60 * 1000;

	static final String DEFAULT_ENVIRONMENT = "default";
	// Environment added to each log
	static String environment = "default";
	// Context singleton for fetching system information and sending intent
	private static Context applicationContext = null;

	private JsonObjEx mLogContent;
	private String mAppId;
	private String mCategory;
	@VisibleForTesting
	private static String hash(EHash hash, String txt) {
		String returnObj;
		switch(hash) {
		case NONE:
			returnObj = txt != null ? txt : "";
			break;
		case SHA3_224:
			byte[] hashed = null;
			if (txt != null) {
				try {
					SHA3.DigestSHA3 digestSHA3 = new SHA3.Digest224();
					digestSHA3.update(txt.getBytes("UTF-8"));
					hashed = digestSHA3.digest();
				} catch (Exception ex) {
					DebugLog.e(TAG, "Hashing failed", ex);
				}
			}
			if (hashed != null) {
				StringBuilder result = new StringBuilder();
				for (byte b : hashed) {
					// The mask makes the byte unsigned (0..255), so every byte prints as exactly
					// two hex digits.
					result.append(String.format("%02X", b & 0xFF));
				}
				returnObj = result.toString();
			} else {
				returnObj = "";
			}
			break;

		default:
			returnObj = txt != null ? txt : "";
		}
		// Only the hash output is logged, never the input text.
		DebugLog.d(TAG, hash.name() + ":" + (txt != null ? "<input>" : "null") + " >> \"" + returnObj + "\"");
		return returnObj;
	}

	/**
	 * Generate a random session key.
	 *
	 * @param keySize
	 *            length of session key.
	 * @return Generated session key.
	 */
	public static String generateSessionKey(int keySize) {
		// Each character is drawn by SecureRandom from 62 symbols, about 5.95 bits per character,
		// so 10 characters give about 59.5 bits. A keySize of 0 or less returns "".
		String defaultChars = new String("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
		int charsLength = defaultChars.length();
		String password = new String();
		Random rad = new SecureRandom();
		for (int i = 0; i < keySize; i++) {
			password += defaultChars.charAt(rad.nextInt(charsLength));
		}
		return password;
	}

	/**
	 * Loads the per-install suffix, or creates and stores it. commit() writes synchronously, so
	 * later calls and later processes reuse the same value.
	 */
	private static String getBiMagicStr(Context pContext) {
		if (TextUtils.isEmpty(MAGIC_STR)) {
			MAGIC_STR = pContext.getSharedPreferences("com.htc.vr.bilog", Context.MODE_PRIVATE).getString(BI_MAGIC_STR, "");
			if(TextUtils.isEmpty(MAGIC_STR)) {
				MAGIC_STR = generateSessionKey(10);
				pContext.getSharedPreferences("com.htc.vr.bilog", Context.MODE_PRIVATE).edit().putString(BI_MAGIC_STR, MAGIC_STR).commit();
			}
		}
		return MAGIC_STR;
	}

	/**
	 * When logged in, the serial is hashed alone, so the same device gives the same value across
	 * installs. Otherwise the per-install suffix is appended first, so the value differs per
	 * install. Under NONE the raw serial is returned. The non-login path reads preferences through
	 * applicationContext, so init() must have run.
	 */
	private static String hash_sn(String sn, boolean login) {
		String returnObj;
		if (EHash.NONE.equals(mHash)) {
			returnObj = sn;
		} else if (login) {
			if (!EHash.NONE.equals(mHash) && hashed_sn == null) {
				hashed_sn = hash(mHash, sn);
			}
			returnObj = hashed_sn;
		} else {
			if (!EHash.NONE.equals(mHash) && hashed_sn_with_random == null) {
				hashed_sn_with_random = hash(mHash, sn + getBiMagicStr(applicationContext));
			}
			returnObj = hashed_sn_with_random;
		}
		return returnObj;
	}

	/**
	 * Uses the same scheme as hash_sn, applied to the Android ID.
	 */
	private static String hash_androidId(String androidId, boolean login) {
		String returnObj;
		if (EHash.NONE.equals(mHash)) {
			returnObj = androidId;
		} else if (login) {
			if (!EHash.NONE.equals(mHash) && hashed_android == null) {
				hashed_android = hash(mHash, androidId);
			}
			returnObj = hashed_android;
		} else {
			if (!EHash.NONE.equals(mHash) && hashed_android_with_random == null) {
				hashed_android_with_random = hash(mHash, androidId + getBiMagicStr(applicationContext));
			}
			returnObj = hashed_android_with_random;
		}
		return returnObj;
	}

	/**
	 * Held in milliseconds. Any negative value means the current time is read when the log is
	 * sent.
	 */
	private long mTimestamp = -1;

	/**
	 * Default is SHA3_224. The argument is ignored.
	 *
	 * @param hash
	 * Return current hash type
	 */
	@Deprecated
	public static EHash setHashingMethod(EHash hash) {
		// mHash is never reassigned in this class, so this always returns SHA3_224.
		return mHash;
	}


    private static boolean isInit() {
        return applicationContext != null;
    }

	/**
	 * Init BiLogger.
	 *
	 * @param context The context is used to fetch system information and send intent to upload
	 *            service. The APPLICATION CONTEXT shall be used to prevent memory leak.
	 * @param logClientVersion The client version number.
	 * @param accountLogin
	 *            Acocunt login status
	 */
	public static void init(Context context, int logClientVersion, boolean accountLogin) {
		DebugLog.d(TAG, "BiLogger.init");
		if (context != null) {
			sAccountLogin = new AtomicBoolean(accountLogin);
			applicationContext = context.getApplicationContext();
			logVersion = logClientVersion;
			defaultAppId = applicationContext.getPackageName();
		} else {
			DebugLog.e(TAG, "Cannot init BiLogger with null context.");
		}
	}

	@Deprecated
    public static void init(Context context, int logClientVersion) {
		init(context, logClientVersion, false);
	}

	/**
	 * Update the account login status
	 *
	 * @param accountLogin
	 */
	public static void setAccountLogin(boolean accountLogin) {
		sAccountLogin.set(accountLogin);
	}

    public static boolean getAccountLogin() {
		return sAccountLogin.get();
	}

    public static void setTwitterAuthInfo(String key, String secret) {
		if (isInit()) {
			// Stores "key:secret" as Base64 with no line breaks under "tid". apply() writes
			// asynchronously. Before init() the call does nothing.
			String base64Encoded = key + ":" + secret;
			base64Encoded = Base64.encodeToString(base64Encoded.getBytes(), Base64.NO_WRAP);

	        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("com.htc.vr.bilog", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putString("tid", base64Encoded);
	        editor.apply();
		}
    }

	/**
	 * Set the environment when the APP want to send log. If it is not called,
	 * the default environment is "default". It should be call before log() and
	 * send().
	 *
	 * @param _environment
	 *            The specific environment name, e.g. "test", "live", "alpha",
	 *            "corp". Null or empty names are rejected.
	 */
	public static void setEnvironment(String _environment) {
		DebugLog.d(TAG, "BiLogger.setEnvironment(" + _environment + ")");
		// Before entering the advanced usage, verify the syntax of environment field.
		if (_environment != null && _environment.length() > 0) {
			environment = _environment;
		} else {
			 DebugLog.e(TAG, "Environment string cannot be null or zero length.");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * Specify a category which is used to classify the log and decide which
	 * template to use at BI. The category must not be NULL or
	 * zero-length.
	 *
	 * @param category
	 * @return Handle of the BiLogger, which is used to add data and send.
	 */
	public static BiLogger log(String category) {
        // The category is not validated here; it is only written into the content at send time.
        return new BiLogger(category);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	public BiLogger addData(String key, int value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	public BiLogger addData(String key, long value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	public BiLogger addData(String key, boolean value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	public BiLogger addData(String key, double value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	public BiLogger addData(String key, CharSequence value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * Add data into the log. These data must correspond to column names defined
	 * in the BI system.
	 *
	 * @param key
	 *            The column name to be added data (value).
	 * @param value
	 *            Data which correspond to column name defined in the BI system.
	 * @return Current BiLogger handle for double chaining logging mechanism.
	 * @throws DataConflictException
	 *             When the new data makes some conflicts.
	 */
	@Deprecated
	public BiLogger addData(String key, Object value) throws DataConflictException {
		return addDataInner(key, value);
	}

	/**
	 * A repeated key overwrites the earlier value. put rejects, for example, a NaN or infinite
	 * double, and that is reported as DataConflictException. Calling this after release() throws
	 * NullPointerException, because mLogContent is null.
	 */
	private BiLogger addDataInner (String key, Object value) throws DataConflictException {
		try {
			mLogContent.put(key, value);
		} catch (JSONException je) {
			DebugLog.e(TAG, "JSON exception at addData(\"" + key + "\")", je);
			throw new DataConflictException(je);
		}
		return this;
	}

	/**
	 * Append a new JSON object element to the JSON array of the given key.
	 *
	 * @param key  name of the JSON array
	 * @return the new JSON object element
	 * @throws DataConflictException Current data is in conflict with new input
	 */
	public JsonObjEx addArrayElement (String key) throws DataConflictException {
		return mLogContent.addArrayElement(key);
	}

	/**
	 * Send current log to the upload service with the current account login
	 * status.
	 *
	 */
	public void send() {
        // The login status is read at send time, not when the logger was created.
        _send(false, sAccountLogin.get());
	}

	/**
	 * Send current log to the upload service.
	 *
	 * @param login
	 *            Account login status of the log sender.
	 */
	public void send(boolean login) {
        _send(false, login);
	}

	/**
	 * Logs the specified error request with second parameter as message.
	 *
	 * @param error_type
	 *            error type. This is used for error classification.
	 * @param error_message
	 *            error message
	 */
	public static void sendErrorLog (int error_type, String error_message) {
		sendErrorLog(error_type, error_message, sAccountLogin.get());
	}

	/**
	 * Logs the specified error request with second parameter as message.
	 *
	 * @param error_type
	 *            error type. This is used for error classification.
	 * @param error_message
	 *            error message
	 */
	public static void sendErrorLog (int error_type, String error_message, boolean login) {
		if (isInit()) {
			// error_message must be non-null. It is cut to 60,000 characters.
			if (error_message.length() > BILOGGER_ERROR_LOG_MAX_LENGTH) {
				error_message = error_message.substring(0, BILOGGER_ERROR_LOG_MAX_LENGTH);
			}

			BiLogger.log(BiLogger.DEFAULT_CATEGORY)
				.addData(ERROR_LOG_KEY_APPID, defaultAppId)
				.addData(ERROR_LOG_KEY_TYPE, error_type)
				.addData(ERROR_LOG_KEY_MESSAGE, error_message)
				._send(true, login);
		}
		else {
			 DebugLog.e(TAG, "Cannot send error log before calling init().");
		}

	}

	private void _send(boolean isErrorLog, boolean accountLogin) {
		DebugLog.d(TAG, "BiLogger.send");
		if (isInit()) {
			//Add mandatory fields
			try {
				// The mandatory fields are written after the caller's data, so they replace any
				// caller key of the same name. Sending the same logger again refreshes them.
				mLogContent.put(KEY_CATEGORY, mCategory);
				mLogContent.put(KEY_VERSION, logVersion);
				// timestamp is in seconds and tms in milliseconds. For example, 1500000000123 ms
				// gives timestamp 1500000000.
				mLogContent.put(KEY_TIMESTAMP,
						(mTimestamp >= 0 ? mTimestamp : System.currentTimeMillis()) / 1000);
				mLogContent.put(KEY_TIMESTAMP_MS, mTimestamp >= 0 ? mTimestamp : System.currentTimeMillis());
				// Raw offset in milliseconds, without daylight saving. For example, UTC+8 gives
				// 28800000.
				mLogContent.put(KEY_TIMEOFFSET, TimeZone.getDefault().getRawOffset());

				if (isErrorLog) {
					mLogContent.put(KEY_APPID, ERROR_LOG_APP_ID);
				} else {
					mLogContent.put(KEY_APPID, mAppId);
				}
				mLogContent.put(KEY_ENVIRONMENT, environment);
				mLogContent.put(KEY_SERIAL_NUM, hash_sn(Build.SERIAL, accountLogin));
				mLogContent.put(KEY_MANUFACTURER, Build.MANUFACTURER);
				mLogContent.put(KEY_LOCALE, applicationContext.getResources().getConfiguration().locale.toString());
				mLogContent.put(KEY_ANDROID_VERSION, Build.VERSION.SDK_INT);
				mLogContent.put(KEY_MODEL, Build.MODEL);
				mLogContent.put(KEY_DEVICE, Build.DEVICE);
				mLogContent.put(KEY_ANDROID_ID,
					hash_androidId(Settings.Secure.getString(applicationContext.getContentResolver(),
							Settings.Secure.ANDROID_ID), accountLogin));

				// An exception here or in any earlier put skips the remaining fields, but the log
				// is still sent below.
				PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
				mLogContent.put(KEY_APPVERSION, packageInfo.versionName);
			} catch (JSONException je) {
				DebugLog.e(TAG, "JSON exception at send():", je);
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.e(TAG, "NameNotFoundException at send():", e);
			}

			DebugLog.d(TAG, "BI log prepared successfully");

			// The content is serialized to a string now, so later changes to this logger do not
			// affect the queued log.
			Intent intent = new Intent(applicationContext, BiLogUploadService.class);
			intent.setAction("com.htc.vr.bilog.ACTION_ADD_LOG");
			intent.putExtra("log_content", mLogContent.toString());
			intent.putExtra("log_environment", environment);
			try {
				// Any failure to start the service is only logged, and this log is dropped.
				applicationContext.startService(intent);
			} catch (Exception e) {
				DebugLog.e(TAG, "Catch exception on startService", e);
			}
		}
		else {
			DebugLog.e(TAG, "Cannot send log before calling init().");
		}
	}

	public static void flush() {
		DebugLog.d(TAG, "BiLogger.flush");
		if (isInit()) {
			Intent intent = new Intent(applicationContext, BiLogUploadService.class);
			intent.setAction("com.htc.vr.bilog.ACTION_FORCE_FLUSH");
			// Unlike _send, exceptions from startService are not caught here.
			applicationContext.startService(intent);
		}
		else {
			DebugLog.e(TAG, "Cannot flush before calling init().");
		}
	}

	/**
	 * Request sending of all logs; the launcher and test app also request
	 * sending of Twitter events.
	 */
	public static void flush_all() {
		DebugLog.d(TAG, "BiLogger.flush_all");
		if (isInit()) {
			Intent intent = new Intent(applicationContext, BiLogUploadService.class);
			intent.setAction("com.htc.vr.bilog.ACTION_SEND_LOG");
			intent.putExtra("is_flushall", true);
			applicationContext.startService(intent);
			// The extra request is made only for these two package names.
			if ("com.htc.launcher".equals(defaultAppId) || "com.htc.testapp".equals(defaultAppId)) {
				Intent intent2 = new Intent(applicationContext, BiLogUploadService.class);
				intent2.setAction("com.htc.vr.bilog.ACTION_SEND_TWITTER_EVENT");
				applicationContext.startService(intent2);
			}
		} else {
			DebugLog.e(TAG, "Cannot flush_all before calling init().");
		}
	}

	/**
	 * Validate a Twitter event and pass it to the upload service.
	 * Required fields: "id", "entity_id", "entity_type", "event_type",
	 * "application_type" and "timestamp" (13 digits, in milliseconds).
	 *
	 * @return whether the event passed validation
	 */
	public static boolean addTwitterEvent(JSONObject twitterEvent) {
		DebugLog.d(TAG, "BiLogger.addTwitterEvent");
		JsonObjEx logContent;
		// A JsonObjEx is used as is, without a copy. A plain JSONObject is shallow-copied. A null
		// event, or a failed copy, ends with false.
		if ((twitterEvent == null) || (twitterEvent instanceof JsonObjEx)) {
			logContent = (JsonObjEx) twitterEvent;
		} else {
			try {
				logContent = new JsonObjEx(twitterEvent);
			} catch (JSONException e) {
				logContent = null;
			}
		}
		boolean err_occur = false;
		if (!isInit() || logContent == null) {
			err_occur = true;
		} else {
			String[] requiredField = {"id", "entity_id", "entity_type", "event_type", "application_type", "timestamp"};
			// Every missing field is logged before the result is decided, not just the first one.
			for (String field : requiredField) {
				if (!logContent.has(field)) {
					DebugLog.d(TAG, "Twitter event syntax error: missing field \"" + field + "\"");
					err_occur = err_occur || true;
				}
			}

			if (logContent.has("timestamp")) {
				try {
					// getString also turns a numeric value into text, so the number 1500000000123
					// passes. Negative or fractional values fail isDigitsOnly.
					String strTimestamp = logContent.getString("timestamp");
					if (strTimestamp.length() != 13 || !android.text.TextUtils.isDigitsOnly(strTimestamp)) {
						DebugLog.d(TAG, "Twitter event syntax error: timestamp should be numeric and its length should be 13.");
						err_occur = err_occur || true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					return false;
				}
			}

			if (!err_occur) {
				Intent intent = new Intent(applicationContext, BiLogUploadService.class);
				intent.setAction("com.htc.vr.bilog.ACTION_ADD_TWITTER_EVENT");
				intent.putExtra("log_content", logContent.toString());
				try {
					applicationContext.startService(intent);
				} catch (Exception e) {
					DebugLog.e(TAG, "Catch exception on startService", e);
				}
			}
		}
		return !err_occur;
	}

	/**
	 * Verify an imported log string and send it to the upload service.
	 *
	 * Returns code:
	 *     0 : ok
	 *     1 : json parsing error
	 *     2 : lack category
	 *     3 : lack or invalid tms
	 *     4 : time zone cannot be set
	 */
	public static int importAndSend(String jsonLogContent) {
		// applicationContext and sAccountLogin are dereferenced below, so init() must have run.
		// Return codes follow the order of the checks.
		JsonObjEx logContent;
		try {
			logContent = new JsonObjEx(new JSONObject(jsonLogContent));
		} catch (JSONException je) {
			DebugLog.e(TAG, "JSON exception at importAndSend() checking input string:", je);
			return 1;
		}

		// category checking
		try {
			String category = logContent.getString(KEY_CATEGORY);
			if (category.length() <= 0) {
				return 2;
			}
		} catch (JSONException je) {
			DebugLog.e(TAG, "JSON exception at importAndSend() checking category", je);
			return 2;
		}

		// timestamp checking
		try {
			long ts = logContent.getLong(KEY_TIMESTAMP_MS);
			// The length of the text form decides the unit. For example, "1500000000" is seconds
			// and gives timestamp 1500000000 and tms 1500000000000. "1500000000123" is
			// milliseconds and gives timestamp 1500000000. Any other length, or a negative value,
			// returns 3.
			String tsstr = logContent.getString(KEY_TIMESTAMP_MS);
			if (ts >= 0 && tsstr.length() == 10) {
				// timestamp in second
				logContent.put(KEY_TIMESTAMP, ts);
				logContent.put(KEY_TIMESTAMP_MS, ts * 1000);
			} else if (ts >= 0 && tsstr.length() == 13) {
				// timestamp in millisecond
				logContent.put(KEY_TIMESTAMP, ts / 1000);
			} else {
				return 3;
			}
		} catch (JSONException je) {
			DebugLog.e(TAG, "JSON exception at importAndSend() checking timestamp", je);
			return 3;
		}

		// time zone checking
		int tz = logContent.optInt(KEY_TIMEOFFSET, Integer.MIN_VALUE);
		if (tz == Integer.MIN_VALUE) {
			try {
				logContent.put(KEY_TIMEOFFSET, TimeZone.getDefault().getRawOffset());
			} catch (JSONException je) {
				DebugLog.e(TAG, "JSON exception at importAndSend() checking timezone", je);
				return 4;
			}
		}

		try {
			// These values overwrite any fields of the same name in the imported log, including
			// app_id, which becomes the importing app's package name.
			logContent.put(KEY_VERSION, logVersion);
			logContent.put(KEY_APPID, defaultAppId);
			logContent.put(KEY_ENVIRONMENT, environment);
			logContent.put(KEY_SERIAL_NUM, hash_sn(Build.SERIAL, sAccountLogin.get()));
			logContent.put(KEY_MANUFACTURER, Build.MANUFACTURER);
			logContent.put(KEY_LOCALE, applicationContext.getResources().getConfiguration().locale.toString());
			logContent.put(KEY_ANDROID_VERSION, Build.VERSION.SDK_INT);
			logContent.put(KEY_MODEL, Build.MODEL);
			logContent.put(KEY_DEVICE, Build.DEVICE);
			logContent.put(KEY_ANDROID_ID,
					hash_androidId(Settings.Secure.getString(applicationContext.getContentResolver(),
							Settings.Secure.ANDROID_ID), sAccountLogin.get()));
			PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			logContent.put(KEY_APPVERSION, packageInfo.versionName);
		} catch (JSONException je) {
			DebugLog.e(TAG, "JSON exception at importAndSend() adding mandatory fields:", je);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.e(TAG, "NameNotFoundException at importAndSend() adding app versioin:", e);
		}

		DebugLog.d(TAG, "BI log import successfully");
		Intent intent = new Intent(applicationContext, BiLogUploadService.class);
		intent.setAction("com.htc.vr.bilog.ACTION_ADD_LOG");
		intent.putExtra("log_content", logContent.toString());
		intent.putExtra("log_environment", environment);
		try {
			applicationContext.startService(intent);
		} catch (Exception e) {
			DebugLog.e(TAG, "Catch exception on startService from importAndSend()", e);
			return 0;
		}
		return 0;
	}

	/**
	 * This routine is intended for backward compatibility only. It sends the
	 * given log.
	 *
	 * @param info
	 *            The BiLogger instance to send.
	 */
	public static void log(BiLogger info) {
		info.send();
	}

	/**
	 * This routine is intended for backward compatibility only.
	 *
	 * @return A BiLogger instance with the default category.
	 */
	public static BiLogger obtain() {
		return BiLogger.log(DEFAULT_CATEGORY);
	}

	/**
	 * This routine is intended for backward compatibility only.
	 *
	 * Use android client package name as default.
	 *
	 * @param value
	 *            Specify a new application ID to override the default value
	 * @return Self.
	 */
	public BiLogger setAppId(String value) {
		mAppId = value;
		return this;
	}

	/**
	 * This routine is intended for backward compatibility only.
	 *
	 * @param value
	 *            The category which will be transmitted to the upload server.
	 * @return Self.
	 */
	public BiLogger setCategory(String value) {
		mCategory = value;
		return this;
	}

	/**
	 * This routine is intended for backward compatibility only.
	 *
	 * @param ts
	 *            UTC timestamp in seconds
	 * @return Self.
	 */
	public BiLogger setTimestamp(long ts) {
		// Seconds are converted to milliseconds, so 1500000000 becomes 1500000000000. A negative
		// ts, such as -1, gives -1000, so the current time is used at send.
		mTimestamp = ts * 1000L;
		return this;
	}

	/**
	 * This routine is intended for backward compatibility only.
	 */
	public void recycle() { /* For backward compatibility */ }

	/**
	 * Release all data inside BiLogger. The pointer to BiLogger then becomes
	 * invalid. When GC, this routine will be called automatically.
	 */
	public void release() {
		// After this call, addData, addArrayElement and send throw NullPointerException.
		mLogContent = null;
	}

	private BiLogger(String category) {
		mLogContent = new JsonObjEx();
        mCategory = category;
        // The app ID is taken when the logger is created, so it is null if init() has not run yet.
        mAppId = defaultAppId;
	}

}
