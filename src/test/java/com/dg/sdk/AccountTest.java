/*
 * Robolectric tests of the account flows against the backend SdkTestSupport starts: ending a
 * session through a logout callback and through the game's logout listener, which rows the user
 * panel shows and what its buttons do, a test account taking another user's uid, and the two-step
 * back press. Each test builds its state with the inherited helpers such as initSdk,
 * registerAndLogin, loginAs, await, click, view and idle, then asserts on recorded callbacks,
 * views, toasts and dialogs.
 */
package com.dg.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;
import com.el.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SdkTestSupport {

    /**
     * Records each callback it overrides as one string, so tests can wait for or compare exact
     * calls; other callbacks keep DGSDKListener's behaviour.
     */
    private static class Recorder extends DGSDKListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void logout(boolean result) {
            calls.add("logout " + result);
        }

        @Override
        public void logout(boolean result, String message) {
            calls.add("logout " + result + " " + message);
        }

        @Override
        public void message(boolean status) {
            calls.add("message " + status);
        }
    }

    @Test
    public void logoutWithACallbackEndsTheSession() throws Exception {
        initSdk();
        // The suffix of nanoTime modulo 1000000 varies the account name between runs against the
        // same backend.
        registerAndLogin("out" + System.nanoTime() % 1000000);
        Recorder callback = new Recorder();
        DGSDK.getInstance().logout(activity, callback);
        await(() -> callback.calls.contains("logout true"));
        assertFalse(DGSDK.getInstance().isLogined());
    }

    @Test
    public void logoutThroughTheGameTellsItsLogoutListener() throws Exception {
        initSdk();
        Recorder game = new Recorder();
        DGSDK.getInstance().setLogoutLister(game);
        registerAndLogin("quit" + System.nanoTime() % 1000000);
        DGSDK.getInstance().logout(activity);
        // The game's listener gets the two-argument logout, with message 1, rather than the
        // one-argument form the direct callback receives.
        await(() -> game.calls.contains("logout true 1"));
        assertFalse(DGSDK.getInstance().isLogined());
    }

    @Test
    public void theUserPanelShowsTheRowsTheUserMayUse() throws Exception {
        initSdk();
        DGSDK.getInstance().userInfo(activity);
        assertEquals(View.GONE, view(R.id.gb_user_bind).getVisibility());
        click(view(R.id.gb_userinfo_close));
        registerAndLogin("panel" + System.nanoTime() % 1000000);
        DGSDK.getInstance().userInfo(activity);
        // Once logged in, the logout, manager login and bind rows are all hidden for this freshly
        // registered account.
        assertEquals(View.GONE, view(R.id.gb_userinfo_logout).getVisibility());
        assertEquals(View.GONE, view(R.id.gb_manager_login).getVisibility());
        assertEquals(View.GONE, view(R.id.gb_user_bind).getVisibility());
        click(view(R.id.gb_userinfo_close));
        // After close the panel's id view is no longer found, so closing removes the panel.
        assertNull(view(R.id.gb_userinfo_id));
        // The cast picks the View overload while passing null.
        DGSDK.getInstance().userInfo(activity, (View) null);
        assertEquals(View.GONE, view(R.id.gb_userinfo_logout).getVisibility());
        click(view(R.id.gb_userinfo_close));

        Recorder listener = new Recorder();
        // Waits for the two config entries before the feedback flags are set.
        await(() -> SdkState.getInstance().configGroup.entries.size() == 2);
        // These flags make the remind icon show; opening feedback must then clear both the flag
        // and the icon.
        SdkState.getInstance().hasNewFeedback = true;
        SdkState.getInstance().lastFeedbackTime = "1";
        DGSDK.getInstance().userInfo(activity, listener);
        assertEquals(View.VISIBLE, view(R.id.gb_userinfo_remind_icon).getVisibility());
        click(view(R.id.gb_userinfo_security));
        assertTrue(WebViewManager.getInstance().isShowing);
        WebViewManager.getInstance().close();
        click(view(R.id.gb_userinfo_feedback));
        assertTrue(WebViewManager.getInstance().isShowing);
        assertFalse(SdkState.getInstance().hasNewFeedback);
        assertEquals(View.GONE, view(R.id.gb_userinfo_remind_icon).getVisibility());
        WebViewManager.getInstance().close();

        click(view(R.id.gb_userinfo_logout));
        await(() -> listener.calls.contains("logout true"));
        // Lets the posted panel removal run before checking that it is gone.
        idle();
        assertNull(view(R.id.gb_userinfo_id));
        assertFalse(DGSDK.getInstance().isLogined());
    }

    @Test
    public void aTestUserCanLogInAsAnotherUid() throws Exception {
        initSdk();
        DGSDKUserModel other = registerAndLogin("other" + System.nanoTime() % 1000000);
        logOutAndWait();
        // Saving an empty user clears the stored session before logging in as the test account.
        PrefsStore.saveUser(activity, new DGSDKUserModel());
        loginAs("tester", "tester123");
        DGSDK.getInstance().userInfo(activity, new Recorder());
        assertEquals(View.VISIBLE, view(R.id.gb_manager_login).getVisibility());
        click(view(R.id.gb_manager_login_btn));
        // An empty uid field only gives a toast; with the other account's uid filled in, a second
        // toast follows and the saved user takes that uid.
        assertEquals("请输入用户uid", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.gb_manager_login_edit)).setText(other.uid);
        click(view(R.id.gb_manager_login_btn));
        await(() -> "已经获取用户的uid，token信息，请注销或者重启游戏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(other.uid, PrefsStore.loadUser(activity).uid);
    }

    /** The game's Activity; finish stops the back-press exit before its System.exit. */
    public static class GameActivity extends Activity {
        /**
         * Set before the throw, so the test can see that finish was reached even after catching.
         */
        boolean finished;

        @Override
        public void finish() {
            finished = true;
            throw new IllegalStateException("exit reached");
        }
    }

    @Test
    public void backPressClosesAPageFirstThenAsksBeforeExiting() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        DGSDK.getInstance().initSDK(game, "game", "key", false, null);
        Recorder callback = new Recorder();
        WebViewManager.getInstance().show(game, server.url() + "/sdk/user.html");
        DGSDK.getInstance().backPressed(callback);
        // The first press closes the open page and shows no exit dialog.
        assertFalse(WebViewManager.getInstance().isShowing);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DGSDK.getInstance().backPressed(callback);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.gb_exit_game), shadowOf(dialog).getMessage().toString());
        // The exit text sits on the negative button; the positive one dismisses with no callback
        // and no finish.
        assertEquals(game.getString(R.string.gb_exit_OK), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(callback.calls.isEmpty());
        assertFalse(game.finished);

        DGSDK.getInstance().backPressed(callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        try {
            idle();
        } catch (IllegalStateException expected) {
            // The throw from finish surfaces through idle and is absorbed here.
            assertEquals("exit reached", expected.getMessage());
        }
        // The callback heard message true before finish ran.
        assertEquals("[message true]", callback.calls.toString());
        assertTrue(game.finished);
    }
}
