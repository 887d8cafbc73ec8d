/*
 * Turns a JSON array of offers into Offer objects, each holding its parsed PaymentPrice list.
 * create walks the array once. A missing or non-object element still yields an entry with an empty
 * id and no prices, so the list keeps the array's length and order.
 */
package com.htc.vpc.payment.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The offers the payment service answers, each with its prices ("prices").
 */
public class PaymentOfferResponse {

    public static class Offer {
        private final String mId;
        private final List<PaymentPrice> mPrices = new ArrayList<>();

        Offer(JSONObject json) {
            // A null element gives an empty id, and optString also gives "" when "id" is absent.
            mId = json == null ? "" : json.optString("id");
            JSONArray prices = json == null ? null : json.optJSONArray("prices");
            for (int i = 0; prices != null && i < prices.length(); i++) {
                mPrices.add(new PaymentPrice(prices.optJSONObject(i)));
            }
        }

        public String getId() {
            return mId;
        }

        public List<PaymentPrice> getPrices() {
            return mPrices;
        }
    }

    private final List<Offer> mOffers = new ArrayList<>();

    /**
     * A null array yields a response with no offers.
     */
    public static PaymentOfferResponse create(JSONArray offers) {
        PaymentOfferResponse response = new PaymentOfferResponse();
        for (int i = 0; offers != null && i < offers.length(); i++) {
            response.mOffers.add(new Offer(offers.optJSONObject(i)));
        }
        return response;
    }

    public List<Offer> getOffers() {
        return mOffers;
    }
}
