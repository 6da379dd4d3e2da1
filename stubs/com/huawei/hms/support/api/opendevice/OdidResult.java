package com.huawei.hms.support.api.opendevice;

/**
 * Stand-in for HMS Core's ODID result: the ODID (open device ID).
 */
public class OdidResult {

    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
