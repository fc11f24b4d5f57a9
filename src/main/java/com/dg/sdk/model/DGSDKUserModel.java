/*
 * Serializable holder for a signed-in user's identity, token and login type.
 */
package com.dg.sdk.model;

import java.io.Serializable;

public class DGSDKUserModel implements Serializable{
    public String uid;
    public String userName;
    public String token;
    public String psd;
    public String cookie;
    public String logintype;
    public boolean isBindEmail;

    public boolean isQLUser(){
        // A null name counts as not QL, and the suffix check is case-sensitive: "a.QL" matches,
        // "a.ql" does not.
        if(userName == null){
            return false;
        }
        return userName.endsWith(".QL");
        
    }
}
