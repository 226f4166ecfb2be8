package com.taltafen.mini.business.a.b;

/**
 * Values are stored exactly as given to the setters; strings stay null and shareType and
 * sendCount stay 0 until set.
 */
public class CouponShareInfo {
    private String shareTitle;
    private String shareUrl;
    private int shareType;
    private int sendCount;

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }
}
