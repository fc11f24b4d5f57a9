/*
 * Base click listener that sorts taps into valid and rapid by a fixed one-second gap, leaving both
 * handlers to subclasses.
 */
package com.dg.sdk.debounce;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long intervalMillis = 1000;
    private long lastClickTime = 0;


    @Override
    public void onClick(View v){
        long currentTime = System.currentTimeMillis();

        // The comparison is strict: after a valid tap at 5000 ms, a tap at 6000 is rapid and one
        // at 6001 is valid. Rapid taps do not move lastClickTime.
        if (currentTime - lastClickTime > intervalMillis){
            // onValidClick(v) 代表有效点击（间隔大于阈值）
            onValidClick(v);
            lastClickTime = currentTime;
        }else{
            // onRapidClick(v) 代表快速点击（间隔小于阈值）
            onRapidClick(v);
        }
    }

// 子类实现此方法，处理有效点击
    protected abstract void onValidClick(View v);

// 子类实现此方法，处理快速点击
    protected abstract void onRapidClick(View v);

}
