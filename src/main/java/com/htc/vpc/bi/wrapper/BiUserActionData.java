package com.htc.vpc.bi.wrapper;

import com.htc.vpc.bi.BiDataBuilders;
import com.htc.vpc.bi.IBiPage;

/**
 * A user action on a page: ev the action, a1 the control's type, a2 its target, a3 the page, a4
 * the id of what it acts on, a5 its kind, a6 a number. A page view is ev "view" with the page's
 * id.
 */
public class BiUserActionData extends BiDataBuilders {

    public BiUserActionData(IBiPage page) {
        this("view", "page", page == null ? null : page.getPageName(), page,
                page == null ? null : page.getID(), null, null);
    }

    public BiUserActionData(String ev, String type, String target, IBiPage page, String id, Double value) {
        this(ev, type, target, page, id, null, value);
    }

    public BiUserActionData(String ev, String type, String target, IBiPage page, String id, String kind, Double value) {
        setCategory("user_action");
        setEV(ev);
        setA1(type);
        setA2(target);
        setA3(page == null ? null : page.getPageName());
        setA4(id);
        setA5(kind);
        setA6(value);
    }
}
