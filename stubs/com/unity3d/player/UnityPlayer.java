/*
 * Stand-in for Unity's UnityPlayer, the engine that hosts DgsdkUtil; the engine is not rebuilt.
 * The host sets currentActivity, and UnitySendMessage prints the object, method and message that
 * would reach the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
