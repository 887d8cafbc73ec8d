/*
 * Runs a chain of Volley requests against the payment, wallet, partial-pay and prepaid services,
 * each queued through RequestManager and reporting through the caller's callbacks. The purchase
 * chain starts at doPurchaseSteps, which validates the params. It resolves a price from either the
 * market facade or the offer API, checks the pin status, asks the UI for a pin if one is set,
 * posts the purchase, and finally opens a purchase page or reports success. Each step writes its
 * findings, such as priceId, offerId and pinCode, into the shared params object that the next step
 * reads. The other methods each send one request, usually with the caller's token in the AuthKey
 * header. Every method reads the static sContext, so a subclass must have been constructed first.
 */
package com.htc.vpc.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.common.VpcResponseUtil;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.market.IMarketPriceCallback;
import com.htc.vpc.facade.market.MarketFacade;
import com.htc.vpc.facade.payment.IPaymentHasPinCodeSetCallback;
import com.htc.vpc.facade.payment.PaymentPurchaseParams;
import com.htc.vpc.market.models.MarketPriceResponse;
import com.htc.vpc.market.models.ProductPrice;
import com.htc.vpc.payment.models.IOneClickAsyncCallBack;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.PaymentPrice;
import com.htc.vpc.payment.models.PaymentTransactionResp;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.payment.models.WalletDepositPlan;
import com.htc.vpc.payment.models.WalletHistory;
import com.htc.vpc.payment.models.WalletPolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Base class of the payment facades: purchase flow, pin code, transactions, wallet, one click and pre-paid card redeem.
 * </p>
 */
public abstract class AbsPaymentFacade {

	/**
	 * Request code used when the purchase page is started by a Fragment.
	 * Fragment.startActivityForResult() requires the request code to fit in 16 bits.
	 */
	public static final int REQUEST_CODE = 0x24;

    /**
     * A purchase response whose purchaseURL equals this value, compared ignoring case, is taken as
     * needing no payment page, and success is reported at once.
     */
    private static final String FREE_URL = "HTCVIVELOVE";

	private static final String TAG = AbsPaymentFacade.class.getSimpleName();

    /**
     * Static, so it is shared by every subclass and instance; each constructor overwrites it, and
     * all URL building and RequestManager lookups read it.
     */
    protected static Context sContext;

    /**
     * Public and mutable; when it is non-empty, purchaseAsync adds it to the purchase body as
     * "email", and while it stays empty the field is left out.
     */
    public static String CacheEmailInMemory = "";

    /**
     * Only the application context is kept, because it lives for the whole process and holding it
     * in a static field does not pin an Activity in memory.
     */
    protected AbsPaymentFacade(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        sContext = context.getApplicationContext();
    }

    // Each child class must implement it by itself
    public abstract AbsPaymentParams createParams();

    // ********** Implementation of Purchase
    // **********************************************************************************

    protected final void doPurchaseSteps(Fragment fragment, AbsPaymentParams params, boolean needPartialPayment, IPaymentAsyncCallback closeCallback, IOnAskPINCodeCallback callback) {
        // checkParams yields null when the params are complete, so a null throwable means the
        // purchase may proceed.
        Throwable throwable = checkParams(params);
        boolean isChecked = (throwable == null);
        if (isChecked) {
            String marketProdMetaId = "";
            // Only PaymentPurchaseParams can carry a product meta id; any other params type always
            // takes the offer path.
            if (params instanceof PaymentPurchaseParams) {
                marketProdMetaId = ((PaymentPurchaseParams)params).getProdMetaId();
            }
            boolean hasMetaId = !TextUtils.isEmpty(marketProdMetaId);
            // With a meta id the price comes from the market facade, and otherwise from the
            // payment offer API; both paths then converge on the pin check or a direct purchase.
            if (hasMetaId) {
                getMarketPriceAsync(fragment, params, needPartialPayment, closeCallback, callback);
            } else {
                getOfferAsync(fragment, params, needPartialPayment, closeCallback, callback);
            }
        } else {
            // A params failure is reported only through closeCallback, and the pin callback is
            // never touched on this path.
            if (closeCallback != null) {
                closeCallback.onFailure(throwable);
            }
        }
    }

    /**
     * Looks up the offer to learn its price id, and then decides whether a pin is needed. The
     * query values are appended to the URL exactly as getParam returns them.
     */
    private void getOfferAsync(final Fragment fragment, final AbsPaymentParams params, final boolean needPartialPayment, final IPaymentAsyncCallback closeCallback, final IOnAskPINCodeCallback callback) {
        String offerApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_offer_api));
        String query = "?offerId=" + params.getParam("offerId") + "&countryCode=" + params.getParam("countryCode") + "&catalog=" + params.getParam("catalog");
        VpcRequest request = new VpcRequest(offerApi + query, (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only the first offer and its first price are used; a missing response,
                        // offer or prices array leaves price null and the purchase stops with a
                        // failure.
                        JSONObject offer = response == null ? null : response.optJSONObject(0);
                        JSONArray pricers = offer == null ? null : offer.optJSONArray("prices");
                        PaymentPrice price = pricers == null ? null : new PaymentPrice(pricers.optJSONObject(0));
                        if (price != null) {
                            String priceId = price.getPriceID();
                            // priceId is stored in the shared params because purchaseAsync copies
                            // it from there into the request body.
                            params.addParam("priceId", priceId);
                            // A price id ending in "-free", for example "abc-free", skips the pin
                            // step: an empty pinCode is stored so the body still carries the
                            // field, and no pin callback is passed since no pin retry can follow.
                            if (priceId != null && priceId.endsWith("-free") ) {
                                // No need to check pin code for free content
                                params.addParam("pinCode", "");
                                purchaseAsync(fragment, params, needPartialPayment, closeCallback , null);
                            } else {
                                getPinCodeAsync(fragment, params, needPartialPayment, closeCallback, callback);
                            }
                        } else {
                            Log.d(TAG, "[Purchase] Can not get prices");
                            if (closeCallback != null) {
                                closeCallback.onFailure(new Throwable("Stop purchasing due to no prices"));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "", error);
                        if (closeCallback != null) {
                            closeCallback.onFailure(error);
                        }
                    }
                });
        // Every step of the purchase chain sends its request with options built from TAG.
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    /**
     * Resolves the offer and price from the market facade by product meta id, and then goes on to
     * the pin check or a direct purchase just as the offer path does.
     */
    private void getMarketPriceAsync(final Fragment fragment, final AbsPaymentParams params, final boolean needPartialPayment, final IPaymentAsyncCallback closeCallback, final IOnAskPINCodeCallback callback) {
        // The facade fetched here is cast to MarketFacade, so the facade registered under this key
        // must be of that type or the cast throws.
        MarketFacade marketFacade = (MarketFacade) FacadeManager.get(sContext, 7);
        final String prodMetaId = params.getParam("prod_meta_id");
        // The market lookup reads the "prod_meta_id" param; when that is empty the flow ends
        // before any request is sent.
        if (TextUtils.isEmpty(prodMetaId)) {
            closeCallback.onFailure(new Throwable("prod meta id should exist"));
            return;
        }
        marketFacade.getPricesByProductMetdIds(new String[] { prodMetaId }, RequestManager.createOptions(TAG, null), new IMarketPriceCallback() {

            @Override
            public void onSuccess(MarketPriceResponse marketPriceResponse) {
                ProductPrice productPrice = null;
                String offerId = null;
                if (marketPriceResponse != null) {
                    // The lookup scans the returned prices for the first one whose meta id
                    // matches, and takes the offer id from that entry's origin.
                    for (ProductPrice price : marketPriceResponse.getProductPrices()) {
                        if (prodMetaId.equals(price.getProductMetaId())) {
                            productPrice = price;
                            offerId = productPrice.getOrigin().getId();
                            break;
                        }
                    }
                }

                // offerId is stored in the params so that purchaseAsync adds it to the purchase
                // body.
                if (productPrice != null && !TextUtils.isEmpty(productPrice.getOrigin().getId())) {
                    params.addParam("offerId", offerId);
                    // compareTo ignores scale, so a smart price of 0, 0.0 or 0.00 all count as
                    // free and skip the pin step.
                    if (productPrice.getSmartPrice().getPrice().compareTo(BigDecimal.ZERO) == 0) {
                        // No need to check pin code for free content
                        params.addParam("pinCode", "");
                        purchaseAsync(fragment, params, needPartialPayment, closeCallback, null);
                    } else {
                        getPinCodeAsync(fragment, params, needPartialPayment, closeCallback, callback);
                    }
                } else {
                    Log.d(TAG, "[Purchase] Can not get prices");
                    if (closeCallback != null) {
                        closeCallback.onFailure(new Throwable("Stop purchasing due to no prices"));
                    }
                }
                if (TextUtils.isEmpty(offerId)) {
                    closeCallback.onFailure(new Throwable("can't get offer id"));
                }
            }

            @Override
            public void onFailure(Throwable throwable, int statusCode, String content) {
            }
        });
    }

    /**
     * Fetches the user's pin state from the "/info" endpoint. The isSet, Locked and retryLeft
     * fields default to false, false and 0 when they are absent. purchaseAsync also calls this
     * again after a wrong pin, so the prompt shows the updated retry count and lock state.
     */
    private void getPinCodeAsync(final Fragment fragment, final AbsPaymentParams params, final boolean needPartialPayment, final IPaymentAsyncCallback closeCallback, final IOnAskPINCodeCallback callback) {
        String paymentApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_pin_api));
        paymentApi += "/info";
        VpcRequest request = new VpcRequest(paymentApi, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean isSet = response.optBoolean("isSet");
                        boolean isLock = response.optBoolean("Locked");
                        int leftTime = response.optInt("retryLeft");
                        // When a pin is set, the UI is asked for it; otherwise the purchase goes
                        // ahead with an empty pinCode and no pin callback.
                        if (isSet) {
                            askUserForPinCode(fragment, params, needPartialPayment, closeCallback, isLock, leftTime, callback);
                        } else {
                            params.addParam("pinCode", "");
                            purchaseAsync(fragment, params, needPartialPayment, closeCallback, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "", error);
                        if (closeCallback != null) {
                            closeCallback.onFailure(error);
                        }
                    }
                });
        // The headers writer adds the user token, taken from the params at the moment the headers
        // are written, as AuthKey.
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", params.getParam("user_token"));
            }
        });
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    /**
     * Asks the "/isset" endpoint whether the token's user has a pin. The callback receives the
     * isSet flag, which is false when the field is absent, or a FailureResponse that wraps the
     * Volley error.
     */
    protected void checkHasPinCodeSetAsync(final String jwt, final IPaymentHasPinCodeSetCallback cb) {
        String payApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_pin_api));
        payApi += "/isset";
        VpcRequest request = new VpcRequest(payApi, (JSONObject)null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (cb != null) {
                            cb.onSuccess(response.optBoolean("isSet"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "", error);
                        if (cb != null) {
                            FailureResponse failureResponse = new FailureResponse(error);
                            cb.onFailure(failureResponse);
                        }
                    }
        });
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    /**
     * Hands the UI the retry count, the lock flag and a continuation callback. The UI answers
     * through the continuation, and the continuation's own onAskPINCode is a no-op.
     */
    private void askUserForPinCode(final Fragment fragment, final AbsPaymentParams params, final boolean needPartialPayment, final IPaymentAsyncCallback closeCallback, boolean isLocked, int retryLeft, IOnAskPINCodeCallback callback) {
        if (callback != null) {
            callback.onAskPINCode(retryLeft, isLocked, new IOnAskPINCodeCallback() {
                @Override
                public void onAskPINCode(int remainTry, boolean isLock, IOnAskPINCodeCallback callback) {
                    // do nothing
                }

                @Override
                public void onPINCodeHasEntered(String pinCode) {
                    // The entered pin goes into the shared params and the purchase is posted with
                    // the original UI callback. That lets a wrong-pin error loop back through
                    // getPinCodeAsync to the same prompt.
                    params.addParam("pinCode", pinCode);
                    purchaseAsync(fragment, params, needPartialPayment, closeCallback, callback);
                }

                @Override
                public void onPINCodeCanceled() {
                    // Cancelling ends the flow with a failure on closeCallback.
                    if (closeCallback != null) {
                        closeCallback.onFailure(new Throwable("User does not input pin code"));
                    }
                }
            });
        } else {
            // Without a UI callback no pin can be collected, so only this log entry is written and
            // closeCallback receives nothing.
            Log.d(TAG, "[askUserForPinCode] No callback, can not get pin from ui");
        }
    }

    /**
     * Posts the purchase body built from the params and sends it to the wallet, credit card or
     * partial-pay endpoint. A success goes to openCreditCardPage, and the error handler sorts
     * failures into a parse fallback, a pin retry or a reported failure.
     */
    private void purchaseAsync(final Fragment fragment, final AbsPaymentParams params, final boolean needPartialPayment, final IPaymentAsyncCallback closeCallback, final IOnAskPINCodeCallback callback) {
        String creditCardApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_credit_card_api));
        String walletApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.WALLET), sContext.getString(R.string.wallet_purchase));
        Map<String, String> body = new HashMap<>();
        body.put("productId", params.getParam("productId"));
        body.put("priceId", params.getParam("priceId"));
        body.put("pinCode", params.getParam("pinCode"));
        body.put("catalog", params.getParam("catalog"));
        body.put("language", params.getParam("language"));
        body.put("device", params.getParam("device"));
        body.put("country", params.getParam("country"));
        body.put("paymentMethod", params.getParam("paymentMethod"));
        body.put("title", params.getParam("title"));

        // The email comes from the static cache instead of the params, and is added only when it
        // is non-empty.
        String email = AbsPaymentFacade.CacheEmailInMemory;
        if (!TextUtils.isEmpty(email)) {
            body.put("email", email);
        }

        // offerId is present when the market path or the caller set it, and is left out of the
        // body otherwise.
        String offerId = params.getParam("offerId");
        if (!TextUtils.isEmpty(offerId)) {
            body.put("offerId", offerId);
        }
        JSONObject jsonBody = new JSONObject(body);

        // Payment method 1 is the wallet
        String purchaseUrl = params.getPaymentMethod() == 1 ? walletApi : creditCardApi;
        // Partial payment overrides the method choice, so the request goes to the partial-pay
        // service whatever paymentMethod says.
        if (needPartialPayment) {
            purchaseUrl = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PARTIALPAY), sContext.getString(R.string.partial_pay_api));
        }
        VpcRequest request = new VpcRequest(Request.Method.POST, purchaseUrl, jsonBody,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        openCreditCardPage(fragment, params, response, closeCallback);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a network response the status stays 0 and errDesc becomes the
                        // empty string.
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        final String errDesc = new String(error.networkResponse != null ? error.networkResponse.data : new byte[0]);
                        // An unparsable body is handled as "{}". openCreditCardPage then finds no
                        // purchaseURL, so a wallet purchase (method 1) reports success and any
                        // other method reports failure.
                        if (error instanceof ParseError) {
                            // A response body that can not be parsed is treated as an empty json body
                            try {
                                openCreditCardPage(fragment, params, new JSONObject("{}"), closeCallback);
                            } catch (Exception e) {
                                Log.d(TAG, "[purchaseAsync.fail] can not continue open url", e);
                            }
                        } else if (checkNeedRetryPinCode(errDesc)) {
                            getPinCodeAsync(fragment, params, needPartialPayment, closeCallback, callback);
                        } else if (error.networkResponse == null) {
                            Log.d(TAG, "[purchaseAsync.fail] no response, may be no network", error);
                            if (closeCallback != null) {
                                closeCallback.onFailure(error);
                            }
                        } else {
                            Log.d(TAG, "[purchaseAsync.fail] status=" + statusCode + ", payload=" + errDesc, error);
                            if (closeCallback != null) {
                                closeCallback.onFailure(error);
                            }
                        }
                    }
                }
        );
        // The same user token is sent as both AuthKey and paymentAuthkey. The client type comes
        // from the params, and the device model comes from Build.MODEL.
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", params.getParam("user_token"));
                headerList.put("paymentAuthkey", params.getParam("user_token"));
                headerList.put("x-htc-request-client-type", params.getParam("x-htc-request-client-type"));

                headerList.put("Content-Type", "application/json");
                // X-HTC-Request-White-Label-Model: <model>
                headerList.put("X-HTC-Request-White-Label-Model", Build.MODEL);
            }
        });
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    /**
     * Parses the error body and returns true only when its "code" field is 40022. An empty body
     * (no network response), a body that is not JSON, or a null body all land in a catch block and
     * give false.
     */
    private boolean checkNeedRetryPinCode(String content) {
        boolean isIncorrectPin = false;
        try {
            int code = new JSONObject(content).optInt("code");
            isIncorrectPin = code == 40022;
        } catch (JSONException e) {
            Log.d(TAG, "Error while parsing response", e);
        } catch (NullPointerException e) {
            Log.d(TAG, "Can not get network response, may be there is no network connection", e);
        }
        return isIncorrectPin;
    }

    /**
     * Turns the purchase response into an outcome. A missing or detached fragment fails, because
     * starting an Activity needs it. An empty purchaseURL succeeds only for method 1. A URL equal
     * to FREE_URL succeeds. Any other URL starts HtcPurchaseActivity, and cb is not called in that
     * case.
     */
    private void openCreditCardPage(Fragment fragment, AbsPaymentParams params, JSONObject response, IPaymentAsyncCallback cb) {
        if (fragment == null || !fragment.isAdded()) {
            if (cb != null) {
                cb.onFailure(new Throwable("No fragment or has been detached"));
            }
        } else {
            String purchaseUrl = response.optString("purchaseURL");
            if (TextUtils.isEmpty(purchaseUrl)) {
                if (params.getPaymentMethod() == 1) {
                    if (cb != null) {
                        Log.d(TAG, "[openCreditCardPage] Successfully for wallet method");
                        cb.onSuccess(null);
                    }
                } else {
                    Log.d(TAG, "[openCreditCardPage] Failed due to can not get credit card page");
                    if (cb != null) {
                        cb.onFailure(new Throwable("Failed due to can not get credit card page"));
                    }
                }
            } else {
                // For example, "htcvivelove" matches FREE_URL, because equalsIgnoreCase ignores
                // case.
                if (!FREE_URL.equalsIgnoreCase(purchaseUrl)) {
                    Intent intent = new Intent(fragment.getActivity(), HtcPurchaseActivity.class);
                    intent.putExtra("payment_page", purchaseUrl);
                    // The result arrives in the fragment's onActivityResult with REQUEST_CODE; the
                    // payment page's URL is passed in the "payment_page" extra.
                    fragment.startActivityForResult(intent, REQUEST_CODE);
                    Log.d(TAG, "[openCreditCardPage] => " + purchaseUrl);
                } else {
                    if (cb != null) {
                        Log.d(TAG, "[openCreditCardPage] Successfully for free content");
                        cb.onSuccess(null);
                    }
                }
            }
        }
    }

    // ********** Implementation of Get offer price
    // **********************************************************************************

    protected void getPricesAsync(AbsPaymentParams params, RequestOptions options, IPaymentAsyncCallback cb) {
        // Uses the same offer API and query as the purchase flow, but returns the whole parsed
        // PaymentOfferResponse with the caller's request options. offerId is final so the error
        // listener can log it.
        final String offerId = params.getParam("offerId");
        String countryCode = params.getParam("countryCode");
        String catalog = params.getParam("catalog");
        String priceUrl = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_offer_api));
        priceUrl += "?offerId=" + offerId + "&countryCode=" + countryCode + "&catalog=" + catalog;
        VpcRequest request = new VpcRequest(priceUrl, (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (cb != null) {
                            cb.onSuccess(PaymentOfferResponse.create(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Can not get prices for [" + offerId + "]", error);
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );

        sendRequest(request.fire(), options);
    }

    // ********** Implementation of Set pin code
    // **********************************************************************************

    protected void setPinCode(final String jwt, final String pinCode, final IPaymentHasPinCodeSetCallback cb) {
        // POSTs {"pinCode": pin} to "/set". Any successful response reports true, whatever its
        // body says.
        String setCodeApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_pin_api));
        setCodeApi += "/set";

        Map<String, String> body = new HashMap<>();
        body.put("pinCode", pinCode);
        JSONObject jsonBody = new JSONObject(body);
        VpcRequest request = new VpcRequest(Request.Method.POST, setCodeApi, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.optString("message"));
                        if (cb != null) {
                            cb.onSuccess(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // Only a 400 response is parsed for its code and message, and those are
                        // logged only. Every failure still reaches the callback as a
                        // FailureResponse that wraps the raw error.
                        if (networkResponse != null && networkResponse.statusCode == 400) {
                            try {
                                JSONObject errJson = new JSONObject(new String(networkResponse.data));
                                int code = errJson.optInt("code");
                                String desc = errJson.optString("message");
                                Log.d(TAG, "Set pin code failed [" + code + "]: " + desc);
                            } catch (JSONException e) {
                                Log.d(TAG, "Set pin code failed and can not resolve response");
                            }
                        } else {
                            Log.d(TAG, "Set pin code error = " + error);
                        }

                        if (cb != null) {
                            FailureResponse failureResponse = new FailureResponse(error);
                            cb.onFailure(failureResponse);
                        }
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    // ********** Implementation of Get history
    // **********************************************************************************

    protected void getTransactionByUserAsync(final String jwt, final ITransactionAsyncCallback cb) {
        // Fetches the user's transactions from the transaction API as a JSON array and wraps them
        // in PaymentTransactionResp. On failure the callback receives the error together with a
        // PaymentTransactionResp built from null, and the status and body text are used only for
        // the log.
        String transactionApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT), sContext.getString(R.string.payment_transaction_api));
        VpcRequest request = new VpcRequest(transactionApi, (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "Get transaction successfully");
                        if (cb != null) {
                            cb.onSuccess(new PaymentTransactionResp(response));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final String errDesc;
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse == null) {
                            errDesc = "No description";
                        } else {
                            int code = networkResponse.statusCode;
                            String body = new String(networkResponse.data);
                            errDesc = "status=" + code + ",desc=" + body;
                        }
                        Log.d(TAG, "Get transaction failed, cb=" + cb + ", desc=" + errDesc);
                        if (cb != null) {
                            cb.onFailure(error, new PaymentTransactionResp(null));
                        }
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });

        sendRequest(request.fire(), RequestManager.createOptions(TAG, null));
    }

    // ********** Implementation of Get Wallet balance
    // **********************************************************************************

    protected void getUserWalletBalance(final String jwt, RequestOptions options, final IWalletBalanceCallback cb) {
        // Reads the wallet balance with the caller's options, and wraps the JSON response in
        // WalletBalance.
        String walletApi = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.WALLET) + sContext.getString(R.string.wallet_balance);
        VpcRequest request = new VpcRequest(walletApi, (JSONObject)null,
                new Response.Listener<JSONObject>() {
                   @Override
                   public void onResponse(JSONObject response) {
                       if (cb != null) {
                           cb.onSuccess(new WalletBalance(response));
                       } else {
                           Log.d(TAG, "[getUserWalletBalance] Success but no callback");
                       }
                   }
                },
                new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       if (cb != null) {
                           cb.onFailure(error);
                       } else {
                           Log.d(TAG, "[getUserWalletBalance] No callback");
                       }
                   }
               }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    /**
     * Reads the wallet history and drops entries without an account id. For example, an array of
     * three items, one of which has an empty accountId, yields two. A null response still reports
     * success, with an empty list.
     */
    protected void getUserWalletHistory(final String jwt, RequestOptions options, final IWalletHistoryCallback cb) {
        String walletApi = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.WALLET) + sContext.getString(R.string.wallet_history);
        VpcRequest request = new VpcRequest(walletApi, (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<WalletHistory> result = new ArrayList<>();
                        if (response != null) {
                            for (int i = 0; i < response.length(); i++) {
                                WalletHistory item = new WalletHistory(response.optJSONObject(i));
                                String item_id = item.getAccountId();
                                if (!TextUtils.isEmpty(item_id)) {
                                    result.add(item);
                                }
                            }
                            if (cb != null) {
                                cb.onSuccess(result);
                            } else {
                                Log.d(TAG, "[getUserWalletHistory] Success but no callbacks");
                            }
                        } else {
                            if (cb != null) {
                                cb.onSuccess(result);
                            } else {
                                Log.d(TAG, "[getUserWalletHistory] Success but null response and no callbacks");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                        } else {
                            Log.d(TAG, "[getUserWalletHistory] Failed and on callbacks");
                        }
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    // ********** Implementation of Wallet deposit
    // **********************************************************************************

    protected void getWalletDepositPlans(final String jwt, RequestOptions options, final IWalletDepositPlanCallback cb) {
        // Each array element becomes a WalletDepositPlan, with no filtering. Errors go to
        // VpcResponseUtil.handleResponseError together with the callback.
        String walletApi = String.format("%1$s%2$s", VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.WALLET), sContext.getString(R.string.wallet_deposit_plan));

        VpcRequest request = new VpcRequest(walletApi, (JSONArray)null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (cb != null) {
                            List<WalletDepositPlan> list = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++) {
                                list.add(new WalletDepositPlan(response.optJSONObject(i)));
                            }
                            cb.onSuccess(list);
                        } else {
                            Log.d(TAG, "[getWalletDepositPlans] Success but no callback");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VpcResponseUtil.handleResponseError(TAG, "getWalletDepositPlans", error, cb);
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    /**
     * Fetches the deposit limit policy with the caller's options and the token in AuthKey. Errors
     * go to VpcResponseUtil.handleResponseError, just as for the deposit plans.
     */
    protected void getWalletDepositLimitation(final String jwt, RequestOptions options, final IWalletLimitationPolicyCallback cb) {
        String policyApi = String.format("%1$s%2$s",
                VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.WALLET),
                sContext.getString(R.string.wallet_deposit_limit_policy));

        VpcRequest request = new VpcRequest(policyApi, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The policy is stored in VpcConfigs before the callback runs, so the
                        // shared copy is updated even when cb is null. The callback then receives
                        // the value read back from there.
                        VpcConfigs.setWalletPolicy(new WalletPolicy(response));
                        if (cb != null) {
                            cb.onSuccess(VpcConfigs.getWalletPolicy());
                        } else {
                            Log.d(TAG, "[getWalletDepositLimitation] Success but no callback");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VpcResponseUtil.handleResponseError(TAG, "getWalletDepositLimitation", error, cb);
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    // ********** Implementation of One click
    // **********************************************************************************

    protected void isSupportOneClick(final String jwt, RequestOptions options, final IOneClickAsyncCallBack cb) {
        // Asks the payment service whether one click is supported. The answer is false when the
        // response is null or has no "isSupport" field.
        String oneClickApi = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PAYMENT)
                + sContext.getString(R.string.payment_one_click_api);
        VpcRequest request = new VpcRequest(oneClickApi, (JSONObject)null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean isSupportOneClick = (response != null && response.optBoolean("isSupport"));
                        Log.d(TAG, "[isSupportOneClick] isSupport=" + isSupportOneClick);
                        if (cb != null) {
                            cb.onSuccess(isSupportOneClick);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "[isSupportOneClick] Check one click failed: ", error);
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    // ********* Implementation of Pre-paid card redeem
    // **********************************************************************************

    protected void prePaidCardRedeem(final String jwt, final String sn, RequestOptions options, final IPrePaidCardRedeemAsyncCallBack cb) {
        // POSTs {"serial": sn} to the prepaid service. A success passes country_code, currency and
        // amount to the callback as strings, each of which is "" when absent.
        String redeemApi = VpcConfigs.getViveportServerUrl(sContext, VpcConfigs.ViveService.PREPAID)
                + sContext.getString(R.string.prepaid_redeem);
        Map<String, String> body = new HashMap<>();
        body.put("serial", sn);
        JSONObject jsonBody = new JSONObject(body);
        VpcRequest request = new VpcRequest(Request.Method.POST, redeemApi, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v(TAG, "[prePaidCardRedeem] Redeem successfully");
                        if (cb != null) {
                            String country = response.optString("country_code");
                            String currency = response.optString("currency");
                            String amount = response.optString("amount");
                            cb.onSuccess(country, currency, amount);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The message starts as Volley's localized text. When the body parses, it
                        // becomes, for example, "[400][E1]: used" for status 400, code "E1" and
                        // message "used". The message is only logged, and the callback always
                        // receives the raw error.
                        String errMsg = error.getLocalizedMessage();
                        if (error.networkResponse != null) {
                            try {
                                int code = error.networkResponse.statusCode;
                                JSONObject json = new JSONObject(new String(error.networkResponse.data));
                                String error_code = json.optString("code");
                                String error_desc = json.optString("message");
                                errMsg = "[" + code + "][" + error_code + "]: " + error_desc;
                            } catch (JSONException e) {
                                // Nothing to do, errMsg will be default value
                            }
                        } else {
                            errMsg = "Maybe no network connection on client device";
                        }
                        Log.d(TAG, "[prePaidCardRedeem] Redeem failed: " + errMsg);
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }
                }
        );
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headerList) {
                headerList.put("AuthKey", jwt);
            }
        });
        sendRequest(request.fire(), options);
    }

    // ********** Implementation of VpcRequest utilities **********************************************************************************

    private void sendRequest(Request request, RequestOptions options) {
        // Every request in this class is queued through the RequestManager instance obtained from
        // the shared sContext, together with the given options.
        RequestManager.getInstance(sContext).sendRequest(request, options);
    }

    // ********** Implementation of helpers **********************************************************************************

    // Returns the error describing missing parameters, or null when the params are complete
    private Throwable checkParams(AbsPaymentParams params) {
        // Fails when params is null or its selfCheck reports false; the message then lists the
        // missing fields from fieldForLacks.
        Throwable error = null;
        if (params == null || !params.selfCheck()) {
            String errMsg = params == null ? "No params" : "No required fields: " + params.fieldForLacks();
            error = new Throwable(errMsg);
            Log.d(TAG, "[Purchase] check params failed" + error);
        }
        return error;
    }
}
