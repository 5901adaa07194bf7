/*
 * One video guide item from the server's guide list; Gson fills it from name, url and cover_image.
 */
package com.torrorix.pkekey.common.network.bean;

public class VideoGuideBean {
    private String name;
    private String url;
    private String cover_image;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCover_image() {
        return cover_image;
    }
}
