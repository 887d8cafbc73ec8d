/*
 * Runs the payment base's requests without the caller supplying a token. Each public method that
 * needs one first asks the account facade, index 0 of FacadeManager, for the signed-in account's
 * token through WithToken, then calls the base with it. A missing token becomes a failure in the
 * form that method's callback expects. Price lookups need no token. A prepaid redeem first asks
 * for the card's serial in a dialog and only then fetches the token. One instance is shared and
 * holds the application context.
 */
package com.htc.vpc.facade.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.payment.AbsPaymentFacade;
import com.htc.vpc.payment.ICheckPinCodeSetCallback;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.ITransactionAsyncCallback;
import com.htc.vpc.payment.IPaymentAsyncCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.PaymentPrice;
import com.htc.vpc.payment.models.PaymentTransactionResp;

/**
 * The app's payment facade: the base's requests, each preceded by getting the account's token.
 */
public class PaymentFacade extends AbsPaymentFacade implements IFacade {

    private static PaymentFacade sInstance;

    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create a single instance. The base is built with
     * the application context rather than an activity.
     */
    public static synchronized PaymentFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PaymentFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private PaymentFacade(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public PaymentPurchaseParams createParams() {
        // Every params object is built with the facade's application context.
        return new PaymentPurchaseParams(mContext);
    }

    /** Runs the work with the account's token; a missing token fails through onFailure. */
    private abstract class WithToken {
        abstract void call(String token);

        abstract void fail(Throwable error);

        /**
         * A null token is treated as a failure, so call only ever receives a non-null token. When
         * nobody is signed in, the account facade reports an IllegalStateException "Not signed
         * in", which reaches fail.
         */
        void start() {
            ((AccountFacade) FacadeManager.get(mContext, 0)).getAccountToken(mContext, new AbsGetTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    if (token == null) {
                        fail(new IllegalStateException("No token"));
                    } else {
                        call(token);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    fail(error);
                }
            });
        }
    }

    public void doPurchase(Fragment fragment, PaymentPurchaseParams params, IPaymentCallback callback,
                           IOnAskPINCodeCallback pinCallback) {
        // The short form buys in full, passing partial as false.
        doPurchase(fragment, params, false, callback, pinCallback);
    }

    public void doPurchase(final Fragment fragment, final PaymentPurchaseParams params, final boolean partial,
                           final IPaymentCallback callback, final IOnAskPINCodeCallback pinCallback) {
        new WithToken() {
            @Override
            void call(String token) {
                // The token is added to the params as user_token before the base's purchase steps
                // run with those params. A token failure skips the steps and goes straight to
                // callback.onFailure.
                params.addParam("user_token", token);
                doPurchaseSteps(fragment, params, partial, callback, pinCallback);
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(error);
            }
        }.start();
    }

    /**
     * A token failure is wrapped in a FailureResponse, the same type the base's check reports its
     * own failures with.
     */
    public void checkHasPinCodeSet(Context context, final ICheckPinCodeSetCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                checkHasPinCodeSetAsync(token, new IPaymentHasPinCodeSetCallback() {
                    @Override
                    public void onSuccess(boolean isSet) {
                        callback.onSuccess(isSet);
                    }

                    @Override
                    public void onFailure(FailureResponse failure) {
                        callback.onFailure(failure);
                    }
                });
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(new FailureResponse(error));
            }
        }.start();
    }

    /** A first PIN comes with no SSO token; it is set with the signed-in account's token. */
    public void setPinCode(String token, Context context, final String pinCode, final IPaymentHasPinCodeSetCallback callback) {
        // A null or empty token falls through to fetching the account token. Any other token is
        // used as given, without asking the account facade.
        if (!TextUtils.isEmpty(token)) {
            setPinCode(token, pinCode, callback);
            return;
        }
        new WithToken() {
            @Override
            void call(String accountToken) {
                setPinCode(accountToken, pinCode, callback);
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(new FailureResponse(error));
            }
        }.start();
    }

    public void isSupportOneClick(final IOneClickCallBack callback) {
        new WithToken() {
            @Override
            void call(String token) {
                isSupportOneClick(token, null, callback);
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(error);
            }
        }.start();
    }

    /**
     * Each call also starts a deposit-limitation request with no callback, before the balance
     * request on the same token and options.
     */
    public void getUserWalletBalance(final RequestOptions options, final IUserWalletBalanceCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                // A partial payment converts the balance with the wallet's policy, so it is read too.
                getWalletDepositLimitation(token, options, null);
                getUserWalletBalance(token, options, callback);
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(error);
            }
        }.start();
    }

    public void getUserWalletHistory(final RequestOptions options, final IUserWalletHistoryCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                getUserWalletHistory(token, options, callback);
            }

            @Override
            void fail(Throwable error) {
                callback.onFailure(error);
            }
        }.start();
    }

    /**
     * Each facade method delivers its token failure in that callback's own shape, so the arguments
     * of fail differ from method to method.
     */
    public void getWalletDepositPlan(final RequestOptions options, final IGetWalletDepositPlanCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                getWalletDepositPlans(token, options, callback);
            }

            @Override
            void fail(Throwable error) {
                // A token failure reports status 0 and a null code, the same values
                // VpcResponseUtil gives when there is no reply.
                callback.onFailure(error, 0, null);
            }
        }.start();
    }

    public void getWalletDepositPolicy(final RequestOptions options, final IWalletDepositPolicyCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                getWalletDepositLimitation(token, options, callback);
            }

            @Override
            void fail(Throwable error) {
                // Like the deposit plan, a token failure reports status 0 and a null code.
                callback.onFailure(error, 0, null);
            }
        }.start();
    }

    /**
     * Asks the user for the card's serial number, then redeems it.
     */
    public void doPrepaidRedeem(final Activity activity, final IPrePaidCardRedeemCallBack callback) {
        // The dialog holds only this field, which is read when OK is tapped.
        final EditText serial = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.redeem)
                .setView(serial)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The serial is trimmed of surrounding spaces. An empty entry is still
                        // sent to the redeem request.
                        final String sn = serial.getText().toString().trim();
                        // The token is fetched only after OK; Cancel closes the dialog and calls
                        // neither the token lookup nor the callback.
                        new WithToken() {
                            @Override
                            void call(String token) {
                                prePaidCardRedeem(token, sn, null, new IPrePaidCardRedeemCallBack() {
                                    @Override
                                    public void onSuccess(String country, String currency, String amount) {
                                        callback.onSuccess(country, currency, amount);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        // The screens only log a refusal, so the user is told here.
                                        if (!activity.isFinishing()) {
                                            // The refusal dialog is skipped when the activity is
                                            // finishing, since it would have no live window to
                                            // show in.
                                            new AlertDialog.Builder(activity).setTitle(R.string.redeem)
                                                    .setMessage(R.string.msg_prepaid_refused)
                                                    .setPositiveButton(R.string.ok, null).show();
                                        }
                                        // The callback is told of the refusal after the dialog is
                                        // shown, so the caller still gets the error.
                                        callback.onFailure(error);
                                    }
                                });
                            }

                            @Override
                            void fail(Throwable error) {
                                // A token failure shows no dialog and only reaches the callback.
                                callback.onFailure(error);
                            }
                        }.start();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The first price of the content's first offer.
     */
    public void getPrices(CmsContent content, RequestOptions options, final IPaymentPricesCallback callback) {
        PaymentPurchaseParams params = createParams();
        // Only the first offer id is used; content with offers [o1, o2] asks for o1's prices.
        // Content with no offers leaves the offer id null.
        params.setOfferID(content.getOfferID().isEmpty() ? null : content.getOfferID().get(0));
        getPricesAsync(params, options, new IPaymentAsyncCallback() {
            @Override
            public void onSuccess(PaymentOfferResponse response) {
                PaymentPrice price = null;
                // A null response, an empty offer list or a first offer without prices all give a
                // null price.
                if (response != null && !response.getOffers().isEmpty()
                        && !response.getOffers().get(0).getPrices().isEmpty()) {
                    // From offers [{prices: [p1, p2]}, …] the result is p1.
                    price = response.getOffers().get(0).getPrices().get(0);
                }
                callback.onSuccess(price);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public void getTransactionByUser(Context context, final ITransactionAsyncCallback callback) {
        new WithToken() {
            @Override
            void call(String token) {
                getTransactionByUserAsync(token, callback);
            }

            @Override
            void fail(Throwable error) {
                // A token failure sends the error together with a transaction response built from
                // null.
                callback.onFailure(error, new PaymentTransactionResp(null));
            }
        }.start();
    }
}
