// Part of the stand-in for the app's backend server, which can't be had: vouchers and the statistics computed from stored data.
package com.taltafen.mini.standin;

import static com.taltafen.mini.standin.StandInServer.err;
import static com.taltafen.mini.standin.StandInServer.o;
import static com.taltafen.mini.standin.StandInServer.ok;
import static com.taltafen.mini.standin.Store.money;

import com.taltafen.mini.standin.StandInServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FinanceApi {
    private static final String M = "财务";
    /**
     * Keys that count as money in; inOut adds the values of exactly these keys, so a new income
     * key must be added here and also filled in sums.
     */
    private static final String[] IN = {"member_recharge_money", "order_pay", "revenue_voucher", "member_recharge_project"};
    /**
     * Keys that count as money out, summed by inOut in the same way as IN.
     */
    private static final String[] OUT = {"expend_voucher", "member_refund_money", "delete_purchase_money"};

    /**
     * Binds each path to its handler under the finance module; only the two add routes and the
     * delete route pass a label instead of null.
     */
    static void register(StandInServer s) {
        s.on(M, "user/query_inout_stat", null, FinanceApi::inOutStat);
        s.on(M, "user/query_inout_detail", null, FinanceApi::inOutDetail);
        s.on(M, "order/query_order_output", null, FinanceApi::orderOutput);
        s.on(M, "order/search_order_list", null, FinanceApi::searchOrders);
        s.on(M, "finance/query_pay_order_stat_list", null, FinanceApi::payTypeStat);
        s.on(M, "finance/query_pay_order_stat_detail", null, FinanceApi::payTypeDetail);
        s.on(M, "finance/query_voucher_pay_type", null, r -> ok("pay_type_list", MemberApi.payTypes(r.st, "voucher", 0)));
        s.on(M, "finance/query_revenue_name_list", null, r -> ok("revenue_name_list", names(r, true)));
        s.on(M, "finance/query_expend_name_list", null, r -> ok("expend_name_list", names(r, false)));
        s.on(M, "finance/add_revenue_voucher", "记收入", r -> addVoucher(r, true));
        s.on(M, "finance/add_expend_voucher", "记支出", r -> addVoucher(r, false));
        // removeIf returns true when at least one voucher with the given id was removed, so an
        // unknown id gives error 300 and the list is left as it was.
        s.on(M, "finance/delete_voucher", "删除收支记录", r -> r.shop.vouchers.removeIf(v -> v.id == r.l("id"))
                ? ok() : err(300, "记录不存在"));
        s.on(M, "finance/query_voucher_stat_list", null, FinanceApi::voucherStat);
        s.on(M, "finance/query_voucher_detail_list", null, FinanceApi::voucherDetail);
    }

    /** Money that came in: order payments other than member card, gift and coupon. */
    static boolean cash(Store.Pay p) {
        // Member-card, gift and coupon payments return false, so the income figures in sums and
        // inOutDetail leave them out of order_pay.
        return p.payTypeId != OrderApi.MEMBER_CARD && p.payTypeId != OrderApi.GIVE && p.payTypeId != OrderApi.COUPON;
    }

    /**
     * Only orders with stat 102 count, and the window is half-open, so an order recorded exactly
     * at to belongs to the next window.
     */
    static boolean posted(Store.Order o, long from, long to) {
        return o.stat == 102 && o.recordTs >= from && o.recordTs < to;
    }

    /**
     * Every IN and OUT key starts at 0.0, so the map always has all seven keys in IN-then-OUT
     * order and inOut never reads a null.
     */
    static Map<String, Double> sums(Store.Shop s, long from, long to) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (String k : IN) {
            m.put(k, 0.0);
        }
        for (String k : OUT) {
            m.put(k, 0.0);
        }
        for (Store.Order o : s.orders) {
            for (Store.Pay p : o.pays) {
                if (posted(o, from, to) && cash(p)) {
                    m.merge("order_pay", p.price, Double::sum);
                }
            }
        }
        // Recharges are matched on their own timestamp, not on any order.
        for (Store.Recharge x : s.recharges) {
            if (x.ts >= from && x.ts < to) {
                // The type is checked in this order; any type that is not 充钱, not 退款 and does not
                // start with 删除 falls into member_recharge_project.
                String k = x.type.equals("充钱") ? "member_recharge_money" : x.type.equals("退款") ? "member_refund_money"
                        : x.type.startsWith("删除") ? "delete_purchase_money" : "member_recharge_project";
                // The sign is dropped, so every key holds a magnitude: a recharge stored as -50
                // adds 50 to its key.
                m.merge(k, Math.abs(x.amount), Double::sum);
            }
        }
        for (Store.Voucher v : s.vouchers) {
            if (v.ts >= from && v.ts < to) {
                m.merge(v.revenue ? "revenue_voucher" : "expend_voucher", v.price, Double::sum);
            }
        }
        // Each key is rounded with money only once, after all its amounts have been added.
        m.replaceAll((k, v) -> money(v));
        return m;
    }

    /**
     * Returns {in, out}: the rounded per-key sums are added and then rounded again.
     */
    static double[] inOut(Store.Shop s, long from, long to) {
        Map<String, Double> m = sums(s, from, to);
        double in = 0, out = 0;
        for (String k : IN) {
            in += m.get(k);
        }
        for (String k : OUT) {
            out += m.get(k);
        }
        return new double[] {money(in), money(out)};
    }

    /**
     * Lists the start of each day from the start date to the end date, at most 400 days.
     */
    private static List<Long> days(Req r, String start, String end) {
        long from = Store.parseDate(r.s(start)), to = Store.parseDate(r.s(end));
        List<Long> days = new ArrayList<>();
        // When the start date parses to 0 the list begins at today; days.isEmpty() makes sure one
        // day is always listed, even when the end date is 0 or earlier than the start. Each step
        // goes 90000 seconds (25 hours) past a day's start and passes that to dayStart to get the
        // next day's start.
        for (long d = from == 0 ? Store.dayStart(Store.now()) : from; days.isEmpty() || d <= to && days.size() < 400;
                d = Store.dayStart(d + 90000)) {
            days.add(d);
        }
        return days;
    }

    /**
     * Adding 86400 seconds makes the end date inclusive: start 1 Mar and end 3 Mar cover from 1
     * Mar 00:00 up to, but not including, 4 Mar 00:00.
     */
    private static long[] range(Req r, String start, String end) {
        return new long[] {Store.parseDate(r.s(start)), Store.parseDate(r.s(end)) + 86400};
    }

    /**
     * Gives one entry per day, with the seven sums split into an in map and an out map; sums runs
     * again for every day.
     */
    private static Map<String, Object> inOutStat(Req r) {
        List<Object> list = new ArrayList<>();
        for (long d : days(r, "start_dt", "end_dt")) {
            Map<String, Double> m = sums(r.shop, d, Store.dayStart(d + 90000));
            Map<String, Object> in = o(), out = o();
            for (String k : IN) {
                in.put(k, m.get(k));
            }
            for (String k : OUT) {
                out.put(k, m.get(k));
            }
            list.add(o("timestamp", d, "in", in, "out", out));
        }
        return ok("in_out_list", list);
    }

    /**
     * Lists, for the single day that holds the timestamp, the items behind that day's sums: cash
     * payments, recharges and vouchers.
     */
    private static Map<String, Object> inOutDetail(Req r) {
        long from = Store.dayStart(r.l("timestamp")), to = Store.dayStart(from + 90000);
        List<Object> pays = new ArrayList<>(), recharges = new ArrayList<>(), vouchers = new ArrayList<>();
        for (Store.Order o : r.shop.orders) {
            for (Store.Pay p : o.pays) {
                if (posted(o, from, to) && cash(p)) {
                    pays.add(o("price", p.price, "seqnum", o.seqnum, "create_timestamp", o.recordTs, "pay_type_name", p.name));
                }
            }
        }
        for (Store.Recharge x : r.shop.recharges) {
            // If the member is no longer found, the card number stored on the recharge is used.
            Store.Member m = r.shop.memberById(x.memberId);
            Store.PayType t = r.st.payType(x.payTypeId);
            if (x.ts >= from && x.ts < to) {
                recharges.add(o("recharge_type", x.type, "recharge", x.amount, "member", m == null ? x.cardNum : m.cardNum,
                        "recharge_timestamp", x.ts, "pay_type", t == null ? "" : t.name));
            }
        }
        for (Store.Voucher v : r.shop.vouchers) {
            if (v.ts >= from && v.ts < to) {
                vouchers.add(voucherJson(r, v));
            }
        }
        return ok("in_out_detail", o("pay_order_list", pays, "recharge_record_list", recharges, "voucher_list", vouchers));
    }

    /**
     * Per day, counts posted orders and adds their order totals, not just their cash payments.
     */
    private static Map<String, Object> orderOutput(Req r) {
        List<Object> list = new ArrayList<>();
        for (long d : days(r, "start_dt", "end_dt")) {
            int count = 0;
            double output = 0;
            for (Store.Order o : r.shop.orders) {
                if (posted(o, d, Store.dayStart(d + 90000))) {
                    count++;
                    output += o.total();
                }
            }
            list.add(o("timestamp", d, "count", count, "output", money(output)));
        }
        return ok("output_list", list);
    }

    /**
     * Searches on raw timestamps, not whole days, and returns full order objects.
     */
    private static Map<String, Object> searchOrders(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Order o : r.shop.orders) {
            // Orders with stat 102 are placed by their record time; all other orders are placed by
            // their creation time.
            long ts = o.stat == 102 ? o.recordTs : o.createTs;
            // A stat of 0 matches every order.
            if ((r.i("stat") == 0 || o.stat == r.i("stat")) && ts >= r.l("start_timestamp") && ts < r.l("end_timestamp")) {
                list.add(OrderApi.orderJson(r.shop, o));
            }
        }
        return ok("order_list", list);
    }

    /**
     * Counts payments, not orders: an order paid in two parts with the same type adds 2 to that
     * type. Unlike sums, member-card, gift and coupon payments are counted here too.
     */
    private static Map<String, Object> payTypeStat(Req r) {
        long[] t = range(r, "start_date", "end_date");
        List<Object> list = new ArrayList<>();
        for (Store.PayType pt : r.st.payTypes) {
            long count = 0;
            double total = 0;
            for (Store.Order o : r.shop.orders) {
                for (Store.Pay p : o.pays) {
                    if (posted(o, t[0], t[1]) && p.payTypeId == pt.inter_id) {
                        count++;
                        total += p.price;
                    }
                }
            }
            // Pay types with no payment in the range are left out of the list.
            if (count > 0) {
                list.add(o("id", pt.inter_id, "name", pt.name, "total_count", count, "total_price", money(total)));
            }
        }
        return ok("pay_type_list", list);
    }

    private static Map<String, Object> payTypeDetail(Req r) {
        long[] t = range(r, "start_date", "end_date");
        List<Object> list = new ArrayList<>();
        for (Store.Order o : r.shop.orders) {
            // A missing car gives an empty plate_num instead of failing.
            Store.Car c = r.shop.carById(o.carId);
            for (Store.Pay p : o.pays) {
                if (posted(o, t[0], t[1]) && p.payTypeId == r.l("pay_type_id")) {
                    Map<String, Object> m = OrderApi.payJson(r.shop, p);
                    m.putAll(o("collect_order_id", o.seqnum, "plate_num", c == null ? "" : c.plate,
                            "collect_order_create_ts", o.createTs));
                    list.add(m);
                }
            }
        }
        return ok("pay_type_list", list);
    }

    /**
     * Distinct category names of one direction, in the order each was first recorded.
     */
    private static List<Object> names(Req r, boolean revenue) {
        Set<String> names = new LinkedHashSet<>();
        for (Store.Voucher v : r.shop.vouchers) {
            if (v.revenue == revenue) {
                names.add(v.categoryName);
            }
        }
        List<Object> list = new ArrayList<>();
        for (String n : names) {
            list.add(o("name", n));
        }
        return list;
    }

    private static Map<String, Object> addVoucher(Req r, boolean revenue) {
        Store.PayType t = r.st.payType(r.l("pay_type_id"));
        // The category must be non-empty, the price above zero and the pay type known; otherwise
        // nothing is stored.
        if (r.s("category_name").isEmpty() || r.d("price") <= 0 || t == null) {
            return err(301, "类别、金额和支付方式不能为空");
        }
        Store.Voucher v = new Store.Voucher();
        v.id = r.st.nextId();
        v.revenue = revenue;
        v.categoryName = r.s("category_name");
        v.payTypeId = t.inter_id;
        // The price is rounded once here, so later sums add rounded amounts.
        v.price = money(r.d("price"));
        v.desc = r.s("desc");
        v.ts = Store.now();
        r.shop.vouchers.add(v);
        return ok();
    }

    /**
     * Turns the revenue flag into the label 收入 or 支出 and gives an empty pay_type when the type
     * can't be found.
     */
    private static Map<String, Object> voucherJson(Req r, Store.Voucher v) {
        Store.PayType t = r.st.payType(v.payTypeId);
        return o("id", v.id, "category", v.revenue ? "收入" : "支出", "category_name", v.categoryName, "price", v.price,
                "pay_type", t == null ? "" : t.name, "submit_timestamp", v.ts, "desc", v.desc);
    }

    /**
     * Groups vouchers in the range by category name, with revenue and expense kept apart; each
     * group keeps a count and a total.
     */
    private static Map<String, Object> voucherStat(Req r) {
        long[] t = range(r, "start_date", "end_date");
        Map<String, Map<String, Object>> in = new LinkedHashMap<>(), out = new LinkedHashMap<>();
        for (Store.Voucher v : r.shop.vouchers) {
            if (v.ts >= t[0] && v.ts < t[1]) {
                // The first voucher of a category creates its entry with a count of 0 and a total
                // of 0.0, so the casts below always find an Integer and a Double.
                Map<String, Object> stat = (v.revenue ? in : out).computeIfAbsent(v.categoryName, k -> o("total_count", 0, "total_price", 0.0));
                stat.put("total_count", (Integer) stat.get("total_count") + 1);
                // The total is rounded after each addition: 0.1 then 0.2 gives 0.3.
                stat.put("total_price", money((Double) stat.get("total_price") + v.price));
            }
        }
        List<Object> revenue = new ArrayList<>(), expend = new ArrayList<>();
        in.forEach((name, stat) -> revenue.add(o("name", name, "stat", stat)));
        out.forEach((name, stat) -> expend.add(o("name", name, "stat", stat)));
        return ok("revenue_stat_list", revenue, "expend_stat_list", expend);
    }

    /**
     * Filters vouchers by date range, by type and by name; an empty type or an empty name matches
     * every voucher.
     */
    private static Map<String, Object> voucherDetail(Req r) {
        long[] t = range(r, "start_date", "end_date");
        List<Object> list = new ArrayList<>();
        // Walks the list backwards, so the vouchers added last come first.
        for (int k = r.shop.vouchers.size() - 1; k >= 0; k--) {
            Store.Voucher v = r.shop.vouchers.get(k);
            // A type of "100" selects revenue vouchers; any other non-empty type selects expense
            // vouchers.
            if (v.ts >= t[0] && v.ts < t[1] && (r.s("type").isEmpty() || v.revenue == r.s("type").equals("100"))
                    && (r.s("name").isEmpty() || v.categoryName.equals(r.s("name")))) {
                list.add(voucherJson(r, v));
            }
        }
        return ok("voucher_list", list);
    }
}
