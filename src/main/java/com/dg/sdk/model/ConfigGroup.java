/*
 * Holds a list of config entries and a flag telling whether any entry is enabled.
 */
package com.dg.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ConfigGroup {
    public boolean isLoaded;
    public boolean hasRequired;
    public Rect bounds;
    public List<ConfigEntry>entries = new ArrayList<ConfigEntry>();
    
    ConfigGroup(){
        new ArrayList<ConfigEntry>();
    }
    
    /**
     * i reaches entries.size() only when no entry is enabled (an empty list included), which sets
     * hasRequired false. An enabled entry breaks the loop early and sets it true.
     */
    public void updateRequiredFlag(){
        int i = 0;
        for (ConfigEntry entry:  entries){
            if( entry.isEnabled ){
                this.hasRequired = true;
                break;
            }
            i++;
        }
        if(i == entries.size()){
            this.hasRequired = false;
        }
    }
}
