/*
 * Robolectric tests that drive the SDK's public calls through the DGSDK singleton against the
 * local backend server that the base class starts. They cover update checks and their dialogs,
 * runtime permission requests and their listener, language selection, and a few small calls. Most
 * tests call initSdk first, so the backend config has loaded before anything else runs. Answers
 * that arrive later are awaited by running the main looper. Each test relies on the base class
 * clearing the SDK singletons beforehand, so values such as SdkState.versionName or language do
 * not carry over from one test to the next.
 */
package com.dg.sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import com.dg.sdk.model.SdkState;
import com.el.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends SdkTestSupport {

    /**
     * Sets the version the SDK reports, runs checkUpdate and returns the first update type the
     * listener hears. A new listener and a new list are made on each call, so only this check's
     * answer is returned. The await polls until the list is non-empty and fails after 10 s.
     */
    private DGSDKConstant.UpdateType checkWithVersion(String version) throws Exception {
        final List<DGSDKConstant.UpdateType> types = new ArrayList<>();
        DGSDK.getInstance().setUpdateLister(new DGSDKListener() {
            @Override
            public void update(DGSDKConstant.UpdateType updateState) {
                types.add(updateState);
            }
        });
        // The value is written straight into SdkState, and the check's result follows it: in the
        // test below, 2.0.0 gives NoUpdate, 1.6 gives NormalUpdate and 1.0 gives ForceUpdate.
        SdkState.getInstance().versionName = version;
        DGSDK.getInstance().checkUpdate();
        await(() -> !types.isEmpty());
        return types.get(0);
    }

    @Test
    public void theUpdateCheckFollowsTheBackendsAnswer() throws Exception {
        initSdk();
        assertEquals(DGSDKConstant.UpdateType.NoUpdate, checkWithVersion("2.0.0"));
        // No dialog may appear when there is nothing to update. This also keeps the later
        // getLatestAlertDialog lookups from picking up an older dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(DGSDKConstant.UpdateType.NormalUpdate, checkWithVersion("1.6"));
        AlertDialog normal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Later", normal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(normal).isCancelable());
        normal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the download Intent has already been started when it
        // is read.
        idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url() + "/download/game.apk", download.getDataString());

        assertEquals(DGSDKConstant.UpdateType.ForceUpdate, checkWithVersion("1.0"));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download", forced.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // In the forced case the negative button is hidden and the dialog cannot be cancelled, so
        // the only way out is the Download button.
        assertEquals(android.view.View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(!shadowOf(forced).isCancelable());
    }

    @Test
    public void permissionsAreAskedForAndTheListenerHearsOnceAllAreGranted() throws Exception {
        initSdk();
        final List<Boolean> heard = new ArrayList<>();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        DGSDK.getInstance().setSDKPermission(wanted, new DGSDKListener() {
            @Override
            public void message(boolean status) {
                heard.add(status);
            }
        });
        // The SDK asks with request code 100, and the same code is passed back to
        // onRequestPermissionsResult below.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // One permission is granted and one denied, with no rationale to show. The SDK answers
        // with a dialog carrying the gb_permission_allowed message, whose positive button opens
        // the app's details settings page. The listener stays silent because not every permission
        // is held yet.
        DGSDK.getInstance().onRequestPermissionsResult(activity, 100, wanted,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gb_permission_allowed), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(heard.isEmpty());

        // With a rationale now wanted for RECORD_AUDIO, the same result gives a dialog whose
        // positive button asks again for the denied permission only.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        DGSDK.getInstance().onRequestPermissionsResult(activity, 100, wanted,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // This overload takes no activity. Granting the last missing permission makes the listener
        // hear true exactly once, which is what "[true]" checks.
        DGSDK.getInstance().onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[true]", heard.toString());

        // The overload without a listener still requests the whole array, in the given order.
        DGSDK.getInstance().setSDKPermission(wanted);
        assertEquals(Arrays.asList(wanted), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionsAlreadyHeldNeedNoRequestAndTheListenerHearsAtOnce() throws Exception {
        // When every permission is already held, no request is made at all.
        initSdk();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DGSDK.getInstance().setSDKPermission(new String[]{Manifest.permission.CAMERA});
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(SdkState.getInstance().isSandbox);

        final List<Boolean> heard = new ArrayList<>();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With a listener, an already-held permission is reported as true at once, with no
        // permission result needed.
        DGSDK.getInstance().setSDKPermission(new String[]{Manifest.permission.RECORD_AUDIO}, new DGSDKListener() {
            @Override
            public void message(boolean status) {
                heard.add(status);
            }
        });
        assertEquals("[true]", heard.toString());
    }

    @Test
    public void theStoredLanguageWinsOverTheOnePassed() throws Exception {
        // Before any language is stored, the Context comes back with the locale passed in, here FR
        // giving Locale.FRANCE.
        Context french = DGSDK.getInstance().languageNewContent(activity, DGSDKConstant.DG_LANGUAGE_FR);
        assertEquals(Locale.FRANCE, french.getResources().getConfiguration().getLocales().get(0));
        // Once changeLanuage has stored KO, that stored code wins over the FR passed in, giving
        // Locale.KOREA.
        DGSDK.getInstance().changeLanuage(DGSDKConstant.DG_LANGUAGE_KO);
        Context korean = DGSDK.getInstance().languageNewContent(activity, DGSDKConstant.DG_LANGUAGE_FR);
        assertEquals(Locale.KOREA, korean.getResources().getConfiguration().getLocales().get(0));
        assertEquals("ko", SdkState.getInstance().language);

        // setLanguage with an activity also stores the code. A code that is not one of the
        // constants, such as "es", still yields a plain Locale("es").
        DGSDK.getInstance().setLanguage(activity, DGSDKConstant.DG_LANGUAGE_JA);
        assertEquals("ja", SdkState.getInstance().language);
        Context japanese = DGSDK.getInstance().languageNewContent(activity, DGSDKConstant.DG_LANGUAGE_JA);
        assertEquals(Locale.JAPAN, japanese.getResources().getConfiguration().getLocales().get(0));
        DGSDK.getInstance().setLanguage(activity, "es");
        assertEquals(new Locale("es"), DGSDK.getInstance().languageNewContent(activity, "es").getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void setLanguageBeforeInitOnlyLogs() {
        // Before initSdk, neither setLanguage nor configurationChanged stores a language, so
        // SdkState.language stays null.
        DGSDK.getInstance().setLanguage(DGSDKConstant.DG_LANGUAGE_DE);
        DGSDK.getInstance().configurationChanged(new Configuration());
        assertNull(SdkState.getInstance().language);
    }

    @Test
    public void theRemainingCalls() throws Exception {
        assertEquals("8.0.1.8", DGSDK.getInstance().sdkVersion());
        // log() switches on SdkState.isLogEnabled.
        DGSDK.getInstance().log();
        assertTrue(SdkState.getInstance().isLogEnabled);
        // Opens the Play Store details page for the app's own package as an ACTION_VIEW Intent on
        // the http URL.
        DGSDK.getInstance().goGooglePlay(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
    }
}
