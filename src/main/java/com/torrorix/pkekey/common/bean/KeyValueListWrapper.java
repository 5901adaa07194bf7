/*
 * Wraps a list of choices in one Serializable object for an Intent extra.
 */
package com.torrorix.pkekey.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The choices handed to KeyValueChooseActivity. */
public class KeyValueListWrapper implements Serializable {
    private final ArrayList<KeyValueBean> list;

    public KeyValueListWrapper(List<KeyValueBean> list) {
        // Copied into an ArrayList, which is Serializable, whatever List the caller passes.
        this.list = new ArrayList<>(list);
    }

    public List<KeyValueBean> getList() {
        return list;
    }
}
