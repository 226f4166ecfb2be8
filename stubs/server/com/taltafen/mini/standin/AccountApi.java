// Part of the stand-in for the app's backend server, which can't be had: accounts, shop, log, version, web pages.
package com.taltafen.mini.standin;

import static com.taltafen.mini.standin.StandInServer.err;
import static com.taltafen.mini.standin.StandInServer.o;
import static com.taltafen.mini.standin.StandInServer.ok;

import com.taltafen.mini.standin.StandInServer.Page;
import com.taltafen.mini.standin.StandInServer.Req;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

final class AccountApi {
    private static final String M = "账户";

    static void register(StandInServer s) {
        s.on(M, "user/login", null, AccountApi::login);
        s.on(M, "user/register", null, AccountApi::register);
        s.on(M, "user/send_pwd_reset_code", null, AccountApi::sendResetCode);
        s.on(M, "user/reset_password", null, AccountApi::resetPassword);
        s.on(M, "user/logout", null, r -> {
            r.st.tokens.remove(r.cookies.get("token"));
            return ok();
        });
        s.on(M, "user/query_shop_info", null, AccountApi::shopInfo);
        s.on(M, "user/modify_shop", "修改店铺信息", AccountApi::modifyShop);
        s.on(M, "user/query_system_log", null, AccountApi::systemLog);
        s.on(M, "user/add_feedback", "提交意见反馈", AccountApi::feedback);
        s.on(M, "user/query_main_stat", null, AccountApi::mainStat);
        s.on(M, "boss/check_new_version", null, AccountApi::checkVersion);
        s.on(M, "boss/get_bulletin", null, r -> r.st.bulletin == null || r.st.bulletin.content.isEmpty()
                ? err(300, "暂无公告")
                : ok("bulletin", o("level", r.st.bulletin.level, "content", r.st.bulletin.content)));
        s.page("/privacy-policy", (r, rest) -> Page.html("隐私政策",
                "<p>这是替身服务器提供的隐私政策页面，代表正式服务器上的隐私政策全文。</p>"
                        + "<p>应用只为门店经营收集必要的信息（门店、会员、车辆与订单数据），不向第三方出售。</p>"));
        s.page("/storage", (r, rest) -> Page.html("库存管理",
                "<p>这是替身服务器提供的库存管理页面，代表正式服务器上的库存（进销存）网页模块。</p>"));
        s.page("/upgrade", (r, rest) -> {
            Store.Account a = r.st.tokens.get(r.cookies.getOrDefault("token", ""));
            Store.Shop shop = a == null ? null : r.st.shops.get(a.shopId);
            return Page.html("续费升级", "<p>这是替身服务器提供的续费升级页面，代表正式服务器上为门店续费、升级服务的网页。</p>"
                    + (shop == null ? "" : "<p>门店：" + shop.name + "，服务到期：" + Store.formatDate(shop.expireTs) + "</p>"));
        });
        s.page("/static/support_wechat.png", (r, rest) -> new Page("image/png", qrPng("support")));
        s.page("/wechat_qr", (r, rest) -> new Page("image/png", qrPng("shop " + rest)));
        s.page("/images", (r, rest) -> {
            Store.Image im = r.st.images.get(rest);
            return im == null ? null : new Page(im.contentType, im.data);
        });
        s.page("/download", (r, rest) -> new Page("application/vnd.android.package-archive", apk(r.st)));
    }

    private static Map<String, Object> login(Req r) {
        Store.Account a = r.st.accounts.get(r.s("phonenum"));
        if (a == null) {
            return err(300, "账号不存在");
        }
        if (!a.password.equalsIgnoreCase(r.s("password"))) {
            return err(417, "密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        r.st.tokens.put(token, a);
        r.setCookies.add("token=" + token + "; Path=/");
        r.setCookies.add("timestamp=" + System.currentTimeMillis() + "; Path=/");
        r.shop = r.st.shops.get(a.shopId);
        r.log(M, "登录 " + a.phone);
        return ok("server", o("ip_list", List.of("127.0.0.1"), "port", r.server.getPort()));
    }

    private static Map<String, Object> register(Req r) {
        if (r.st.accounts.containsKey(r.s("phonenum"))) {
            return err(302, "该手机号已注册");
        }
        Store.Account a = new Store.Account();
        a.phone = r.s("phonenum");
        a.username = r.s("username");
        a.password = r.s("password");
        r.shop = r.st.newShop(r.s("shopname"));
        a.shopId = r.shop.id;
        r.st.accounts.put(a.phone, a);
        r.log(M, "注册 " + r.shop.name + " " + a.username);
        return ok();
    }

    private static Map<String, Object> sendResetCode(Req r) {
        if (!r.st.accounts.containsKey(r.s("phone_num"))) {
            return err(300, "该手机号未注册");
        }
        String code = String.format("%06d", new Random().nextInt(1000000));
        r.st.resetCodes.put(r.s("phone_num"), code);
        System.out.println("Stand-in server: reset code for " + r.s("phone_num") + " is " + code);
        return ok();
    }

    private static Map<String, Object> resetPassword(Req r) {
        Store.Account a = r.st.accounts.get(r.s("phone_num"));
        if (a == null) {
            return err(300, "该手机号未注册");
        }
        if (!r.s("verify_code").equals(r.st.resetCodes.get(a.phone))) {
            return err(418, "验证码错误");
        }
        r.st.resetCodes.remove(a.phone);
        a.password = r.s("password");
        r.shop = r.st.shops.get(a.shopId);
        r.log(M, "重置密码 " + a.phone);
        return ok();
    }

    private static Map<String, Object> shopInfo(Req r) {
        Store.Shop s = r.shop;
        long now = Store.now();
        return ok("shop_info", o("run_days", (int) ((now - s.createTs) / 86400) + 1, "expire_dt", s.expireTs,
                "stat", now < s.expireTs ? "正常运行" : "已到期", "name", s.name, "addr", s.addr, "fax", s.fax,
                "invoice", s.invoice, "tel", s.tel));
    }

    private static Map<String, Object> modifyShop(Req r) {
        r.shop.name = r.s("name");
        r.shop.addr = r.s("addr");
        r.shop.invoice = r.s("invoice");
        r.shop.tel = r.s("tel");
        r.shop.fax = r.s("fax");
        return ok();
    }

    private static Map<String, Object> systemLog(Req r) {
        List<Store.LogEntry> logs = r.shop.logs;
        int size = 20, pages = Math.max(1, (logs.size() + size - 1) / size), page = Math.max(1, r.i("page"));
        List<Object> list = new ArrayList<>();
        for (int i = logs.size() - 1 - (page - 1) * size; i >= 0 && list.size() < size; i--) {
            Store.LogEntry e = logs.get(i);
            list.add(o("content", e.content, "module", e.module, "report_timestamp", e.ts));
        }
        return ok("total_count", logs.size(), "total_pages", pages, "log_list", list);
    }

    private static Map<String, Object> feedback(Req r) {
        Store.Feedback f = new Store.Feedback();
        f.contacts = r.s("contacts");
        f.feedback = r.s("feedback");
        f.ts = Store.now();
        r.shop.feedbacks.add(f);
        return ok();
    }

    private static Map<String, Object> mainStat(Req r) {
        int debt = 0, temp = 0;
        for (Store.Order o : r.shop.orders) {
            debt += o.stat == 101 ? 1 : 0;
            temp += o.stat == 100 ? 1 : 0;
        }
        Store.Account a = r.account;
        long today = Store.dayStart(Store.now());
        double[] io = FinanceApi.inOut(r.shop, today, today + 86400);
        return ok("order", o("debt_count", debt, "temp_count", temp),
                "shop", o("username", a.username, "phonenum", a.phone, "shop_name", r.shop.name,
                        "shop_stat", Store.now() < r.shop.expireTs ? "正常运行" : "已到期", "income", io[0], "expend", io[1]));
    }

    private static Map<String, Object> checkVersion(Req r) {
        Store.Release rel = r.st.release;
        if (rel.version <= r.i("version")) {
            return err(300, "已是最新版本");
        }
        return ok("download", o("version", rel.version, "size", apk(r.st).length, "update_timestamp", Store.now(),
                "download_url", r.base() + "/download/app-" + rel.version + ".apk", "update_desc", rel.updateDesc));
    }

    /**
     * Returns a one-sentence UTF-8 text naming the release version, not an Android package.
     * /download still serves it as an APK, and checkVersion reports its length as the size. A real
     * app download would give an installable package instead.
     */
    private static byte[] apk(Store st) {
        return ("Stand-in package for version " + st.release.version + ": the real app package can't be had.")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Draws a 25-by-25 grid of 8-pixel modules with three finder squares. All other modules come
     * from a Random seeded with the text's hashCode, so the same text always gives the same
     * picture. Unlike a real QR code, the image encodes nothing, so a scanner gets no data from
     * it.
     */
    static byte[] qrPng(String text) {
        int n = 25, k = 8, w = n * k + 4 * k;
        BufferedImage img = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, w);
        g.setColor(Color.BLACK);
        Random rnd = new Random(text.hashCode());
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int fx = x < 8 ? x : x - (n - 7), fy = y < 8 ? y : y - (n - 7);
                boolean finder = (x < 8 || x >= n - 8) && (y < 8 || y >= n - 8) && !(x >= n - 8 && y >= n - 8);
                boolean on = finder ? fx >= 0 && fx < 7 && fy >= 0 && fy < 7
                        && Math.max(Math.abs(fx - 3), Math.abs(fy - 3)) != 2 : rnd.nextBoolean();
                if (on) {
                    g.fillRect(2 * k + x * k, 2 * k + y * k, k, k);
                }
            }
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
