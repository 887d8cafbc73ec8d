/*
 * Queues analytics log lines and partner events in local database tables and uploads them over
 * HTTPS when the device allows it. Add actions store a row and arm a repeating inexact alarm if
 * the device is charging above 30% battery. The alarm later delivers a send action. A send first
 * loads a server config, which is cached in SharedPreferences with an expiry. It then packs each
 * environment's rows oldest first into packages limited by size and line count, optionally
 * gzip-compressed, posts them, deletes acknowledged rows and stops at the first failure. Static
 * fields hold that config and the two alarm flags for the whole process, while partner events are
 * sent in batches with a bearer token fetched once per send.
 */
package com.htc.vr.bilog;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles the intents one at a time on a single worker thread, so the static config
 * fields are rewritten between intents and never during one.
 */
public final class BiLogUploadService extends IntentService {

	private static final String TAG = "[VrBi 25][Serv]";
	static final String ACTION_ADD_LOG = "com.htc.vr.bilog.ACTION_ADD_LOG";
	static final String ACTION_FORCE_FLUSH = "com.htc.vr.bilog.ACTION_FORCE_FLUSH";
	static final String ACTION_SEND_LOG = "com.htc.vr.bilog.ACTION_SEND_LOG";
	static final String ACTION_ADD_TWITTER_EVENT = "com.htc.vr.bilog.ACTION_ADD_TWITTER_EVENT";
	static final String ACTION_SEND_TWITTER_EVENT = "com.htc.vr.bilog.ACTION_SEND_TWITTER_EVENT";
	static final String EXTRA_LOG_CONTENT = "log_content";
	static final String EXTRA_LOG_ENVIRONMENT = "log_environment";
	static final String EXTRA_IS_FLUSH_ALL = "is_flushall";
	static final String TWITTER_AUTH_INFO = "tid";
	static final int HTTP_BAD_REQUEST = 400;
	static final int HTTP_OK = 200;
	
	/**
	 * These flags live only as long as the process, so after a restart they read false even though
	 * AlarmManager may still hold an alarm; the next add then calls setAlarm again, which replaces
	 * the alarm for the same PendingIntent instead of adding a second one.
	 */
	private static boolean isAlarmOn = false;
	private static boolean isTwitterAlarmOn = false;
	/**
	 * The first trigger is 15 minutes after arming, shifted by a random amount within plus or
	 * minus 5 minutes, then repeats about every 30 minutes. Example: a shift of -120000 ms makes
	 * the first send about 13 minutes after arming.
	 */
	private static final long ALARM_TRIGGER_AT = 15 * 60 * 1000;
	private static final int ALARM_TRIGGER_RANGE = 5 * 60 * 1000;
	private static final long ALARM_INTERVAL = 30 * 60 * 1000;
	/**
	 * Compared as a fraction of level/scale and must be strictly greater, so exactly 30% is not
	 * enough.
	 */
	private static final float MIN_BATTERY_LEVEL = 0.3f;

	/**
	 * An elapsedRealtime deadline in milliseconds; 0 means no config has been loaded yet in this
	 * process. The fields below are defaults until getConfig overwrites them from the server
	 * response.
	 */
	private static long configExpireTime = 0;
	private static boolean isCompress = true;
	private static boolean isDev = false;
	private static JSONObject environmentMapping = null;
	private static int packageSize = 20 * 1024;
	private static int packageLine = 20;
	private static boolean screenOffOnly = true;
	private static boolean wifiOnly = true;

	private static final String DEV_URL = "https://log-collector-stage.example";
	private static final String PRODUCTION_URL = "https://log-collector.example";
	/**
	 * Appended to the log URL: the flush path is used for force flush and the send path for
	 * scheduled or flush-all sends.
	 */
	private static final String SUFFIX_FLUSH = "f/";
	private static final String SUFFIX_SEND = "s/";
	private static final String CONFIG_COMPRESS = "compress";
	private static final String CONFIG_DEV_APPID = "dev_app_id";
	static final String CONFIG_DISABLE_ALARM = "disable_alarm";
	/**
	 * In the server JSON expire_time is in seconds, while in SharedPreferences the same key holds
	 * the remaining lifetime in milliseconds and expire_epoch holds the absolute wall-clock
	 * expiry.
	 */
	private static final String CONFIG_EXPIRE_TIME = "expire_time";
	private static final String CONFIG_EXPIRE_EPOCH = "expire_epoch";
	private static final String CONFIG_ORIGINAL_STRING = "server_response_string";
	private static final String CONFIG_URL = "url";
	private static final String CONFIG_VERSION = "version";
	private static final String CONFIG_PACKAGE_SIZE = "package_size";
	private static final String CONFIG_PACKAGE_LINE = "package_line";
	private static final String CONFIG_SCREEN_OFF_ONLY = "screen_off_only";
	private static final String CONFIG_WIFI_ONLY = "wifi_only";
	private static final String API_INIT = "/api/vrbi/v1/init/";
	private static final String API_LOG = "/api/vrbi/v1/log/";
	
	static final String SHOW_USER_AGREE_DIALOG = "show_user_agree_dialog"; 
	
	/**
	 * SharedPreferences name for BiLog
	 */
	static final String SHAREDPREF_NAME = "com.htc.vr.bilog";

	/**
	 * Created for each service instance in onCreate and used by every action for inserts, queries
	 * and deletes.
	 */
	private BiLogDBHandler dbHandler;

	public BiLogUploadService() {
		super("BiLogUploadService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.d(TAG, "onBind()");
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		DebugLog.d(TAG, "onCreate()");
		dbHandler = new BiLogDBHandler(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DebugLog.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.d(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.d(TAG, "onStartCommand("
				+ (intent != null ? intent.getAction() : "null") + ")");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		DebugLog.d(TAG, "setIntentRedelivery(" + enabled + ")");
		super.setIntentRedelivery(enabled);
	}

	/**
	 * Dispatches on the intent action, and an intent without an action is ignored. Add actions
	 * also need their extras present, otherwise nothing matches and the intent is dropped
	 * silently.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (action == null) {
			DebugLog.d(TAG, "onHandleIntent(null)");
			return;
		} else {
			DebugLog.d(TAG, "onHandleIntent(\"" + action + "\")");
		}

		if (ACTION_ADD_LOG.equals(action)
				&& intent.hasExtra(EXTRA_LOG_CONTENT)
				&& intent.hasExtra(EXTRA_LOG_ENVIRONMENT)) {

			DebugLog.d(TAG, "add log");

			String content = intent.getStringExtra(EXTRA_LOG_CONTENT);
			DebugLog.d(TAG, "got log: " + content);

			// Oversized lines are dropped rather than stored. Example: with packageSize 20480,
			// content of 20480 characters is rejected, while 20479 characters plus the newline
			// added at packing time make 20480 and can only go out as the first row of a package.
			// packageSize may still be the default if no config has been loaded yet.
			if (content.length() >= packageSize) {
				DebugLog.e(TAG, "Append log with too much characters: "
						+ content.length() + " >= " + packageSize);
			} else {
				ContentValues cv = new ContentValues();
				cv.put("timestamp",
						System.currentTimeMillis());
				cv.put("environment",
						intent.getStringExtra(EXTRA_LOG_ENVIRONMENT));
				cv.put("content", content);
				try {
					dbHandler.insertInto("bi_logs", cv);
				} catch (SQLException se) {
					DebugLog.e(TAG, "Open log db failed", se);
				}

				// The alarm is armed only once per process and only while charging above the
				// battery threshold; otherwise the row simply waits until a later add arms the
				// alarm.
				if (!isAlarmOn && isBatteryStatusOkToSend(true)) {
					setAlarm(this, true);
				}
			}

		} else if (ACTION_FORCE_FLUSH.equals(action)) {

			DebugLog.d(TAG, "force flush");

			// only the current environment is flushed, one package at most
			if (!getConfig(BiLogger.environment)) {
				return;
			}

			try {
				ArrayList<Long> addedRowId = new ArrayList<Long>();
				// DESC packs the newest rows first, and only one package is posted. canSendLog is
				// not consulted, so screen, network type and battery are not checked here.
				byte[] postBody = packLogContent(BiLogger.environment,
						"DESC", addedRowId);
				if (postBody != null) {
					postLogPackage(BiLogger.environment, postBody, addedRowId, SUFFIX_FLUSH);
				}
			} catch (IOException ioe) {
				DebugLog.e(TAG, "IOException on flush ", ioe);
			} catch (JSONException je) {
				DebugLog.e(TAG, "JSONException on flush ", je);
			}

		} else if (ACTION_SEND_LOG.equals(action)) {

			// Flush-all skips the charging check below and passes true to canSendLog, which skips
			// the screen and battery checks but still needs a connected network, and Wi-Fi when
			// wifiOnly is set.
			boolean isFlushAll = false;
			if (intent.hasExtra(EXTRA_IS_FLUSH_ALL)) {
				isFlushAll = intent.getBooleanExtra(EXTRA_IS_FLUSH_ALL, false);
			}

			if (isFlushAll) {
				DebugLog.d(TAG, "flush all");
			} else {
				DebugLog.d(TAG, "send log");

				// Cancelling here stops retries while unplugged; the next add arms the alarm again
				// once charging.
				if (!isBatteryStatusOkToSend(false)) {
					DebugLog.d(TAG,
							"we're not charging now, don't send and cancel alarm");
					setAlarm(this, false);
					return;
				}
			}

			ArrayList<String> envList = new ArrayList<String>();
			// Collects the environment value of each visited row, so every environment with
			// pending rows gets its own upload loop.
			BiLogDBHandler.IQueryHelper<ArrayList<String>> helper = new BiLogDBHandler.AbstractQueryHelper<ArrayList<String>>() {
				@Override
				public boolean onVisitRow(Cursor row, ArrayList<String> envList) {
					// grab what we need, and get out
					envList.add(row.getString(row
							.getColumnIndex("environment")));
					return true;
				}
			};

			try {
				dbHandler.inquireBy(true, "bi_logs", new String[] { "environment" }, null, null, null, helper, envList);
			} catch (SQLException se) {
				DebugLog.e(TAG, "Query from table \"bi_logs\" failed", se);
			}

			// One config is fetched for all environments, chosen by the list overload, and a
			// failed fetch skips sending but still cancels the alarm below.
			if (!envList.isEmpty() && getConfig(envList)) {
				for (String env : envList) {
					boolean canSend = true;
					try {
						// Conditions are rechecked before every package. Example: 45 rows with
						// packageLine 20 go out as packages of 20, 20 and 5; the next pack returns
						// null, which ends this environment.
						while (canSend) {
							canSend = canSendLog(isFlushAll);
							if (!canSend) {
								break;
							}
							ArrayList<Long> addedRowId = new ArrayList<Long>();
							byte[] postBody = packLogContent(env,
									"ASC", addedRowId);
							if (postBody == null) {
								break;
							}

							canSend = postLogPackage(env, postBody, addedRowId, SUFFIX_SEND);
						}
					} catch (IOException ioe) {
						DebugLog.e(TAG, "IOException on send ", ioe);
						canSend = false;
					} catch (JSONException je) {
						DebugLog.e(TAG, "JSONException on send ", je);
						canSend = false;
					}

					// stop sending and keep the alarm
					if (!canSend) {
						return;
					}
				}
			}

			// Only a scheduled send that emptied every environment cancels the alarm; flush-all
			// leaves the alarm as it is.
			if (isFlushAll) {
				DebugLog.d(TAG, "All log has been flushed successfully");
			} else {
				DebugLog.d(TAG,
						"All log has been sent successfully; cancelling alarm");
				setAlarm(this, false);
			}

		} else if (ACTION_ADD_TWITTER_EVENT.equals(action)
				&& intent.hasExtra(EXTRA_LOG_CONTENT)) {

			DebugLog.d(TAG, "add twitter event");
			ContentValues cv = new ContentValues();
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("content",
					intent.getStringExtra(EXTRA_LOG_CONTENT));
			try {
				dbHandler.insertInto("twitter_event", cv);
			} catch (SQLException se) {
				DebugLog.e(TAG, "add log to twitter table failed", se);
			}

			if (!isTwitterAlarmOn && isBatteryStatusOkToSend(true)) {
				setTwitterAlarm(this, true);
			}

		} else if (ACTION_SEND_TWITTER_EVENT.equals(action)) {
			DebugLog.d(TAG, "send twitter event");

			// A send blocked only by the screen or the network keeps the alarm for a retry, and
			// the alarm is cancelled only when the device is not charging.
			if (!canSendLog(false)) {
				DebugLog.d(TAG, "cannot send twitter event right now");
				if (!isBatteryStatusOkToSend(false)) {
					DebugLog.d(TAG, "we're not charging now, don't send and cancel alarm");
					setTwitterAlarm(this, false);
				}
				return;
			}

			BiLogDBHandler.IQueryHelper<DataSet_ACTION_SEND_TWITTER_EVENT> helper = new BiLogDBHandler.IQueryHelper<DataSet_ACTION_SEND_TWITTER_EVENT>() {

				@Override
				public boolean beforeVisitRows(Cursor cursor, DataSet_ACTION_SEND_TWITTER_EVENT data) {
					boolean moveToFirst = false;
					if (data == null || data.m_szAuth == null
							|| data.m_szAuth.length() <= 0) {
						DebugLog.d(TAG, "Twitter API key/secret is not set, unable to send event.");
					} else if (cursor == null || cursor.getCount() <= 0) {
						// no more event to send
					} else {
						moveToFirst = true;
						DebugLog.d(TAG, "Total record remain : " + cursor.getCount());

						// Request Bearer Token
						if (data.m_szToken == null) {

							Scanner scanner = null;
							try {
								String strParmeter = "grant_type=client_credentials";
								URL endpoint = new URL("https://api.twitter.com/oauth2/token");
								HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();
								urlConnection.setRequestMethod("POST");
								urlConnection.setDoOutput(true);
								// Fixed-length streaming needs the exact byte count of the body
								// before anything is written.
								urlConnection.setFixedLengthStreamingMode(strParmeter.getBytes().length);
								urlConnection.setRequestProperty("Authorization", "Basic " + data.m_szAuth);
								urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
								out.write(strParmeter.getBytes());
								out.close();

								int respounseCode = urlConnection.getResponseCode();

								if (respounseCode != 200) {
									// error happen
									// not able to request bearer token
									DebugLog.d(TAG, "Fail to get Bearer Token from Twitter, response code = " + urlConnection.getResponseCode());
									// Clearing moveToFirst makes this round skip the rows, and
									// m_bFailed ends the outer while loop.
									data.m_bFailed = true;
									moveToFirst = false;
								} else {
									String result = "";
									scanner = new Scanner(urlConnection.getInputStream());
									while (scanner.hasNextLine()) {
										result += scanner.nextLine();
									}
									scanner.close();
									DebugLog.d(TAG, "response received, length = " + result.length());
									JSONObject obj = new JSONObject(result);
									// optString yields an empty string when access_token is
									// missing, so the token stays non-null and is not requested
									// again for this send.
									data.m_szToken = obj.optString("access_token");
									DebugLog.d(TAG, "Bearer Token received");
								}

							} catch (Exception e) {
								Log.e(TAG, "Exception happen when requesting bearer token.", e);
								data.m_bFailed = true;
								moveToFirst = false;
							} finally {
								if (scanner != null) {
									scanner.close();
								}
							}
						}

					}
					return moveToFirst;
				}

				@Override
				public boolean onVisitRow(Cursor row, DataSet_ACTION_SEND_TWITTER_EVENT data) {

					// grab what we need, and get out
					long rowid = row.getLong(row.getColumnIndex("_ID"));
					String strEvent = row.getString(row.getColumnIndex("content"));

					data.m_lstEvents.put(rowid, strEvent);
					return true;
				}

				@Override
				public void afterVisitRows(SQLiteDatabase db, DataSet_ACTION_SEND_TWITTER_EVENT data) {

					// Prepare twitter event
					StringBuilder sbEvent = new StringBuilder("{\"events\":[");
					StringBuilder sbKey = new StringBuilder();
					boolean isFirstItem = true;
					DebugLog.d(TAG, "Number of event to send this time : " + data.m_lstEvents.size());
					for (Map.Entry<Long, String> itm : data.m_lstEvents.entrySet()) {
						if (!isFirstItem) {
							sbEvent.append(",");
							sbKey.append(",");
						}
						sbKey.append(itm.getKey());
						sbEvent.append(itm.getValue());
						isFirstItem = false;
					}
					sbEvent.append("]}");
					String strSend = sbEvent.toString();
					String allIds = sbKey.toString();

					DebugLog.d(TAG, "row ids to be sent : " + allIds);
					DebugLog.d(TAG, "payload to be sent : " + strSend);

					// send it out
					int send_response = postTwitterEvent(data.m_szToken, strSend);

					// A 400 for the batch triggers one post per event, so the accepted events
					// still reach the server; rejected ones are only logged.
					if (send_response == 400) {
						// server cannot accept such message,
						// maybe it is one of this batch was invalid
						// send one by one to find the invalid one.
						for (Map.Entry<Long, String> itm : data.m_lstEvents.entrySet()) {
							String strSendSingle = "{\"events\":[" + itm.getValue() + "]}";

							if (postTwitterEvent(data.m_szToken, strSendSingle) != 200) {
								DebugLog.d(TAG, "Twitter reject this event: " + itm.getKey());
							} else {
								DebugLog.d(TAG, "Retry rowid " + itm.getKey() + " success");
							}
						}
					} else if (send_response != 200) {
						// server fail
						DebugLog.d(TAG, "Twitter server return error, response code = " + send_response);
						// Any other non-200 code, including -1 from a network exception, marks the
						// send as failed so the outer loop stops after this round.
						data.m_bFailed = true;
					} else {
						DebugLog.d(TAG, "Send twitter event successfully");
					}

					// regardless sucess or fail, remove the event from DB
					// not going to send it again.
					try {
						// The id list comes from the map keys gathered in this round, so every row
						// in the batch is removed whatever the response was.
						db.delete("twitter_event", "_ID IN (" + allIds + ")", null);
					} catch (SQLException se) {
						DebugLog.e(TAG, "Delete log event failed", se);
					}
				}

			};

			// A single data set serves every round, so the token, the failure flag and the event
			// map carry over between rounds; an empty stored auth value makes beforeVisitRows
			// refuse to send.
			DataSet_ACTION_SEND_TWITTER_EVENT dataSet = new DataSet_ACTION_SEND_TWITTER_EVENT(
					getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE).getString(TWITTER_AUTH_INFO, ""));

			// Queries again while inquireBy reports a positive result, stopping when a round
			// failed or sending conditions changed, and cancels the alarm after a successful round
			// while it is on.
			while (dbHandler.inquireBy("twitter_event", null, null, null,
					"timestamp ASC", helper, dataSet) > 0) {

				if (dataSet.m_bFailed || !canSendLog(false)) {
					break;
				} else if (!dataSet.m_bFailed && isTwitterAlarmOn) {
					setTwitterAlarm(this, false);
				}
			}

		}
	}

	// return HTTP response code
	private int postTwitterEvent(String token, String content) {
		int respounseCode = -1;

		try {
			URL endpoint = new URL("https://api.twitter.com/1.1/jot/partner_event");
			HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setFixedLengthStreamingMode(content.getBytes().length);
			urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(content.getBytes());
			out.close();

			respounseCode = urlConnection.getResponseCode();

		} catch (IOException e) {
			Log.e(TAG, "Exception happen when sending twitter event.", e);
		}

		return respounseCode;
	}

	/**
	 * Picks the first environment that is not "default", falling back to "default". Example:
	 * ["default", "vr"] fetches config for "vr", and ["default"] fetches for "default".
	 */
	private boolean getConfig(ArrayList<String> envList) {
		// used to decide which environment to get config
		String env = null;
		for (String curEnv : envList) {
			if (!"default".equals(curEnv)) {
				env = curEnv;
				break;
			}
		}
		if (env == null) {
			env = "default";
		}

		return getConfig(env);
	}

	/**
	 * Returns true when a usable config is in the static fields. On the first call in a process, a
	 * stored response whose epoch expiry is still ahead is reparsed. After that, a config that has
	 * not expired is reused, and anything else is fetched from the server.
	 */
	private boolean getConfig(String env) {
		boolean isLoadFromStorage = false;
		SharedPreferences pref = getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		String response = "";
		long now = SystemClock.elapsedRealtime();

		// first time after process create
		if (configExpireTime == 0) {
			long epochTimeDiff = pref.getLong(CONFIG_EXPIRE_EPOCH, 0);
			epochTimeDiff = epochTimeDiff - System.currentTimeMillis();
			if (epochTimeDiff > 0) {
				long prevRemain = pref.getLong(CONFIG_EXPIRE_TIME, 0);
				response = pref.getString(CONFIG_ORIGINAL_STRING, "");
				// Takes the smaller of the stored remaining lifetime and the wall-clock time left.
				// Example: a stored remain of 600000 ms and an epoch 400000 ms ahead give an
				// expiry 400000 ms from now.
				configExpireTime = epochTimeDiff > prevRemain ? (now + prevRemain) : (now + epochTimeDiff);
				isLoadFromStorage = true;
				DebugLog.d(TAG, "use config stored in shared preference, expire = "
						+ (configExpireTime - now) + " , content = " + response);
			}
		}

		// The storage check prevents returning early right after loading from storage, so the
		// stored response is still parsed into the fields below.
		if (now < configExpireTime && !isLoadFromStorage) {
			// config is still valid
			long remain = configExpireTime - now;
			long savedRemain = pref.getLong(CONFIG_EXPIRE_TIME, 0);
			// The stored remaining lifetime only ever shrinks, so a restart cannot extend the
			// config beyond what this process already counted down.
			if (remain < savedRemain) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong(CONFIG_EXPIRE_TIME, remain);
				editor.apply();
				DebugLog.d(TAG,
						"Config still valid, update expire time in shared preference to "
								+ remain);

			}
			return true;
		}

		Scanner scanner = null;
		try {

			if (!isLoadFromStorage) {

				// The pending row count goes into the URL path and the environment name is the
				// body. Example: 37 pending rows give a path ending in /api/vrbi/v1/init/37/.
				int remainCount = dbHandler.rowCountOf("select count(*) from bi_logs", null);

				String urlString = PRODUCTION_URL + API_INIT + remainCount + "/";
				HttpURLConnection urlConnection = httpsPost(urlString, env.getBytes());
				if (urlConnection.getResponseCode() != HTTP_OK) {
					DebugLog.d(TAG, "fail to get config, response code = "
							+ urlConnection.getResponseCode());
					return false;
				} else {
					scanner = new Scanner(urlConnection.getInputStream());

					while (scanner.hasNextLine()) {
						response += scanner.nextLine();
					}
					scanner.close();
					scanner = null;

					DebugLog.d(TAG, "get config response from server = " + response);
				}
			}

			JSONObject obj = new JSONObject(response);

			isCompress = obj.optBoolean(CONFIG_COMPRESS);
			environmentMapping = obj.optJSONObject(CONFIG_URL);
			long expireTime = obj.optLong(CONFIG_EXPIRE_TIME);
			// Re-reading the clock after the network round trip makes the expiry count from when
			// the response arrived.
			now = SystemClock.elapsedRealtime();
			if (!isLoadFromStorage) {
				// Example: expire_time 3600 gives an expiry 3600000 ms ahead, stored both as that
				// remaining time and as the current epoch plus 3600000. A missing value gives 0,
				// which makes the next call fetch again.
				configExpireTime = now + expireTime * 1000;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(CONFIG_ORIGINAL_STRING, response);
				editor.putLong(CONFIG_EXPIRE_TIME, expireTime * 1000);
				editor.putLong(CONFIG_EXPIRE_EPOCH, System.currentTimeMillis() + (expireTime * 1000));
				editor.apply();
			}

			int minimumVersionSupported = obj.optInt(CONFIG_VERSION);
			JSONArray devAppId = obj.optJSONArray(CONFIG_DEV_APPID);

			String myPkgName = getApplicationContext().getPackageName();
			if (devAppId != null) {
				for (int i = 0; i < devAppId.length(); i++) {
					if (myPkgName.equals(devAppId.getString(i))) {
						isDev = true;
						break;
					}
				}
			}
			// isDev becomes true when this package is listed in dev_app_id or the version field is
			// below 25; nothing here sets it back to false within the process.
			isDev = isDev || minimumVersionSupported < 25;

			// Package limits keep their current values when the keys are absent, while the two
			// booleans below become false when absent.
			packageSize = obj.optInt(CONFIG_PACKAGE_SIZE, packageSize);
			packageLine = obj.optInt(CONFIG_PACKAGE_LINE, packageLine);

			screenOffOnly = obj.optBoolean(CONFIG_SCREEN_OFF_ONLY);
			wifiOnly = obj.optBoolean(CONFIG_WIFI_ONLY);

			boolean disableAlarm = obj.optBoolean(CONFIG_DISABLE_ALARM);
			boolean isDisableAlarmPreviously = pref.getBoolean(CONFIG_DISABLE_ALARM, false);
			// Written only when the value changes, to avoid a SharedPreferences write on every
			// fetch.
			if (isDisableAlarmPreviously != disableAlarm) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(CONFIG_DISABLE_ALARM, disableAlarm);
				editor.apply();
			}

			DebugLog.d(TAG, "is compress = " + isCompress + ", isDev = " + isDev
					+ ", screen off only = " + screenOffOnly + ", wifi only = " + wifiOnly
					+ " , disable alarm = " + disableAlarm);

			DebugLog.d(TAG, "env mapping : " + environmentMapping);
			DebugLog.d(TAG, "now = " + now + " ,expire time = "
					+ configExpireTime + " ,diff = "
					+ (configExpireTime - now));

			DebugLog.d(TAG, "Package limit: max size = " + packageSize
					+ ", max line = " + packageLine);

			return true;

		} catch (Exception e) {
			DebugLog.e(TAG, "Exception on getConfig()", e);
			return false;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}

	/**
	 * env should already checked and got valid log url, not null
	 */
	private String getLogUrl(String env, String suffix) throws JSONException {
		String url = PRODUCTION_URL;

		if (isDev) {
			url = DEV_URL;
		} else if (environmentMapping != null && environmentMapping.has(env)) {
			return environmentMapping.getString(env) + suffix;
		}

		return url + API_LOG + suffix;
	}

	/**
	 * Writing a body with doOutput set makes HttpURLConnection send a POST. The connection is
	 * returned open so the caller can read the status and disconnect.
	 */
	private HttpURLConnection httpsPost(String urlStr, byte[] postBody)
			throws IOException {
		DebugLog.d(TAG, "Https post to : " + urlStr);
		URL url = new URL(urlStr);

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setFixedLengthStreamingMode(postBody.length);
		urlConnection.setRequestProperty("Content-Type", "application/gzip");
		BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		out.write(postBody);
		out.close();

		return urlConnection;
	}

	/**
	 * Returns true only on HTTP 200, after deleting the posted rows; on any other status the rows
	 * stay for a later retry. The id list is cleared in both cases, and the connection is always
	 * disconnected.
	 */
	private boolean postLogPackage(String env, byte[] postBody, ArrayList<Long> addedRowId, String suffix)
			throws IOException, JSONException {
		boolean isOk = false;

		String urlString = getLogUrl(env, suffix);
		HttpURLConnection urlConnection = httpsPost(urlString, postBody);

		try {
			int responseCode = urlConnection.getResponseCode();

			DebugLog.d(TAG, "Response Code when posting log package : "
					+ responseCode);
			if (responseCode == HTTP_OK) {
				try {
					dbHandler.delete("bi_logs", addedRowId);
				} catch (SQLException se) {
					DebugLog.e(TAG, "Unable to delete log from db", se);
				} finally {
					addedRowId.clear();
				}
				isOk = true;
			} else {
				DebugLog.d(TAG, "Response error code (" + responseCode
						+ "), with message \"" + urlConnection.getResponseMessage()
						+ "\", stop sending");
				addedRowId.clear();
			}
		} finally {
			urlConnection.disconnect();
		}

		return isOk;
	}

	/**
	 * Fills addedRowId with the ids that went into the package. Returns null when the environment
	 * has no rows, and throws IOException when the query or the stream fails.
	 */
	private byte[] packLogContent(String environment, String sortBy, ArrayList<Long> addedRowId) throws IOException {

		BiLogDBHandler.IQueryHelper<DataSet_packLogContent> helper = new BiLogDBHandler.AbstractQueryHelper<DataSet_packLogContent>() {

			// get a string from the DB, add it to the package
			@Override
			public boolean onVisitRow(Cursor row, DataSet_packLogContent data) {
				boolean ret = false;

				// A package takes at most packageLine rows, and its characters, counting one
				// newline per row, stay below packageSize unless its single first row alone
				// reaches it. Example: with 20480 and 20, twenty
				// 1000-char rows make 20020 characters and fit.
				if (data.m_lstRows.size() < packageLine) {

					long rowid = row.getLong(row.getColumnIndex("_ID"));
					String encrypt_content = row.getString(row.getColumnIndex("content")) + "\n";
					// The limit counts characters, including the newline, not encoded or
					// compressed bytes, and the first row is always taken so that a long line
					// cannot block the queue.
					if (data.m_lstRows.isEmpty() || data.getLength() + encrypt_content.length() < packageSize) {
						try {
							data.write(rowid, encrypt_content);
							ret = true;
						} catch (Exception e) {
							data.m_oExc = e;
						}
					}
				}

				return ret;
			}

			// prepare the in-memory stream
			@Override
			public boolean beforeVisitRows(Cursor row, DataSet_packLogContent data) {
				boolean ret = false;

				// With no rows, init is never called, so getData finds no buffer and returns null,
				// which ends the sending loop.
				if (row == null || row.getCount() <= 0) {
					// no more content to send
				} else {
					ret = true;

					// open stream
					try {
						data.init();
					} catch (Exception e) {
						data.m_oExc = e;
						ret = false;
					}
				}

				return ret;
			}

		};

		// load in string from DB, up to package limit
		DataSet_packLogContent dataSet = new DataSet_packLogContent(addedRowId, isCompress);
		try {
			dbHandler.inquireBy("bi_logs", null, "environment=?",
					new String[] { environment }, "timestamp " + sortBy, helper, dataSet);
		} catch (SQLException se) {
			throw new IOException("Handle log db failed", se);
		}

		if (dataSet.m_oExc != null) {
			throw new IOException(dataSet.m_oExc);
		}

		DebugLog.d(TAG, "Pack " + addedRowId.size() + " row(s), with "
				+ dataSet.getLength() + " character(s), in "
				+ (isCompress ? "compressed" : "uncompressed") + " size "
				+ dataSet.getSize() + " byte(s)");

		return dataSet.getData();
	}

	/**
	 * Registering a null receiver for the sticky battery broadcast returns its last value without
	 * keeping a registration. Example: level 45 of scale 100 gives 0.45, which passes, while 30 of
	 * 100 gives 0.3, which fails the level check.
	 */
	private boolean isBatteryStatusOkToSend(boolean checkBatteryLevel) {
		boolean isOk = false;
		IntentFilter ifilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			DebugLog.d(TAG, "Cannot send log now because without sticky intent of battery status be found");
		} else {
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			float batteryPct = level / (float) scale;
			isOk = isCharging && (!checkBatteryLevel || batteryPct > MIN_BATTERY_LEVEL);

			if (!isOk) {
				DebugLog.d(TAG, "Cannot send log now because currently is not charging or battery level is too low");
			}
		}
		return isOk;
	}

	// Check if it is proper time to send log
	// considering current network state and battery state
	private boolean canSendLog(boolean isForce) {
		boolean isOk = false;
		if (!isForce && screenOffOnly) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				DebugLog.d(TAG, "Cannot send log now because PowerManager is null so we don't know whether the screen is on or off");
				return false;
			} else if (pm.isScreenOn()) {
				DebugLog.d(TAG, "Cannot send log now because screen is on");
				return false;
			}
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			DebugLog.d(TAG, "Cannot send log now because ConnectivityManager is null so we don't know the network status");
		} else {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null
					&& activeNetwork.isConnected()
					&& (!wifiOnly || ConnectivityManager.TYPE_WIFI == activeNetwork
							.getType())) {
				isOk = isForce || isBatteryStatusOkToSend(true);
			} else {
				DebugLog.d(TAG, "Cannot send log now because "
						+ (wifiOnly ? "wifi" : "network")
						+ " is unavailable");
			}
		}

		return isOk;
	}

	static void setAlarm(Context context, boolean enable) {

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			DebugLog.d(TAG, "Set alarm fail because AlarmManager is null");
		} else {

			// if no pending intent, this will create a new one
			Intent intent = new Intent(context, BiLogUploadService.class);
			intent.setAction(ACTION_SEND_LOG);
			// Request code 0 here and 1 for partner events keep the two alarms as separate
			// PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one, so cancel finds the same
			// alarm that was set.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (enable) {
				// add randomization before setting alarm in case we have too
				// much client which may cause overload on server side
				Random rnd = new Random();
				// nextInt(600000) - 300000 yields a shift from -300000 to 299999 ms.
				int shift = rnd.nextInt(ALARM_TRIGGER_RANGE * 2)
						- ALARM_TRIGGER_RANGE;
				DebugLog.d(TAG, "Randomly shift alarm for " + shift
						+ " ms to avoid server peak load");

				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + ALARM_TRIGGER_AT
								+ shift, ALARM_INTERVAL, pendingIntent);
				isAlarmOn = true;
				DebugLog.d(TAG, "alarm is set");
			} else {
				am.cancel(pendingIntent);
				isAlarmOn = false;
				DebugLog.d(TAG, "alarm cancelled");
			}
		}
	}

	static void setTwitterAlarm(Context context, boolean enable) {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			DebugLog.d(TAG, "Set alarm fail because AlarmManager is null");
		} else {

			// if no pending intent, this will create a new one
			Intent intent = new Intent(context, BiLogUploadService.class);
			intent.setAction(ACTION_SEND_TWITTER_EVENT);
			PendingIntent pendingIntent = PendingIntent.getService(context, 1,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (enable) {
				// Unlike the log alarm, this alarm has no random shift.
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + ALARM_TRIGGER_AT,
						ALARM_INTERVAL, pendingIntent);
				isTwitterAlarmOn = true;
				DebugLog.d(TAG, "twitter event alarm is set");
			} else {
				am.cancel(pendingIntent);
				isTwitterAlarmOn = false;
				DebugLog.d(TAG, "twitter event alarm cancelled");
			}
		}
	}

	/**
	 * Collects the rows of one package into an in-memory stream, gzip or plain, and is used in the
	 * order init, write, getData. m_oExc carries exceptions from the query callbacks back to
	 * packLogContent, which rethrows them as IOException.
	 */
	private static class DataSet_packLogContent {
		private ByteArrayOutputStream m_oBytes = null;
		private OutputStream m_oOut = null;
		protected ArrayList<Long> m_lstRows = null;
		protected Exception m_oExc = null;
		private int m_iLen = 0;
		private boolean m_bComp = false;

		protected DataSet_packLogContent(ArrayList<Long> lst, boolean isCompress) throws IOException {
			m_lstRows = lst;
			m_bComp = isCompress;
		}

		/**
		 * Closes a stream left open when getData was never reached, for example after a failed
		 * write.
		 */
		@Override
		protected void finalize() throws Throwable {
			if (m_oOut != null) {
				try {
					m_oOut.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "DataSet_packLogContent close failed", e);
				}
			}
			super.finalize();
		}

		protected void init() throws IllegalStateException, IOException {
			// A second init is refused so that an open stream and its collected ids are never
			// replaced partway through.
			if (m_oOut != null) {
				throw new IllegalStateException("Stream has been initiated already");
			} else {
				m_oBytes = new ByteArrayOutputStream();
				m_oOut = (m_bComp ? new GZIPOutputStream(m_oBytes) : new BufferedOutputStream(m_oBytes));
				m_lstRows.clear();
			}
		}

		protected void write(long id, String value) throws IllegalStateException, IOException {
			if (m_oOut == null) {
				throw new IllegalStateException("Writing into non-initiated stream");
			}

			// getBytes uses the default charset while m_iLen counts characters, so multi-byte text
			// takes more bytes than the limit counts.
			m_oOut.write(value.getBytes());
			m_lstRows.add(id);
			m_iLen += value.length();
		}

		protected int getLength() {
			return m_iLen;
		}

		protected long getSize() {
			return (m_oBytes != null ? m_oBytes.size() : 0);
		}

		/**
		 * Closing the gzip stream writes its trailer, so the bytes are read only after close.
		 * Setting m_oOut to null makes a later call return the same buffer without closing it
		 * again.
		 */
		protected byte[] getData() {
			byte[] ret = null;
			if (m_oOut != null) {
				try {
					m_oOut.flush();
					m_oOut.close();
				} catch (IOException e) {
					DebugLog.e(TAG, null, e);
				} finally {
					m_oOut = null;
				}
			}
			if (m_oBytes != null) {
				ret = m_oBytes.toByteArray();
			}
			return ret;
		}
	}

	/**
	 * Shared by every round of one partner-event send: it holds the auth value from preferences,
	 * the bearer token once fetched, a failure flag that is never reset, and the events gathered
	 * by id.
	 */
	private static class DataSet_ACTION_SEND_TWITTER_EVENT {
		protected HashMap<Long, String> m_lstEvents = null;
		protected String m_szToken = null;
		protected String m_szAuth = null;
		protected boolean m_bFailed = false;

		protected DataSet_ACTION_SEND_TWITTER_EVENT(String auth) {
			// packageLine only sizes the map; the partner-event query does not use it as a row
			// limit.
			m_lstEvents = new HashMap<Long, String>(packageLine);
			m_szAuth = auth;
		}

		@Override
		protected void finalize() throws Throwable {
			if (m_lstEvents != null) {
				m_lstEvents.clear();
			}
			super.finalize();
		}

	}

}
