package com.torrorix.pkekey.common.bean;

import java.io.Serializable;

/** One choice: the key is shown, the value is what is stored or sent. */
public class KeyValueBean implements Serializable {
    private final String key;
    private final String value;

    public KeyValueBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValueBean(int key, int value) {
        this(String.valueOf(key), String.valueOf(value));
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
