// Part of the stand-in for the app's backend server, which can't be had: HTTP, routing, forms, cookies, JSON.
package com.taltafen.mini.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> OPEN = Set.of("user/login", "user/register", "user/send_pwd_reset_code",
            "user/reset_password", "boss/check_new_version");

    interface Handler {
        Map<String, Object> handle(Req r) throws Exception;
    }

    interface PageHandler {
        Page get(Req r, String rest) throws Exception;
    }

    private static final class Route {
        String module, label;
        Handler handler;
    }

    static final class Page {
        final String contentType;
        final byte[] body;

        Page(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        static Page html(String title, String body) {
            String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>"
                    + title + "</h2>" + body + "</body></html>";
            return new Page("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static final class Req {
        final StandInServer server;
        final Store st;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Store.Image> files = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final List<String> setCookies = new ArrayList<>();
        Store.Account account;
        Store.Shop shop;

        Req(StandInServer server) {
            this.server = server;
            this.st = server.store;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        long l(String k) {
            return (long) d(k);
        }

        int i(String k) {
            return (int) d(k);
        }

        String base() {
            return server.getBaseUrl();
        }

        void log(String module, String content) {
            Store.LogEntry e = new Store.LogEntry();
            e.module = module;
            e.content = content;
            e.ts = Store.now();
            shop.logs.add(e);
        }
    }

    private final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, PageHandler> pages = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer() {
        AccountApi.register(this);
        MemberApi.register(this);
        OrderApi.register(this);
        FinanceApi.register(this);
        RemindApi.register(this);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
        System.out.println("Stand-in server at " + s.getBaseUrl());
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    void on(String module, String key, String label, Handler h) {
        Route r = new Route();
        r.module = module;
        r.label = label;
        r.handler = h;
        routes.put(key, r);
    }

    void page(String prefix, PageHandler h) {
        pages.put(prefix, h);
    }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = o("status_code", 200);
        m.putAll(o(kv));
        return m;
    }

    static Map<String, Object> err(int code, String desc) {
        return o("status_code", code, "desc", desc);
    }

    static final class Fail extends RuntimeException {
        final Map<String, Object> reply;

        Fail(int code, String desc) {
            super(desc, null, false, false);
            reply = err(code, desc);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req(this);
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) {
                parseMultipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            }
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim().replace("\"", ""));
                    }
                }
            }
            String[] seg = path.split("/");
            int api = Arrays.asList(seg).indexOf("api");
            if (api > 0 && seg.length > api + 2) {
                out = GSON.toJson(call(seg[api - 1] + "/" + seg[seg.length - 1], r)).getBytes(StandardCharsets.UTF_8);
            } else {
                Page pg = null;
                synchronized (store) {
                    for (Map.Entry<String, PageHandler> e : pages.entrySet()) {
                        if (path.equals(e.getKey()) || path.startsWith(e.getKey().endsWith("/") ? e.getKey() : e.getKey() + "/")) {
                            pg = e.getValue().get(r, path.substring(Math.min(path.length(), e.getKey().length())).replaceAll("^/|/$", ""));
                            break;
                        }
                    }
                }
                if (pg == null) {
                    pg = Page.html("404", "<p>没有这个页面：" + path + "</p>");
                    ex.getResponseHeaders().set("Content-Type", pg.contentType);
                    ex.sendResponseHeaders(404, pg.body.length);
                    ex.getResponseBody().write(pg.body);
                    ex.close();
                    return;
                }
                out = pg.body;
                type = pg.contentType;
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = GSON.toJson(err(1000, "stand-in server error: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        for (String c : r.setCookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> call(String key, Req r) throws Exception {
        Route rt = routes.get(key);
        if (rt == null) {
            return err(404, "没有这个接口：" + key);
        }
        synchronized (store) {
            r.account = store.tokens.get(r.cookies.getOrDefault("token", ""));
            r.shop = r.account == null ? null : store.shops.get(r.account.shopId);
            if (r.shop == null && !OPEN.contains(key)) {
                return err(410, "登录已过期，请重新登录");
            }
            Map<String, Object> reply;
            try {
                reply = rt.handler.handle(r);
            } catch (Fail f) {
                reply = f.reply;
            }
            if (rt.label != null && r.shop != null && Integer.valueOf(200).equals(reply.get("status_code"))) {
                StringBuilder b = new StringBuilder(rt.label);
                for (Map.Entry<String, String> e : r.p.entrySet()) {
                    if (!e.getKey().contains("password") && !e.getKey().contains("raw_id") && !e.getValue().trim().isEmpty()) {
                        b.append(' ').append(e.getValue().trim());
                    }
                }
                r.log(rt.module, b.length() > 80 ? b.substring(0, 80) + "…" : b.toString());
            }
            return reply;
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head);
            if (name.find()) {
                if (FILENAME.matcher(head).find()) {
                    Store.Image im = new Store.Image();
                    im.data = data;
                    im.contentType = imageType(data);
                    r.files.put(name.group(1), im);
                } else {
                    r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
