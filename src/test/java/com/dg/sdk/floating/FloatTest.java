/*
 * Exercises the floating button under Robolectric. Each test logs in through the shared test
 * support and waits for the FloatController's private visible flag. It then drives the
 * RemindBadgeView that FloatWindow holds, using synthetic touch events or DGSDK calls. The private
 * fields visible, drawableCache and itemViews are read by reflection, so renaming them breaks
 * these tests at run time rather than at compile time. The SdkState, FloatController and
 * FloatWindow singletons carry state between the steps of a test, so the order login, then tap or
 * drag, then assert matters.
 */
package com.dg.sdk.floating;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dg.sdk.DGSDK;
import com.dg.sdk.SdkTestSupport;
import com.dg.sdk.model.ConfigEntry;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatTest extends SdkTestSupport {

    /**
     * Reads a private field declared on the owner's own runtime class; getDeclaredField does not
     * search superclasses, so a field inherited from a parent throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private boolean floatVisible() throws Exception {
        // The reflected boolean comes back boxed and is unboxed by the cast; a field of another
        // type fails with ClassCastException rather than giving false.
        return (Boolean) field(FloatController.getInstance(), "visible");
    }

    /**
     * Order matters: initSdk must run before the config's bulletinUrl is read, and the timestamp
     * is stored before loginAs so it is already saved when the login proceeds. The returned view
     * is whatever FloatWindow holds once visible turns true, and the cast fails if it is not a
     * RemindBadgeView.
     */
    private RemindBadgeView loginUntilTheFloatShows() throws Exception {
        initSdk();
        PrefsStore.saveTimestamp(activity, SdkState.getInstance().config.bulletinUrl);
        loginAs("tester", "tester123");
        await(this::floatVisible);
        return (RemindBadgeView) FloatWindow.getInstance().floatView;
    }

    /**
     * Builds one MotionEvent with down and event times both set to now and metaState 0, and hands
     * it straight to dispatchTouchEvent, so no window or input pipeline is involved.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void afterALoginTheButtonShowsAtTheConfiguredPlaceAndExpandsOnATap() throws Exception {
        RemindBadgeView button = loginUntilTheFloatShows();
        assertEquals(View.VISIBLE, button.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The y offset is compared in pixels, so the expected 120 dp goes through
        // FloatWindow.dpToPx, the same conversion the window code exposes.
        assertEquals(FloatWindow.dpToPx(activity, 120), params.y);
        Map<String, Drawable> icons = (Map<String, Drawable>) field(FloatController.getInstance(), "drawableCache");
        assertEquals(2, icons.size());

        // The tap is held back until SdkState has a lastFeedbackTime, so the menu opens only after
        // that value exists.
        await(() -> SdkState.getInstance().lastFeedbackTime != null);
        // A DOWN and an UP at the same point with no MOVE in between counts as a tap, which opens
        // the menu instead of dragging the button.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // The first item view is expected to be a RemindBadgeView whose dot shows while its config
        // entry is still marked new.
        java.util.List<View> items = (java.util.List<View>) field(FloatWindow.getInstance(), "itemViews");
        assertEquals(View.VISIBLE, items.get(0).getVisibility());
        RemindBadgeView user = (RemindBadgeView) items.get(0);
        assertEquals(View.VISIBLE, user.dotView.getVisibility());

        // Clicking the item is expected to do four things: clear the entry's new mark, hide the
        // dot, load the entry's url in the gbwebview WebView, and store the entry's time under its
        // key. The next four assertions check these one by one.
        click(user);
        ConfigEntry entry = SdkState.getInstance().configGroup.entries.get(0);
        assertFalse(entry.isNew);
        assertEquals(View.GONE, user.dotView.getVisibility());
        assertEquals(entry.url, shadowOf((android.webkit.WebView) view(com.el.sdk.R.id.gbwebview)).getLastLoadedUrl());
        assertFalse(PrefsStore.differsFromStored(activity, entry.key, entry.time));
    }

    @Test
    public void aDragSnapsTheButtonToTheNearerEdge() throws Exception {
        RemindBadgeView button = loginUntilTheFloatShows();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The press at x 10 and the move to x 310 drag the button 300 px, and the release lands 5
        // px from the right screen edge, so the right edge is the nearer one. For example, with a
        // 480 px screen and a 100 px button, params.x must end at 480 - 100 = 380, flush against
        // the edge.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 310, 10);
        long now = SystemClock.uptimeMillis();
        MotionEvent release = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, screenWidth - 5, 10, 0);
        button.dispatchTouchEvent(release);
        assertEquals(screenWidth - params.width, params.x);
    }

    @Test
    public void theIconPlaceholderStandsInForAnIconThatCannotBeLoaded() throws Exception {
        loginUntilTheFloatShows();
        // Pointing every entry at port 1 on loopback makes each icon load fail. Re-running init
        // then rebuilds the cache from the changed entries.
        for (ConfigEntry entry : SdkState.getInstance().configGroup.entries) {
            entry.icon = "http://127.0.0.1:1/missing.png";
        }
        FloatController.getInstance().init(activity, SdkState.getInstance().configGroup);
        Map<String, Drawable> icons = (Map<String, Drawable>) field(FloatController.getInstance(), "drawableCache");
        // The wait covers both cache slots. The one for "user" must hold a bitmap created from the
        // game_float_btn_blur resource instead of a downloaded image.
        await(() -> icons.size() == 2);
        BitmapDrawable icon = (BitmapDrawable) icons.get("user");
        assertEquals(com.el.sdk.R.drawable.game_float_btn_blur, shadowOf(icon.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void aNewFeedbackReplyMarksTheButtonsBadge() throws Exception {
        // Each of the two keys gets a stored value, in a preference file of the same name, before
        // login. With those in place the count text is expected to start GONE.
        for (String key : new String[]{"user", "feedback"}) {
            activity.getSharedPreferences(key, 0).edit().putString(key, "1700000000").commit();
        }
        RemindBadgeView button = loginUntilTheFloatShows();
        assertEquals(View.GONE, button.countText.getVisibility());
        // The reply is recorded for uid 10001, the uid the tester account logs in with (see
        // DgsdkUtilTest). Then 61000 ms of main-looper time pass before the badge is awaited, and
        // the reply must both show the count text and set hasNewFeedback.
        server.replyToFeedback("10001");
        shadowOfMainLooperIdleFor(61000);
        await(() -> button.countText.getVisibility() == View.VISIBLE);
        assertTrue(SdkState.getInstance().hasNewFeedback);
    }

    @Test
    public void theButtonHidesWhileAPageIsUpAndGoesWithTheActivity() throws Exception {
        RemindBadgeView button = loginUntilTheFloatShows();
        // floatingButton sets a y of 200 dp that is checked after the button comes back.
        // hideFloatingButton then hides both the view (GONE) and the controller's visible flag.
        DGSDK.getInstance().floatingButton(30, 200);
        DGSDK.getInstance().hideFloatingButton();
        idle();
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(floatVisible());
        // Closing a page makes the button visible again, even though hideFloatingButton was called
        // before the page opened.
        DGSDK.getInstance().showWebView(activity, server.url() + "/sdk/user.html");
        idle();
        WebViewManager.getInstance().close();
        await(this::floatVisible);
        assertTrue(button.isShown());

        // While a page is up the button is detached from the window manager, not just hidden, so
        // its window token is null. After closing, the view FloatWindow holds has a token again
        // and keeps the y given to floatingButton.
        DGSDK.getInstance().showWebView(activity, server.url() + "/sdk/user.html");
        idle();
        assertFalse(floatVisible());
        assertNull(button.getWindowToken());
        WebViewManager.getInstance().close();
        await(this::floatVisible);
        assertNotEquals(null, FloatWindow.getInstance().floatView.getWindowToken());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) FloatWindow.getInstance().floatView.getLayoutParams();
        assertEquals(FloatWindow.dpToPx(activity, 200), params.y);

        // onDestroy after a hide must still clear FloatWindow.instance and leave the old button
        // without a window token.
        DGSDK.getInstance().hideFloatingButton();
        idle();
        DGSDK.getInstance().onDestroy(activity);
        idle();
        assertNull(FloatWindow.instance);
        assertNull(button.getWindowToken());
    }

    @Test
    public void theActivityMayGoBeforeTheButtonIsPlaced() throws Exception {
        // onDestroy right after FloatController.init, before any login has placed the button, must
        // leave FloatWindow.instance null without throwing.
        initSdk();
        FloatController.getInstance().init(activity, SdkState.getInstance().configGroup);
        DGSDK.getInstance().onDestroy(activity);
        assertNull(FloatWindow.instance);
    }
}
