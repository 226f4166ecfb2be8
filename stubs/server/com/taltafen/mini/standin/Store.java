// Part of the stand-in for the app's backend server, which can't be had: the data it holds in memory.
package com.taltafen.mini.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class Store {
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Account> tokens = new HashMap<>();
    public final Map<String, String> resetCodes = new HashMap<>();
    public final Map<Long, Shop> shops = new LinkedHashMap<>();
    public final List<PayType> payTypes = new ArrayList<>();
    public final Map<String, Ticket> bindTickets = new HashMap<>();
    public final Map<String, Image> images = new HashMap<>();
    public final Release release = new Release();
    public Bulletin bulletin;
    private long lastId = 1000;
    private final JsonObject seed;

    Store() {
        seed = readSeed();
        for (com.google.gson.JsonElement e : seed.getAsJsonArray("pay_types")) {
            PayType t = new Gson().fromJson(e, PayType.class);
            payTypes.add(t);
        }
        JsonObject r = seed.getAsJsonObject("release");
        release.version = r.get("version").getAsInt();
        release.updateDesc = r.get("update_desc").getAsString();
    }

    private static JsonObject readSeed() {
        try (InputStream in = openSeed()) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not found", e);
        }
    }

    private static InputStream openSeed() throws Exception {
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in != null) {
            return in;
        }
        File f = new File("stubs/server/com/taltafen/mini/standin/seed.json");
        return Files.newInputStream(f.toPath());
    }

    synchronized long nextId() {
        return ++lastId;
    }

    Shop newShop(String name) {
        Shop s = new Shop();
        s.id = nextId();
        s.name = name;
        s.createTs = now();
        s.expireTs = s.createTs + 365 * 86400L;
        for (com.google.gson.JsonElement e : seed.getAsJsonArray("member_categories")) {
            Category c = new Category();
            c.id = nextId();
            c.name = e.getAsString();
            s.categories.add(c);
        }
        for (com.google.gson.JsonElement e : seed.getAsJsonArray("projects")) {
            JsonObject o = e.getAsJsonObject();
            s.project(this, o.get("name").getAsString(), o.get("sale_price").getAsDouble());
        }
        shops.put(s.id, s);
        return s;
    }

    PayType payType(long interId) {
        return find(payTypes, t -> t.inter_id == interId);
    }

    /** The first item of the list that passes the test, or null. */
    static <T> T find(List<T> list, Predicate<? super T> test) {
        for (T x : list) {
            if (test.test(x)) {
                return x;
            }
        }
        return null;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    public static long dayStart(long ts) {
        return Instant.ofEpochSecond(ts).atZone(zone()).toLocalDate().atStartOfDay(zone()).toEpochSecond();
    }

    /** yyyy/MM/dd (or yyyy-MM-dd, or epoch seconds/millis) to the start of that day in seconds; 0 when empty. */
    public static long parseDate(String s) {
        s = s == null ? "" : s.trim();
        if (s.isEmpty()) {
            return 0;
        }
        if (s.matches("\\d{9,}")) {
            long v = Long.parseLong(s);
            return dayStart(v > 99999999999L ? v / 1000 : v);
        }
        String[] p = s.split("[/\\- :]");
        return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                .atStartOfDay(zone()).toEpochSecond();
    }

    public static String formatDate(long ts) {
        return ts <= 0 ? "" : DateTimeFormatter.ofPattern("yyyy/MM/dd").format(Instant.ofEpochSecond(ts).atZone(zone()));
    }

    public static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    public static final class Account {
        public String phone, username, password;
        public long shopId;
    }

    public static final class PayType {
        public long raw_id, inter_id;
        public String name;
        public List<String> use = new ArrayList<>();
    }

    public static final class Release {
        public int version;
        public String updateDesc = "";
    }

    public static final class Bulletin {
        public int level;
        public String content = "";
    }

    public static final class Ticket {
        public long shopId, memberId, expireTs;
    }

    public static final class Image {
        public String contentType;
        public byte[] data;
    }

    public static final class Shop {
        public long id, createTs, expireTs;
        public String name = "", addr = "", fax = "", invoice = "", tel = "";
        public int mechanicDays = 7, insuranceDays = 30;
        public final List<Category> categories = new ArrayList<>();
        public final List<Project> projects = new ArrayList<>();
        public final List<Member> members = new ArrayList<>();
        public final List<Car> cars = new ArrayList<>();
        public final List<Pkg> packages = new ArrayList<>();
        public final List<Purchase> purchases = new ArrayList<>();
        public final List<Recharge> recharges = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();
        public final List<Voucher> vouchers = new ArrayList<>();
        public final List<MallItem> mallItems = new ArrayList<>();
        public final List<Exchange> exchanges = new ArrayList<>();
        public final List<Coupon> coupons = new ArrayList<>();
        public final List<CouponRecv> couponRecvs = new ArrayList<>();
        public final List<MechanicRecord> mechanicRecords = new ArrayList<>();
        public final List<CycleProject> cycles = new ArrayList<>();
        public final List<LogEntry> logs = new ArrayList<>();
        public final List<Feedback> feedbacks = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final Map<String, Long> taskIds = new HashMap<>();
        public final Set<String> closedTasks = new HashSet<>();
        public final Map<String, Integer> replies = new HashMap<>();
        public int tempPlates;

        public Member member(String cardNum) {
            String card = cardNum == null ? "" : cardNum.trim();
            return find(members, m -> m.cardNum.equalsIgnoreCase(card));
        }

        public Member memberById(long id) {
            return find(members, m -> m.id == id);
        }

        public Car car(String plate) {
            String p = plate == null ? "" : plate.trim();
            return find(cars, c -> c.plate.equalsIgnoreCase(p));
        }

        public Car carById(long id) {
            return find(cars, c -> c.id == id);
        }

        Car carOrNew(Store st, String plate, String brand) {
            Car c = car(plate);
            if (c == null) {
                c = new Car();
                c.id = st.nextId();
                c.plate = plate.trim().toUpperCase();
                c.tempFlag = c.plate.startsWith("T") ? 1 : 0;
                cars.add(c);
            }
            if (brand != null && !brand.isEmpty()) {
                c.brand = brand;
            }
            return c;
        }

        public Order order(long seqnum) {
            return find(orders, o -> o.seqnum == seqnum);
        }

        public Project project(long id) {
            return find(projects, p -> p.id == id);
        }

        Project project(Store st, String name, double unitPriceIfNew) {
            Project p = find(projects, x -> x.name.equals(name));
            if (p == null) {
                p = new Project();
                p.id = st.nextId();
                p.name = name;
                p.salePrice = money(unitPriceIfNew);
                projects.add(p);
            }
            return p;
        }

        Category category(Store st, String name) {
            Category c = find(categories, x -> x.name.equals(name));
            if (c == null) {
                c = new Category();
                c.id = st.nextId();
                c.name = name;
                categories.add(c);
            }
            return c;
        }
    }

    public static final class Category {
        public long id;
        public String name = "";
    }

    public static final class Project {
        public long id;
        public String name = "";
        public double salePrice;
    }

    public static final class Member {
        public long id, categoryId, createTs, updateTs, bindWechatTs;
        public String cardNum = "", name = "", phone = "", remark = "";
        public double remaining;
        public int score, removed, bindWechat;
    }

    public static final class Car {
        public long id, memberId, insuranceTs;
        public String plate = "", brand = "", ownerName = "", ownerPhone = "", remark = "", engineNum = "", vin = "";
        public int color, model = 1, tempFlag;
    }

    public static final class Pkg {
        public long id;
        public String name = "", remark = "";
        public double price;
        public final Map<String, Long> items = new LinkedHashMap<>();
    }

    public static final class Purchase {
        public long id, memberId, projectId, createTs, expireTs;
        public String projectName = "", packageName = "";
        public double total, remaining, price;
    }

    public static final class Recharge {
        public long id, memberId, ts, payTypeId;
        public String type = "", cardNum = "", remark = "";
        public double amount, give;
    }

    public static final class Order {
        public long seqnum, carId, memberId, createTs, recordTs, debtTs, revertTs;
        public int stat = 100, scoreGiven;
        public String remark = "";
        public final List<Line> lines = new ArrayList<>();
        public final List<Pay> pays = new ArrayList<>();

        public double total() {
            double t = 0;
            for (Line l : lines) {
                t += l.price;
            }
            return money(t);
        }

        public double paid() {
            double t = 0;
            for (Pay p : pays) {
                t += p.price;
            }
            return money(t);
        }
    }

    public static final class Line {
        public long id, projectId, purchaseId, createTs;
        public String name = "";
        public double count, price;
    }

    public static final class Pay {
        public long id, payTypeId, memberId, couponRecvId, createTs;
        public String name = "";
        public double price;
    }

    public static final class Voucher {
        public long id, payTypeId, ts;
        public boolean revenue;
        public String categoryName = "", desc = "";
        public double price;
    }

    public static final class MallItem {
        public long id, createTs;
        public String title = "", imgUrl = "";
        public double price;
        public int score, duration, stat = 301, weight;
    }

    public static final class Exchange {
        public long id, mallId, memberId, carId, ts;
        public int score;
    }

    public static final class Coupon {
        public long id, sendTs, expireTs;
        public String title = "", cardNum = "";
        public double price;
        public int count, pv;
    }

    public static final class CouponRecv {
        public long id, couponId, carId, recvTs, consumeTs, seqnum;
    }

    public static final class MechanicRecord {
        public long id, carId, seqnum, currTs, nextTs;
        public double currKm, nextKm;
        public String remark = "";
    }

    public static final class CycleProject {
        public long id;
        public String name = "";
        public int cycle;
    }

    public static final class LogEntry {
        public String module = "", content = "";
        public long ts;
    }

    public static final class Feedback {
        public String contacts = "", feedback = "";
        public long ts;
    }

    public static final class Message {
        public String kind = "", plate = "", title = "", remark = "", name = "", taskKey = "";
        public long remindTs, ts;
    }
}
