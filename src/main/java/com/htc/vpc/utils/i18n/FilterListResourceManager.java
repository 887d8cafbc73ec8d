/*
 * Loads localized lists of store filter options (categories, headsets, genres, controllers, player
 * counts, play areas) from a locale-specific CMS endpoint and keeps each as an ordered map from
 * display text to an id or value. A single shared instance comes from getInstance, which fixes the
 * application context and the base URL. initList then fires one asynchronous request per list.
 * Each success callback replaces its map with the server's "text"/"value" pairs, and each error
 * callback rebuilds it from local string arrays. Getters hand out the current map object, so
 * callers should fetch again after the callbacks have run.
 */
package com.htc.vpc.utils.i18n;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.ui.util.CommonUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterListResourceManager {
	private static final String TAG = FilterListResourceManager.class.getSimpleName();

	/**
	 * Lazily created singleton; guarded by the synchronized getInstance.
	 */
	private static FilterListResourceManager sManager;
	/**
	 * Base i18n URL shared by every request; set once, by the first constructor run.
	 */
	private static String sI18nUrl = null;
	/**
	 * Application context, so the singleton does not hold on to an Activity.
	 */
	private static Context sContext;
	/**
	 * LinkedHashMap keeps entries in the order the server or resource array lists them. Callbacks
	 * assign a new map to each of these fields rather than filling the old one.
	 */
	private HashMap<String, Integer> mCategoriesList = new LinkedHashMap<String, Integer>();
	private HashMap<String, Integer> mRuntimeHeadsetsList = new LinkedHashMap<String, Integer>();
	private HashMap<String, Integer> mCompatibleHeadsetsList = new LinkedHashMap<String, Integer>();
	private HashMap<String, Integer> mControlCapabilitiesList = new LinkedHashMap<String, Integer>();
    private HashMap<String, Integer> mDayDreamControlCapabilitiesList = new LinkedHashMap<String, Integer>();
    private HashMap<String, String> mWaveLinkControlCapabilitiesList = new LinkedHashMap<String, String>();
    private HashMap<String, Integer> mGenresList = new LinkedHashMap<String, Integer>();
	private HashMap<String, String> mLanguageList = new LinkedHashMap<String, String>();
	private HashMap<String, Integer> mMediaTypeList = new LinkedHashMap<String, Integer>();
	private HashMap<String, Integer> mNumberOfPlayersList = new LinkedHashMap<String, Integer>();
	private HashMap<String, String> mPlayAreaSystemList = new LinkedHashMap<String, String>();
	private HashMap<String, String> mRatingList = new LinkedHashMap<String, String>();


    /**
     * Only reached through getInstance, so the URL is built from the first caller's context and
     * the CMS server address.
     */
    private FilterListResourceManager(Context context) {
		sContext = context.getApplicationContext();
		String server= VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.CMS);
		if(sI18nUrl==null)
			sI18nUrl = String.format("%1$s%2$s", server,context.getString(R.string.i18n_v1));
	}

	public HashMap<String, Integer> getCategoriesList() {
		return mCategoriesList;
	}
	
	/**
	 * Before returning, puts "LINK" mapped to 7 whenever the map has no "Link" key, so the
	 * returned map is changed in place.
	 */
	public HashMap<String, Integer> getCompatibleHeadsetsList() {
	    final boolean bWorkaroundTillServerReady = true;
	    if(bWorkaroundTillServerReady) {
            if(mCompatibleHeadsetsList!=null && !mCompatibleHeadsetsList.containsKey("Link")) {
                mCompatibleHeadsetsList.put("LINK", 7);
            }
        }
		return mCompatibleHeadsetsList;
	}

	public HashMap<String, Integer> getRuntimeHeadsetsList() {
		return mRuntimeHeadsetsList;
	}
	public HashMap<String, Integer> getControlCapabilitiesList() {
		return mControlCapabilitiesList;
	}
	public HashMap<String, Integer> getDayDreamControlCapabilitiesList(){
		return mDayDreamControlCapabilitiesList;
	}

	public HashMap<String, String> getWaveLinkControlCapabilitiesList() {
		return mWaveLinkControlCapabilitiesList;
	}
	public HashMap<String, Integer> getGenresList() {
		return mGenresList;
	}

	public HashMap<String, String> getLanguageList() {
		return mLanguageList;
	}

	public HashMap<String, Integer> getMediaTypeList() {
		return mMediaTypeList;
	}

	public HashMap<String, Integer> getNumberOfPlayersList() {
		return mNumberOfPlayersList;
	}

	public HashMap<String, String> getPlayAreaSystemList() {
		return mPlayAreaSystemList;
	}

	public HashMap<String, String> getRatingList() {
		return mRatingList;
	}
	
	/**
	 * Calls here only queue requests; the maps are filled later, in whatever order responses
	 * arrive. Until then the getters return the initial empty maps. The three controller lists are
	 * requested only when CommonUtil.showControllerInfo is set.
	 */
	public void initList() {
        Log.d(TAG, "init list");
        initCategoriesList();
        initCompatibleHeadsetsList();
        initRuntimeHeadsetsList();
        if(CommonUtil.showControllerInfo) {
            initControlCapabilitiesList();
            initDaydreamControlCapabilitiesList();
            initWaveLinkControlCapabilitiesList();
        }
        initGenresList();
        initNumberOfPlayersList();
        initPlayAreaSystemList();
    }

	private void initCompatibleHeadsetsList() {
		// For an English-US device this yields the base URL followed by
		// "/compatibleHeadsets/en-US".
		String url = String.format("%s/%s/%s",sI18nUrl, "compatibleHeadsets", getCountryCode());

		Log.d(TAG, "headset url: " + url);
		JsonArrayRequest request = createDailyCachedRequest(url,
					new Response.Listener<JSONArray>() {
				        @Override
				        public void onResponse(JSONArray response) {
				        	// A fresh map is assigned instead of clearing the old one, so a caller
				        	// still holding the previous map keeps its contents.
				        	mCompatibleHeadsetsList = new LinkedHashMap<String, Integer>();
				        	saveIntegerValueJsonObjectToHashMap(response,mCompatibleHeadsetsList);

				        }
				    }, new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
				        Log.d(TAG,"initCompatibleHeadsetsList failed");
						mCompatibleHeadsetsList = new LinkedHashMap<String, Integer>();
						String[] headset = sContext.getResources().getStringArray(R.array.vr_store_map);
						// Fallback ids are 1-based in array order: a three-item array gives 1, 2,
						// 3.
						int v = 1;
						for(String s : headset) {
							mCompatibleHeadsetsList.put(s, v);
							v++;
						}
                    }
                });
		sendRequest(request);
		
	}
	private void initRuntimeHeadsetsList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "mvrRuntime", getCountryCode());

		Log.d(TAG, "runtimeheadset url: " + url);
		JsonArrayRequest request = createDailyCachedRequest(url,
					new Response.Listener<JSONArray>() {
				        @Override
				        public void onResponse(JSONArray response) {
							// Same pattern as the compatible headsets list: server pairs on
							// success, a 1-based local array on failure.
							mRuntimeHeadsetsList = new LinkedHashMap<String, Integer>();
				        	saveIntegerValueJsonObjectToHashMap(response,mRuntimeHeadsetsList);
				        }
				    }, new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
				        Log.d(TAG,"initCompatibleHeadsetsList failed");
							mRuntimeHeadsetsList = new LinkedHashMap<String, Integer>();
							String[] runtime = sContext.getResources().getStringArray(R.array.mvr_runtime_map);
							int v = 1;
							for(String s : runtime) {
								mRuntimeHeadsetsList.put(s, v);
								v++;
							}
                    }
                });
		sendRequest(request);
	}

	private void initGenresList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "genres", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						mGenresList = new LinkedHashMap<String, Integer>();
						saveIntegerValueJsonObjectToHashMap(response,mGenresList);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "initGenresList failed");
						mGenresList = new LinkedHashMap<String, Integer>();
						String[] genre = sContext.getResources().getStringArray(R.array.genre_map);
						// Genre fallback ids start at 0, unlike the headset lists, so the first
						// genre maps to 0.
						int v = 0;
						for (String s : genre) {
							mGenresList.put(s, v);
							v++;
						}
					}
				});
		sendRequest(request);

	}

	private void initNumberOfPlayersList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "numberOfPlayers", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
			        @Override
			        public void onResponse(JSONArray response) {
						mNumberOfPlayersList = new LinkedHashMap<String, Integer>();
						// The fallback comment below also covers an empty or unparsable response,
						// since either leaves fewer than two entries.
						saveIntegerValueJsonObjectToHashMap(response,mNumberOfPlayersList);
						// fall back to the local single/multiple entries when the server list is incomplete
						if(mNumberOfPlayersList.size()<2) {
							mNumberOfPlayersList = new LinkedHashMap<String, Integer>();
							mNumberOfPlayersList.put(sContext.getString(R.string.singleplayer),  1);
							// Multiple players is stored as -1 rather than a player count.
							mNumberOfPlayersList.put(sContext.getString(R.string.multipleplayer), -1);
						}
			        }
			    }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        Log.d(TAG,"initNumberOfPlayersList failed: "+ error.getMessage());
						mNumberOfPlayersList = new LinkedHashMap<String, Integer>();
						mNumberOfPlayersList.put(sContext.getString(R.string.singleplayer),  1);
						mNumberOfPlayersList.put(sContext.getString(R.string.multipleplayer), -1);
                    }
                });
		sendRequest(request);
	}


	private void initCategoriesList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "categories", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
			        @Override
			        public void onResponse(JSONArray response) {
						mCategoriesList = new LinkedHashMap<String, Integer>();
			        	saveIntegerValueJsonObjectToHashMap(response,mCategoriesList);

			        }
			    }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        Log.d(TAG,"initCategoriesList failed");
						mCategoriesList = new LinkedHashMap<String, Integer>();
						String[] category = sContext.getResources().getStringArray(R.array.category);
						// local category ids are 1000, 1100, 1200, ...
						int v = 10;
						for(String s : category) {
							mCategoriesList.put(s,v*100);
							v++;
						}
                    }
                });
		sendRequest(request);
	}
	
	private void initControlCapabilitiesList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "controlCapabilities", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
			        @Override
			        public void onResponse(JSONArray response) {
						mControlCapabilitiesList = new LinkedHashMap<String, Integer>();
			        	saveIntegerValueJsonObjectToHashMap(response,mControlCapabilitiesList);

			        }
			    }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        Log.d(TAG,"initControlCapabilitiesList failed");
						mControlCapabilitiesList = new LinkedHashMap<String, Integer>();
						String[] controller = sContext.getResources().getStringArray(R.array.controller_map);
						// Zero-based fallback: the first controller entry maps to 0.
						int v = 0;
						for(String s : controller) {
							mControlCapabilitiesList.put(s, v);
							v++;
						}
                    }
                });
		sendRequest(request);
	}

    private void initDaydreamControlCapabilitiesList() {
        // Requests the same endpoint as the general control capabilities list but keeps its own
        // map. Only the failure fallback differs, using the Daydream resource array.
        String url = String.format("%s/%s/%s",sI18nUrl, "controlCapabilities", getCountryCode());

        JsonArrayRequest request = createDailyCachedRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        mDayDreamControlCapabilitiesList = new LinkedHashMap<String, Integer>();
						saveIntegerValueJsonObjectToHashMap(response,mDayDreamControlCapabilitiesList);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG,"initControlCapabilitiesList failed");
                mDayDreamControlCapabilitiesList = new LinkedHashMap<String, Integer>();
                String[] controller = sContext.getResources().getStringArray(R.array.daydreamcontroller_map);
                int v = 0;
                for(String s : controller) {
                    mDayDreamControlCapabilitiesList.put(s, v);
                    v++;
                }
            }
        });
        sendRequest(request);
    }

	private void initWaveLinkControlCapabilitiesList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "waveLinkControlCapabilities", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						mWaveLinkControlCapabilitiesList = new LinkedHashMap<String, String>();
						// String values are kept as given by the server, not parsed to integers.
						saveStringValueJsonObjectToHashMap(response,mWaveLinkControlCapabilitiesList);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG,"initControlCapabilitiesList failed");
				mWaveLinkControlCapabilitiesList = new LinkedHashMap<String, String>();
				String[] controller = sContext.getResources().getStringArray(R.array.wavelinkcontroller_map);
				int v = 0;
				for(String s : controller) {
					// Fallback values are the zero-based indices as strings, e.g. "0", "1".
					mWaveLinkControlCapabilitiesList.put(s, String.valueOf(v));
					v++;
				}
			}
		});
		sendRequest(request);
    }

	private void initPlayAreaSystemList() {
		String url = String.format("%s/%s/%s",sI18nUrl, "playArea", getCountryCode());

		JsonArrayRequest request = createDailyCachedRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						mPlayAreaSystemList = new LinkedHashMap<String, String>();
						saveStringValueJsonObjectToHashMap(response,mPlayAreaSystemList);

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG,"initPlayAreaSystemList failed");
				mPlayAreaSystemList = new LinkedHashMap<String, String>();
				String[] playareamap = sContext.getResources().getStringArray(R.array.play_area_map);
				String[] playareasrcstringmap = sContext.getResources().getStringArray(R.array.play_area_src_map);
				// Pairs the two arrays by index. play_area_src_map must have at least as many
				// items as play_area_map, or this loop throws ArrayIndexOutOfBoundsException.
				for(int i=0;i<playareamap.length;i++) {
					mPlayAreaSystemList.put(playareamap[i], playareasrcstringmap[i]);
				}
			}
		});
		sendRequest(request);
	}

	/**
	 * A null context is rejected even when an instance already exists. After the first call, the
	 * context argument is only checked, not used.
	 */
	public static synchronized FilterListResourceManager getInstance(Context context) {
        if(context==null)
            throw new IllegalArgumentException("Context can not be null");

        if(sManager == null)
        {
        	sManager = new FilterListResourceManager(context);
        }

		return sManager;
	}
	/**
	 * Marks the request cacheable and attaches a cache entry that expires one day from now. It
	 * then hands the request to RequestManager with options tagged with this class's TAG and high
	 * priority.
	 */
	private void sendRequest( Request request) {
		request.setShouldCache(true);
		Cache.Entry cacheEntry = new Cache.Entry();
		// cached responses expire after one day
		long ttlTime = System.currentTimeMillis()+ 86400000L;
		cacheEntry.ttl = ttlTime;
		request.setCacheEntry(cacheEntry);
		RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
		RequestManager.getInstance(sContext).sendRequest(request,  options);
	}

	/**
	 * Wraps JsonArrayRequest so every successful response is cached for one day, whatever the
	 * server's cache headers say.
	 */
	private JsonArrayRequest createDailyCachedRequest(String url, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener) {
		return new JsonArrayRequest(url, listener, errorListener) {
			@Override
			protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
				Response<JSONArray> parsed = super.parseNetworkResponse(response);
				// A failed parse is returned untouched, so Volley routes it to the error listener
				// and the local fallback runs.
				if (!parsed.isSuccess()) {
					return parsed;
				}
				Cache.Entry entry = parsed.cacheEntry;
				// When the headers yield no cache entry, one is built from the raw body and
				// headers so the response can still be cached.
				if (entry == null) {
					entry = new Cache.Entry();
					entry.data = response.data;
					entry.responseHeaders = response.headers;
				}
				// cached responses expire after one day
				entry.ttl = System.currentTimeMillis() + 86400000L;
				// Re-wraps the parsed array with the adjusted entry; the parsed JSON itself is
				// unchanged.
				return Response.success(parsed.result, entry);
			}
		};
	}
	
	/**
	 * Each array element must be an object with "text" as the key and "value" as the value.
	 * optString gives "" for a missing field, and entries with empty text are skipped. A repeated
	 * text overwrites the earlier value but keeps its first position. A non-object element throws
	 * JSONException, which ends the loop and leaves the entries parsed so far. Example:
	 * [{"text":"Room","value":"r"},{"value":"x"}] yields {Room=r}.
	 */
	private void saveStringValueJsonObjectToHashMap(JSONArray response,HashMap<String, String> map) {
		// Clearing makes the map hold only this response's entries, even when the caller passes a
		// map that already has data.
		map.clear();
	    try {
			for (int i = 0; i < response.length(); i++) {
				JSONObject object = response.getJSONObject(i);
				String key = object.optString("text");
				String  value = object.optString("value");
			    if (!(TextUtils.isEmpty(key))) {
			    	map.put(key, value);
			    }
			}

	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	}


	private void saveIntegerValueJsonObjectToHashMap(JSONArray response,HashMap<String, Integer> map) {
		map.clear();
	    try {
			for (int i = 0; i < response.length(); i++) {
				JSONObject object = response.getJSONObject(i);
				String key = object.optString("text");
				// optInt gives 0 when "value" is missing or not numeric, and parses numeric
				// strings: "12" becomes 12. A missing value therefore cannot be told apart from a
				// real 0.
				int  value = object.optInt("value") ;
			    if (!(TextUtils.isEmpty(key))) {
			    	map.put(key, value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds a language-country tag such as "en-US" from the current configuration's locale. With
	 * no country set it ends in a bare hyphen, e.g. "en-".
	 */
	private String getCountryCode() {
		Locale conf = sContext.getResources().getConfiguration().locale;
		return conf.getLanguage() + "-" + conf.getCountry();
	}
}
