package com.htc.vpc.cms.models;

/**
 * An item of the order history: a content, a plan or a subscription plan. getId() is the id the
 * transactions name it by.
 */
public interface IOrderData {

    enum OrderDataType {
        CmsContent, CmsPlan, Subscription
    }

    OrderDataType getDataType();

    String getTopTitle();

    String getId();
}
