/*
 * The example game's Activity, doing the host's part for the Unity bridge: it sets
 * UnityPlayer.currentActivity, initialises the SDK through DgsdkUtil and forwards activity
 * results, permission results and its lifecycle to DGSDK.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dg.sdk.DGSDK;
import com.unity3d.player.DgsdkUtil;
import com.unity3d.player.UnityPlayer;

public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initSDK, so the static host activity is already in place when the SDK
        // starts up through DgsdkUtil.
        UnityPlayer.currentActivity = this;
        DgsdkUtil.getInstance().initSDK("example-game", "example-center");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each forwarding call runs after super, so the Activity has done its own handling before
        // DGSDK sees the event.
        DGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the activity-result forward, the permission result also hands over this activity,
        // as the lifecycle forwards do.
        DGSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DGSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DGSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DGSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DGSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Here DGSDK goes first and super.onDestroy last, the reverse of the other callbacks, so
        // the SDK tears down while the activity has not yet finished its own teardown.
        DGSDK.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
