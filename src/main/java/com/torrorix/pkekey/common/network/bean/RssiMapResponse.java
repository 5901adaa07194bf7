package com.torrorix.pkekey.common.network.bean;

import com.google.gson.annotations.SerializedName;

/** The server's RSSI map: the lowest RSSI of each gear, as {"gear":{"1":40,...}}. */
public class RssiMapResponse {
    private Gear gear = new Gear();

    public Gear getGear() {
        return gear;
    }

    public static class Gear {
        @SerializedName("1")
        private int _$1;

        public int get_$1() {
            return _$1;
        }
    }
}
