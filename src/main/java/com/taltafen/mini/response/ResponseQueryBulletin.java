package com.taltafen.mini.response;

/**
 * Reply to a bulletin query: the system bulletin's level and text.
 */
public class ResponseQueryBulletin extends BaseResponse {

    private BulletinBean bulletin;

    public BulletinBean getBulletin() {
        return bulletin;
    }

    public static class BulletinBean {

        private int level;
        private String content;

        public int getLevel() {
            return level;
        }

        public String getContent() {
            return content;
        }
    }
}
