/*
 * Holds a list of config entries and a flag telling whether any entry is new.
 */
package com.dg.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ConfigGroup {
    public boolean show;
    public boolean hasNew;
    public Rect margin;
    public List<ConfigEntry>entries = new ArrayList<ConfigEntry>();
    
    ConfigGroup(){
        new ArrayList<ConfigEntry>();
    }
    
    /**
     * i reaches entries.size() only when no entry is new (an empty list included), which sets
     * hasNew false. A new entry breaks the loop early and sets it true.
     */
    public void updateNewFlag(){
        int i = 0;
        for (ConfigEntry entry:  entries){
            if( entry.isNew ){
                this.hasNew = true;
                break;
            }
            i++;
        }
        if(i == entries.size()){
            this.hasNew = false;
        }
    }
}
