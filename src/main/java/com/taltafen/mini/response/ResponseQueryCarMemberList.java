/*
 * Holds the car member list reply as nested beans, where each entry pairs a car (plate and owner
 * contact) with a member card and its points. Getters return the stored references, and setters
 * can replace only an entry's car or member and a member's points.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to the car member list query: each entry pairs a car with its member's card and points.
 */
public class ResponseQueryCarMemberList extends BaseResponse {

    /**
     * No constructor or setter assigns this list, so it stays null unless something outside the
     * class fills it.
     */
    private List<CarMemberListBean> car_member_list;

    public List<CarMemberListBean> getCar_member_list() {
        return car_member_list;
    }

    public static class CarMemberListBean {

        private CarBean car;
        private MemberBean member;

        public CarBean getCar() {
            return car;
        }

        public void setCar(CarBean car) {
            this.car = car;
        }

        public MemberBean getMember() {
            return member;
        }

        public void setMember(MemberBean member) {
            this.member = member;
        }

        /**
         * The coupon detail reply's receive records reuse this car shape.
         */
        public static class CarBean {

            private String platenum;
            private String owner_name;
            private String owner_phone;

            public String getPlatenum() {
                return platenum;
            }

            public String getOwner_name() {
                return owner_name;
            }

            public String getOwner_phone() {
                return owner_phone;
            }
        }

        /**
         * score holds the member's points.
         */
        public static class MemberBean {

            private String card_num;
            private int score;

            public String getCard_num() {
                return card_num;
            }

            public int getScore() {
                return score;
            }

            /**
             * Only points can be changed here; card_num has no setter, so a member keeps the card
             * number it arrived with.
             */
            public void setScore(int score) {
                this.score = score;
            }
        }
    }
}
