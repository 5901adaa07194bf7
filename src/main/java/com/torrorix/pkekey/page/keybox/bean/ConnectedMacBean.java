/*
 * Describes one connected device entry: a number, mac, name and username, a parsed RssiBean and a
 * current flag. Text fields read "--" and num reads -1 until they are set. RssiBean.parse splits a
 * comma list into beans, and setValue fills each one from a fixed-width "index:values" string.
 */
package com.torrorix.pkekey.page.keybox.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectedMacBean  implements Serializable {
    private int num = -1;
    private String mac = "--";
    private String name = "--";
    private String username = "--";
    private RssiBean rssi;
    private boolean isCurrent;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(RssiBean rssi) {
        this.rssi = rssi;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public String getMac() {
        return mac;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public RssiBean getRssi() {
        return rssi;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Its string fields stay null when setValue rejects the input.
     */
    public static class RssiBean {
        private String index;
        private String openRssi;
        private String closeRssi;
        private boolean hasSetPwd;


        /**
         * Accepts only a 7-character entry that splits on ':' into two parts with a 5-character
         * tail; any other input leaves the fields unset. Example: "1:50601" gives index "1",
         * openRssi "50" and closeRssi "60", and hasSetPwd is true because the last character is
         * '1'.
         */
        public void setValue(String data) {
            if (TextUtils.isEmpty(data)) return;
            if (data.length() != 7) return;
            String[] values = data.split(":");
            if (values.length == 2) {
                setIndex(values[0]);
                if (values[1].length() == 5) {
                    setOpenRssi(values[1].substring(0, 2));
                    setCloseRssi(values[1].substring(2, 4));
                    setHasSetPwd(values[1].charAt(4) == '1');
                }
            }
        }

        public void setCloseRssi(String closeRssi) {
            this.closeRssi = closeRssi;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public void setOpenRssi(String openRssi) {
            this.openRssi = openRssi;
        }

        public String getCloseRssi() {
            return closeRssi;
        }

        public String getIndex() {
            return index;
        }

        public String getOpenRssi() {
            return openRssi;
        }

        public boolean isHasSetPwd() {
            return hasSetPwd;
        }

        public void setHasSetPwd(boolean hasSetPwd) {
            this.hasSetPwd = hasSetPwd;
        }

        /**
         * Drops the first two characters and splits the rest on commas. Empty entries are skipped,
         * but malformed ones are still added with null fields. Example: "xx1:50601,2:55650" yields
         * two beans, while null, empty or input of up to two characters yields an empty list.
         */
        public static List<RssiBean> parse(String data) {
            if (TextUtils.isEmpty(data)) {
                return new ArrayList<>();
            }

            List<RssiBean> list = new ArrayList<>();
            if (data.length() > 2) {
                String subData = data.substring(2);
                String[] splits = subData.split(",");
                if (splits.length > 0) {
                    for (int i = 0; i < splits.length; i++) {
                        if (!TextUtils.isEmpty(splits[i])) {
                            RssiBean bean = new RssiBean();
                            bean.setValue(splits[i]);
                            list.add(bean);
                        }
                    }
                }
            }
            return list;
        }
    }

    /**
     * rssi prints through the toString that RssiBean inherits, which shows none of its field
     * values.
     */
    @Override
    public String toString() {
        return "ConnectedMacBean{" +
                "num=" + num +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", rssi=" + rssi +
                ", isCurrent=" + isCurrent +
                '}';
    }
}
