/*
 * Starts loading the floating menu items by running ItemListTask on a new thread with the caller's
 * params and Activity.
 */
package com.dg.sdk.net.request;

import android.app.Activity;

import java.util.HashMap;

public class ItemListRequest {

    public void fetchItems(final Activity activity, HashMap<String, String> params) {
        ItemListTask task = new ItemListTask(this, params, activity);
        Thread thread = new Thread(task);
          thread.start();
    }
}
