package com.taltafen.mini.response;

/**
 * Reply to a bulletin query: the system bulletin's level and text.
 */
public class ResponseQueryBulletin {

    private int status_code;
    private BulletinBean bulletin;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public BulletinBean getBulletin() {
        return bulletin;
    }

    public void setBulletin(BulletinBean bulletin) {
        this.bulletin = bulletin;
    }

    public static class BulletinBean {

        private int level;
        private String content;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
