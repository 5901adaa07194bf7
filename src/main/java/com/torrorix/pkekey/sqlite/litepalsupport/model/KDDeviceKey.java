/*
 * Stores one key slot of a device as a LitePal row, linked to its device by deviceId and numbered
 * by index. The constructor starts a slot with an empty name and both the edit and home flags
 * false; the setters change name and those flags, and saving goes through LitePalSupport.
 */
package com.torrorix.pkekey.sqlite.litepalsupport.model;

import org.litepal.crud.LitePalSupport;

/** One of a device's six keys: its index (1 to 6), its name, and whether it is on the home page. */
public class KDDeviceKey extends LitePalSupport {
    /**
     * Row id filled in by LitePal; zero until the row is saved.
     */
    private int id;
    private String deviceId;
    private int index;
    private String name;
    private boolean isDefault;
    private boolean hadBeenEdit;
    private boolean hasAddToHome;

    public KDDeviceKey() {
    }

    public KDDeviceKey(String deviceId, int index, boolean isDefault) {
        this.deviceId = deviceId;
        this.index = index;
        this.isDefault = isDefault;
        // Empty rather than null so a new slot's name can be shown or compared without a null
        // check.
        this.name = "";
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isHadBeenEdit() {
        return hadBeenEdit;
    }

    public void setHadBeenEdit(boolean hadBeenEdit) {
        this.hadBeenEdit = hadBeenEdit;
    }

    public boolean isHasAddToHome() {
        return hasAddToHome;
    }

    public void setHasAddToHome(boolean hasAddToHome) {
        this.hasAddToHome = hasAddToHome;
    }
}
