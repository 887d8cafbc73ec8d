/*
 * Runs a sign-on web page in a full-screen WebView and returns the user's id, and optionally an
 * access token, to the caller as a RESULT_OK intent. The page talks to the app through a
 * JavaScript bridge named VPCSSO. It reads the client id, scopes and host from the bridge, then
 * reports its result by calling informUUID or informUUIDandTOKEN. Those calls post MSG_FINISH_SELF
 * to a Handler, which builds the result intent and finishes the activity. When a popup opened by
 * the page closes, the chrome client posts MSG_CHECK_LOGIN_STATUS, and the handler injects script
 * that queries login status and reports back through the same bridge.
 */
package com.htc.vpc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.vpc.common.VpcConfigs;

import java.lang.ref.WeakReference;

/**
* The HTC Single Sign On activity
* To use, start this activity for result and get UUID from (@link {FIELD_NAME_UUID).
* <code>
* Intent intent = new Intent(mHtcWebSSOActivity, HtcWebSSOActivity.class);
* startActivityForResult(intent, REQUEST_CODE_CHECK_UUID);
* // And processing the result in <code>onActivityResult</code>
* </code>
*
*/
public class HtcWebSSOActivity extends AppCompatActivity {

    /**
     * This is a request code for callers to pass to startActivityForResult; nothing in this
     * activity reads it.
     */
    public static final int REQUEST_CODE_CHECK_UUID = 55688;
    // These two strings are using for generating result intent. And all the strings are in the result intent
    public static final String FIELD_NAME_UUID = "SSO_UUID";
    public static final String FIELD_NAME_TOKEN = "SSO_TOKEN";

    /**
     * These are message codes handled only by WebViewHandler below, so they just need to differ
     * from each other.
     */
    private static final int MSG_FINISH_SELF = 8825252;
    private static final int MSG_CHECK_LOGIN_STATUS = 3939889;

    private static final String TAG = HtcWebSSOActivity.class.getSimpleName();

    private WebView mWebView;
    private Activity mActivity;
    /**
     * The chrome client and the JavaScript bridge share this handler, so work from either reaches
     * the main-thread looper it was created on.
     */
    private WebViewHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The WebView is built with this activity as its context. WebViewHandler later casts that
        // context back to the activity to set the result and finish.
        mWebView = new WebView(this);
        mHandler = new WebViewHandler(mWebView);
        initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the title text depends on the build flavor; the font tag makes it white.
        if (BuildConfig.FLAVOR.equals("china")) {
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Viveport M</font>"));
        } else {
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Viveport</font>"));
        }
    }

    private void initWebView() {
        // The configured store base URL and the path string resource are concatenated as they are,
        // so any separating slash must come from one of them.
        final String startUrl = VpcConfigs.getViveportStoreUrl(this) + getString(R.string.htc_web_sso_path);
        ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setWebViewClient(new VPCSSOWebViewClient(mActivity));
        mWebView.setWebChromeClient(new VPCSSOWebChromeClient(mHandler, mActivity));

        // Cookies are cleared before the first load, so the page starts without any earlier
        // session.
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();

        // Multiple-window support is what routes the page's window.open calls to onCreateWindow
        // below; JavaScript must also be on for the bridge to be used.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        final String userAgent = VpcConfigs.getUserAgent();
        // A null or empty configured user agent keeps the WebView's default string.
        if (!TextUtils.isEmpty(userAgent)) {
            mWebView.getSettings().setUserAgentString(userAgent);
        }
        // The bridge is registered before loadUrl so that scripts on the first page can already
        // call window.VPCSSO.
        mWebView.addJavascriptInterface(new JSNIManager(HtcWebSSOActivity.this, mHandler), "VPCSSO");
        setContentView(mWebView, matchParent);
        mWebView.loadUrl(startUrl);
    }

    /**
     * Logs page console output and manages popup windows. The handler is held weakly, so once it
     * has been collected a closed popup only produces a log line.
     */
    private static class VPCSSOWebChromeClient extends WebChromeClient {

        private static final String CHROME_TAG = VPCSSOWebChromeClient.class.getSimpleName();
        private WeakReference<WebViewHandler> mHandlerRef;
        private Activity mActivity;

        public VPCSSOWebChromeClient(WebViewHandler handler, Activity activity) {
            if (handler == null) {
                Log.d(CHROME_TAG, "<init> Initialized with null handler");
            }
            mActivity = activity;
            mHandlerRef = new WeakReference<WebViewHandler>(handler);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String log = cm.messageLevel() + ", line: " + cm.lineNumber() + ", " + cm.message() + " @ " + cm.sourceId();
            Log.d(CHROME_TAG, "[onConsoleMessage] " + log);
            // Returning true marks the message as handled, so this log line is its only record.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A popup closing is taken as the end of a sign-in step, and the handler is asked to
            // check the login status in the main WebView.
            Handler handler = mHandlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(MSG_CHECK_LOGIN_STATUS);
            } else {
                Log.d(CHROME_TAG, "[onCloseWindow] Can not find handler");
            }
            ((ViewGroup) window.getParent()).removeView(window);
            // The popup is detached from its parent before being destroyed. The cast relies on
            // onCreateWindow having added it to a ViewGroup.
            window.destroy();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each popup gets its own client pair, sharing the same handler and activity, so its
            // own popups and close events are handled the same way. It is added last to its
            // parent, at full size, so it covers the main WebView.
            WebView newWindow = new WebView(view.getContext());
            newWindow.setWebViewClient(new VPCSSOWebViewClient(mActivity));
            newWindow.setWebChromeClient(new VPCSSOWebChromeClient(mHandlerRef.get(), mActivity));
            newWindow.getSettings().setJavaScriptEnabled(true);

            ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ((ViewGroup) view.getParent()).addView(newWindow, matchParent);
            // The new WebView goes back through the transport carried in resultMsg. Sending the
            // message lets the WebView load the popup into it, and returning true reports that a
            // window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindow);
            resultMsg.sendToTarget();
            return true;
        }
    }

    private static class VPCSSOWebViewClient extends WebViewClient {

        private static final String CLIENT_TAG = VPCSSOWebViewClient.class.getSimpleName();

        private Activity mActivity;

        public VPCSSOWebViewClient(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every navigation itself instead of handing
            // the URL to another app.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Pages with an invalid certificate are never loaded
            handler.cancel();
            // The only button is cancel, and it finishes the activity without setting a result, so
            // the caller receives RESULT_CANCELED.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        mActivity.finish();
                    }catch (Exception e){
                        Log.e(TAG, "onReceivedSslError finish activity fail", e);
                    }

                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private static class JSNIManager {

        private static final String JS_BRIDGE_TAG = JSNIManager.class.getSimpleName();
        private WeakReference<WebViewHandler> mHandlerRef;
        private WeakReference<Context> mContextRef;

        public JSNIManager(Context context, WebViewHandler handler) {
            if(context == null || handler == null){
                Log.d(JS_BRIDGE_TAG, "<init> Initialized with null view");
            }
            mContextRef = new WeakReference<Context>(context);
            mHandlerRef = new WeakReference<WebViewHandler>(handler);
        }

        @JavascriptInterface
        public String getInitInfo() {
            Context context = mContextRef.get();
            if(context == null){
                Log.w(TAG, "[getInitInfo] context is gone !!!!");
            }
            // If the context is gone, both fields become empty strings instead of throwing.
            final String clientId = context == null?"":VpcConfigs.getSSOClientID(context);
            // The scope is the SSO scope and the payment write scope joined by a single space.
            final String scope = context == null?"":(VpcConfigs.getSSOScope(context) + " " + VpcConfigs.getPaymentWriteScope(context));
            // The JSON is built by plain concatenation with no escaping, so the config values must
            // not contain quotes or backslashes. For example, client id abc and scope s1 s2 give
            // {"appid":"abc","scope":"s1 s2"}.
            return "{\"appid\":\"" + clientId + "\",\"scope\":\"" + scope + "\"}";
        }

        @JavascriptInterface
        public void informUUID(String uuid) {
            WebViewHandler handler = mHandlerRef.get();
            // If the handler has been collected, the report is dropped and the activity stays
            // open.
            if(handler != null) {
                Message msg = handler.obtainMessage(MSG_FINISH_SELF);
                Bundle bundle = new Bundle();
                bundle.putString(FIELD_NAME_UUID, uuid);
                // No token is put in the bundle here, so the handler reads null and the result
                // intent carries a null token extra.
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

        @JavascriptInterface
        public void informUUIDandTOKEN(String uuid, String token){
            WebViewHandler handler = mHandlerRef.get();
            if(handler != null) {
                Message msg = handler.obtainMessage(MSG_FINISH_SELF);
                Bundle bundle = new Bundle();
                bundle.putString(FIELD_NAME_UUID, uuid);
                bundle.putString(FIELD_NAME_TOKEN, token);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

        @JavascriptInterface
        public String getHtcAccountHost(){
            Context context = mContextRef.get();
            if(context == null){
                Log.w(TAG, "[getHtcAccountHost] context is gone !!!!");
            }
            // Returns the configured SSO host, or an empty string once the context has been
            // collected.
            return context == null?"":VpcConfigs.getSSOHost(context);
        }
    }

    /**
     * It handles messages on the looper of the thread that created it, which is the main thread in
     * onCreate. It keeps only a weak reference to the WebView.
     */
    private static class WebViewHandler extends Handler {

        private static final String HANDLER_TAG = WebViewHandler.class.getSimpleName();

        private WeakReference<WebView> mWebViewRef;


        public WebViewHandler(WebView webView) {
            if (webView == null) {
                Log.d(HANDLER_TAG, "<init> Initialized with null view");
            }
            mWebViewRef = new WeakReference<WebView>(webView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_FINISH_SELF: {
                    Bundle data = msg.getData();
                    if (data == null) {
                        break;
                    }
                    // Missing keys read as null, so a message from informUUID leaves the token
                    // null.
                    final String uuid = data.getString(FIELD_NAME_UUID, null);
                    final String token = data.getString(FIELD_NAME_TOKEN, null);
                    final WebView webView = mWebViewRef.get();
                    if(webView != null){
                        // Have to call all things in the same thread. Here is UI thread.
                        ((AppCompatActivity)webView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The WebView's context is the activity it was built with, and
                                // this cast is how the handler reaches the activity without
                                // holding a reference to it.
                                AppCompatActivity activity = (AppCompatActivity)webView.getContext();
                                Intent result = new Intent();
                                result.putExtra(FIELD_NAME_UUID, uuid);
                                result.putExtra(FIELD_NAME_TOKEN, token);
                                // RESULT_OK is set even when uuid is null, so callers must check
                                // the extra itself.
                                activity.setResult(Activity.RESULT_OK, result);
                                activity.finish();
                            }
                        });

                    }
                    break;
                }
                case MSG_CHECK_LOGIN_STATUS: {
                    WebView webView = mWebViewRef.get();
                    if (webView != null) {
                        // The script asks the page's account object for the login status. Unless
                        // the status is unknown, it fetches the profile and reports its Id
                        // together with the access token. A failed profile fetch reports two
                        // nulls, while an unknown status reports nothing and leaves the page open.
                        final String checkStatusUrl = "javascript:HTCAccount.getLoginStatus(function(loginStatus){if(loginStatus.status!=\"unknown\"){HTCAccount.getProfile(function(result,status){window.VPCSSO.informUUIDandTOKEN(result.Id,loginStatus.authResponse.access_token);},function(result, status){console.log('[checkLoginStatus]getUUID failed,status='+status);window.VPCSSO.informUUIDandTOKEN(null,null);});}},false)";
                        webView.loadUrl(checkStatusUrl);
                    } else {
                        Log.d(HANDLER_TAG, "There is no webView");
                    }
                    break;
                }

            }
        }
    }
}
