/*
 * Fetches the floating menu from menuHost and rebuilds the shared ConfigGroup in SdkState. After a
 * code "1" response it sets the margin, the show flag and the entry list, marking entries whose
 * time differs from the stored one as new. When at least one entry exists, ItemListReadyTask
 * initialises FloatController on the UI thread. Any exception is printed and ends the load with no
 * retry.
 */
package com.dg.sdk.net.request;

import android.app.Activity;
import android.graphics.Rect;

import com.dg.sdk.model.ConfigEntry;
import com.dg.sdk.model.ConfigGroup;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiClient;
import com.dg.sdk.network.ApiUrls;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.log.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class ItemListTask implements Runnable {
    final HashMap params;
    final Activity activity;

    ItemListTask(ItemListRequest itemListRequest, HashMap params, Activity activity) {
        this.params = params;
        this.activity = activity;
    }

    @Override
    public void run() {
        String paramStr = ApiClient.buildQuery(params);
        String jsonString = null;
        try {
            String url = ApiUrls.buildUrl(SdkState.getInstance().isDebug, ApiUrls.menuHost);
            jsonString = ApiClient.get(url, paramStr);
            JSONObject object = new JSONObject(jsonString);
            String code = object.optString(ConfigReader.getInstance().getCode());
            if (code != null && code.equalsIgnoreCase("1")) {
                JSONObject data = object.optJSONObject(ConfigReader.getInstance().getData());
                if(data == null){
                    return;
                }

                ConfigGroup configGroup = SdkState.getInstance().configGroup;

                // View and margin use strict getters and Integer.parseInt, so a missing key or a
                // non-numeric entry throws and the menu is not shown; e.g. margin
                // ["0","120","0","0"] gives Rect(0, 120, 0, 0).
                JSONObject view = data.getJSONObject(ConfigReader.getInstance().getView());
                JSONArray rect = view.getJSONArray(ConfigReader.getInstance().getMargin());
                int left = Integer.parseInt(rect.getString(0));
                int top = Integer.parseInt(rect.getString(1));
                int right = Integer.parseInt(rect.getString(2));
                int bottom = Integer.parseInt(rect.getString(3));
                configGroup.margin = new Rect(left, top, right, bottom);
                configGroup.show = data.optBoolean(ConfigReader.getInstance().getShow());
                // The list is emptied so each load replaces the previous entries instead of
                // appending; the loop below expects entries to exist.
                if(configGroup.entries != null){
                        configGroup.entries.clear();
                }

                // A missing menu array gives null, and the length call throws into the catch.
                JSONArray menuKeys = data.optJSONArray(ConfigReader.getInstance().getMenu());
                int len = menuKeys.length();
                for (int i = 0; i < len; i ++) {
                    JSONObject item = menuKeys.getJSONObject(i);
                    ConfigEntry entry = new ConfigEntry();
                    entry.key = item.optString("key");
                    item.optString("title");
                    entry.icon = item.optString("icon");
                    entry.url = item.optString("href");
                    entry.time = item.optString("time");
                    item.optString("langs");
                    item.optString("tms_effect");
                    item.optString("tms_expire");
                    configGroup.entries.add(entry);
                    // An entry whose time differs from the value saved under its key is flagged
                    // new and sets hasNew; nothing here resets hasNew to false.
                    if(PrefsStore.differsFromStored(activity, entry.key, entry.time)){
                        entry.isNew = true;
                        configGroup.hasNew = true;
                    }
                }

                // An empty menu leaves FloatController untouched.
                if(configGroup.entries != null && configGroup.entries.size() > 0){
                    activity.runOnUiThread(new ItemListReadyTask(this, configGroup));
                }
            }
            Logger.error("jsonString = ", jsonString);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
