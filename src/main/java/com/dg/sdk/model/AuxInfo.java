/*
 * Name and description pair, kept as GameConfig menu items, with plain getters and setters.
 */
package com.dg.sdk.model;

public class AuxInfo{
    private String name;
    private String description;

    public String getDescription(){
        return description;
    }

    public void reset(String strName){

    }

    public String getName(){
        return name;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setName(String name){
        this.name = name;
    }
}
