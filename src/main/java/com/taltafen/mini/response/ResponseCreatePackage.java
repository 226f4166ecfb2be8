package com.taltafen.mini.response;

/**
 * Reply to a package creation, carrying the new package's id.
 */
public class ResponseCreatePackage extends BaseResponse {

    private int package_id;

    public int getPackage_id() {
        return package_id;
    }
}
