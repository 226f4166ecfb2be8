/*
 * Loads paged car orders on a background QueryCarOrderListTask and turns the three lists in each
 * response (temp, debt and record orders) into CarOrderItem objects. Every page's orders are
 * appended to one cached list. The integer state tracks progress, and each change is posted to the
 * registered Handlers as a message. The volatile task field names the only thread whose result is
 * accepted. Clearing or replacing it through reset or a new load makes any older task's onResult
 * return without touching state or the cache. The orders list and the listeners list are each
 * guarded by synchronizing on the list itself.
 */
package com.taltafen.mini.business.loader;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.CarInfo;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.CarOrderItem.OrderTimestamps;
import com.taltafen.mini.business.a.b.CouponPayParams;
import com.taltafen.mini.business.a.b.MemberInfo;
import com.taltafen.mini.business.a.b.MemberInfo.MemberCategory;
import com.taltafen.mini.business.a.b.MemberInfo.MemberTimestamps;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.business.a.b.PayItem;
import com.taltafen.mini.business.a.b.ProjectInfo;
import com.taltafen.mini.business.request.QueryCarOrderListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCarOrderList;
import com.taltafen.mini.response.ResponseQueryCarOrderList.DebtOrderListBean;
import com.taltafen.mini.response.ResponseQueryCarOrderList.RecordOrderListBean;
import com.taltafen.mini.response.ResponseQueryCarOrderList.TempOrderListBean;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CarOrderLoader {

    /**
     * Pairs a Handler with its message code. notifyListeners sends it messages whose what is this
     * value, whose arg1 is the event code (1 loading, 2 reset, 4 result) and whose arg2 is the
     * state or 0.
     */
    public class OrderListener {
        Handler handler;
        int what;
    }

    private final Activity		    activity;
    private String					keyword = "";
    /**
     * 1 means nothing loaded yet, and load sets 2. onResult then sets 4 when more pages remain and
     * 5 on the last page, or 8, 10, 7 or 11 for statuses -1, 101, 103 and 232. Any other status
     * leaves the state at 2.
     */
    private int						state = 1;
    private ArrayList<CarOrderItem> orders = new ArrayList<CarOrderItem>();
    /**
     * Written on the caller's thread by load and reset and read on the task's thread in onResult.
     * volatile makes a reset or replacement visible there, so a superseded task sees the change
     * and discards its result.
     */
    private volatile QueryCarOrderListTask	task = null;
    private ArrayList<OrderListener>listeners = new ArrayList<OrderListener>();
    /**
     * Passed to matchesKeywords when filtering. This class only reads it and never fills it.
     */
    private ArrayList<String>		keywords = new ArrayList<String>();
    /**
     * One-based page number sent with each request. reset sets it back to 1, and loadNextPage
     * increments it.
     */
    private int                     page = 1;

    public CarOrderLoader(Activity activity, String keyword) {
        this.activity = activity;
        this.keyword = keyword;
    }

    /**
     * No duplicate check: the same Handler added twice receives each message twice.
     */
    public void addListener(Handler handler, int what) {
        OrderListener listener = new OrderListener();
        listener.handler = handler;
        listener.what = what;

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * The listener lock is held while posting. sendMessage only queues the message, so each
     * listener's code runs later on its Handler's thread.
     */
    private void notifyListeners(int what, int arg1, Object obj) {
        synchronized (listeners) {
            Iterator<OrderListener> iter = listeners.iterator();

            while (iter.hasNext()) {
                OrderListener listener = iter.next();
                listener.handler.sendMessage(listener.handler.obtainMessage(
                    listener.what, what, arg1, obj));
            }
        }
    }

    /**
     * load next order page
     */
    public void loadNextPage() {
        // Only state 4, meaning the last result was a page before the final one, allows advancing.
        // This prevents fetching past the end or fetching while a request is running (state 2).
        if (4 == state) {
            page++;
            load();
        }
    }

    /**
     * reset this loader as initial state
     */
    public void reset() {
        // Clearing under the lock keeps this from racing with a task thread that is appending
        // orders inside onResult.
        synchronized (orders) {
            orders.clear();
        }

        // A request still in flight is let go, and its result is ignored when it arrives.
        task = null;
        page = 1;
        state = 1;
        notifyListeners(2, 0, 0);
    }

    /**
     * get order item 
     * @return order array
     */
    public ArrayList<CarOrderItem> getFilteredOrders() {
        // In state 1 this starts the first load and returns an empty list. Otherwise it copies the
        // orders that match into a new list, so callers can iterate it without the lock; the
        // CarOrderItem objects themselves are shared with the cache.
        ArrayList<CarOrderItem> orders_ = new ArrayList<CarOrderItem>();

        if (1 == state) {
            load();
        } else {
            synchronized (orders) {
                for (int i = 0; i < orders.size(); i++) {
                    CarOrderItem order = orders.get(i);

                    if (order.matchesKeywords(keywords)) {
                        orders_.add(order);
                    }
                }
            }
        }

        return orders_;
    }

    public int getState() {
        return state;
    }

    /**
     * State and event 1 are published before the task exists, so listeners see loading before any
     * result. Assigning task before start() ensures the identity check in onResult compares
     * against this thread.
     */
    private void load() {
        state = 2;
        notifyListeners(1, 0, 0);
        task = new QueryCarOrderListTask(activity,
            new QueryCarOrderListTask.QueryCarOrderListCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result,
                        ResponseQueryCarOrderList response) {
                    // The callback runs on the task's own thread. If reset has cleared task, or a
                    // later load has replaced it, this result belongs to a superseded request and
                    // is dropped.
                    if (Thread.currentThread() != task) {
                        return;
                    }
                    switch (result.statusCode) {
                    case -1:
                        state = 8;
                        break;
                    case 101:
                        state = 10;
                        break;
                    case 103:
                        state = 7;
                        break;
                    case 200:
                        // Example: with page 2 and total_pages 3 the state becomes 4, and
                        // loadNextPage fetches page 3. On page 3, 3 == 3 gives state 5, and paging
                        // stops.
                        if (page == response.getTotal_pages()) {
                            state = 5;
                        } else {
                            state = 4;
                        }

                        // All three lists are appended inside one locked block, so a concurrent
                        // getFilteredOrders sees either none or all of this page's orders.
                        synchronized (orders) {
                            addTempOrders(response);
                            addDebtOrders(response);
                            addRecordOrders(response);
                        }
                        break;
                    case 232:
                        state = 11;
                        break;
                    default: // unhandled status
                        break;
                    }

                    // arg2 carries the new state and obj the Result, so listeners can tell
                    // success, end of data and each error apart.
                    notifyListeners(4, state, result);
                    // Clearing task after notifying marks that no request is running.
                    task = null;
                }
            }, keyword, String.valueOf(page));
        
        task.start();
    }

    /**
     * Builds one CarOrderItem per temp-order bean and appends it to orders; the caller must hold
     * the orders lock. Every nested getter result (car, member, timestamps, item lists) is
     * dereferenced directly, so each must be present in the response.
     */
    private void addTempOrders(ResponseQueryCarOrderList response) {
        List<TempOrderListBean> tempOrderList = response.getTemp_order_list();

        for (TempOrderListBean tempOrderBean : tempOrderList) {
            CarOrderItem order = new CarOrderItem();
                    
            CarInfo car = new CarInfo();
            car.brand = tempOrderBean.getCar().getBrand();
            car.color = tempOrderBean.getCar().getColor();
            car.engineNum = tempOrderBean.getCar().getEngine_num();
            car.id = tempOrderBean.getCar().getId();
            car.insuranceExpireDt = tempOrderBean.getCar().getInsurance_expire_dt();
            car.insuranceExpireTimestamp = tempOrderBean.getCar().getInsurance_expire_timestamp();
            car.model = tempOrderBean.getCar().getModel();
            car.ownerName = tempOrderBean.getCar().getOwner_name();
            car.ownerPhone = tempOrderBean.getCar().getOwner_phone();
            car.plateNum = tempOrderBean.getCar().getPlatenum();
            car.remark = tempOrderBean.getCar().getRemark();
            car.tempFlag = tempOrderBean.getCar().getTemp_flag();
            car.vin = tempOrderBean.getCar().getVin();
            order.car = car;

            // Category, name, phone, remaining, remark and timestamps are copied only when the
            // card number is non-empty. Otherwise the MemberInfo carries just the empty or null
            // card number.
            MemberInfo member = new MemberInfo();
            member.cardNum = tempOrderBean.getMember().getCard_num();
            if (!TextUtils.isEmpty(member.cardNum)) {
                MemberCategory category = member.new MemberCategory();
                category.id = tempOrderBean.getMember().getCategory().getId();
                category.name = tempOrderBean.getMember().getCategory().getName();
                member.category = category;
                member.name = tempOrderBean.getMember().getName();
                member.phone = tempOrderBean.getMember().getPhonenum();
                member.remaining = tempOrderBean.getMember().getRemaining();
                member.remark = tempOrderBean.getMember().getRemark();
                MemberTimestamps timestamp = member.new MemberTimestamps();
                timestamp.create = tempOrderBean.getMember().getTimestamp().getCreate();
                timestamp.update = tempOrderBean.getMember().getTimestamp().getUpdate();
                member.timestamps = timestamp;
            }
            order.member = member;

            OrderTimestamps timestamp = order.new OrderTimestamps();
            timestamp.create = tempOrderBean.getTimestamp().getCreate();
            timestamp.debt = tempOrderBean.getTimestamp().getDebt();
            timestamp.record = tempOrderBean.getTimestamp().getRecord();
            timestamp.revert = tempOrderBean.getTimestamp().getRevert();
            order.timestamps = timestamp;

            // Each item's price is added once to the project total, whatever its count. Example:
            // prices 12.5 and 30 give 42.5 before rounding.
            ArrayList<ParcelItem> parcels = new ArrayList<ParcelItem>();
            double totalParcelsPrice = 0;
            for (TempOrderListBean.ProjectOrderListBeanX item : tempOrderBean.getProject_order_list()) {
                ParcelItem parcel = new ParcelItem();
                parcel.count = item.getCount();
                parcel.createTimestamp = item.getCreate_timestamp();
                parcel.id = item.getId();
                // Any non-zero is_purchase value counts as purchased.
                parcel.purchased = 0 != item.getIs_purchase();
                parcel.price = item.getPrice();
                totalParcelsPrice += parcel.price;
                ProjectInfo project = new ProjectInfo();
                project.name = item.getProject().getName();
                project.id = item.getProject().getId();
                parcel.project = project;
                parcels.add(parcel);
            }
            order.projectOrders.addAll(parcels);

            // The payment total is built the same way, summing each payment price once.
            ArrayList<CouponPayParams> payParamsItems = new ArrayList<CouponPayParams>();
            double totalPayParamsPrice = 0;
            for (TempOrderListBean.PayOrderListBean tempPayItem : tempOrderBean.getPay_order_list()) {
                CouponPayParams payParams = new CouponPayParams();
                payParams.createTimestamp = tempPayItem.getCreate_timestamp();
                payParams.id = tempPayItem.getId();
                payParams.memberCardNum = tempPayItem.getMember_card_num();
                PayItem payType = new PayItem();
                payType.id = tempPayItem.getPay_type().getId();
                payType.name = tempPayItem.getPay_type().getName();
                payParams.payType = payType;
                payParams.price = tempPayItem.getPrice();;
                totalPayParamsPrice += payParams.price;
                payParamsItems.add(payParams);
            }
            order.payOrders.addAll(payParamsItems);

            // Long.valueOf turns the bean's sequence number into the boxed Long that the order
            // stores.
            order.seqnum = Long.valueOf(tempOrderBean.getSeqnum());
            order.stat = tempOrderBean.getStat();
            // Both totals are summed as doubles and passed through CommonUtils.roundTwo only once,
            // after all items are added.
            order.projectTotal = CommonUtils.roundTwo(totalParcelsPrice);
            order.payTotal = CommonUtils.roundTwo(totalPayParamsPrice);

            // Orders keep response order, and temp orders of a page come before its debt and
            // record orders.
            orders.add(order);
        }
    }

    /**
     * Same conversion as addTempOrders, but for the debt-order list and its bean types. The caller
     * must hold the orders lock.
     */
    private void addDebtOrders(ResponseQueryCarOrderList response) {
        List<DebtOrderListBean> debtOrderList = response.getDebt_order_list();

        for (DebtOrderListBean debtOrderBean : debtOrderList) {
            CarOrderItem order = new CarOrderItem();
                    
            CarInfo car = new CarInfo();
            car.brand = debtOrderBean.getCar().getBrand();
            car.color = debtOrderBean.getCar().getColor();
            car.engineNum = debtOrderBean.getCar().getEngine_num();
            car.id = debtOrderBean.getCar().getId();
            car.insuranceExpireDt = debtOrderBean.getCar().getInsurance_expire_dt();
            car.insuranceExpireTimestamp = debtOrderBean.getCar().getInsurance_expire_timestamp();
            car.model = debtOrderBean.getCar().getModel();
            car.ownerName = debtOrderBean.getCar().getOwner_name();
            car.ownerPhone = debtOrderBean.getCar().getOwner_phone();
            car.plateNum = debtOrderBean.getCar().getPlatenum();
            car.remark = debtOrderBean.getCar().getRemark();
            car.tempFlag = debtOrderBean.getCar().getTemp_flag();
            car.vin = debtOrderBean.getCar().getVin();
            order.car = car;

            MemberInfo member = new MemberInfo();
            member.cardNum = debtOrderBean.getMember().getCard_num();
            // As for temp orders, member details are read only when a card number is present, so
            // members without a card need no category or timestamps in the response.
            if (!TextUtils.isEmpty(member.cardNum)) {
                MemberCategory category = member.new MemberCategory();
                category.id = debtOrderBean.getMember().getCategory().getId();
                category.name = debtOrderBean.getMember().getCategory().getName();
                member.category = category;
                member.name = debtOrderBean.getMember().getName();
                member.phone = debtOrderBean.getMember().getPhonenum();
                member.remaining = debtOrderBean.getMember().getRemaining();
                member.remark = debtOrderBean.getMember().getRemark();
                MemberTimestamps timestamp = member.new MemberTimestamps();
                timestamp.create = debtOrderBean.getMember().getTimestamp().getCreate();
                timestamp.update = debtOrderBean.getMember().getTimestamp().getUpdate();
                member.timestamps = timestamp;
            }
            order.member = member;

            OrderTimestamps timestamp = order.new OrderTimestamps();
            timestamp.create = debtOrderBean.getTimestamp().getCreate();
            timestamp.debt = debtOrderBean.getTimestamp().getDebt();
            timestamp.record = debtOrderBean.getTimestamp().getRecord();
            timestamp.revert = debtOrderBean.getTimestamp().getRevert();
            order.timestamps = timestamp;

            ArrayList<ParcelItem> parcels = new ArrayList<ParcelItem>();
            double totalParcelsPrice = 0;
            for (DebtOrderListBean.ProjectOrderListBean item : debtOrderBean.getProject_order_list()) {
                ParcelItem parcel = new ParcelItem();
                parcel.count = item.getCount();
                parcel.createTimestamp = item.getCreate_timestamp();
                parcel.id = item.getId();
                // Any non-zero is_purchase value is treated as purchased.
                parcel.purchased = 0 != item.getIs_purchase();
                parcel.price = item.getPrice();
                totalParcelsPrice += parcel.price;
                ProjectInfo project = new ProjectInfo();
                project.name = item.getProject().getName();
                project.id = item.getProject().getId();
                parcel.project = project;
                parcels.add(parcel);
            }
            order.projectOrders.addAll(parcels);

            ArrayList<CouponPayParams> payParamsItems = new ArrayList<CouponPayParams>();
            double totalPayParamsPrice = 0;
            for (DebtOrderListBean.PayOrderListBean tempPayItem : debtOrderBean.getPay_order_list()) {
                CouponPayParams payParams = new CouponPayParams();
                payParams.createTimestamp = tempPayItem.getCreate_timestamp();
                payParams.id = tempPayItem.getId();
                payParams.memberCardNum = tempPayItem.getMember_card_num();
                PayItem payType = new PayItem();
                payType.id = tempPayItem.getPay_type().getId();
                payType.name = tempPayItem.getPay_type().getName();
                payParams.payType = payType;
                payParams.price = tempPayItem.getPrice();;
                totalPayParamsPrice += payParams.price;
                payParamsItems.add(payParams);
            }
            order.payOrders.addAll(payParamsItems);

            order.seqnum = Long.valueOf(debtOrderBean.getSeqnum());
            order.stat = debtOrderBean.getStat();
            // The totals are rounded sums of the raw item and payment prices. The item count does
            // not enter the project total.
            order.projectTotal = CommonUtils.roundTwo(totalParcelsPrice);
            order.payTotal = CommonUtils.roundTwo(totalPayParamsPrice);

            // Appended after this page's temp orders and before its record orders.
            orders.add(order);
        }
    }

    /**
     * Same conversion again, for the record-order list. It runs last for each page, under the
     * orders lock held by the caller.
     */
    private void addRecordOrders(ResponseQueryCarOrderList response) {
        List<RecordOrderListBean> recordOrderList = response.getRecord_order_list();

        for (RecordOrderListBean recordOrderBean : recordOrderList) {
            CarOrderItem order = new CarOrderItem();
                    
            CarInfo car = new CarInfo();
            car.brand = recordOrderBean.getCar().getBrand();
            car.color = recordOrderBean.getCar().getColor();
            car.engineNum = recordOrderBean.getCar().getEngine_num();
            car.id = recordOrderBean.getCar().getId();
            car.insuranceExpireDt = recordOrderBean.getCar().getInsurance_expire_dt();
            car.insuranceExpireTimestamp = recordOrderBean.getCar().getInsurance_expire_timestamp();
            car.model = recordOrderBean.getCar().getModel();
            car.ownerName = recordOrderBean.getCar().getOwner_name();
            car.ownerPhone = recordOrderBean.getCar().getOwner_phone();
            car.plateNum = recordOrderBean.getCar().getPlatenum();
            car.remark = recordOrderBean.getCar().getRemark();
            car.tempFlag = recordOrderBean.getCar().getTemp_flag();
            car.vin = recordOrderBean.getCar().getVin();
            order.car = car;

            MemberInfo member = new MemberInfo();
            member.cardNum = recordOrderBean.getMember().getCard_num();
            // The empty-card check decides whether the nested category and timestamp beans are
            // read at all.
            if (!TextUtils.isEmpty(member.cardNum)) {
                MemberCategory category = member.new MemberCategory();
                category.id = recordOrderBean.getMember().getCategory().getId();
                category.name = recordOrderBean.getMember().getCategory().getName();
                member.category = category;
                member.name = recordOrderBean.getMember().getName();
                member.phone = recordOrderBean.getMember().getPhonenum();
                member.remaining = recordOrderBean.getMember().getRemaining();
                member.remark = recordOrderBean.getMember().getRemark();
                MemberTimestamps timestamp = member.new MemberTimestamps();
                timestamp.create = recordOrderBean.getMember().getTimestamp().getCreate();
                timestamp.update = recordOrderBean.getMember().getTimestamp().getUpdate();
                member.timestamps = timestamp;
            }
            order.member = member;

            OrderTimestamps timestamp = order.new OrderTimestamps();
            timestamp.create = recordOrderBean.getTimestamp().getCreate();
            timestamp.debt = recordOrderBean.getTimestamp().getDebt();
            timestamp.record = recordOrderBean.getTimestamp().getRecord();
            timestamp.revert = recordOrderBean.getTimestamp().getRevert();
            order.timestamps = timestamp;

            ArrayList<ParcelItem> parcels = new ArrayList<ParcelItem>();
            double totalParcelsPrice = 0;
            for (RecordOrderListBean.ProjectOrderListBeanXX item : recordOrderBean.getProject_order_list()) {
                ParcelItem parcel = new ParcelItem();
                parcel.count = item.getCount();
                parcel.createTimestamp = item.getCreate_timestamp();
                parcel.id = item.getId();
                // Any non-zero is_purchase value is treated as purchased.
                parcel.purchased = 0 != item.getIs_purchase();
                parcel.price = item.getPrice();
                totalParcelsPrice += parcel.price;
                ProjectInfo project = new ProjectInfo();
                project.name = item.getProject().getName();
                project.id = item.getProject().getId();
                parcel.project = project;
                parcels.add(parcel);
            }
            order.projectOrders.addAll(parcels);

            ArrayList<CouponPayParams> payParamsItems = new ArrayList<CouponPayParams>();
            double totalPayParamsPrice = 0;
            for (RecordOrderListBean.PayOrderListBean tempPayItem : recordOrderBean.getPay_order_list()) {
                CouponPayParams payParams = new CouponPayParams();
                payParams.createTimestamp = tempPayItem.getCreate_timestamp();
                payParams.id = tempPayItem.getId();
                payParams.memberCardNum = tempPayItem.getMember_card_num();
                PayItem payType = new PayItem();
                payType.id = tempPayItem.getPay_type().getId();
                payType.name = tempPayItem.getPay_type().getName();
                payParams.payType = payType;
                payParams.price = tempPayItem.getPrice();;
                totalPayParamsPrice += payParams.price;
                payParamsItems.add(payParams);
            }
            order.payOrders.addAll(payParamsItems);

            // Totals and sequence number are filled exactly as in the other two converters, so
            // items from all three lists compare alike.
            order.seqnum = Long.valueOf(recordOrderBean.getSeqnum());
            order.stat = recordOrderBean.getStat();
            order.projectTotal = CommonUtils.roundTwo(totalParcelsPrice);
            order.payTotal = CommonUtils.roundTwo(totalPayParamsPrice);

            // Record orders end up after the temp and debt orders of the same page.
            orders.add(order);
        }
    }
}
