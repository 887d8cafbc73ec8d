/*
 * Returns a facade's getInstance result for a numeric index. Callers pick a facade by number and
 * cast it to its concrete type, as PaymentFacade does with index 0 for the account facade.
 */
package com.htc.vpc.facade;

import android.content.Context;

import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.market.MarketFacade;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.promotion.PromotionFacade;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.facade.subscription.SubscriptionFacade;

/**
 * Hands out the facades by index: 0 Account, 1 Cms, 2 Payment, 3 Dgm, 4 Promotion, 5 Social,
 * 6 Subscription, 7 Market.
 */
public class FacadeManager {

    public static IFacade get(Context context, int index) {
        switch (index) {
            case 0: return AccountFacade.getInstance(context);
            case 1: return CmsFacade.getInstance(context);
            case 2: return PaymentFacade.getInstance(context);
            case 3: return DgmFacade.getInstance(context);
            case 4: return PromotionFacade.getInstance(context);
            case 5: return SocialFacade.getInstance(context);
            case 6: return SubscriptionFacade.getInstance(context);
            case 7: return MarketFacade.getInstance(context);
            // An index outside 0 to 7 throws instead of returning null, so a caller's cast never
            // receives null.
            default: throw new IllegalArgumentException("No facade at index " + index);
        }
    }
}
