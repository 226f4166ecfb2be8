package com.taltafen.mini.response;

/**
 * Reply to a package creation, carrying the new package's id.
 */
public class ResponseCreatePackage {

    private int status_code;
    private int package_id;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public int getPackage_id() {
        return package_id;
    }

    public void setPackage_id(int package_id) {
        this.package_id = package_id;
    }
}
