package com.torrorix.pkekey.page.keybox.bean;

/**
 * The box's parameters, from the reply to 0x09 {0, 0}:
 * [0x09, status, result 0x00, form (1 = short command, no parameters), auto-raise time,
 * auto-raise, double unlock, double trunk, PKE switch, window-up mode, software version (2 bytes),
 * hardware version (1 byte, major << 4 | minor), compile date (yy, mm, dd), remote type,
 * product type, product version, power-supply delay, power-supply delay time].
 * Bytes 4 to 9 are the six that a 0x09 {1, ...} write sets.
 */
public class ParamsBean {
    public static final int LENGTH = 21;

    private boolean shortCMD;
    private int autoRaiseWindowTime;
    private boolean autoRaiseWindow;
    private boolean doubleUnlock;
    private boolean doubleTrunk;
    private boolean pkeSwitch;
    private byte windowUpMode;
    private String softwareVersion;
    private String hardwareVersion;
    private String compileTime;
    private int remoteType;
    private int productType;
    private int productVersion;
    private boolean powerSupplyDelay;
    private int powerSupplyDelayTime;

    /** Reads a reply of at least LENGTH bytes. */
    public static ParamsBean parse(byte[] data) {
        ParamsBean bean = new ParamsBean();
        bean.shortCMD = data[3] == 1;
        bean.autoRaiseWindowTime = data[4] & 0xFF;
        bean.autoRaiseWindow = data[5] == 1;
        bean.doubleUnlock = data[6] == 1;
        bean.doubleTrunk = data[7] == 1;
        bean.pkeSwitch = data[8] == 1;
        bean.windowUpMode = data[9];
        bean.softwareVersion = (data[10] & 0xFF) + "." + (data[11] & 0xFF);
        bean.hardwareVersion = (data[12] >> 4 & 0x0F) + "." + (data[12] & 0x0F);
        bean.compileTime = String.format("20%02d-%02d-%02d", data[13] & 0xFF, data[14] & 0xFF, data[15] & 0xFF);
        bean.remoteType = data[16] & 0xFF;
        bean.productType = data[17] & 0xFF;
        bean.productVersion = data[18] & 0xFF;
        bean.powerSupplyDelay = data[19] == 1;
        bean.powerSupplyDelayTime = data[20] & 0xFF;
        return bean;
    }

    public boolean isShortCMD() {
        return shortCMD;
    }

    public String getAutoRaiseWindowTime() {
        return String.valueOf(autoRaiseWindowTime);
    }

    public boolean isAutoRaiseWindow() {
        return autoRaiseWindow;
    }

    public boolean isDoubleUnlock() {
        return doubleUnlock;
    }

    public boolean getIsDoubleTrunk() {
        return doubleTrunk;
    }

    public boolean getPkeSwitch() {
        return pkeSwitch;
    }

    public byte getWindowUpMode() {
        return windowUpMode;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getCompileTime() {
        return compileTime;
    }

    public int getRemoteType() {
        return remoteType;
    }

    public int getProductType() {
        return productType;
    }

    public int getProductVersion() {
        return productVersion;
    }

    public boolean isPowerSupplyDelay() {
        return powerSupplyDelay;
    }

    public String getPowerSupplyDelayTime() {
        return String.valueOf(powerSupplyDelayTime);
    }
}
