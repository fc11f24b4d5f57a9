package com.dg.sdk.ui.webview.jsjava;

/**
 * The Java side of a JavaScript function passed to a bridge method: the injected script keeps the
 * function in its queue at this index.
 */
public class JsCallback {
    public final int index;

    public JsCallback(int index) {
        this.index = index;
    }
}
