/*
 * One keyed config item with a value, URL, label and enabled flag.
 */
package com.dg.sdk.model;

public class ConfigEntry {
    public String key;
    public String value;
    public String url;
    public String label;
    public boolean isEnabled;
}
