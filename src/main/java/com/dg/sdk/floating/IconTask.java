/*
 * Carries the icon URL and cache name for one background download; setUrl logs a malformed string
 * and stores null, which the download in loadIcon treats as a failed fetch.
 */
package com.dg.sdk.floating;

import java.net.MalformedURLException;
import java.net.URL;

abstract class IconTask implements Runnable {

    public String iconName;
    public URL url;

    public void setName(String name) {
        this.iconName = name;
    }

    public void setUrl(String url) {
        URL fullUrl;
        try {
            fullUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            fullUrl = null;
        }
        this.url = fullUrl;
    }
}
