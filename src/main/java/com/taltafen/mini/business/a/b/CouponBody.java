/*
 * Gives the member list response entry a name here, adding nothing.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryWeChatMemberList;

public class CouponBody extends ResponseQueryWeChatMemberList.MemberListBean {
}
