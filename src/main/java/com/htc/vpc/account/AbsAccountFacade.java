/*
 * Wraps one shared HtcAccountManager to sign in, sign up and sign out the device's HTC account, to
 * get or invalidate its auth token, and to send profile, country-setting and token-verification
 * requests through RequestManager. Account-manager results come back through the nested callbacks
 * into static notify methods. These move onto the main thread and fan out to weakly held
 * IAccountStatusListeners. The manager, its application context and the listener list are static,
 * so every facade instance shares them. The request methods read the static context, so a call
 * that passes a Context, such as hasSignedIn or signIn, must run first.
 */
package com.htc.vpc.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.vpc.R;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.account.models.VerifyTokenResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base account facade built on HtcAccountManager: sign in, sign up, sign out, auth tokens,
 * user profile and country settings requests, and notification of registered
 * {@link IAccountStatusListener}s.
 */
public abstract class AbsAccountFacade implements IAccountFacade {
    private static final String TAG = AbsAccountFacade.class.getSimpleName();

	/**
	 * Application context from the latest getHtcAccountManager call; request methods and
	 * invalidateAuthToken read it, so it stays null until a Context-taking method has run.
	 */
	private static Context sContext;
	/**
	 * Created once, lazily, and reused for the rest of the process whatever context later calls
	 * pass.
	 */
	private static HtcAccountManager sManager;

	/**
	 * Synchronized so two threads cannot both see a null manager and create two instances. The
	 * application context is stored instead of the caller's Activity so the static field does not
	 * keep an Activity alive; each call overwrites it.
	 */
	private static synchronized HtcAccountManager getHtcAccountManager(Context con) {
	    sContext = con.getApplicationContext();
		if (sManager == null) {
			sManager = HtcAccountManagerCreator.get().create(sContext);
		}
		return sManager;
	}

	@Override
	public void signIn(Activity activity) {
	    HtcAccountManager manager = getHtcAccountManager(activity);
		// Passes null options, unlike signUp; the outcome reaches listeners through
		// AddAccountCompleteCallback.
		manager.addAccount(null, activity, new AddAccountCompleteCallback(), null);
	}

	/**
	 * Removes the first signed-in HTC account, if any.
	 */
	@Override
	public void signOut(Context con) {
	    HtcAccountManager manager = getHtcAccountManager(con);
		Account[] accounts = getHtcAccountsByType_safe(manager);
		// A null or empty lookup removes nothing and notifies no listener; otherwise only
		// accounts[0] is removed and any further accounts stay.
		if (accounts != null && accounts.length > 0) {
			manager.removeAccount(accounts[0], new RemoveAccountCompleteCallback(), null);
		}
	}

	
	   @Override    
	   public void signUp(Activity activity) {
	        HtcAccountManager manager = getHtcAccountManager(activity);
	        // Same flow as signIn, but with an options bundle carrying requestType and tosAccepted
	        // for the add-account call; results use the same AddAccountCompleteCallback.
	        Bundle bundle = new Bundle();
	        bundle.putString("requestType", "signUpOnly");
	        bundle.putBoolean("tosAccepted", true);
	        manager.addAccount(bundle, activity, new AddAccountCompleteCallback(), null);
	    }
	
	/**
	 * Returns null if the account lookup fails.
	 */
    public static Account[] getHtcAccountsByType_safe(HtcAccountManager mgr) {
        Account acc[] = null;
        // Any exception from the manager, checked or runtime, is logged and swallowed, so callers
        // must treat a null result like an empty one.
        try {
            acc = mgr.getAccountsByType("com.htc.cs");
        } catch (Exception e) {
            Log.d(TAG, "HtcAccountManager.getAccountsByType failed! " + e);
        }
        return acc;
    }
	
	/**
	 * Refreshes sContext as a side effect of resolving the shared manager.
	 */
	private Account[] getSignedInHtcAccounts(Context con) {
	    HtcAccountManager manager = getHtcAccountManager(con);
        return getHtcAccountsByType_safe(manager);
	}

	// 1. call getAccountsByType, we can get the sign in information from client system
	// 2. if getAccountsByType return no account, means device account has not signIn
	/**
	 * @return whether an HTC account is signed in
	 */
	@Override
	public boolean hasSignedIn(Context con) {
        Account[] mAccountList = getSignedInHtcAccounts(con);
		return (mAccountList != null && mAccountList.length > 0) ? true : false;
	}

	/**
	 * Chooses the overload by context type: an Activity goes to the variant that receives the
	 * activity, and any other context goes to the variant given false as its flag. A null context
	 * is only logged, and the callback never runs.
	 */
	protected void getAuthToken(Context con, AbsAccountCallback<Bundle> callback) {
		if (con != null) {
			if (con instanceof Activity) {
				getAuthTokenForeground((Activity) con, callback);
			} else {
				getAuthTokenBackground(con, callback);
			}
		} else {
			Log.d(TAG, "Context can not be null");
		}
	}

	private void getAuthTokenForeground(Activity con, AbsAccountCallback<Bundle> callback) {
        Account[] accounts = getSignedInHtcAccounts(con);
		// Only the first account's "default" token is requested; with no signed-in account the
		// manager is not asked and the callback never fires.
		if (accounts != null && accounts.length > 0) {
		    HtcAccountManager manager = getHtcAccountManager(con);
			manager.getAuthToken(accounts[0], "default", null, con, callback, null);
		}
	}

	private void getAuthTokenBackground(Context con, AbsAccountCallback<Bundle> callback) {
        Account[] accounts = getSignedInHtcAccounts(con);
		if (accounts != null && accounts.length > 0) {
            HtcAccountManager manager = getHtcAccountManager(con);
			manager.getAuthToken(accounts[0],
			        "default",
			        null, false, callback, null);
		}
	}

	/**
	 * Relies on sContext, so an earlier Context-taking call is required.
	 */
	protected void invalidateAuthToken(String token) {
        HtcAccountManager manager = getHtcAccountManager(sContext);
        manager.invalidateAuthToken(token);
	}
	
	/**
	 * Get user profile from ss server
	 */
	protected void getUserProfile(final String token, RequestOptions options, final IProfileAsyncCallback cb) {
	    // A null or empty token fails at once with IllegalArgumentException and sends no request.
	    if (TextUtils.isEmpty(token)) {
	        Log.d(TAG, "Invalid token: " + token);
	        if (cb != null) {
	            cb.onFailure(new IllegalArgumentException("Invalid token: " + token));
	        }
	        return;
	    }

	    // Joins the cached profile server base URL and the profile API path resource.
	    String requestUrl = String.format("%1$s%2$s", getProfileServerUrl(), sContext.getString(R.string.profile_ss_api));
	    
	    VpcRequest vpcRequest = new VpcRequest(requestUrl, 
	            (JSONObject) null, 
	            new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            // The profile is stored in AccountHelper before onSuccess, so
                            // AccountHelper getters already see it inside the callback; when cb is
                            // null the response is dropped and AccountHelper is not updated.
                            UserProfile up = new UserProfile(response);
                            AccountHelper.updateAccountProfile(up);
                            cb.onSuccess(up);
                        }
                    }
	            }, 
	            new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError ve) {
                        if (cb != null) {
                            cb.onFailure(ve);
                        }
                    }
	            });
	    // The token travels in the AuthKey header, not in the URL or body.
	    vpcRequest.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });

	    RequestManager.getInstance(sContext).sendRequest(vpcRequest.fire(), options);
	}
	
	/**
	 * Resolved once per facade instance and then returned from this field; an empty value causes
	 * another lookup.
	 */
	private String mProfileServerUrl;
	private String getProfileServerUrl() {
	    if (!TextUtils.isEmpty(mProfileServerUrl)) {
	        return mProfileServerUrl;
	    }
	    
	    if ("release".equalsIgnoreCase("debug") || "release".equalsIgnoreCase("dev")) {
	        mProfileServerUrl = sContext.getString(R.string.profile_stage_server);
	    } else {
	        mProfileServerUrl = sContext.getString(R.string.profile_production_server);
	    }
	    
	    return mProfileServerUrl;
	}

	/**
	 * Handles addAccount results for both signIn and signUp. Success and cancel reach listeners,
	 * while authenticator and IO errors are only logged, so listeners hear nothing in those cases.
	 */
	private static class AddAccountCompleteCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// Runs inside the completion callback, so the operation has already finished when
				// getResult is read.
				Bundle bundle = result.getResult();
                notifySignInSuccessfully(bundle);
			} catch (OperationCanceledException e) {
				Log.d(TAG, "Operation has been canceled: ", e);
				notifyCancelSignIn();
			} catch (AuthenticatorException e) {
				Log.d(TAG, "AccountManager reports an error: ", e);
			} catch (IOException e) {
				Log.d(TAG, "AccountManager reports an IO error: ", e);
			}
		}
	}

	/**
	 * Only a completed removal notifies listeners, with the manager's boolean; cancel and errors
	 * are just logged.
	 */
	private static class RemoveAccountCompleteCallback implements AccountManagerCallback<Boolean> {
		@Override
		public void run(AccountManagerFuture<Boolean> result) {
			try {
				boolean success = result.getResult();
				notifySignOutSuccessfully(success);
			} catch (OperationCanceledException e) {
				Log.d(TAG, "Operation has been canceled: ", e);
			} catch (AuthenticatorException e) {
				Log.d(TAG, "AccountManager reports an error: ", e);
			} catch (IOException e) {
				Log.d(TAG, "AccountManager reports an IO error: ", e);
			}
		}
	}
	
	/**
	 * Listeners are held weakly so registering does not keep them alive; cleared references stay
	 * in the list and are skipped when notifying.
	 */
	private static ArrayList<WeakReference<IAccountStatusListener>> sAccountStatusListeners = new ArrayList<WeakReference<IAccountStatusListener>>();

	@Override
	public void setAccountStatusListener(IAccountStatusListener listener) {
		// Compares by identity, so registering the same object twice keeps one entry.
		for (WeakReference<IAccountStatusListener> ref : sAccountStatusListeners) {
			if (ref.get() == listener) {
				Log.d(TAG, "[IAccountStatusListener] listener already registered: " + listener);
				return;
			}
		}
		sAccountStatusListeners.add(new WeakReference<IAccountStatusListener>(listener));
	}

	@Override
	public void removeAccountStatusListener(IAccountStatusListener listener) {
		WeakReference<IAccountStatusListener> listenerReadyToRemove = null;

		// The match is removed after the loop because removing from an ArrayList inside a for-each
		// loop throws ConcurrentModificationException. Only the first match is removed, and an
		// unknown listener is ignored.
		for (WeakReference<IAccountStatusListener> ref : sAccountStatusListeners) {
			if (ref.get() == listener) {
				listenerReadyToRemove = ref;
				break;
			}
		}
		if (listenerReadyToRemove != null) {
			sAccountStatusListeners.remove(listenerReadyToRemove);
		}
	}
	
	public static void notifySignInSuccessfully(final Bundle bundle) {
	    // Listeners always run on the main thread: directly when already there, otherwise posted
	    // to the main looper and run after this returns.
	    if (Looper.myLooper() == Looper.getMainLooper()) {
	        notifySignInSuccessfullyOnUIThread(bundle);
	    } else {
	        Handler uiHandler = new Handler(Looper.getMainLooper());
	        uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifySignInSuccessfullyOnUIThread(bundle);
                }
            });
	    }
	}
	
	private static void notifySignInSuccessfullyOnUIThread(Bundle bundle) {
        // A cleared weak reference returns null and is skipped.
        for (WeakReference<IAccountStatusListener> acc : sAccountStatusListeners) {
            IAccountStatusListener listener = acc.get();
            if (listener != null) {
                listener.signInSuccessfully(bundle);
            }
        }
	}
	
	public static void notifyCancelSignIn() {
	    // Same main-thread hand-off as notifySignInSuccessfully.
	    if (Looper.myLooper() == Looper.getMainLooper()) {
	        notifyCancelSignInOnUIThread();
	    } else {
	        Handler uiHandler = new Handler(Looper.getMainLooper());
	        uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCancelSignInOnUIThread();
                }
            });
	    }
	}
	
	private static void notifyCancelSignInOnUIThread() {
        for (WeakReference<IAccountStatusListener> acc : sAccountStatusListeners) {
            IAccountStatusListener listener = acc.get();
            if (listener != null) {
                listener.cancelSignIn();
            }
        }
	}
	
	public static void notifySignOutSuccessfully(final boolean bSuccess) {
	    // Same main-thread hand-off as notifySignInSuccessfully.
	    if (Looper.myLooper() == Looper.getMainLooper()) {
	        notifySignOutSuccessfullyOnUIThread(bSuccess);
	    } else {
	        Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifySignOutSuccessfullyOnUIThread(bSuccess);
                }
            });
	    }
	}
	
	private static void notifySignOutSuccessfullyOnUIThread(boolean bSuccess) {
        for (WeakReference<IAccountStatusListener> acc : sAccountStatusListeners) {
            IAccountStatusListener listener = acc.get();
            if (listener != null) {
                listener.signOutSuccessfully(bSuccess);
            }
        }
	}

	/**
	 * Fetches the country codes from the country-setting endpoint; every failure still gives the
	 * caller a usable list through onFailure.
	 */
	public void getCountrySettingList(RequestOptions option, final ICountryListCallback cb) {
	    String requestUrl = VpcConfigs.getViveportServerUrl(sContext, null)
	            + sContext.getString(R.string.country_setting_get_list);
	    
	    VpcRequest vpcRequest = new VpcRequest(requestUrl,
	            (JSONObject) null,
	            new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A response without a "cl" array counts as failure; an empty array is a
                        // success with an empty list.
                        JSONArray countryList = response.optJSONArray("cl");
                        if (countryList != null) {
                            List<Locale> list = new ArrayList<Locale>();
                            for (int i=0; i<countryList.length(); i++) {
                                String country = countryList.optString(i);
                                if (!TextUtils.isEmpty(country)) {
                                    // Each code becomes a country-only Locale, e.g. "JP" gives
                                    // Locale("", "JP") with an empty language; blank entries are
                                    // skipped.
                                    list.add(new Locale("", country));
                                }
                            }
                            if (cb != null) {
                                cb.onSuccess(list);
                            }
                        } else {
                            Log.d(TAG, "[getCountrySettingList] Get null country list, use default list instead");
                            if (cb != null) {
                                cb.onFailure(getDefaultList());
                            }
                        }
                    }
	            },
	            new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Use default list because of error=" + error);
                        if (cb != null) {
                            cb.onFailure(getDefaultList());
                        }
                    }
	            });
	    RequestManager.getInstance(sContext).sendRequest(vpcRequest.fire(), option);
	}
	
	/**
	 * Fallback for the failure callbacks, US, CN and TW in that order, built as a new list on each
	 * call.
	 */
	private List<Locale> getDefaultList() {
	    List<Locale> list = new ArrayList<Locale>();
	    
	    list.add(new Locale("", "US"));
	    list.add(new Locale("", "CN"));
	    list.add(new Locale("", "TW"));
	    
	    return list;
	}
	
	/**
	 * Looks up the stored country settings of one account; the id is appended to the path as is.
	 */
	protected void checkUserCountry(String htcAccountId, RequestOptions option, final ICountrySettingsCallback cb) {
        String requestUrl = VpcConfigs.getViveportServerUrl(sContext, null)
                + sContext.getString(R.string.country_setting_find_user) + htcAccountId;

        VpcRequest reqeust = new VpcRequest(requestUrl, 
                (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            cb.onSuccess(new UserCountrySettings(response));
                        } else {
                            Log.d(TAG, "[checkUserCountry] No callback");
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays 0 when the error has no network response, such as a failed
                        // connection, so noSetting is false then.
                        int statusCode = 0;
                        NetworkResponse nr = error.networkResponse;
                        if (nr != null) {
                            statusCode = nr.statusCode;
                            // Decoded with the platform default charset, for logging only.
                            String data = new String(nr.data);
                            Log.d(TAG, "[checkUserCountry] http status=" + statusCode + ", data=" + data);
                        }
                        
                        if (cb != null) {
                            // 404 means the user has no country setting yet
                            cb.onFailure(null, statusCode == 404);
                        } else {
                            Log.d(TAG, "[checkUserCountry] No callback");
                        }
                    }
                });

        RequestManager.getInstance(sContext).sendRequest(reqeust.fire(), option);
    }
	
	/**
	 * POSTs a body of the form {"country": code} for the signed-in user, authenticated by the
	 * AuthKey header.
	 */
	protected void registerUserCountry(String countryCode, final String htcIdToken, RequestOptions option, final IRegisterCountryCallback cb) {
	    String requestUrl = VpcConfigs.getViveportServerUrl(sContext, null)
	            + sContext.getString(R.string.country_setting_register);
	    
	    JSONObject jo = null;
	    try {
            jo = new JSONObject();
            jo.put("country", countryCode);
	    } catch (JSONException e) {
	        Log.d(TAG, "[registerUserCountry] Can not create request body", e);
	        if (cb != null) {
	            cb.onFailure(e);
	        }
	    }
	    
	    VpcRequest request = new VpcRequest(Request.Method.POST,
	            requestUrl,
	            jo,
	            new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "[registerUserCountry] Successfully");
                        if (cb != null) {
                            cb.onSuccess();
                        } else {
                            Log.d(TAG, "[registerUserCountry] Success but no callback");
                        }
                    }

	            },
	            new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse nr = error.networkResponse;
                        if (nr != null) {
                            int statusCode = nr.statusCode;
                            String data = new String(nr.data);
                            Log.d(TAG, "[registerUserCountry] http status=" + statusCode + ", data=" + data);
                        }
                        if (cb != null) {
                            // A response that can not be parsed is still treated as success
                            if (error instanceof ParseError) {
                                cb.onSuccess();
                            } else {
                                cb.onFailure(error);
                            }
                        } else {
                            Log.d(TAG, "[registerUserCountry] No callback");
                        }
                    }

	            });
	    request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", htcIdToken);
            }
        });

	    RequestManager.getInstance(sContext).sendRequest(request.fire(), option);
	}
	
    /**
     * Static and given its own context, so unlike the other request methods it does not need
     * sContext to be set. Failure always reports noSetting as false, even for a 404, unlike
     * checkUserCountry.
     */
    public static void getCountrySettingsByCode(Context context, String countryCode, RequestOptions option,
            final ICountrySettingsCallback cb) {
        String countryServer = VpcConfigs.getViveportServerUrl(context, null);
        String requestUrl = countryServer + context.getString(R.string.country_setting_find_code) + countryCode;

        VpcRequest vpcRequest = new VpcRequest(requestUrl, 
                (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            cb.onSuccess(new UserCountrySettings(response));
                        } else {
                            Log.d(TAG, "[getCountrySettingsByCode] Success but no callback");
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse nr = error.networkResponse;
                        if (nr != null) {
                            int statusCode = nr.statusCode;
                            String data = new String(nr.data);
                            Log.d(TAG, "[getCountrySettingsByCode] http status=" + statusCode + ", data=" + data);
                        }
                        if (cb != null) {
                            cb.onFailure(null, false);
                        } else {
                            Log.d(TAG, "[getCountrySettingsByCode] No callback");
                        }
                    }
                });

        RequestManager.getInstance(context).sendRequest(vpcRequest.fire(), option);
    }
    
    /**
     * Sends a GET to the verify server with the AuthKey header and a JSON body content type; a
     * null response body calls neither callback.
     */
    protected void verifyToken(final String token, RequestOptions option, final IVerifyTokenCallback cb) {
        String verifyTokenServer = VpcConfigs.getViveportVerifyUrl(sContext);
        String requestUrl = verifyTokenServer + sContext.getString(R.string.verify_token_api);

        VpcRequest request = new VpcRequest(Request.Method.GET, requestUrl, (JSONObject) null, 
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null && cb != null) {
                            cb.onSuccess(new VerifyTokenResponse(response));
                        }
                    }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }
                });
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });
        request.setBodyContentTypeSpecifier(new IVpcRequest.IBodyContentTypeSpecifier() {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        });
        RequestManager.getInstance(sContext).sendRequest(request.fire(), option);
    }
}
