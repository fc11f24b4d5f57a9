/*
 * Posted to the UI thread once menu entries are loaded; it passes the filled ConfigGroup and the
 * task's Activity to FloatController.init.
 */
package com.dg.sdk.net.request;

import com.dg.sdk.floating.FloatController;
import com.dg.sdk.model.ConfigGroup;

class ItemListReadyTask implements Runnable {
    final ItemListTask listTask;
    final ConfigGroup group;

    ItemListReadyTask(ItemListTask itemListTask, ConfigGroup group) {
        listTask = itemListTask;
        this.group = group;
    }

    @Override
    public void run() {
        FloatController.getInstance().init(listTask.activity, group);
    }
}
