/*
 * Stand-in for the account library's account manager (a sign-in service, not rebuilt here).
 * It keeps the signed-in user as a local Android account of type "com.htc.cs" and gets the user's
 * token from the account endpoint of the store's server (the server stand-in in tests):
 * POST <base>/api/account/v1/signin {"email", "signUp"} answers {"token"}. The base comes from the
 * system property debug.vpc.server, the user's address from debug.vpc.account.name.
 */
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class HtcAccountManager {

    public static final String ACCOUNT_TYPE = "com.htc.cs";
    static final String KEY_SERVER = "debug.vpc.server";
    static final String KEY_ACCOUNT_NAME = "debug.vpc.account.name";
    private static final String DEFAULT_ACCOUNT_NAME = "player@store.example";
    private static final String SIGN_IN_PATH = "/api/account/v1/signin";
    private static final String REAL_NAME_PATH = "/account/realname";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Context mContext;
    private final AccountManager mAccountManager;

    HtcAccountManager(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    public Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }

    /**
     * Signs the user in (or up, with options "requestType"="signUpOnly"), keeps the account and its
     * token, and answers a Bundle with the account's name, type and token.
     */
    public AccountManagerFuture<Bundle> addAccount(final Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                String name = SystemProperties.get(KEY_ACCOUNT_NAME, DEFAULT_ACCOUNT_NAME);
                boolean signUp = options != null && "signUpOnly".equals(options.getString("requestType"));
                String token = requestToken(name, signUp);
                Account account = new Account(name, ACCOUNT_TYPE);
                mAccountManager.addAccountExplicitly(account, null, null);
                mAccountManager.setAuthToken(account, "default", token);
                return result(account, token);
            }
        }, callback, handler);
    }

    public AccountManagerFuture<Boolean> removeAccount(final Account account,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return start(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mAccountManager.removeAccountExplicitly(account);
            }
        }, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, false, callback, handler);
    }

    /**
     * The kept token, or a new one from the server when it was invalidated.
     */
    public AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                String token = mAccountManager.peekAuthToken(account, authTokenType);
                if (token == null) {
                    token = requestToken(account.name, false);
                    mAccountManager.setAuthToken(account, authTokenType, token);
                }
                return result(account, token);
            }
        }, callback, handler);
    }

    /**
     * Opens the account service's real-name registration page.
     */
    public Intent getRealNameRegisterIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SystemProperties.get(KEY_SERVER) + REAL_NAME_PATH));
    }

    public void invalidateAuthToken(String token) {
        mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
    }

    private static Bundle result(Account account, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        return bundle;
    }

    private static String requestToken(String email, boolean signUp) throws IOException, AuthenticatorException {
        String base = SystemProperties.get(KEY_SERVER);
        if (base == null || base.isEmpty()) {
            throw new IOException("No account server: set " + KEY_SERVER);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + SIGN_IN_PATH).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("email", email).put("signUp", signUp).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = read(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new AuthenticatorException("Sign-in refused (" + status + "): " + reply);
            }
            return new JSONObject(reply).getString("token");
        } catch (JSONException e) {
            throw new AuthenticatorException(e);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }

    /**
     * Runs the work off the caller's thread; the callback runs on the handler's thread, or on the
     * main thread without one.
     */
    private static <V> AccountManagerFuture<V> start(Callable<V> work, final AccountManagerCallback<V> callback,
            Handler handler) {
        final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        final Task<V> task = new Task<V>(work) {
            @Override
            protected void done() {
                if (callback != null) {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(self());
                        }
                    });
                }
            }
        };
        sExecutor.execute(task);
        return task;
    }

    private static class Task<V> extends FutureTask<V> implements AccountManagerFuture<V> {
        Task(Callable<V> work) {
            super(work);
        }

        Task<V> self() {
            return this;
        }

        @Override
        public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return unwrap(-1, null);
        }

        @Override
        public V getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            return unwrap(timeout, unit);
        }

        private V unwrap(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return unit == null ? get() : get(timeout, unit);
            } catch (InterruptedException | TimeoutException | java.util.concurrent.CancellationException e) {
                throw new OperationCanceledException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof AuthenticatorException) {
                    throw (AuthenticatorException) cause;
                }
                throw new AuthenticatorException(cause);
            }
        }
    }
}
