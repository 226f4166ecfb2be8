/*
 * Adds keyword filtering to the car-member list entry it extends: car plate and member card number
 * are joined, lowercased, and must contain every keyword.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryCarMemberList;

import java.util.ArrayList;

public class CarMember extends ResponseQueryCarMemberList.CarMemberListBean{

    public boolean matchesKeywords(ArrayList<String> keywords) {
        if (keywords.size() == 0)
            return true;

        String text = (getCar().getPlatenum() + getMember().getCard_num()).toLowerCase();

        for (String keyword : keywords) {
            if (!text.contains(keyword)) {
                return false;
            }
        }

        return true;
    }
}
