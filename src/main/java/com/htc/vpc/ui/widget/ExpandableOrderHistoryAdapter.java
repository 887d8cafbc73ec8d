/*
 * Shows an order history as expandable rows: each parent row shows one order with a date and price
 * looked up by item id, and each child row shows one of that order's detail items. The order list,
 * the date map and the price map are filled at construction and can be extended later through
 * addContent, addDate and addPrice. addContent changes the list passed to the constructor in place
 * and re-sorts it using the date map, so dates added before the call affect the order. The bind
 * methods read rows back from that list by position and format dates with one shared formatter.
 */
package com.htc.vpc.ui.widget;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.cms.models.IOrderData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.model.Order;
import com.htc.vpc.ui.model.OrderDetail;
import com.htc.vpc.ui.viewHolder.OrderDetailViewHolder;
import com.htc.vpc.ui.viewHolder.OrderViewHolder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Expandable list of {@link Order}s, each of which expands into its
 * {@link OrderDetail}s. Dates and prices are looked up by item id.
 */
public class ExpandableOrderHistoryAdapter extends ExpandableRecyclerAdapter<Order, OrderDetail, OrderViewHolder, OrderDetailViewHolder> {
    /**
     * The same list object given to the constructor and to the base adapter; addContent appends to
     * it and sorts it.
     */
    private List<Order> mOrderList;
    /**
     * Keyed by item id: content rows look up getID(), plan and subscription rows getPlanId(), and
     * the sort uses getData().getId().
     */
    private HashMap<String,Date> mDates;
    private HashMap<String,String> mPrices;

    private SimpleDateFormat mDateFormatter;


    /**
     * @param itemList List of {@link Order} objects to
     *                 be used in the RecyclerView.
     * @param dates    Order dates by item id, may be null.
     * @param prices   Order prices by item id, may be null.
     */
    public ExpandableOrderHistoryAdapter(@NonNull List<Order> itemList, HashMap<String,Date> dates, HashMap<String,String> prices) {
        super(itemList);
        mOrderList = itemList;

        // A null map becomes an empty one, so later lookups simply miss and the row shows an empty
        // date or price instead of failing.
        mDates = dates == null ? new HashMap<String, Date>() : dates;
        mPrices = prices == null ? new HashMap<String, String>() : prices;
        // Built once from the configured pattern and the default locale, then reused for every
        // parent bind.
        mDateFormatter = new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.getDefault());
    }

    /**
     * Wraps each item in a new Order and then sorts the whole list, old entries included; null or
     * empty input returns without adding or re-sorting. Nothing here notifies the adapter of the
     * change.
     */
    public void addContent(List<IOrderData> contents) {
        if(contents != null &&
                contents.size() != 0) {

            for(IOrderData data : contents) {
                mOrderList.add(new Order(data));
            }

            // Newest first, then by title
            Collections.sort(mOrderList, new Comparator<Order>() {
                @Override
                public int compare(Order lhs, Order rhs) {
                    int order = 0;

                    Date rd = mDates.get(rhs.getData().getId());
                    Date ld = mDates.get(lhs.getData().getId());

                    // Dated orders sort ahead of undated ones; the title decides between orders with
                    // equal dates or no dates. rd.compareTo(ld) puts later dates first: if lhs is dated March and
                    // rhs May, the result is positive, so rhs sorts ahead.
                    if((rd != null) &&
                            (ld != null)) {
                        order = rd.compareTo(ld);
                    }
                    else if((rd != null) ||
                            (ld != null)) {
                        // Example: rhs has a date and lhs has none, so the result is 1 and rhs
                        // sorts ahead.
                        order = (rd != null) ? 1 : -1;
                    }

                    if(order == 0) {

                        // String.compareTo is case-sensitive, so uppercase titles sort before
                        // lowercase ones when dates tie.
                        order = lhs.getData().getTopTitle().compareTo(rhs.getData().getTopTitle());
                    }

                    return order;
                }
            });
        }
    }

    public void addDate(String key, Date date) {
        if(mDates != null) {
            mDates.put(key, date);
        }
    }

    public void addPrice(String key, String price) {
        if(mPrices != null) {
            mPrices.put(key, price);
        }
    }

    @Override
    @NonNull
    public OrderViewHolder onCreateParentViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The empty_view layout is used only when mOrderList is null; otherwise parent rows use
        // card_view_long.
        View orderView = LayoutInflater.from(viewGroup.getContext()).
                inflate(mOrderList == null ? R.layout.empty_view : R.layout.card_view_long, viewGroup, false);

        return new OrderViewHolder(orderView);
    }

    @Override
    @NonNull
    public OrderDetailViewHolder onCreateChildViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View orderView = LayoutInflater.from(viewGroup.getContext()).
                inflate(mOrderList == null ? R.layout.empty_view : R.layout.card_view_long_detail, viewGroup, false);

        return new OrderDetailViewHolder(orderView);
    }

    @Override
    public void onBindParentViewHolder(@NonNull OrderViewHolder parentViewHolder, int position, @NonNull Order order) {
        if(mOrderList != null) {

            // The row data is read from mOrderList at this position, not from the order argument.
            IOrderData data = mOrderList.get(position).getData();

            // Each data type is cast to its own class and keyed by its own id; a missing date or
            // price becomes "" before setContent. Example: a content item with a price but no date
            // shows the price and a blank date.
            if(data.getDataType() == IOrderData.OrderDataType.CmsContent) {
                final CmsContent content = (CmsContent) data;
                Date dt = mDates.get(content.getID());
                String date = "";
                if(dt != null) {
                    date = mDateFormatter.format(dt);
                }

                String price = mPrices.get(content.getID());
                if(price == null) {
                    price = "";
                }

                parentViewHolder.setContent(content, date, price);
            }
            else if(data.getDataType() == IOrderData.OrderDataType.CmsPlan) {
                CmsPlan plan = (CmsPlan) data;

                String price = mPrices.get(plan.getPlanId());
                if(price == null) {
                    price = "";
                }

                Date dt = mDates.get(plan.getPlanId());
                String date = "";
                if(dt != null) {
                    date = mDateFormatter.format(dt);
                }

                parentViewHolder.setContent(plan, date, price);
            }
            else if(data.getDataType() == IOrderData.OrderDataType.Subscription) {
                SubscriptionPlan plan = (SubscriptionPlan) data;

                String price = mPrices.get(plan.getPlanId());
                if(price == null) {
                    price = "";
                }

                Date dt = mDates.get(plan.getPlanId());
                String date = "";
                if(dt != null) {
                    date = mDateFormatter.format(dt);
                }

                parentViewHolder.setContent(plan, date, price);
            }
        }
    }

    @Override
    public void onBindChildViewHolder(@NonNull OrderDetailViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull OrderDetail orderDetail) {
        if(mOrderList != null) {

            // The child item is found through the parent's child list at parentPosition, then
            // childPosition.
            IOrderData data = mOrderList.get(parentPosition).getChildList().get(childPosition).getData();

            if(data.getDataType() == IOrderData.OrderDataType.CmsContent) {
                CmsContent content = (CmsContent) data;

                String price = mPrices.get(content.getID());

                // Content children get only the content object, without date or price.
                childViewHolder.setContent(content);
            }
            else if(data.getDataType() == IOrderData.OrderDataType.CmsPlan) {
                CmsPlan plan = (CmsPlan) data;

                childViewHolder.setContent(plan);
            }
            else if(data.getDataType() == IOrderData.OrderDataType.Subscription) {
            }
        }
    }
}
