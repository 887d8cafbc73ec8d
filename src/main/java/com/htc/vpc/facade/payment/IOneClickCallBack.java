/*
 * Lets the app take the one-click support result with the base's callback.
 */
package com.htc.vpc.facade.payment;

import com.htc.vpc.payment.models.IOneClickAsyncCallBack;

public interface IOneClickCallBack extends IOneClickAsyncCallBack {
}
