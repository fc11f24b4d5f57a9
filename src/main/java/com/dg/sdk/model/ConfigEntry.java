/*
 * One keyed float menu item with its time, page URL, icon URL and new flag.
 */
package com.dg.sdk.model;

public class ConfigEntry {
    public String key;
    public String time;
    public String url;
    public String icon;
    public boolean isNew;
}
