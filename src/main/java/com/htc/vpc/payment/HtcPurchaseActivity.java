package com.htc.vpc.payment;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the payment service's card page ("payment_page"). The page reports a finished payment by
 * going to an address whose path ends in PAID_PATH; only then is the result RESULT_OK. Leaving the
 * page before that cancels.
 */
public class HtcPurchaseActivity extends Activity {

    static final String EXTRA_PAYMENT_PAGE = "payment_page";
    static final String PAID_PATH = "/purchase/complete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (android.net.Uri.parse(url).getPath() != null
                        && android.net.Uri.parse(url).getPath().endsWith(PAID_PATH)) {
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_PAYMENT_PAGE));
    }
}
