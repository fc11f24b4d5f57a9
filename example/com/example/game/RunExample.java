/*
 * Runs the example game under Robolectric, the Android host here, against the backend stand-in
 * that SdkTestSupport starts: the system grants the storage permission, the player logs in with
 * the stand-in's test account, plays until the floating button shows, buys and closes the pay
 * page, logs out and quits. What comes back to the game is printed by the UnityPlayer stand-in as
 * "UnitySendMessage object.method message" lines.
 */
package com.example.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.dg.sdk.DGSDK;
import com.dg.sdk.SdkTestSupport;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.jsjava.GBCharge;
import com.el.sdk.R;
import com.unity3d.player.DgsdkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RunExample extends SdkTestSupport {

    @Test
    public void playTheExampleGame() throws Exception {
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        activity = game.get();
        await(() -> SdkState.getInstance().config.loaded);

        game.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        DgsdkUtil.getInstance().login();
        await(() -> view(R.id.game_login_account) != null);
        click(view(R.id.game_login_account));
        click(view(R.id.login_segment_login));
        ((EditText) view(R.id.gb_login_username)).setText("tester");
        ((EditText) view(R.id.gb_login_psd)).setText("tester123");
        click(view(R.id.gb_gamebegin_account));
        await(() -> DGSDK.getInstance().isLogined());
        ShadowWindowManagerImpl window = Shadow.extract(activity.getWindowManager());
        await(() -> !window.getViews().isEmpty());

        unityCall("roleInfo", "s1", "r1", "Knight", "9");
        unityCall("buy", "gem_60", "example order");
        GBCharge.closeWindow(null);
        unityCall("logout");
        await(() -> !DGSDK.getInstance().isLogined());
        game.pause().stop().destroy();
    }

    /** Calls a DgsdkUtil method by name, as Unity's scripts do. */
    private static void unityCall(String name, Object... args) throws Exception {
        for (Method method : DgsdkUtil.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(DgsdkUtil.getInstance(), args);
            }
        }
        idle();
    }
}
