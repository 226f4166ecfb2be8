/*
 * Holds one service order: sequence number, status code, timestamps, car, member, project lines
 * and payment lines, plus totals derived from those lines. readFromJson parses the server object
 * and sums line prices into projectTotal and payTotal. readFromParcel and writeToParcel pass the
 * same state, totals included, in one fixed order through an Android Parcel. getStatusText and
 * matchesKeywords then read that state to build a label and to filter orders by search words, and
 * equals and hashCode rest on seqnum alone.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import java.util.ArrayList;

import com.taltafen.mini.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarOrderItem {

    /**
     * Scratch buffer for matchesKeywords, created on first use and reset on each call, so repeated
     * searches do not build a new builder each time.
     */
    private StringBuilder searchBuilder;

    /**
     * Stays -1 until readFromJson or readFromParcel sets it, so two unread orders compare equal.
     */
    public long seqnum = -1;
    public int stat;
    public OrderTimestamps timestamps = new OrderTimestamps();
    public CarInfo car = new CarInfo();
    public MemberInfo member = new MemberInfo();
    public ArrayList<ParcelItem> projectOrders = new ArrayList<>();
    public ArrayList<CouponPayParams> payOrders = new ArrayList<>();
    public double projectTotal;
    public double payTotal;
    public String remark;

    /**
     * Two orders are equal when their seqnum matches, whatever their other fields hold; any other
     * type falls back to Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CarOrderItem) {
            return ((CarOrderItem) obj).seqnum == seqnum;
        }
        return super.equals(obj);
    }

    /**
     * Folds the 64-bit seqnum into 32 bits by XORing its high and low halves, the value
     * Long.hashCode gives, so equal orders hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (seqnum ^ (seqnum >>> 32));
    }

    public void readFromJson(JSONObject data) throws JSONException {
        double pt = 0, pyt = 0;

        seqnum = data.getLong("seqnum");
        stat = data.getInt("stat");

        JSONObject json = data.getJSONObject("timestamp");
        timestamps.readFromJson(json);

        json = data.getJSONObject("car");
        car.readFromJson(json);

        json = data.getJSONObject("member");
        // A member object with zero or one key is skipped, and member keeps its fresh state, so
        // hasCardNum on it returns false.
        if (json.length() > 1) {
            member.readFromJson(json);
        }

        // Each project line's price is added to pt as it is read; for example, lines priced 30 and
        // 20.5 give pt 50.5.
        JSONArray pos = data.getJSONArray("project_order_list");

        int len = pos.length();
        for (int i = 0; i < len; i++) {
            json = pos.getJSONObject(i);
            ParcelItem p = new ParcelItem();
            p.readFromJson(json);
            projectOrders.add(p);
            pt += p.price;
        }

        pos = data.getJSONArray("pay_order_list");
        len = pos.length();
        for (int i = 0; i < len; i++) {
            json = pos.getJSONObject(i);
            CouponPayParams p = new CouponPayParams();
            p.readFromJson(json);
            payOrders.add(p);
            pyt += p.price;
        }

        // Totals are stored only after both loops and pass through CommonUtils.roundTwo;
        // getStatusText compares these stored values.
        projectTotal = CommonUtils.roundTwo(pt);
        payTotal = CommonUtils.roundTwo(pyt);

        // Unlike the other keys, remark is optional: optString gives "" when it is absent.
        remark = data.optString("remark");
    }


    /**
     * Every status other than 102 counts as active, including codes getStatusText has no branch
     * for.
     */
    public boolean isActive() {
        return stat != 102;
    }

    /**
     * Reads the totals back as stored rather than summing the lines again. The order of reads must
     * mirror writeToParcel exactly, with each list preceded by its size.
     */
    public void readFromParcel(Parcel in) {
        seqnum = in.readLong();
        stat = in.readInt();

        timestamps.readFromParcel(in);
        car.readFromParcel(in);
        member.readFromParcel(in);

        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            ParcelItem p = new ParcelItem();
            p.readFromParcel(in);
            projectOrders.add(p);
        }

        len = in.readInt();
        for (int i = 0; i < len; i++) {
            CouponPayParams p = new CouponPayParams();
            p.readFromParcel(in);
            payOrders.add(p);
        }

        projectTotal = in.readDouble();
        payTotal = in.readDouble();

        remark = in.readString();
    }

    public void writeToParcel(Parcel out) {
        out.writeLong(seqnum);
        out.writeInt(stat);

        timestamps.writeToParcel(out);
        car.writeToParcel(out);
        member.writeToParcel(out);

        out.writeInt(projectOrders.size());
        for (int i = 0; i< projectOrders.size(); i++) {
            ParcelItem p = projectOrders.get(i);
            p.writeToParcel(out);
        }

        out.writeInt(payOrders.size());
        for (int i = 0; i< payOrders.size(); i++) {
            CouponPayParams p = payOrders.get(i);
            p.writeToParcel(out);
        }

        out.writeDouble(projectTotal);
        out.writeDouble(payTotal);

        out.writeString(remark);
    }

    /**
     * Puts a newline between project names and none after the last; an order with no project lines
     * gives "".
     */
    public String getProjectNames() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < projectOrders.size(); i++) {
            ParcelItem item = projectOrders.get(i);
            builder.append(item.project.name);
            if (i < projectOrders.size() - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Status codes other than 100, 101 and 102 fall through the switch and return "".
     */
    public String getStatusText() {
        String statusText = "";

        switch (stat) {
            case 100:

                // For status 100 the branches are tested in order: no project lines, equal totals,
                // underpaid, overpaid. For example, projectTotal 50 and payTotal 30 take the
                // underpaid branch and show formatMoney(20).
                if (projectOrders.size() == 0) { // 未下单
                    statusText = "未下单";
                } else if (payTotal == projectTotal) { // 可入账
                    statusText = "可入账";
                } else if (payTotal < projectTotal) { // total - paid 挂账金额
                    statusText = String.format("待支付 ¥%s", CommonUtils.formatMoney(projectTotal - payTotal));
                } else if (payTotal > projectTotal) { // 支付金额超过总东西的钱
                    statusText = "付款超额";
                }

                break;

            case 101:
                // Shows the unpaid remainder, projectTotal minus payTotal; for example, 80 and 50
                // show formatMoney(30).
                statusText = String.format("挂账 ¥%s", CommonUtils.formatMoney(projectTotal - payTotal));
                break;

            case 102:
                // Shows only the paid total.
                statusText = String.format("¥%s", CommonUtils.formatMoney(payTotal));
                break;
        }

        return statusText;
    }

    // check if all the keywords match this order
    public boolean matchesKeywords(ArrayList<String> keywords) {
        // An empty keyword list matches every order; otherwise every keyword must appear somewhere
        // in the text.
        if (keywords.size() == 0)
            return true;

        if (searchBuilder == null)
            searchBuilder = new StringBuilder();

        // Clears what the previous call left in the buffer before rebuilding it.
        searchBuilder.setLength(0);

        for (int i = 0; i < projectOrders.size(); i++) {
            ParcelItem item = projectOrders.get(i);
            searchBuilder.append(item.project.name);
        }

        for (int i = 0; i < payOrders.size(); i++) {
            CouponPayParams item = payOrders.get(i);
            searchBuilder.append(item.payType.name);
        }

        // Pieces are joined with no separator, so a keyword can match across two fields; for
        // example, a plate ending "12" followed by a brand starting "34" matches "1234".
        searchBuilder.append(car.plateNum);
        searchBuilder.append(car.brand);
        searchBuilder.append(car.ownerName);
        searchBuilder.append(car.ownerPhone);
        searchBuilder.append(car.remark);

        searchBuilder.append(member.cardNum);
        searchBuilder.append(member.remark);
        searchBuilder.append(member.phone);
        searchBuilder.append(member.name);
        searchBuilder.append(member.category.name);

        // Only the order text is lowercased; keywords are compared as given, so callers should
        // pass them already lowercase.
        String text = searchBuilder.toString().toLowerCase();

        for (String keyword : keywords) {
            if (!text.contains(keyword)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when either list has at least one line.
     */
    public boolean hasItems() {
        return payOrders.size() + projectOrders.size() > 0;
    }


    /**
     * Non-static inner class whose four timestamps are each a required JSON key and one long in
     * the parcel, in the same order in every form.
     */
    public class OrderTimestamps {

        public long create;
        public long record;
        public long debt;
        public long revert;

        public void readFromJson(JSONObject data) throws JSONException {
            create = data.getLong("create");
            record = data.getLong("record");
            debt = data.getLong("debt");
            revert = data.getLong("revert");
        }

        public void readFromParcel(Parcel in) {
            create = in.readLong();
            record = in.readLong();
            debt = in.readLong();
            revert = in.readLong();
        }

        public void writeToParcel(Parcel dest) {
            dest.writeLong(create);
            dest.writeLong(record);
            dest.writeLong(debt);
            dest.writeLong(revert);
        }

    }

}
