/*
 * Runs the example game under Robolectric, the Android host here, against the backend stand-in:
 * the system grants the storage permission, the player logs in with the stand-in's test account,
 * plays until the floating button shows, buys and closes the pay page, logs out and quits. What comes back to the game is printed by the
 * UnityPlayer stand-in as "UnitySendMessage object.method message" lines.
 */
package com.example.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dg.sdk.backend.BackendServer;
import com.dg.sdk.debounce.ThrottledClickListener;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.network.ApiUrls;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private ExampleGameActivity game;

    @Test
    public void playTheExampleGame() throws Exception {
        BackendServer server = BackendServer.start();
        ApiUrls.baseUrl = server.url();
        ApiUrls.backupBaseUrl = server.url();
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        waitFor(() -> SdkState.getInstance().config.loaded);

        game.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        DgsdkUtil unity = DgsdkUtil.getInstance();
        unity.login();
        waitFor(() -> game.findViewById(R.id.game_login_account) != null);
        tap(R.id.game_login_account);
        tap(R.id.login_segment_login);
        ((EditText) game.findViewById(R.id.gb_login_username)).setText("tester");
        ((EditText) game.findViewById(R.id.gb_login_psd)).setText("tester123");
        tap(R.id.gb_gamebegin_account);
        waitFor(() -> com.dg.sdk.DGSDK.getInstance().isLogined());
        // Plays on until the floating button has been placed on the game's window.
        ShadowWindowManagerImpl window = Shadow.extract(game.getWindowManager());
        waitFor(() -> !window.getViews().isEmpty());

        unityCall("roleInfo", "s1", "r1", "Knight", "9");
        unityCall("buy", "gem_60", "example order");
        GBCharge.closeWindow(null);
        unityCall("logout");
        waitFor(() -> !com.dg.sdk.DGSDK.getInstance().isLogined());
        controller.pause().stop().destroy();
        server.stop();
    }

    private void unityCall(String name, Object... args) throws Exception {
        for (Method method : DgsdkUtil.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(DgsdkUtil.getInstance(), args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) throws Exception {
        View view = game.findViewById(id);
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener instanceof ThrottledClickListener) {
            Field last = ThrottledClickListener.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(listener, 0);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
