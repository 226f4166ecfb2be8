// Part of the stand-in for the app's backend server, which can't be had: members, cars, purchases, coupons, mall.
package com.taltafen.mini.standin;

import static com.taltafen.mini.standin.StandInServer.err;
import static com.taltafen.mini.standin.StandInServer.o;
import static com.taltafen.mini.standin.StandInServer.ok;
import static com.taltafen.mini.standin.Store.money;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltafen.mini.standin.StandInServer.Fail;
import com.taltafen.mini.standin.StandInServer.Page;
import com.taltafen.mini.standin.StandInServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MemberApi {
    private static final String M = "会员";

    static void register(StandInServer s) {
        s.on(M, "member/search_customer", null, MemberApi::searchCustomer);
        s.on(M, "member/query_member_list", null, MemberApi::memberList);
        s.on(M, "member/query_member", null, MemberApi::queryMember);
        s.on(M, "member/query_auto_card_num", null, MemberApi::autoCardNum);
        s.on(M, "member/query_category_list", null, r -> {
            List<Object> list = new ArrayList<>();
            for (Store.Category c : r.shop.categories) {
                list.add(o("id", c.id, "name", c.name));
            }
            return ok("category_list", list);
        });
        s.on(M, "member/create_member", "新建会员", MemberApi::createMember);
        s.on(M, "member/edit_member", "修改会员", MemberApi::editMember);
        s.on(M, "member/replace_card_num", "更换卡号", MemberApi::replaceCardNum);
        s.on(M, "member/bind_car", "绑定车辆", MemberApi::bindCar);
        s.on(M, "member/unbind_car", "解绑车辆", MemberApi::unbindCar);
        s.on(M, "member/query_vip_recharge_pay_type", null, r -> ok("pay_type_list",
                payTypes(r.st, "vip", r.i("exclude_give") == 1 ? 10006 : 0)));
        s.on(M, "member/recharge_money", "会员充值", MemberApi::rechargeMoney);
        s.on(M, "member/refund_money", "会员退款", MemberApi::refundMoney);
        s.on(M, "member/recharge_project", "购买项目", MemberApi::rechargeProject);
        s.on(M, "member/query_package_list", null, MemberApi::packageList);
        s.on(M, "member/create_package", "新建套餐", MemberApi::createPackage);
        s.on(M, "member/recharge_package", "购买套餐", MemberApi::rechargePackage);
        s.on(M, "member/delete_purchase_package", "删除购买套餐", MemberApi::deletePurchasePackage);
        s.on(M, "member/delete_purchase_project", "删除购买项目", MemberApi::deletePurchaseProject);
        s.on(M, "member/query_vip_qrcode", null, MemberApi::vipQrcode);
        s.on(M, "member/query_wechatmember_list", null, MemberApi::wechatMembers);
        s.on(M, "member/query_car_member_list", null, MemberApi::carMembers);
        s.on(M, "member/query_mall_item_list", null, MemberApi::mallItems);
        s.on(M, "member/add_mall_item", "添加积分商品", MemberApi::addMallItem);
        s.on(M, "member/online_mall_item", "上架积分商品", r -> setMallStat(r, 301));
        s.on(M, "member/offline_mall_item", "下架积分商品", r -> setMallStat(r, 300));
        s.on(M, "member/batch_delete_mall_items", "删除积分商品", MemberApi::deleteMallItems);
        s.on(M, "member/exchange_mall_item", "积分兑换", MemberApi::exchange);
        s.on(M, "member/send_coupon", "发送抵用券", MemberApi::sendCoupon);
        s.on(M, "member/query_coupon_list", null, MemberApi::couponList);
        s.on(M, "member/query_coupon_detail", null, MemberApi::couponDetail);
        s.on(M, "member/query_car", null, MemberApi::queryCar);
        s.on(M, "member/edit_car", "修改车辆", MemberApi::editCar);
        s.on(M, "member/update_car_insurance", "保险续保", MemberApi::updateInsurance);
        s.on(M, "member/query_insurance_expire", null, MemberApi::insuranceExpire);
        s.on(M, "member/query_mechanic_record", null, MemberApi::mechanicRecords);
        s.on(M, "member/add_mechanic_record", "登记保养", MemberApi::addMechanicRecord);
        s.page("/wx/bind", MemberApi::bindWechatPage);
        s.page("/coupon", MemberApi::couponPage);
    }

    static Map<String, Object> memberJson(Store.Shop s, Store.Member m) {
        if (m == null) {
            return o();
        }
        Store.Category c = category(s, m);
        return o("card_num", m.cardNum, "name", m.name, "phonenum", m.phone, "remark", m.remark,
                "remaining", money(m.remaining), "removed", m.removed, "bind_wechat", m.bindWechat, "score", m.score,
                "category", o("id", c.id, "name", c.name), "timestamp", o("create", m.createTs, "update", m.updateTs));
    }

    static Map<String, Object> carJson(Store.Shop s, Store.Car c) {
        Store.Member m = s.memberById(c.memberId);
        return o("id", c.id, "platenum", c.plate, "brand", c.brand, "color", c.color, "model", c.model,
                "engine_num", c.engineNum, "vin", c.vin, "owner_name", c.ownerName, "owner_phone", c.ownerPhone,
                "remark", c.remark, "temp_flag", c.tempFlag, "insurance_expire_dt", Store.formatDate(c.insuranceTs),
                "insurance_expire_timestamp", c.insuranceTs, "member", m == null ? "" : m.cardNum);
    }

    static String modelName(int model) {
        return model == 1 ? "五座" : model == 2 ? "SUV" : "其他";
    }

    static List<Object> payTypes(Store st, String use, long exclude) {
        List<Object> list = new ArrayList<>();
        for (Store.PayType t : st.payTypes) {
            if (t.use.contains(use) && t.inter_id != exclude) {
                list.add(o("raw_id", t.raw_id, "inter_id", t.inter_id, "name", t.name));
            }
        }
        return list;
    }

    private static Store.Member member(Req r, String key) {
        Store.Member m = r.shop.member(r.s(key));
        if (m == null) {
            throw new Fail(300, "会员不存在");
        }
        return m;
    }

    private static Store.Car car(Req r) {
        Store.Car c = r.shop.car(r.s("platenum"));
        if (c == null) {
            throw new Fail(300, "车辆不存在");
        }
        return c;
    }

    private static Store.Category category(Store.Shop s, Store.Member m) {
        Store.Category c = Store.find(s.categories, x -> x.id == m.categoryId);
        return c == null ? new Store.Category() : c;
    }

    private static String plates(Store.Shop s, Store.Member m) {
        StringBuilder b = new StringBuilder();
        for (Store.Car c : s.cars) {
            if (c.memberId == m.id) {
                b.append(b.length() > 0 ? "," : "").append(c.plate);
            }
        }
        return b.toString();
    }

    private static boolean has(String q, String... fields) {
        for (String f : fields) {
            if (f.toLowerCase().contains(q.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> searchCustomer(Req r) {
        String q = r.s("q");
        List<Object> members = new ArrayList<>(), cars = new ArrayList<>();
        for (Store.Member m : r.shop.members) {
            if (has(q, m.cardNum, m.name, m.phone, m.remark, plates(r.shop, m))) {
                members.add(o("name", m.name, "phonenum", m.phone, "card_num", m.cardNum, "remark", m.remark,
                        "category", category(r.shop, m).name, "bind_car", plates(r.shop, m)));
            }
        }
        for (Store.Car c : r.shop.cars) {
            Store.Member m = r.shop.memberById(c.memberId);
            if (has(q, c.plate, c.ownerName, c.ownerPhone, c.brand)) {
                cars.add(o("phonenum", c.ownerPhone, "platenum", c.plate, "name", c.ownerName,
                        "card_num", m == null ? "" : m.cardNum));
            }
        }
        return ok("member_list", members, "car_list", cars);
    }

    private static Map<String, Object> memberList(Req r) {
        List<Object> list = new ArrayList<>();
        int size = r.i("page_size") > 0 ? r.i("page_size") : 200, skip = (Math.max(1, r.i("page_index")) - 1) * size, n = 0;
        for (Store.Member m : r.shop.members) {
            if (has(r.s("q"), m.cardNum, m.name, m.phone, m.remark, plates(r.shop, m)) && n++ >= skip && list.size() < size) {
                list.add(o("card_num", m.cardNum, "phonenum", m.phone, "name", m.name, "remaining", money(m.remaining),
                        "category", category(r.shop, m).name));
            }
        }
        return ok("member_list", list, "total_count", n, "total_pages", Math.max(1, (n + size - 1) / size));
    }

    private static Map<String, Object> queryMember(Req r) {
        Store.Member m = member(r, "card_num");
        List<Object> cars = new ArrayList<>(), purchases = new ArrayList<>();
        for (Store.Car c : r.shop.cars) {
            if (c.memberId == m.id) {
                cars.add(o("brand", c.brand, "platenum", c.plate));
            }
        }
        for (Store.Purchase p : r.shop.purchases) {
            if (p.memberId == m.id) {
                purchases.add(o("id", p.id, "project_name", p.projectName, "package_name", p.packageName,
                        "create_timestamp", p.createTs, "expire_timestamp", p.expireTs, "remaining", p.remaining, "total", p.total));
            }
        }
        return ok("member", memberJson(r.shop, m), "bind_car_list", cars, "purchase_project_list", purchases);
    }

    private static Map<String, Object> autoCardNum(Req r) {
        long n = 100001 + r.shop.members.size();
        while (r.shop.member(String.valueOf(n)) != null) {
            n++;
        }
        return ok("card_num", String.valueOf(n));
    }

    private static boolean phoneTaken(Store.Shop s, String phone, Store.Member self) {
        for (Store.Member m : s.members) {
            if (m != self && !phone.isEmpty() && m.phone.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    private static void bind(Req r, Store.Member m, String plate, String brand) {
        Store.Car c = r.shop.carOrNew(r.st, plate, brand);
        c.memberId = m.id;
        if (c.ownerName.isEmpty()) {
            c.ownerName = m.name;
        }
        if (c.ownerPhone.isEmpty()) {
            c.ownerPhone = m.phone;
        }
    }

    private static Map<String, Object> createMember(Req r) {
        String card = r.s("card_num").toUpperCase();
        if (card.isEmpty()) {
            return err(301, "卡号不能为空");
        }
        if (r.shop.member(card) != null) {
            return err(302, "卡号已存在");
        }
        if (phoneTaken(r.shop, r.s("phonenum"), null)) {
            return err(220, "手机号已存在");
        }
        Store.Member m = new Store.Member();
        m.id = r.st.nextId();
        m.cardNum = card;
        m.createTs = m.updateTs = Store.now();
        fill(r, m);
        r.shop.members.add(m);
        if (!r.s("bind_car").isEmpty()) {
            for (JsonElement e : JsonParser.parseString(r.s("bind_car")).getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("platenum") && !c.get("platenum").getAsString().trim().isEmpty()) {
                    bind(r, m, c.get("platenum").getAsString(), c.has("brand") ? c.get("brand").getAsString() : "");
                }
            }
        }
        return ok();
    }

    private static void fill(Req r, Store.Member m) {
        String cat = r.s("category").isEmpty() ? r.shop.categories.get(0).name : r.s("category");
        m.categoryId = r.shop.category(r.st, cat).id;
        m.name = r.s("name");
        m.phone = r.s("phonenum");
        m.remark = r.s("remark");
        m.updateTs = Store.now();
    }

    private static Map<String, Object> editMember(Req r) {
        Store.Member m = member(r, "card_num");
        if (phoneTaken(r.shop, r.s("phonenum"), m)) {
            return err(220, "手机号已存在");
        }
        fill(r, m);
        return ok();
    }

    private static Map<String, Object> replaceCardNum(Req r) {
        Store.Member m = member(r, "old_card_num");
        if (r.s("new_card_num").isEmpty() || r.shop.member(r.s("new_card_num")) != null) {
            return err(302, "卡号已存在");
        }
        m.cardNum = r.s("new_card_num").toUpperCase();
        m.updateTs = Store.now();
        return ok();
    }

    private static Map<String, Object> bindCar(Req r) {
        Store.Member m = member(r, "card_num");
        if (r.s("platenum").isEmpty()) {
            return err(301, "车牌号不能为空");
        }
        bind(r, m, r.s("platenum"), r.s("brand"));
        return ok();
    }

    private static Map<String, Object> unbindCar(Req r) {
        Store.Member m = r.shop.member(r.s("card_num"));
        Store.Car c = r.shop.car(r.s("platenum"));
        if (m == null || c == null || c.memberId != m.id) {
            return err(300, "该车辆未绑定此会员");
        }
        c.memberId = 0;
        return ok();
    }

    private static Store.Recharge recharge(Req r, Store.Member m, String type, double amount) {
        Store.Recharge x = new Store.Recharge();
        x.id = r.st.nextId();
        x.memberId = m.id;
        x.cardNum = m.cardNum;
        x.type = type;
        x.amount = money(amount);
        x.payTypeId = r.l("pay_type_id");
        x.remark = r.s("remark");
        x.ts = Store.now();
        r.shop.recharges.add(x);
        return x;
    }

    private static Map<String, Object> rechargeMoney(Req r) {
        Store.Member m = member(r, "card_num");
        if (r.d("price") < 0 || r.d("give_price") < 0 || r.d("price") + r.d("give_price") <= 0) {
            return err(301, "金额不正确");
        }
        m.remaining = money(m.remaining + r.d("price") + r.d("give_price"));
        recharge(r, m, "充钱", r.d("price")).give = money(r.d("give_price"));
        return ok();
    }

    private static Map<String, Object> refundMoney(Req r) {
        Store.Member m = member(r, "card_num");
        if (r.d("price") <= 0 || r.d("price") > m.remaining + 0.001) {
            return err(500, "余额不足");
        }
        m.remaining = money(m.remaining - r.d("price"));
        recharge(r, m, "退款", -r.d("price"));
        return ok();
    }

    private static Store.Purchase purchase(Req r, Store.Member m, String project, String pkg, double count, double price, long ts) {
        Store.Purchase p = new Store.Purchase();
        p.id = r.st.nextId();
        p.memberId = m.id;
        p.projectName = project;
        p.projectId = r.shop.project(r.st, project, count > 0 ? price / count : 0).id;
        p.packageName = pkg;
        p.total = p.remaining = count;
        p.price = money(price);
        p.createTs = ts;
        long exp = Store.parseDate(r.s("expire_dt"));
        p.expireTs = exp == 0 ? 0 : exp + 86399;
        r.shop.purchases.add(p);
        return p;
    }

    private static Map<String, Object> rechargeProject(Req r) {
        Store.Member m = member(r, "card_num");
        if (r.s("project_name").isEmpty() || r.d("project_count") <= 0) {
            return err(301, "项目或次数不正确");
        }
        purchase(r, m, r.s("project_name"), "", r.d("project_count"), r.d("project_price"), Store.now());
        recharge(r, m, "购买项目", r.d("project_price"));
        return ok();
    }

    private static Map<String, Object> packageList(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Pkg p : r.shop.packages) {
            List<Object> items = new ArrayList<>();
            p.items.forEach((name, count) -> items.add(o("project", name, "count", count)));
            list.add(o("package_info", o("id", p.id, "name", p.name, "price", p.price), "package_item_list", items));
        }
        return ok("package_list", list);
    }

    private static Map<String, Object> createPackage(Req r) {
        for (Store.Pkg p : r.shop.packages) {
            if (p.name.equals(r.s("name"))) {
                return err(302, "套餐名称已存在");
            }
        }
        Store.Pkg p = new Store.Pkg();
        p.id = r.st.nextId();
        p.name = r.s("name");
        p.price = money(r.d("price"));
        p.remark = r.s("remark");
        for (JsonElement e : JsonParser.parseString(r.s("items").isEmpty() ? "[]" : r.s("items")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            p.items.merge(o.get("name").getAsString(), o.get("count").getAsLong(), Long::sum);
        }
        if (p.name.isEmpty() || p.items.isEmpty()) {
            return err(301, "套餐名称和项目不能为空");
        }
        r.shop.packages.add(p);
        return ok("package_id", (int) p.id);
    }

    private static Map<String, Object> rechargePackage(Req r) {
        Store.Member m = member(r, "card_num");
        Store.Pkg pkg = Store.find(r.shop.packages, p -> p.id == r.l("id"));
        if (pkg == null) {
            return err(300, "套餐不存在");
        }
        long sum = 0, ts = Store.now();
        for (long c : pkg.items.values()) {
            sum += c;
        }
        for (Map.Entry<String, Long> e : pkg.items.entrySet()) {
            purchase(r, m, e.getKey(), pkg.name, e.getValue(), r.d("price") * e.getValue() / sum, ts);
        }
        recharge(r, m, "购买套餐", r.d("price"));
        return ok();
    }

    private static double unused(Store.Purchase p) {
        return p.total > 0 ? p.price * p.remaining / p.total : 0;
    }

    private static Map<String, Object> deletePurchasePackage(Req r) {
        Store.Member m = r.shop.member(r.s("card_num"));
        double refund = 0;
        boolean found = false;
        for (Store.Purchase p : new ArrayList<>(r.shop.purchases)) {
            if (m != null && p.memberId == m.id && p.packageName.equals(r.s("package_name")) && p.createTs == r.l("create_timestamp")) {
                refund += unused(p);
                r.shop.purchases.remove(p);
                found = true;
            }
        }
        if (!found) {
            return err(300, "购买记录不存在");
        }
        recharge(r, m, "删除购买套餐", refund);
        return ok();
    }

    private static Map<String, Object> deletePurchaseProject(Req r) {
        for (Store.Purchase p : r.shop.purchases) {
            if (p.id == r.l("id")) {
                r.shop.purchases.remove(p);
                recharge(r, r.shop.memberById(p.memberId), p.packageName.isEmpty() ? "删除购买项目" : "删除购买套餐", unused(p));
                return ok();
            }
        }
        return err(300, "购买记录不存在");
    }

    private static Map<String, Object> vipQrcode(Req r) {
        Store.Member m = member(r, "card_num");
        Store.Ticket t = new Store.Ticket();
        t.shopId = r.shop.id;
        t.memberId = m.id;
        t.expireTs = Store.now() + 300;
        String ticket = UUID.randomUUID().toString().replace("-", "");
        r.st.bindTickets.put(ticket, t);
        return ok("url", r.base() + "/wx/bind/" + ticket, "expire_seconds", 300L);
    }

    private static Page bindWechatPage(Req r, String ticket) {
        Store.Ticket t = r.st.bindTickets.get(ticket);
        Store.Shop s = t == null ? null : r.st.shops.get(t.shopId);
        Store.Member m = s == null ? null : s.memberById(t.memberId);
        if (m == null || t.expireTs < Store.now()) {
            return Page.html("绑定失败", "<p>二维码已失效，请让门店刷新会员二维码后重新扫描。</p>");
        }
        m.bindWechat = 1;
        m.bindWechatTs = Store.now();
        r.shop = s;
        r.log(M, "会员绑定微信 " + m.cardNum);
        return Page.html("绑定成功", "<p>会员卡 " + m.cardNum + "（" + m.name + "）已绑定微信。</p>");
    }

    private static Map<String, Object> wechatMembers(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Member m : r.shop.members) {
            if (m.bindWechat == 1) {
                list.add(o("card_num", m.cardNum, "name", m.name, "phonenum", m.phone, "remark", m.remark,
                        "bind_wechat", 1, "category", category(r.shop, m).name, "remaining", money(m.remaining),
                        "timestamp", m.bindWechatTs));
            }
        }
        return ok("member_list", list, "total_count", r.shop.members.size(),
                "wechat_qr", r.base() + "/wechat_qr/" + r.shop.id + ".png");
    }

    private static Map<String, Object> carMembers(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.Car c : r.shop.cars) {
            Store.Member m = r.shop.memberById(c.memberId);
            if (m != null) {
                list.add(o("car", o("platenum", c.plate, "owner_name", c.ownerName, "owner_phone", c.ownerPhone),
                        "member", o("card_num", m.cardNum, "score", m.score)));
            }
        }
        return ok("car_member_list", list);
    }

    private static Map<String, Object> mallItems(Req r) {
        List<Store.MallItem> items = new ArrayList<>(r.shop.mallItems);
        items.sort(Comparator.comparingInt((Store.MallItem i) -> -i.weight).thenComparingLong(i -> -i.createTs));
        List<Object> list = new ArrayList<>();
        for (Store.MallItem i : items) {
            if (r.i("stat") == 0 || i.stat == r.i("stat")) {
                list.add(o("id", i.id, "title", i.title, "img_url", i.imgUrl, "price", i.price, "score", i.score,
                        "duration", i.duration, "stat", i.stat, "weight", i.weight, "create_timestamp", i.createTs));
            }
        }
        return ok("mall_item_list", list);
    }

    private static Map<String, Object> addMallItem(Req r) {
        if (r.s("title").isEmpty()) {
            return err(301, "商品名称不能为空");
        }
        Store.MallItem i = new Store.MallItem();
        i.id = r.st.nextId();
        i.title = r.s("title");
        i.score = r.i("score");
        i.price = money(r.d("price"));
        i.duration = r.i("duration");
        i.createTs = Store.now();
        Store.Image img = r.files.get("img");
        if (img != null && img.data.length > 0) {
            String name = i.id + (img.contentType.equals("image/png") ? ".png" : img.contentType.equals("image/gif") ? ".gif" : ".jpg");
            r.st.images.put(name, img);
            i.imgUrl = r.base() + "/images/" + name;
        }
        r.shop.mallItems.add(i);
        return ok();
    }

    private static Store.MallItem mallItem(Req r, long id) {
        return Store.find(r.shop.mallItems, i -> i.id == id);
    }

    private static Map<String, Object> setMallStat(Req r, int stat) {
        Store.MallItem i = mallItem(r, r.l("id"));
        if (i == null) {
            return err(300, "商品不存在");
        }
        i.stat = stat;
        return ok();
    }

    private static Map<String, Object> deleteMallItems(Req r) {
        for (JsonElement e : JsonParser.parseString(r.s("id_list").isEmpty() ? "[]" : r.s("id_list")).getAsJsonArray()) {
            r.shop.mallItems.remove(mallItem(r, e.getAsLong()));
        }
        return ok();
    }

    private static Map<String, Object> exchange(Req r) {
        Store.MallItem i = mallItem(r, r.l("mall_id"));
        Store.Car c = r.shop.car(r.s("platenum"));
        Store.Member m = c == null ? null : r.shop.memberById(c.memberId);
        if (i == null || i.stat != 301) {
            return err(300, "商品不存在或已下架");
        }
        if (m == null) {
            return err(301, "该车辆不是会员");
        }
        if (m.score < i.score) {
            return err(500, "积分不足");
        }
        m.score -= i.score;
        Store.Exchange x = new Store.Exchange();
        x.id = r.st.nextId();
        x.mallId = i.id;
        x.memberId = m.id;
        x.carId = c.id;
        x.score = i.score;
        x.ts = Store.now();
        r.shop.exchanges.add(x);
        return ok();
    }

    private static Map<String, Object> sendCoupon(Req r) {
        if (!r.s("card_num").isEmpty() && r.shop.member(r.s("card_num")) == null) {
            return err(300, "会员不存在");
        }
        if (r.s("title").isEmpty() || r.i("count") < 1) {
            return err(301, "标题和数量不能为空");
        }
        Store.Coupon c = new Store.Coupon();
        c.id = r.st.nextId();
        c.title = r.s("title");
        c.price = money(r.d("price"));
        c.count = r.i("count");
        c.cardNum = r.s("card_num");
        c.sendTs = Store.now();
        long exp = Store.parseDate(r.s("expire_dt"));
        c.expireTs = exp == 0 ? 0 : exp + 86399;
        r.shop.coupons.add(c);
        return ok("share_url", r.base() + "/coupon/" + c.id, "desc", "发送成功");
    }

    private static Page couponPage(Req r, String id) {
        Store.Coupon c = null;
        for (Store.Shop s : r.st.shops.values()) {
            for (Store.Coupon x : s.coupons) {
                if (String.valueOf(x.id).equals(id)) {
                    c = x;
                    r.shop = s;
                }
            }
        }
        if (c == null) {
            return null;
        }
        c.pv++;
        String head = "<p>" + c.title + "：抵用 ¥" + c.price + "，有效期至 " + Store.formatDate(c.expireTs) + "</p>";
        if (r.s("platenum").isEmpty()) {
            return Page.html("抵用券", head + "<p>凭车牌号领取（?platenum=车牌号）。</p>");
        }
        Store.Car car = r.shop.car(r.s("platenum"));
        Store.Member m = car == null ? null : r.shop.memberById(car.memberId);
        int received = 0;
        for (Store.CouponRecv x : r.shop.couponRecvs) {
            if (x.couponId == c.id) {
                received++;
                if (car != null && x.carId == car.id) {
                    return Page.html("抵用券", head + "<p>该车辆已领取过此券。</p>");
                }
            }
        }
        String fail = m == null || m.bindWechat != 1 ? "该车辆的会员未绑定微信"
                : !c.cardNum.isEmpty() && !c.cardNum.equalsIgnoreCase(m.cardNum) ? "此券只发给指定会员"
                : received >= c.count ? "券已领完"
                : c.expireTs > 0 && c.expireTs < Store.now() ? "券已过期" : null;
        if (fail != null) {
            return Page.html("领取失败", head + "<p>" + fail + "。</p>");
        }
        Store.CouponRecv x = new Store.CouponRecv();
        x.id = r.st.nextId();
        x.couponId = c.id;
        x.carId = car.id;
        x.recvTs = Store.now();
        r.shop.couponRecvs.add(x);
        r.log(M, "领取抵用券 " + c.title + " " + car.plate);
        return Page.html("领取成功", head + "<p>已领取到车辆 " + car.plate + "。</p>");
    }

    static Store.Coupon coupon(Store.Shop s, long id) {
        return Store.find(s.coupons, c -> c.id == id);
    }

    private static Map<String, Object> couponList(Req r) {
        List<Object> list = new ArrayList<>();
        for (int k = r.shop.coupons.size() - 1; k >= 0; k--) {
            Store.Coupon c = r.shop.coupons.get(k);
            int recv = 0, used = 0;
            double output = 0;
            for (Store.CouponRecv x : r.shop.couponRecvs) {
                if (x.couponId == c.id) {
                    recv++;
                    Store.Order o = x.consumeTs > 0 ? r.shop.order(x.seqnum) : null;
                    used += x.consumeTs > 0 ? 1 : 0;
                    output += o == null ? 0 : o.total();
                }
            }
            list.add(o("id", c.id, "title", c.title, "card_num", c.cardNum, "price", c.price, "output", money(output),
                    "send_count", c.count, "recv_count", recv, "used_count", used, "pv_count", c.pv,
                    "send_timestamp", c.sendTs, "expire_timestamp", c.expireTs, "share_url", r.base() + "/coupon/" + c.id));
        }
        return ok("coupon_list", list);
    }

    private static Map<String, Object> couponDetail(Req r) {
        List<Object> list = new ArrayList<>();
        for (Store.CouponRecv x : r.shop.couponRecvs) {
            Store.Car c = r.shop.carById(x.carId);
            if (x.couponId == r.l("id") && c != null) {
                Store.Order o = x.consumeTs > 0 ? r.shop.order(x.seqnum) : null;
                list.add(o("car", o("platenum", c.plate, "owner_name", c.ownerName, "owner_phone", c.ownerPhone),
                        "recv_timestamp", x.recvTs, "consume_timestamp", x.consumeTs, "seqnum", o == null ? 0 : x.seqnum,
                        "output", o == null ? 0.0 : o.total(), "order_stat", o == null ? 0 : o.stat));
            }
        }
        return ok("recv_record_list", list);
    }

    private static Map<String, Object> queryCar(Req r) {
        Store.Car c = car(r);
        List<Object> coupons = new ArrayList<>();
        for (Store.CouponRecv x : r.shop.couponRecvs) {
            Store.Coupon cp = coupon(r.shop, x.couponId);
            if (x.carId == c.id && x.consumeTs == 0 && cp != null && (cp.expireTs == 0 || cp.expireTs >= Store.now())) {
                coupons.add(o("id", cp.id, "title", cp.title, "price", cp.price, "expire_timestamp", cp.expireTs,
                        "send_timestamp", cp.sendTs, "recv_record_id", x.id));
            }
        }
        return ok("car", carJson(r.shop, c), "coupon_list", coupons);
    }

    private static Map<String, Object> editCar(Req r) {
        Store.Car c = r.shop.carById(r.l("car_id"));
        if (c == null) {
            return err(300, "车辆不存在");
        }
        Store.Car other = r.shop.car(r.s("platenum"));
        if (r.s("platenum").isEmpty() || other != null && other != c) {
            return err(302, "车牌号已存在");
        }
        c.plate = r.s("platenum").toUpperCase();
        c.tempFlag = c.plate.startsWith("T") ? 1 : 0;
        c.ownerName = r.s("owner_name");
        c.ownerPhone = r.s("owner_phone");
        c.model = r.i("model");
        c.brand = r.s("brand");
        c.color = r.i("color");
        c.engineNum = r.s("engine_num");
        c.vin = r.s("vin");
        c.insuranceTs = Store.parseDate(r.s("insurance_expire_dt"));
        c.remark = r.s("remark");
        return ok();
    }

    private static Map<String, Object> updateInsurance(Req r) {
        Store.Car c = car(r);
        c.insuranceTs = Store.parseDate(r.s("insurance_expire_dt"));
        return ok();
    }

    private static Map<String, Object> insuranceExpire(Req r) {
        long from = Store.parseDate(r.s("start_dt")), to = Store.parseDate(r.s("end_dt")) + 86400;
        List<Store.Car> cars = new ArrayList<>();
        for (Store.Car c : r.shop.cars) {
            if (c.insuranceTs > 0 && c.insuranceTs >= from && c.insuranceTs < to) {
                cars.add(c);
            }
        }
        cars.sort(Comparator.comparingLong(c -> c.insuranceTs));
        List<Object> list = new ArrayList<>();
        for (Store.Car c : cars) {
            list.add(carJson(r.shop, c));
        }
        return ok("car_list", list);
    }

    private static Map<String, Object> mechanicRecords(Req r) {
        Store.Car c = r.shop.car(r.s("platenum"));
        List<Object> list = new ArrayList<>();
        for (int k = r.shop.mechanicRecords.size() - 1; k >= 0; k--) {
            Store.MechanicRecord m = r.shop.mechanicRecords.get(k);
            if (c != null && m.carId == c.id) {
                Store.Order o = r.shop.order(m.seqnum);
                list.add(o("id", m.id, "seqnum", m.seqnum == 0 ? "" : String.valueOf(m.seqnum), "curr_km", m.currKm, "next_km", m.nextKm,
                        "curr_timestamp", m.currTs, "next_timestamp", m.nextTs, "order_stat", o == null ? 0 : o.stat,
                        "remark", m.remark));
            }
        }
        return ok("mechanic_record_list", list);
    }

    private static Map<String, Object> addMechanicRecord(Req r) {
        Store.Car c = car(r);
        Store.MechanicRecord m = new Store.MechanicRecord();
        m.id = r.st.nextId();
        m.carId = c.id;
        m.seqnum = r.l("seqnum");
        m.currKm = r.d("curr_km");
        m.nextKm = r.d("next_km");
        m.currTs = Store.parseDate(r.s("curr_dt"));
        m.nextTs = Store.parseDate(r.s("next_dt"));
        m.remark = r.s("remark");
        r.shop.mechanicRecords.add(m);
        return ok();
    }
}
