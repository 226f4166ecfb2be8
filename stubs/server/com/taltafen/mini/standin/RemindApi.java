// Part of the stand-in for the app's backend server, which can't be had: reminders, computed from the stored data.
package com.taltafen.mini.standin;

import static com.taltafen.mini.standin.StandInServer.err;
import static com.taltafen.mini.standin.StandInServer.o;
import static com.taltafen.mini.standin.StandInServer.ok;

import com.taltafen.mini.standin.StandInServer.Req;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RemindApi {
    private static final String M = "提醒";

    static void register(StandInServer s) {
        s.on(M, "task/query_task_count", null, r -> ok("task_count", o("project_cycle_task", (long) projectTasks(r).size(),
                "mechanic_task", (long) mechanicTasks(r).size(), "insurance_task", (long) insuranceTasks(r).size())));
        s.on(M, "task/query_notify_time", null, r -> {
            List<Object> list = new ArrayList<>();
            for (Store.CycleProject p : r.shop.cycles) {
                list.add(o("name", p.name, "id", p.id, "cycle", p.cycle));
            }
            return ok("mechanic_days", r.shop.mechanicDays, "insurance_days", r.shop.insuranceDays, "project_list", list);
        });
        s.on(M, "task/set_mechanic_notify_days", "设置保养提醒天数", r -> {
            r.shop.mechanicDays = days(r, "days");
            return ok();
        });
        s.on(M, "task/set_insurance_notify_days", "设置保险提醒天数", r -> {
            r.shop.insuranceDays = days(r, "days");
            return ok();
        });
        s.on(M, "task/add_project_notify_days", "设置项目提醒周期", RemindApi::setCycle);
        s.on(M, "task/query_project_cycle_task", null, r -> ok("task_list", projectTasks(r)));
        s.on(M, "task/query_mechanic_task", null, r -> ok("task_list", mechanicTasks(r)));
        s.on(M, "task/query_insurance_task", null, r -> ok("task_list", insuranceTasks(r)));
        s.on(M, "task/finish_project_cycle_task", "关闭项目提醒", RemindApi::close);
        s.on(M, "task/finish_mechanic_task", "关闭保养提醒", RemindApi::close);
        s.on(M, "task/finish_insurance_task", "关闭保险提醒", RemindApi::close);
        s.on(M, "task/query_if_plate_bind_wechat", null, r -> bound(r) ? ok() : err(300, "用户不是会员或没有绑定微信"));
        s.on(M, "task/remind_project_cycle_task", "发送项目提醒", r -> remind(r, "project", key(r, r.l("task_id"))));
        s.on(M, "task/remind_mechanic_arrive", "发送保养提醒", r -> remind(r, "mechanic", ""));
        s.on(M, "task/remind_insurance_arrive", "发送保险提醒", r -> remind(r, "insurance", ""));
    }

    /** A number of days from 1 to 365; otherwise the request fails with 301. */
    private static int days(Req r, String key) {
        if (r.i(key) < 1 || r.i(key) > 365) {
            throw new StandInServer.Fail(301, "天数需在1到365之间");
        }
        return r.i(key);
    }

    private static Map<String, Object> setCycle(Req r) {
        if (r.s("name").isEmpty()) {
            return err(301, "项目名称不能为空");
        }
        if (r.s("name").length() > 20) {
            return err(301, "项目名称不能超过20个字");
        }
        if (r.i("cycle") != 0) {
            days(r, "cycle");
        }
        r.shop.cycles.removeIf(p -> p.name.equals(r.s("name")) && r.i("cycle") == 0);
        for (Store.CycleProject p : r.shop.cycles) {
            if (p.name.equals(r.s("name"))) {
                p.cycle = r.i("cycle");
                return ok();
            }
        }
        if (r.i("cycle") != 0) {
            Store.CycleProject p = new Store.CycleProject();
            p.id = r.st.nextId();
            p.name = r.s("name");
            p.cycle = r.i("cycle");
            r.shop.cycles.add(p);
        }
        return ok();
    }

    private static long taskId(Req r, String key) {
        return r.shop.taskIds.computeIfAbsent(key, k -> r.st.nextId());
    }

    private static String key(Req r, long id) {
        for (Map.Entry<String, Long> e : r.shop.taskIds.entrySet()) {
            if (e.getValue() == id) {
                return e.getKey();
            }
        }
        return null;
    }

    private static Map<String, Object> carPart(Store.Car c) {
        return o("platenum", c.plate, "owner_name", c.ownerName, "owner_phone", c.ownerPhone, "brand", c.brand,
                "model", MemberApi.modelName(c.model), "car_type", MemberApi.modelName(c.model));
    }

    private static List<Object> sorted(List<Map<String, Object>> tasks) {
        tasks.sort(Comparator.comparingLong(t -> (Long) t.get("expire_timestamp")));
        return new ArrayList<>(tasks);
    }

    static List<Object> projectTasks(Req r) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        long endOfToday = Store.dayStart(Store.now() + 86400);
        for (Store.CycleProject cp : r.shop.cycles) {
            for (Store.Car c : r.shop.cars) {
                Store.Order last = null;
                long projectId = 0;
                for (Store.Order o : r.shop.orders) {
                    for (Store.Line l : o.lines) {
                        if (o.stat == 102 && o.carId == c.id && l.name.equals(cp.name) && (last == null || o.recordTs >= last.recordTs)) {
                            last = o;
                            projectId = l.projectId;
                        }
                    }
                }
                long due = last == null ? 0 : last.recordTs + cp.cycle * 86400L;
                String key = "P:" + c.id + ":" + cp.name + ":" + (last == null ? 0 : last.seqnum);
                if (last == null || cp.cycle <= 0 || due >= endOfToday || r.shop.closedTasks.contains(key)) {
                    continue;
                }
                long id = taskId(r, key);
                Map<String, Object> t = o("id", id, "task_id", id);
                t.putAll(carPart(c));
                t.putAll(o("remark", c.remark, "expire_timestamp", due, "remind_timestamp", Math.max(due, Store.now()),
                        "reply_count", r.shop.replies.getOrDefault(key, 0), "remind_project", projectId, "project_name", cp.name));
                tasks.add(t);
            }
        }
        return sorted(tasks);
    }

    static List<Object> mechanicTasks(Req r) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Store.Car c : r.shop.cars) {
            Store.MechanicRecord last = null;
            for (Store.MechanicRecord m : r.shop.mechanicRecords) {
                last = m.carId == c.id ? m : last;
            }
            String key = last == null ? "" : "M:" + last.id;
            if (last == null || last.nextTs <= 0 || last.nextTs > Store.now() + r.shop.mechanicDays * 86400L
                    || r.shop.closedTasks.contains(key)) {
                continue;
            }
            Map<String, Object> t = o("id", taskId(r, key));
            t.putAll(carPart(c));
            t.putAll(o("remark", last.remark, "expire_timestamp", last.nextTs,
                    "mileage", BigDecimal.valueOf(last.nextKm).stripTrailingZeros().toPlainString()));
            tasks.add(t);
        }
        return sorted(tasks);
    }

    static List<Object> insuranceTasks(Req r) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Store.Car c : r.shop.cars) {
            String key = "I:" + c.id + ":" + c.insuranceTs;
            if (c.insuranceTs <= 0 || c.insuranceTs > Store.now() + r.shop.insuranceDays * 86400L
                    || r.shop.closedTasks.contains(key)) {
                continue;
            }
            long id = taskId(r, key);
            Map<String, Object> t = o("id", id, "task_id", id);
            t.putAll(carPart(c));
            t.putAll(o("remark", c.remark, "expire_timestamp", c.insuranceTs));
            tasks.add(t);
        }
        return sorted(tasks);
    }

    private static Map<String, Object> close(Req r) {
        String key = key(r, r.l("id"));
        if (key == null) {
            return err(300, "提醒不存在");
        }
        r.shop.closedTasks.add(key);
        return ok();
    }

    private static boolean bound(Req r) {
        Store.Car c = r.shop.car(r.s("plate_num"));
        Store.Member m = c == null ? null : r.shop.memberById(c.memberId);
        return m != null && m.bindWechat == 1;
    }

    private static Map<String, Object> remind(Req r, String kind, String key) {
        if (key == null) {
            return err(300, "提醒不存在");
        }
        if (r.shop.replies.getOrDefault(key, 0) >= 5 && !key.isEmpty()) {
            return err(599, "回复次数不能超过五次");
        }
        if (!bound(r)) {
            return err(300, "用户不是会员或没有绑定微信");
        }
        Store.Message m = new Store.Message();
        m.kind = kind;
        m.plate = r.s("plate_num");
        m.title = r.s("title");
        m.remark = r.s("remark");
        m.name = r.s("name");
        m.taskKey = key;
        m.remindTs = Store.parseDate(r.s("remind_time"));
        m.ts = Store.now();
        r.shop.messages.add(m);
        if (!key.isEmpty()) {
            r.shop.replies.merge(key, 1, Integer::sum);
        }
        return ok();
    }
}
