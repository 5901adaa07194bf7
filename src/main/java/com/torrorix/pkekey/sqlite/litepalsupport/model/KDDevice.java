package com.torrorix.pkekey.sqlite.litepalsupport.model;

import org.litepal.crud.LitePalSupport;

/** A key box that a user added, known by its address. */
public class KDDevice extends LitePalSupport {
    private int id;
    private String mac;
    private String userId;
    private String name;

    public KDDevice() {
    }

    public KDDevice(String mac, String userId, String name) {
        this.mac = mac;
        this.userId = userId;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
