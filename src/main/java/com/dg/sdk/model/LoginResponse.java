/*
 * Holds a login result, defaulting to failure, and fills its user model from a JSON response.
 */
package com.dg.sdk.model;

import com.dg.sdk.util.config.ConfigReader;

import org.json.JSONObject;

public class LoginResponse{
    public boolean isSuccess = false;
    public String status = "fail";
    public DGSDKUserModel userModel = new DGSDKUserModel();

    /**
     * Null data leaves the model untouched. Field names come from ConfigReader, and optString
     * yields an empty string for absent keys.
     */
    public void parseUser(JSONObject data,String loginType){
        if(data == null){
            return;
        }
        this.userModel.uid = data.optString(ConfigReader.getInstance().getUid());
        this.userModel.userName = data.optString(ConfigReader.getInstance().getUsername());
        this.userModel.token = data.optString(ConfigReader.getInstance().getToken());
        this.userModel.cookie = data.optString(ConfigReader.getInstance().getCookie());
        
        this.userModel.logintype = loginType;

        if(this.userModel.cookie != null){
            //判断是否绑定了email
            String[] ret = this.userModel.cookie.split("\\|");
            // The cookie is split on "|", and the flag needs at least four fields with the third
            // equal to "1": "a|b|1|c" sets it, "a|b|1" does not.
            if(ret.length > 3 && ret[2].equalsIgnoreCase("1")){
                this.userModel.isBindEmail = true;
            }
        }
    }
}
