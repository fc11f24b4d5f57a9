/*
 * Click listener base for the SDK's pages: taps that ThrottledClickListener counts as valid reach
 * onViewClick, and rapid repeats are dropped.
 */
package com.dg.sdk.util;

import android.view.View;

import com.dg.sdk.debounce.ThrottledClickListener;

public abstract class BaseClickListener extends ThrottledClickListener {

    public abstract void onViewClick(View v);

    @Override
    protected void onValidClick(View v) {
        onViewClick(v);
    }

    @Override
    protected void onRapidClick(View v) {
    }
}
