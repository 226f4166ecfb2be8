/*
 * Models a paged car order reply in which three lists share one generic order shape,
 * OrderListBean, and differ only in the project line type P. Each order nests a car, a member, a
 * group of order times, project lines and payment lines. Payments name their pay type, and project
 * lines their project, through IdNameBean. The car bean has setters and serves as the base of
 * ResponseQueryCar.CarBean, while the other beans here are read-only through getters.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a car's order list query: one page of its orders in progress (temp), on
 * account (debt) and posted (record).
 */
public class ResponseQueryCarOrderList extends BaseResponse {

    /**
     * Count of pages for the whole query; the three lists below hold only the page that was
     * returned.
     */
    private int total_pages;
    /**
     * Each list keeps its own element type, so code that walks temp, debt and record orders gets
     * the matching project line subclass from getProject_order_list without a cast.
     */
    private List<TempOrderListBean> temp_order_list;
    private List<DebtOrderListBean> debt_order_list;
    private List<RecordOrderListBean> record_order_list;

    public int getTotal_pages() {
        return total_pages;
    }

    public List<TempOrderListBean> getTemp_order_list() {
        return temp_order_list;
    }

    public List<DebtOrderListBean> getDebt_order_list() {
        return debt_order_list;
    }

    public List<RecordOrderListBean> getRecord_order_list() {
        return record_order_list;
    }

    /**
     * The order shape the three lists share; P is the list's own project line bean. Times in
     * seconds. The member carries only card_num when the order has none.
     */
    public static class OrderListBean<P extends OrderListBean.ProjectOrderBean> {

        /**
         * The order number is a string, and the in/out detail reply uses the same kind of value to
         * name a paid order.
         */
        private String seqnum;
        private int stat;
        private CarBean car;
        private MemberBean member;
        /**
         * Holds the order's own create, record, debt and revert times, kept apart from the
         * member's timestamp bean even though the field name is the same.
         */
        private TimestampBean timestamp;
        /**
         * Its type is fixed by P, so each subclass below sets the element class; like the other
         * lists, it is null when nothing assigned it.
         */
        private List<P> project_order_list;
        /**
         * Payment lines are not generic, so all three order kinds share PayOrderListBean.
         */
        private List<PayOrderListBean> pay_order_list;

        public String getSeqnum() {
            return seqnum;
        }

        public int getStat() {
            return stat;
        }

        public CarBean getCar() {
            return car;
        }

        public MemberBean getMember() {
            return member;
        }

        public TimestampBean getTimestamp() {
            return timestamp;
        }

        public List<P> getProject_order_list() {
            return project_order_list;
        }

        public List<PayOrderListBean> getPay_order_list() {
            return pay_order_list;
        }

        /**
         * Times are in seconds; model is the body type code, color an ARGB value.
         */
        public static class CarBean {

            /**
             * Every field in this bean has a setter, unlike the other beans here, so the car query
             * reply's subclass and the insurance expiry list's subclass built on it inherit an
             * editable shape.
             */
            private String platenum;
            private String brand;
            /**
             * Because the value is ARGB, opaque red is 0xFFFF0000, which is negative as a Java
             * int, so a negative color is not by itself invalid.
             */
            private int color;
            private String engine_num;
            private long id;
            /**
             * The expiry is held twice, as text here and as a seconds count in the next field, and
             * the setters do not keep the two in step.
             */
            private String insurance_expire_dt;
            private long insurance_expire_timestamp;
            private int model;
            private String owner_name;
            private String owner_phone;
            private String remark;
            private int temp_flag;
            private String vin;

            public String getPlatenum() {
                return platenum;
            }

            public void setPlatenum(String platenum) {
                this.platenum = platenum;
            }

            public String getBrand() {
                return brand;
            }

            public void setBrand(String brand) {
                this.brand = brand;
            }

            public int getColor() {
                return color;
            }

            public void setColor(int color) {
                this.color = color;
            }

            public String getEngine_num() {
                return engine_num;
            }

            public void setEngine_num(String engine_num) {
                this.engine_num = engine_num;
            }

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getInsurance_expire_dt() {
                return insurance_expire_dt;
            }

            public void setInsurance_expire_dt(String insurance_expire_dt) {
                this.insurance_expire_dt = insurance_expire_dt;
            }

            public long getInsurance_expire_timestamp() {
                return insurance_expire_timestamp;
            }

            public void setInsurance_expire_timestamp(long insurance_expire_timestamp) {
                this.insurance_expire_timestamp = insurance_expire_timestamp;
            }

            public int getModel() {
                return model;
            }

            public void setModel(int model) {
                this.model = model;
            }

            public String getOwner_name() {
                return owner_name;
            }

            public void setOwner_name(String owner_name) {
                this.owner_name = owner_name;
            }

            public String getOwner_phone() {
                return owner_phone;
            }

            public void setOwner_phone(String owner_phone) {
                this.owner_phone = owner_phone;
            }

            public String getRemark() {
                return remark;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public int getTemp_flag() {
                return temp_flag;
            }

            public void setTemp_flag(int temp_flag) {
                this.temp_flag = temp_flag;
            }

            public String getVin() {
                return vin;
            }

            public void setVin(String vin) {
                this.vin = vin;
            }
        }

        public static class MemberBean {

            /**
             * Only card_num is sure to be set: for an order with no member, category and timestamp
             * stay null and remaining stays 0.0, so check them before dereferencing.
             */
            private String card_num;
            private IdNameBean category;
            private String name;
            private String phonenum;
            /**
             * A double balance picks up binary rounding when added up, for example 0.1 + 0.2 gives
             * 0.30000000000000004.
             */
            private double remaining;
            private String remark;
            private MemberTimestampBean timestamp;

            public String getCard_num() {
                return card_num;
            }

            public IdNameBean getCategory() {
                return category;
            }

            public String getName() {
                return name;
            }

            public String getPhonenum() {
                return phonenum;
            }

            public double getRemaining() {
                return remaining;
            }

            public String getRemark() {
                return remark;
            }

            public MemberTimestampBean getTimestamp() {
                return timestamp;
            }

            /**
             * Nested here so that the member's create and update times stay separate from the
             * order-level TimestampBean.
             */
            public static class MemberTimestampBean {

                private long create;
                private long update;

                public long getCreate() {
                    return create;
                }

                public long getUpdate() {
                    return update;
                }
            }
        }

        public static class TimestampBean {

            /**
             * Any of these times left unassigned holds 0, so a zero means no time was given and
             * should not be formatted as an instant.
             */
            private long create;
            private long record;
            private long debt;
            private long revert;

            public long getCreate() {
                return create;
            }

            public long getRecord() {
                return record;
            }

            public long getDebt() {
                return debt;
            }

            public long getRevert() {
                return revert;
            }
        }

        /**
         * A project line; price is the line total, is_purchase non-zero for a prepaid project.
         */
        public static class ProjectOrderBean {

            private long id;
            /**
             * count is a double, so fractional quantities fit. Since price is the line total, a
             * unit price is price / count: for example 90.0 / 1.5 = 60.0, while a count of 0 gives
             * infinity or NaN.
             */
            private double count;
            private double price;
            private int is_purchase;
            private long create_timestamp;
            private IdNameBean project;

            public long getId() {
                return id;
            }

            public double getCount() {
                return count;
            }

            public double getPrice() {
                return price;
            }

            public int getIs_purchase() {
                return is_purchase;
            }

            public long getCreate_timestamp() {
                return create_timestamp;
            }

            public IdNameBean getProject() {
                return project;
            }
        }

        /**
         * One payment line; an order's list can hold several, each with its own price, card number
         * and IdNameBean pay type.
         */
        public static class PayOrderListBean {

            private long id;
            private String member_card_num;
            private double price;
            private long create_timestamp;
            private IdNameBean pay_type;

            public long getId() {
                return id;
            }

            public String getMember_card_num() {
                return member_card_num;
            }

            public double getPrice() {
                return price;
            }

            public long getCreate_timestamp() {
                return create_timestamp;
            }

            public IdNameBean getPay_type() {
                return pay_type;
            }
        }
    }

    /**
     * Each subclass binds P to its own empty ProjectOrderBean subclass, so the three lists get
     * distinct element types with identical fields.
     */
    public static class TempOrderListBean extends OrderListBean<TempOrderListBean.ProjectOrderListBeanX> {
        public static class ProjectOrderListBeanX extends ProjectOrderBean {
        }
    }

    public static class DebtOrderListBean extends OrderListBean<DebtOrderListBean.ProjectOrderListBean> {
        public static class ProjectOrderListBean extends ProjectOrderBean {
        }
    }

    /**
     * Like the other two, it adds no fields; only the generic argument and its nested class
     * differ.
     */
    public static class RecordOrderListBean extends OrderListBean<RecordOrderListBean.ProjectOrderListBeanXX> {
        public static class ProjectOrderListBeanXX extends ProjectOrderBean {
        }
    }
}
