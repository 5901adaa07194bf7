/*
 * Holds settings read from a device reply; parse copies fixed offsets of the buffer into fields
 * that the plain getters and setters expose.
 */
package com.torrorix.pkekey.page.keybox.bean;

import java.io.Serializable;

import util.HexUtil;

public class Cmd36Bean implements Serializable {
    private boolean isUploadRssi;
    private int disconnectSafeRssi;
    private int openRssi;
    private int closeRssi;
    private int zaSupplyDelay;
    private int zaKeyDownDelay;
    private int zaKeyUpDelay;
    private int runTime;


    /**
     * Needs a non-null buffer of at least 12 bytes and returns null for shorter ones. Bytes 0 and
     * 1 are skipped. Byte 2 equal to 1 sets isUploadRssi. Bytes 3 to 8 are read unsigned, so 0xC8
     * gives 200 rather than -56. runTime comes from HexUtil.bytesToInt starting at offset 9.
     */
    public static Cmd36Bean parse(byte[] responseBuffer) {
        if (responseBuffer.length < 12) {
            return null;
        }

        Cmd36Bean bean = new Cmd36Bean();
        bean.setUploadRssi(responseBuffer[2] == 1);
        bean.setDisconnectSafeRssi(responseBuffer[3] & 0xFF);
        bean.setOpenRssi(responseBuffer[4] & 0xFF);
        bean.setCloseRssi(responseBuffer[5] & 0xFF);
        bean.setZaSupplyDelay(responseBuffer[6] & 0xFF);
        bean.setZaKeyDownDelay(responseBuffer[7] & 0xFF);
        bean.setZaKeyUpDelay(responseBuffer[8] & 0xFF);
        bean.setRunTime(HexUtil.bytesToInt(responseBuffer, 9));

        return bean;
    }


    public int getCloseRssi() {
        return closeRssi;
    }

    public int getDisconnectSafeRssi() {
        return disconnectSafeRssi;
    }

    public int getOpenRssi() {
        return openRssi;
    }

    public int getRunTime() {
        return runTime;
    }

    public int getZaKeyDownDelay() {
        return zaKeyDownDelay;
    }

    public int getZaKeyUpDelay() {
        return zaKeyUpDelay;
    }

    public int getZaSupplyDelay() {
        return zaSupplyDelay;
    }

    public boolean isUploadRssi() {
        return isUploadRssi;
    }

    public void setCloseRssi(int closeRssi) {
        this.closeRssi = closeRssi;
    }

    public void setDisconnectSafeRssi(int disconnectSafeRssi) {
        this.disconnectSafeRssi = disconnectSafeRssi;
    }

    public void setOpenRssi(int openRssi) {
        this.openRssi = openRssi;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public void setUploadRssi(boolean uploadRssi) {
        isUploadRssi = uploadRssi;
    }

    public void setZaKeyDownDelay(int zaKeyDownDelay) {
        this.zaKeyDownDelay = zaKeyDownDelay;
    }

    public void setZaKeyUpDelay(int zaKeyUpDelay) {
        this.zaKeyUpDelay = zaKeyUpDelay;
    }

    public void setZaSupplyDelay(int zaSupplyDelay) {
        this.zaSupplyDelay = zaSupplyDelay;
    }
}
