package com.htc.vpc.facade.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.htc.vpc.MainActivity;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.jobs.HomeTest;
import com.htc.vpc.payment.IOnAskPINCodeCallback;
import com.htc.vpc.payment.ITransactionAsyncCallback;
import com.htc.vpc.payment.models.PaymentOfferResponse;
import com.htc.vpc.payment.models.PaymentTransactionResp;
import com.htc.vpc.testing.StoreStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer's rules, against the server stand-in: purchase branches, transactions and CMS ordering. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFacadeTest {

    /** What a purchase ended in: "success", or the failure's message. */
    private final AtomicReference<String> mEnd = new AtomicReference<>();
    private final AtomicInteger mPinAsked = new AtomicInteger();

    private MainActivity signedInHome() {
        StoreStub.use("player@store.example");
        String key = StoreStub.token("player@store.example");
        StoreStub.call("POST", "/api/payment/v1/pin/set", "{\"pinCode\": \"1234\"}", key);
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        return main;
    }

    private void purchase(MainActivity main, String product, int method) {
        Fragment fragment = main.getSupportFragmentManager().getFragments().get(0);
        PaymentPurchaseParams params = PaymentFacade.getInstance(main).createParams();
        params.setOfferID("OFFER-" + product);
        params.setProductID(product);
        params.setPaymentMethod(method);
        PaymentFacade.getInstance(main).doPurchase(fragment, params, new IPaymentCallback() {
            @Override
            public void onSuccess(PaymentOfferResponse response) {
                mEnd.set("success");
            }

            @Override
            public void onFailure(Throwable error) {
                mEnd.set(String.valueOf(error));
            }
        }, new IOnAskPINCodeCallback() {
            @Override
            public void onAskPINCode(int retry, boolean locked, IOnAskPINCodeCallback callback) {
                mPinAsked.incrementAndGet();
                callback.onPINCodeHasEntered("1234");
            }

            @Override
            public void onPINCodeHasEntered(String pin) {
            }

            @Override
            public void onPINCodeCanceled() {
            }
        });
        StoreStub.await(() -> mEnd.get() != null);
    }

    @Test
    public void aFreePriceSkipsThePinAndTheFreeMarkerEndsItInATransaction() {
        MainActivity main = signedInHome();
        purchase(main, "VR2", 0);
        assertEquals("success", mEnd.get());
        assertEquals(0, mPinAsked.get());

        AtomicReference<PaymentTransactionResp> transactions = new AtomicReference<>();
        PaymentFacade.getInstance(main).getTransactionByUser(main, new ITransactionAsyncCallback() {
            @Override
            public void onSuccess(PaymentTransactionResp response) {
                transactions.set(response);
            }

            @Override
            public void onFailure(Throwable error, PaymentTransactionResp response) {
            }
        });
        StoreStub.await(() -> transactions.get() != null);
        assertEquals("VR2", transactions.get().getTransactionList().get(0).getItems().get(0).getInGameId());
        assertEquals(0, transactions.get().getTransactionList().get(0).getItems().get(0).getAmountTotal().signum());
    }

    @Test
    public void aPaidPriceAsksThePinAndAnEmptyWalletFails() {
        MainActivity main = signedInHome();
        purchase(main, "VR1", 1);
        assertEquals(1, mPinAsked.get());
        assertTrue(mEnd.get(), mEnd.get().contains("VolleyError") || mEnd.get().contains("Error"));
        assertTrue(StoreStub.call("GET", "/__stub/requests", null).contains("/api/wallet/v1/purchase"));
    }

    @Test
    public void productsComeInTheOrderTheAppIdsWereAskedIn() {
        MainActivity main = signedInHome();
        String[] ids = {"app-puzzle-cube", "app-space-voyage", "app-ocean-dive"};
        AtomicReference<CmsResponse> answer = new AtomicReference<>();
        CmsFacade.getInstance(main).getProductsByAppIds(null, ids, RequestManager.createOptions("test", null), new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        StoreStub.await(() -> answer.get() != null);
        answer.get().sortByAppIds(ids);
        List<String> order = new ArrayList<>();
        for (CmsContent content : answer.get().getContents()) {
            order.add(content.getAppIDs().get(0));
        }
        assertEquals(java.util.Arrays.asList(ids), order);
        assertNull(answer.get().getPlan());
    }
}
