// Part of the stand-in for the app's backend server, which can't be had: orders, their project lines and payments.
package com.taltafen.mini.standin;

import static com.taltafen.mini.standin.StandInServer.err;
import static com.taltafen.mini.standin.StandInServer.o;
import static com.taltafen.mini.standin.StandInServer.ok;
import static com.taltafen.mini.standin.Store.money;

import com.taltafen.mini.standin.StandInServer.Fail;
import com.taltafen.mini.standin.StandInServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class OrderApi {
    private static final String M = "订单";
    static final long MEMBER_CARD = 10002, GIVE = 10006, COUPON = 10007;

    static void register(StandInServer s) {
        s.on(M, "order/query_order_list", null, OrderApi::orderList);
        s.on(M, "order/query_order_detail", null, OrderApi::orderDetail);
        s.on(M, "order/create_order", "新建订单", OrderApi::createOrder);
        s.on(M, "order/add_project_order", "添加项目", OrderApi::addProject);
        s.on(M, "order/add_purchase_project_order", "使用购买项目", OrderApi::addPurchaseProject);
        s.on(M, "order/quick_add_project_order", "添加常用项目", OrderApi::quickAddProject);
        s.on(M, "order/edit_project_order", "修改项目", OrderApi::editProject);
        s.on(M, "order/delete_project_order", "删除项目", OrderApi::deleteProject);
        s.on(M, "order/query_order_pay_type", null, r -> ok("pay_type_list", MemberApi.payTypes(r.st, "order", 0)));
        s.on(M, "order/add_pay_order", "添加支付", OrderApi::addPay);
        s.on(M, "order/add_coupon_pay_order", "抵用券支付", OrderApi::addCouponPay);
        s.on(M, "order/delete_pay_order", "删除支付", OrderApi::deletePay);
        s.on(M, "order/debt_order", "订单挂账", r -> changeStat(r, 101));
        s.on(M, "order/finish_order", "订单入账", r -> changeStat(r, 102));
        s.on(M, "order/revert_order", "订单反入账", r -> changeStat(r, 100));
        s.on(M, "order/change_order_member", "更换订单会员", OrderApi::changeMember);
        s.on(M, "order/change_order_car", "更换订单车辆", OrderApi::changeCar);
        s.on(M, "order/update_order_remark", "修改订单备注", r -> {
            order(r, r.l("seqnum")).remark = r.s("remark");
            return ok();
        });
        s.on(M, "order/delete_empty_order", "删除空订单", OrderApi::deleteEmpty);
        s.on(M, "order/query_car_order_list", null, OrderApi::carOrderList);
        s.on(M, "order/query_project", null, OrderApi::queryProject);
    }

    static Map<String, Object> orderJson(Store.Shop s, Store.Order o) {
        List<Object> lines = new ArrayList<>(), pays = new ArrayList<>();
        for (Store.Line l : o.lines) {
            lines.add(o("id", l.id, "create_timestamp", l.createTs, "count", l.count, "is_purchase", l.purchaseId > 0 ? 1 : 0,
                    "price", l.price, "project", o("id", l.projectId, "name", l.name)));
        }
        for (Store.Pay p : o.pays) {
            pays.add(payJson(s, p));
        }
        Store.Car c = s.carById(o.carId);
        return o("seqnum", o.seqnum, "stat", o.stat, "remark", o.remark,
                "timestamp", o("create", o.createTs, "record", o.recordTs, "debt", o.debtTs, "revert", o.revertTs),
                "car", c == null ? o() : MemberApi.carJson(s, c), "member", MemberApi.memberJson(s, s.memberById(o.memberId)),
                "project_order_list", lines, "pay_order_list", pays);
    }

    static Map<String, Object> payJson(Store.Shop s, Store.Pay p) {
        Store.Member m = s.memberById(p.memberId);
        return o("id", p.id, "member_card_num", m == null ? "" : m.cardNum, "create_timestamp", p.createTs,
                "pay_type", o("id", p.payTypeId, "name", p.name), "price", p.price);
    }

    static Store.Order order(Req r, long seqnum) {
        Store.Order o = r.shop.order(seqnum);
        if (o == null) {
            throw new Fail(300, "订单不存在");
        }
        return o;
    }

    private static Store.Order editable(Req r, long seqnum) {
        Store.Order o = order(r, seqnum);
        if (o.stat == 102) {
            throw new Fail(303, "订单已入账，请先反入账");
        }
        return o;
    }

    private static Store.Line line(Req r, Store.Order o, String name, long projectId, double count, double price) {
        Store.Line l = new Store.Line();
        l.id = r.st.nextId();
        l.name = name;
        l.projectId = projectId;
        l.count = count;
        l.price = money(price);
        l.createTs = Store.now();
        o.lines.add(l);
        return l;
    }

    private static Map<String, Object> orderList(Req r) {
        List<Store.Order> all = new ArrayList<>();
        double debt = 0;
        for (Store.Order o : r.shop.orders) {
            debt += o.stat == 101 ? o.total() - o.paid() : 0;
            if (r.i("stat") == 0 || o.stat == r.i("stat")) {
                all.add(o);
            }
        }
        all.sort(Comparator.comparingLong((Store.Order o) -> -(o.stat == 102 ? o.recordTs : o.createTs)).thenComparingLong(o -> -o.seqnum));
        int size = r.i("page_size") > 0 ? r.i("page_size") : 25, page = Math.max(1, r.i("page"));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * size; i < all.size() && list.size() < size; i++) {
            list.add(orderJson(r.shop, all.get(i)));
        }
        return ok("total_pages", Math.max(1, (all.size() + size - 1) / size), "total_count", all.size(),
                "debt_price", money(debt), "order_list", list);
    }

    private static Map<String, Object> orderDetail(Req r) {
        Store.Order o = order(r, r.l("seqnum"));
        Map<Long, Integer> uses = new HashMap<>();
        for (Store.Order x : r.shop.orders) {
            for (Store.Line l : x.lines) {
                uses.merge(l.projectId, 1, Integer::sum);
            }
        }
        List<Store.Project> hot = new ArrayList<>(r.shop.projects);
        hot.sort(Comparator.comparingInt(p -> -uses.getOrDefault(p.id, 0)));
        List<Object> hotList = new ArrayList<>(), purchases = new ArrayList<>();
        for (Store.Project p : hot.subList(0, Math.min(10, hot.size()))) {
            hotList.add(o("id", p.id, "name", p.name));
        }
        for (Store.Purchase p : r.shop.purchases) {
            if (o.memberId != 0 && p.memberId == o.memberId && p.remaining > 0 && (p.expireTs == 0 || p.expireTs >= Store.now())) {
                purchases.add(o("id", p.id, "remaining", p.remaining, "project", o("id", p.projectId, "name", p.projectName)));
            }
        }
        return ok("order", orderJson(r.shop, o), "hot_project_list", hotList, "purchase_project_list", purchases);
    }

    private static Map<String, Object> createOrder(Req r) {
        String plate = r.s("platenum").toUpperCase();
        while (plate.isEmpty() || plate.startsWith("T") && r.s("platenum").isEmpty() && r.shop.car(plate) != null) {
            plate = String.format("T%06d", ++r.shop.tempPlates);
        }
        Store.Car c = r.shop.carOrNew(r.st, plate, "");
        Store.Order o = new Store.Order();
        o.seqnum = r.st.nextId();
        o.carId = c.id;
        o.memberId = c.memberId;
        o.createTs = Store.now();
        r.shop.orders.add(o);
        return ok("seqnum", o.seqnum);
    }

    private static Map<String, Object> addProject(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        if (r.s("name").isEmpty() || r.d("count") == 0) {
            return err(301, "项目名称和数量不能为空");
        }
        Store.Project p = r.shop.project(r.st, r.s("name"), r.d("price") / r.d("count"));
        line(r, o, p.name, p.id, r.d("count"), r.d("price"));
        return ok();
    }

    private static Map<String, Object> addPurchaseProject(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        Store.Purchase p = purchase(r.shop, r.l("purchase_id"));
        Store.Member m = r.shop.memberById(o.memberId);
        if (p == null || m == null || p.memberId != m.id) {
            return err(300, "购买项目不存在");
        }
        if (m.removed == 1) {
            return err(501, "会员已停用");
        }
        if (p.expireTs > 0 && p.expireTs < Store.now()) {
            return err(301, "购买项目已过期");
        }
        if (p.remaining < 1) {
            return err(500, "剩余次数不足");
        }
        p.remaining -= 1;
        line(r, o, p.projectName, p.projectId, 1, 0).purchaseId = p.id;
        return ok();
    }

    private static Store.Purchase purchase(Store.Shop s, long id) {
        return Store.find(s.purchases, p -> p.id == id);
    }

    private static Map<String, Object> quickAddProject(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        Store.Project p = r.shop.project(r.l("project_id"));
        if (p == null) {
            return err(300, "项目不存在");
        }
        line(r, o, p.name, p.id, 1, p.salePrice);
        return ok();
    }

    private static long orderOfLine(Store.Shop s, long lineId, Store.Line[] found) {
        for (Store.Order o : s.orders) {
            for (Store.Line l : o.lines) {
                if (l.id == lineId) {
                    found[0] = l;
                    return o.seqnum;
                }
            }
        }
        throw new Fail(300, "项目不存在");
    }

    private static Map<String, Object> editProject(Req r) {
        Store.Line[] l = new Store.Line[1];
        editable(r, orderOfLine(r.shop, r.l("id"), l));
        if (r.d("count") <= 0) {
            return err(301, "数量必须大于0");
        }
        Store.Purchase p = purchase(r.shop, l[0].purchaseId);
        if (p != null) {
            if (p.remaining < r.d("count") - l[0].count) {
                return err(500, "剩余次数不足");
            }
            p.remaining -= r.d("count") - l[0].count;
        }
        l[0].count = r.d("count");
        l[0].price = money(r.d("price"));
        return ok();
    }

    private static Map<String, Object> deleteProject(Req r) {
        Store.Line[] l = new Store.Line[1];
        Store.Order o = editable(r, orderOfLine(r.shop, r.l("id"), l));
        Store.Purchase p = purchase(r.shop, l[0].purchaseId);
        if (p != null) {
            p.remaining += l[0].count;
        }
        o.lines.remove(l[0]);
        return ok();
    }

    private static Store.Pay pay(Req r, Store.Order o, long type, double price) {
        Store.Pay p = new Store.Pay();
        p.id = r.st.nextId();
        p.payTypeId = type;
        p.name = r.st.payType(type).name;
        p.price = money(price);
        p.createTs = Store.now();
        o.pays.add(p);
        return p;
    }

    private static Map<String, Object> addPay(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        Store.PayType t = r.st.payType(r.l("pay_type_id"));
        if (t == null || !t.use.contains("order") || r.d("price") <= 0) {
            return err(301, "支付方式或金额不正确");
        }
        Store.Member m = r.shop.memberById(o.memberId);
        if (t.inter_id == MEMBER_CARD) {
            if (m == null) {
                return err(301, "订单没有会员");
            }
            if (m.removed == 1) {
                return err(501, "会员已停用");
            }
            if (m.remaining < r.d("price") - 0.001) {
                return err(500, "会员余额不足");
            }
            m.remaining = money(m.remaining - r.d("price"));
        }
        pay(r, o, t.inter_id, r.d("price")).memberId = t.inter_id == MEMBER_CARD ? m.id : 0;
        return ok();
    }

    private static Map<String, Object> addCouponPay(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        Store.CouponRecv recv = null;
        for (Store.CouponRecv x : r.shop.couponRecvs) {
            if (x.carId == o.carId && x.consumeTs == 0 && x.id == r.l("recv_coupon_id")) {
                recv = x;
            }
        }
        Store.Coupon c = recv == null ? null : MemberApi.coupon(r.shop, recv.couponId);
        if (c == null) {
            return err(300, "抵用券不可用");
        }
        if (c.expireTs > 0 && c.expireTs < Store.now()) {
            return err(301, "抵用券已过期");
        }
        recv.consumeTs = Store.now();
        recv.seqnum = o.seqnum;
        pay(r, o, COUPON, c.price).couponRecvId = recv.id;
        return ok();
    }

    private static Map<String, Object> deletePay(Req r) {
        for (Store.Order o : r.shop.orders) {
            for (Store.Pay p : o.pays) {
                if (p.id == r.l("id")) {
                    editable(r, o.seqnum);
                    Store.Member m = r.shop.memberById(p.memberId);
                    if (p.payTypeId == MEMBER_CARD && m != null) {
                        m.remaining = money(m.remaining + p.price);
                    }
                    for (Store.CouponRecv x : r.shop.couponRecvs) {
                        if (x.id == p.couponRecvId) {
                            x.consumeTs = 0;
                            x.seqnum = 0;
                        }
                    }
                    o.pays.remove(p);
                    return ok();
                }
            }
        }
        return err(300, "支付记录不存在");
    }

    private static Map<String, Object> changeStat(Req r, int to) {
        Store.Order o = order(r, r.l("seqnum"));
        Store.Member m = r.shop.memberById(o.memberId);
        if (to == 100) {
            if (o.stat != 102) {
                return err(303, "订单未入账");
            }
            o.stat = o.debtTs > 0 ? 101 : 100;
            o.revertTs = Store.now();
            if (m != null) {
                m.score -= o.scoreGiven;
            }
            o.scoreGiven = 0;
            return ok();
        }
        if (o.stat == 102) {
            return err(303, "订单已入账");
        }
        if (o.lines.isEmpty()) {
            return err(301, "订单没有项目");
        }
        if (to == 101) {
            // "继续挂账" on an order already on account keeps it there, from its first debt time.
            o.debtTs = o.stat == 101 ? o.debtTs : Store.now();
            o.stat = 101;
            return ok();
        }
        if (o.paid() < o.total()) {
            return err(500, "支付金额不足");
        }
        if (o.paid() > o.total()) {
            return err(599, "支付金额超过订单金额");
        }
        o.stat = 102;
        o.recordTs = Store.now();
        if (m != null) {
            o.scoreGiven = (int) o.total();
            m.score += o.scoreGiven;
        }
        return ok();
    }

    private static Map<String, Object> changeMember(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        Store.Member m = r.shop.member(r.s("card_num"));
        if (m == null && !r.s("card_num").isEmpty()) {
            return err(300, "会员不存在");
        }
        o.memberId = m == null ? 0 : m.id;
        return ok();
    }

    private static Map<String, Object> changeCar(Req r) {
        Store.Order o = editable(r, r.l("seqnum"));
        if (r.s("platenum").isEmpty()) {
            return err(301, "车牌号不能为空");
        }
        Store.Car c = r.shop.carOrNew(r.st, r.s("platenum"), "");
        o.carId = c.id;
        o.memberId = c.memberId != 0 ? c.memberId : o.memberId;
        return ok();
    }

    private static Map<String, Object> deleteEmpty(Req r) {
        Store.Order o = order(r, r.l("seqnum"));
        if (!o.lines.isEmpty() || !o.pays.isEmpty() || o.stat == 102) {
            return err(301, "订单不为空，不能删除");
        }
        r.shop.orders.remove(o);
        return ok();
    }

    /** The car's orders, 10 a page: in progress first, then on account (newest first), then posted (newest record first). */
    private static Map<String, Object> carOrderList(Req r) {
        Store.Car c = r.shop.car(r.s("platenum"));
        List<Store.Order> all = new ArrayList<>();
        for (Store.Order o : r.shop.orders) {
            if (c != null && o.carId == c.id) {
                all.add(o);
            }
        }
        all.sort(Comparator.comparingInt((Store.Order o) -> o.stat)
                .thenComparingLong(o -> -(o.stat == 102 ? o.recordTs : o.createTs)).thenComparingLong(o -> -o.seqnum));
        List<Object> temp = new ArrayList<>(), debt = new ArrayList<>(), record = new ArrayList<>();
        int size = 10, page = Math.max(1, r.i("page"));
        for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            Store.Order o = all.get(i);
            (o.stat == 100 ? temp : o.stat == 101 ? debt : record).add(orderJson(r.shop, o));
        }
        return ok("total_pages", Math.max(1, (all.size() + size - 1) / size), "temp_order_list", temp,
                "debt_order_list", debt, "record_order_list", record);
    }

    private static Map<String, Object> queryProject(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Project p : r.shop.projects) {
            if (p.name.toLowerCase().contains(r.s("name").toLowerCase())) {
                list.add(o("id", p.id, "name", p.name, "sale_price", p.salePrice));
            }
        }
        return ok("project_list", list);
    }
}
