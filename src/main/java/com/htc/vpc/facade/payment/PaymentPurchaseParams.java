/*
 * Builds the field map of a purchase request. The constructor fills in the country, catalog,
 * language, device and client type. The setters add the product, offer, product meta id, payment
 * method and title under the keys that the base's selfCheck reads.
 */
package com.htc.vpc.facade.payment;

import android.content.Context;

import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.payment.AbsPaymentParams;

import java.util.Locale;

/**
 * A purchase's fields, with the country, catalog, language, device and client type filled in.
 */
public class PaymentPurchaseParams extends AbsPaymentParams {

    public PaymentPurchaseParams(Context context) {
        // The code is stored under both "countryCode", which is one of the base's required keys,
        // and "country". If the code is empty, fieldForLacks reports countryCode as missing.
        String country = VpcConfigs.getCountryCode(context);
        addParam("countryCode", country);
        addParam("country", country);
        addParam("catalog", "STORE");
        // This is a BCP 47 tag of the default locale at construction time, e.g. "en-US". A later
        // change of locale is not picked up.
        addParam("language", Locale.getDefault().toLanguageTag());
        addParam("device", "mobile");
        addParam("x-htc-request-client-type", "mobile");
    }

    public void setOfferID(String offerId) {
        addParam("offerId", offerId);
    }

    public void setProductID(String productId) {
        addParam("productId", productId);
    }

    public void setProdMetaId(String prodMetaId) {
        // Either this or the offer id meets the base's offerId|prod_meta_id requirement.
        addParam("prod_meta_id", prodMetaId);
    }

    public String getProdMetaId() {
        return getParam("prod_meta_id");
    }

    public void setPaymentMethod(int method) {
        // The method is stored as a decimal string, e.g. 1 becomes "1", so that the base's
        // getPaymentMethod can parse it back.
        addParam("paymentMethod", String.valueOf(method));
    }

    public void setTitle(String title) {
        addParam("title", title);
    }
}
