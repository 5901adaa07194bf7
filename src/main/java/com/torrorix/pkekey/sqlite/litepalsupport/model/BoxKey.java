package com.torrorix.pkekey.sqlite.litepalsupport.model;

import org.litepal.crud.LitePalSupport;

/** A remote key learned by a box: its place on the box, its id (and PKE id) and a name. */
public class BoxKey extends LitePalSupport {
    private int id;
    private int order;
    private String keyId;
    private String pkeId;
    private String name;
    private String boxId;

    public BoxKey() {
    }

    public BoxKey(int order, String keyId, String name, String boxId) {
        this.order = order;
        this.keyId = keyId;
        this.name = name;
        this.boxId = boxId;
    }

    /** A PKE id is eight hex digits. */
    public static boolean isPKE(String pkeId) {
        return pkeId != null && pkeId.matches("[0-9A-Fa-f]{8}");
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPkeId() {
        return pkeId;
    }

    public String getName() {
        return name;
    }

    public String getBoxId() {
        return boxId;
    }
}
