/*
 * Models a status code together with a list of payment records. Each record holds a price, ids, a
 * member card number, a plate number, two timestamps and a nested payment type made of a name and
 * an id. Every field is plain storage except the plate number, whose getter can rewrite what was
 * stored. Both nested record types are inner classes, so each instance exists only inside an
 * enclosing instance of the type above it.
 */
package com.taltafen.mini.model;

import java.util.List;

public class OrderPayDetailListInfo {

    private List<Pay_type_listEntity> pay_type_list;
    private int status_code;

    public void setPay_type_list(List<Pay_type_listEntity> pay_type_list) {
        this.pay_type_list = pay_type_list;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public List<Pay_type_listEntity> getPay_type_list() {
        return pay_type_list;
    }

    public int getStatus_code() {
        return status_code;
    }

    /**
     * This is a non-static inner class, so building one with new needs an existing
     * OrderPayDetailListInfo instance to attach to.
     */
    public class Pay_type_listEntity {

        private long create_timestamp;
        private double price;
        private long collect_order_id;
        private Pay_typeEntity pay_type;
        private long id;
        private String member_card_num;
        private String plate_num;
        /**
         * This timestamp is kept apart from create_timestamp and is stored as given, with no link
         * between the two.
         */
        private long collect_order_create_ts;

        public long getCollect_order_create_ts() {
            return collect_order_create_ts;
        }

        public void setCollect_order_create_ts(long collect_order_create_ts) {
            this.collect_order_create_ts = collect_order_create_ts;
        }

        public String getPlate_num() {
            // Any plate number starting with uppercase "T" is returned as the fixed label "临牌", so
            // "T12345" comes back as that label. Null and every other value pass through
            // unchanged. The setter keeps the raw value, but this getter never exposes the
            // original number for those plates.
            return plate_num != null && plate_num.startsWith("T") ? "临牌" : plate_num;
        }

        public void setPlate_num(String plate_num) {
            this.plate_num = plate_num;
        }

        public void setCreate_timestamp(long create_timestamp) {
            this.create_timestamp = create_timestamp;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setCollect_order_id(long collect_order_id) {
            this.collect_order_id = collect_order_id;
        }

        public void setPay_type(Pay_typeEntity pay_type) {
            this.pay_type = pay_type;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setMember_card_num(String member_card_num) {
            this.member_card_num = member_card_num;
        }

        public long getCreate_timestamp() {
            return create_timestamp;
        }

        public double getPrice() {
            return price;
        }

        public long getCollect_order_id() {
            return collect_order_id;
        }

        public Pay_typeEntity getPay_type() {
            return pay_type;
        }

        public long getId() {
            return id;
        }

        public String getMember_card_num() {
            return member_card_num;
        }

        /**
         * This type is nested two levels deep, so an instance needs a Pay_type_listEntity
         * instance, which in turn needs an OrderPayDetailListInfo.
         */
        public class Pay_typeEntity {

            private String name;
            private long id;

            public void setName(String name) {
                this.name = name;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public long getId() {
                return id;
            }
        }
    }
}
