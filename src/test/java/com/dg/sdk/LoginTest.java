/*
 * Drives the SDK's login screens end to end: consent, the login page, account registration and
 * validation, saved accounts, password reset, Facebook login and binding, and what happens after a
 * login. The checks work through the real views, toasts and dialogs against the test backend. Each
 * game-side listener is a Recorder that writes its callbacks to a list in order, so a test can
 * compare the whole call sequence as one string. Accounts that are created use unique names so
 * that runs do not collide on the server.
 */
package com.dg.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.TipsWebViewManager;
import com.dg.sdk.util.event.EventDispatcher;
import com.el.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestSupport {
    /**
     * A counter shared by every test in the class; it keeps names unique when two are made in the
     * same millisecond.
     */
    private static int names;

    /**
     * The time is reduced to its last eight digits so the name stays short. For example,
     * 1234567891234 % 100000000 = 67891234, and with a counter of 0 this gives "user678912340".
     */
    private static String newName() {
        return "user" + System.currentTimeMillis() % 100000000 + (names++);
    }

    /**
     * Records each callback as a short string ("login true", "click sdk_facebook", ...) and keeps
     * the last user passed to login.
     */
    private static class Recorder extends DGSDKListener {
        final List<String> calls = new ArrayList<>();
        DGSDKUserModel user;

        @Override
        public void loginShowUI() {
            calls.add("loginShowUI");
        }

        @Override
        public void loginClickLoginType(String loginType) {
            calls.add("click " + loginType);
        }

        @Override
        public void login(boolean result, String message, DGSDKUserModel model) {
            calls.add("login " + result);
            user = model;
        }

        @Override
        public void message(boolean status) {
            calls.add("message " + status);
        }
    }

    @Test
    public void consentIsRememberedOnlyOnceAccepted() throws Exception {
        Recorder first = new Recorder();
        DGSDK.privacyPolicy(activity, true, null, first);
        assertEquals(activity.getString(R.string.gb_privacy_content), text(view(R.id.gb_gamebegin_privacy_text)));
        assertEquals("Privacy Policy", text(view(R.id.gb_gamebegin_privacy_policy)));
        assertEquals("Terms of Service", text(view(R.id.gb_gamebegin_terms_service)));
        // Declining reports message false and closes the dialog, so the OK button is gone.
        click(view(R.id.gb_gamebegin_privacy_no));
        assertEquals("[message false]", first.calls.toString());
        assertNull(view(R.id.gb_gamebegin_privacy_ok));

        Recorder second = new Recorder();
        // The earlier refusal was not stored, so the dialog opens again; accepting reports message
        // true.
        DGSDK.privacyPolicy(activity, true, null, second);
        click(view(R.id.gb_gamebegin_privacy_ok));
        assertEquals("[message true]", second.calls.toString());

        Recorder third = new Recorder();
        // Once consent has been accepted, a call with false answers true at once and shows no
        // dialog.
        DGSDK.privacyPolicy(activity, false, null, third);
        assertEquals("[message true]", third.calls.toString());
        assertNull(view(R.id.gb_gamebegin_privacy_ok));
    }

    @Test
    public void loginWaitsForTheConfigThenShowsTheLoginPage() throws Exception {
        // The backend is unreachable at first, so login cannot get the config yet.
        pointAt("http://127.0.0.1:1");
        DGSDK.getInstance().initSDK(activity, "game", "key", false, null);
        Recorder game = new Recorder();
        DGSDK.getInstance().login(activity, true, game);
        idle();
        // No login page is shown yet, but the popup flag is already set while the SDK waits.
        assertNull(view(R.id.game_login_account));
        assertTrue(SdkState.getInstance().isPopupShown);
        // Restoring the server lets the config load, and the pending login then shows its page
        // without a second login call.
        pointAt(server.url());
        await(() -> game.calls.contains("loginShowUI"));
        assertEquals(View.VISIBLE, view(R.id.game_login_account).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.game_login_fb).getVisibility());
        // The account button reports the sdk_platform login type and opens the account page.
        click(view(R.id.game_login_account));
        assertTrue(game.calls.contains("click sdk_platform"));
        assertNotNull(view(R.id.gb_login_username));
    }

    @Test
    public void registeringFillsAProposedAccountAndNeedsThePolicyTick() throws Exception {
        initSdk();
        Recorder game = new Recorder();
        DGSDK.getInstance().login(activity, game);
        click(view(R.id.game_login_account));
        // The account page is filled in with a proposed name starting with "player" and a
        // six-character letters-and-digits password.
        await(() -> text(view(R.id.gb_login_username)).startsWith("player"));
        String password = text(view(R.id.gb_login_psd));
        assertTrue(password.matches("[A-Za-z0-9]{6}"));

        String name = newName();
        ((EditText) view(R.id.gb_login_username)).setText(name);
        // The policy box starts ticked, so this click clears it and the next register attempt is
        // refused with the policy toast.
        click(view(R.id.gb_register_check_box_bg));
        click(view(R.id.gb_gamebegin_account));
        assertEquals(activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text), ShadowToast.getTextOfLatestToast());
        // Ticking the box again lets the registration go through to the backend.
        click(view(R.id.gb_register_check_box_bg));
        click(view(R.id.gb_gamebegin_account));
        await(() -> game.user != null);
        idle();
        assertEquals(name, game.user.userName);
        assertFalse(game.user.uid.isEmpty());
        assertFalse(game.user.token.isEmpty());
        assertNull(view(R.id.gb_login_username));
        assertNull(view(R.id.game_login_account));
        assertTrue(DGSDK.getInstance().isLogined());
        // The logged-in user is also saved in preferences under the name that was typed.
        assertEquals(name, com.dg.sdk.util.PrefsStore.loadUser(activity).userName);
    }

    @Test
    public void theAccountPageChecksItsFieldsBeforeSending() throws Exception {
        initSdk();
        Recorder game = new Recorder();
        DGSDK.getInstance().login(activity, game);
        click(view(R.id.game_login_account));
        click(view(R.id.login_segment_login));
        // Each row is name, password and the toast expected. Names of 2 and 31 characters are
        // refused, and so are passwords of 5 and 21 characters, all before any request is made.
        String[][] cases = {
                {"", "secret12", activity.getString(R.string.gb_login_name_no_empty)},
                {"ab", "secret12", activity.getString(R.string.gb_login_name_wrong_length)},
                {"a234567890123456789012345678901", "secret12", activity.getString(R.string.gb_login_name_wrong_length)},
                {"tester", "", activity.getString(R.string.gb_login_psd_no_empty)},
                {"tester", "12345", activity.getString(R.string.gb_login_login_wrong_psd)},
                {"tester", "123456789012345678901", activity.getString(R.string.gb_login_login_wrong_psd)},
        };
        for (String[] c : cases) {
            ((EditText) view(R.id.gb_login_username)).setText(c[0]);
            ((EditText) view(R.id.gb_login_psd)).setText(c[1]);
            click(view(R.id.gb_gamebegin_account));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // No loading view appears, which shows the request was never sent.
            assertNull(view(R.id.gb_normal_view));
        }
        ((EditText) view(R.id.gb_login_username)).setText("tester");
        ((EditText) view(R.id.gb_login_psd)).setText("wrong-password");
        // The fields now pass the local checks, so the server rejects them; its message is shown
        // and the game gets login false.
        click(view(R.id.gb_gamebegin_account));
        await(() -> "Wrong account name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[loginShowUI, click sdk_platform, login false]", game.calls.toString());
        assertNotNull(view(R.id.gb_login_username));
    }

    @Test
    public void aSavedAccountIsListedAndCanBeRemoved() throws Exception {
        initSdk();
        String name = newName();
        registerAndLogin(name);
        logOutAndWait();
        Recorder game = new Recorder();
        DGSDK.getInstance().login(activity, game);
        await(() -> game.calls.contains("loginShowUI"));
        // The account page is pre-filled with the last saved account name.
        click(view(R.id.game_login_account));
        assertEquals(name, text(view(R.id.gb_login_username)));
        click(view(R.id.gb_login_username_history));
        ListView list = (ListView) view(R.id.gb_account_list_view);
        // Gives the list a size before its adapter is asked for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, text(row.findViewById(R.id.gb_account_list_item_name)));
        row.findViewById(R.id.gb_account_list_item_remove).performClick();
        // Removal happens only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The only saved account is gone, so the map is empty and the name field is cleared.
        assertTrue(com.dg.sdk.util.PrefsStore.loadMapFromJson(activity).isEmpty());
        assertEquals("", text(view(R.id.gb_login_username)));
    }

    @Test
    public void retrievePasswordChecksTheAddressAndShowsTheServersAnswer() throws Exception {
        initSdk();
        DGSDK.getInstance().login(activity, new Recorder());
        click(view(R.id.game_login_account));
        click(view(R.id.gb_gamebegin_retrieve_psd_btn));
        ((EditText) view(R.id.gb_login_retrieve_edit)).setText("not-an-address");
        // A malformed address is refused with a toast before anything is sent.
        click(view(R.id.gb_login_retrieve_next_btn));
        assertEquals(activity.getString(R.string.gb_login_retrieve_input_cerrect_email), ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.gb_login_retrieve_edit)).setText("player@example.com");
        // A valid address is sent, and the server's reply is shown word for word as a toast.
        click(view(R.id.gb_login_retrieve_next_btn));
        await(() -> "A reset mail was sent to player@example.com".equals(ShadowToast.getTextOfLatestToast()));
        // Going back closes the reset page and shows the account login section again.
        click(view(R.id.gb_login_retrieve_back));
        assertNull(view(R.id.gb_login_retrieve_edit));
        assertEquals(View.VISIBLE, view(R.id.gb_login_username).getRootView().findViewById(R.id.gb_login_gamebegin).getVisibility());
    }

    @Test
    public void aSavedSessionLogsInWithoutThePageUntilItEnds() throws Exception {
        initSdk();
        DGSDKUserModel user = registerAndLogin(newName());
        Recorder again = new Recorder();
        DGSDK.getInstance().login(activity, again);
        // With a saved session, login succeeds as the same uid without showing the login page.
        await(() -> again.calls.contains("login true"));
        assertEquals(user.uid, again.user.uid);
        assertFalse(again.calls.contains("loginShowUI"));

        logOutAndWait();
        Recorder afterLogout = new Recorder();
        DGSDK.getInstance().login(activity, afterLogout);
        // Logging out ends the saved session, so the next login shows the page and does not log in
        // by itself.
        await(() -> afterLogout.calls.contains("loginShowUI"));
        assertFalse(afterLogout.calls.contains("login true"));
    }

    /**
     * Builds the activity result the SDK reads after a Facebook login: a token and a user id as
     * extras.
     */
    private static Intent facebookResult(String userId) {
        return new Intent().putExtra("token", "fb-token-" + userId).putExtra("userId", userId);
    }

    @Test
    public void facebookLoginGoesThroughTheBackend() throws Exception {
        initSdk();
        Recorder game = new Recorder();
        DGSDK.getInstance().login(activity, game);
        click(view(R.id.game_login_fb));
        // A cancelled result leaves the login page open and reports nothing.
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_CANCELED, null);
        idle();
        assertNotNull(view(R.id.game_login_fb));
        assertTrue(game.calls.contains("click sdk_facebook"));
        // An event with code 100 also leaves the login page in place.
        EventDispatcher.getInstance().notifyListeners(100);
        idle();
        assertNotNull(view(R.id.game_login_fb));
        click(view(R.id.game_login_fb));
        // A result code other than OK or CANCELED is reported to the game as login false.
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_FIRST_USER, null);
        idle();
        assertTrue(game.calls.contains("login false"));

        String fbId = "fb" + System.nanoTime();
        click(view(R.id.game_login_fb));
        // A successful result is exchanged with the backend, which names the user "fb_" plus the
        // Facebook id.
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_OK, facebookResult(fbId));
        await(() -> game.user != null);
        assertEquals("fb_" + fbId, game.user.userName);
        assertEquals("sdk_facebook", game.user.logintype);
        idle();
        assertNull(view(R.id.game_login_fb));
    }

    @Test
    public void theBindFlowBindsFacebookToTheCurrentAccount() throws Exception {
        initSdk();
        // Registers an account whose user info page shows the bind button.
        DGSDKUserModel user = registerAndLogin(newName() + ".QL");
        DGSDK.getInstance().userInfo(activity, new Recorder());
        assertEquals(View.VISIBLE, view(R.id.gb_user_bind).getVisibility());
        // The bind button opens the login page, where choosing Facebook binds that login to the
        // current account.
        click(view(R.id.gb_user_bind));
        click(view(R.id.game_login_fb));
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_OK, facebookResult("bind" + System.nanoTime()));
        await(() -> activity.getString(R.string.gb_gamebegin_user_bind_success).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // On success, both the user info page and the login page close, and the current user keeps
        // the same uid.
        assertNull(view(R.id.gb_userinfo_id));
        assertNull(view(R.id.game_login_fb));
        assertEquals(user.uid, SdkState.getInstance().currentUser.uid);
    }

    @Test
    public void aBindAskedForByTheGameTellsItTheOutcome() throws Exception {
        initSdk();
        // A single Facebook id is bound first to a new account and then to a second account.
        String fbId = "bind" + System.nanoTime();
        registerAndLogin(newName());
        Recorder first = new Recorder();
        LoginManager2.getInstance().bindActivity(activity, first);
        click(view(R.id.game_login_fb));
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_OK, facebookResult(fbId));
        await(() -> first.calls.contains("message true"));

        logOutAndWait();
        // The id is already bound to the first account, so binding it to "tester" is reported as
        // message false.
        loginAs("tester", "tester123");
        Recorder second = new Recorder();
        LoginManager2.getInstance().bindActivity(activity, second);
        click(view(R.id.game_login_fb));
        DGSDK.getInstance().onActivityResult(1, Activity.RESULT_OK, facebookResult(fbId));
        await(() -> second.calls.contains("message false"));
    }

    @Test
    public void aLoginShowsTheBannerNoticeAndFetchesTheMenu() throws Exception {
        initSdk();
        String name = newName();
        registerAndLogin(name);
        idle();
        // The banner shows the user name followed by the success text.
        assertEquals(name + " " + activity.getString(R.string.gb_login_success), text(view(R.id.gb_login_success_banner_text)));
        // After login, the menu config is fetched; the test server sends two entries, with "user"
        // first.
        await(() -> SdkState.getInstance().configGroup.entries.size() == 2);
        assertEquals("user", SdkState.getInstance().configGroup.entries.get(0).key);
        // The notice page opens and the feedback time is stored; the banner then disappears by
        // itself.
        await(() -> TipsWebViewManager.isShowing);
        await(() -> "0".equals(SdkState.getInstance().lastFeedbackTime));
        await(() -> view(R.id.gb_login_success_banner_text) == null);
        click(view(R.id.btn_tips_webview_close));
        assertFalse(TipsWebViewManager.isShowing);

        // A second login shows the banner again, but even after two seconds of looper time the
        // notice does not reopen.
        DGSDK.getInstance().login(activity, new Recorder());
        await(() -> view(R.id.gb_login_success_banner_text) != null);
        shadowOfMainLooperIdleFor(2000);
        assertFalse(TipsWebViewManager.isShowing);
    }
}
