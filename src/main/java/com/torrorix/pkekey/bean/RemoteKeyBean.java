package com.torrorix.pkekey.bean;

import com.torrorix.pkekey.sqlite.litepalsupport.model.BoxKey;

/** A remote key of the box's list: active when the box holds it; ordered by the box's order. */
public class RemoteKeyBean implements Comparable<RemoteKeyBean> {
    private boolean active;
    private final BoxKey boxKey;

    public RemoteKeyBean(boolean active, BoxKey boxKey) {
        this.active = active;
        this.boxKey = boxKey;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public BoxKey getBoxKey() {
        return boxKey;
    }

    @Override
    public int compareTo(RemoteKeyBean other) {
        return Integer.compare(boxKey.getOrder(), other.boxKey.getOrder());
    }
}
