/*
 * Keeps the game full screen while the login page is up: the navigation bar stays hidden with the
 * flags DGSDK.hideBottomMenu sets, and comes back hidden whenever the system shows it.
 */
package com.dg.sdk.util.screen;

import android.app.Activity;
import android.view.View;

public class ScreenUtil {
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void setup(final Activity activity, View view) {
        update(activity);
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    update(activity);
                }
            }
        });
    }

    public static void update(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN);
    }
}
