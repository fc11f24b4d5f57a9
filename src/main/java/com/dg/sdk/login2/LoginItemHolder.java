/*
 * Holds the icon and label views for one login row.
 */
package com.dg.sdk.login2;

import android.widget.ImageView;
import android.widget.TextView;

class LoginItemHolder {
    public ImageView icon;
    public TextView label;
}
