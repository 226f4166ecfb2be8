package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a login: the server the app talks to from then on.
 */
public class ResponseLogin extends BaseResponse {

    private ServerBean server;

    public ServerBean getServer() {
        return server;
    }

    /**
     * Host addresses (the first one is used, also as the cookie domain) and the port.
     */
    public static class ServerBean {

        private List<String> ip_list;
        private int port;

        public List<String> getIp_list() {
            return ip_list;
        }

        public int getPort() {
            return port;
        }
    }
}
