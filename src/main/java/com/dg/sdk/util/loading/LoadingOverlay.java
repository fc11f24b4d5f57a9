/*
 * Lays a full-screen loading view with a spinning image over an Activity's content and removes it
 * again. All state is static, so only one overlay is tracked at a time: a second show without
 * dismiss replaces the references, and the earlier view can no longer be removed through this
 * class. showDelayed dismisses any tracked overlay before showing a new one.
 */
package com.dg.sdk.util.loading;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.el.sdk.R;

public class LoadingOverlay {
    private static View loadingView;
    private static ViewGroup parentView;

    public static void show(Context context) {
        // The context must be an Activity; any other type fails this cast.
        Activity activity = (Activity) context;
        if(activity.isFinishing()){
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        loadingView = inflater.inflate(R.layout.game_normal_loading, null);
        ImageView loadingImage = (ImageView)loadingView.findViewById(R.id.gb_normal_img);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.gb_dialog_rotate_animation);
        loadingImage.startAnimation(animation);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        activity.addContentView(loadingView, params);
        // Recorded so dismiss can detach the view from whichever container addContentView placed
        // it in.
        parentView = (ViewGroup) loadingView.getParent();

        // new Handler() binds to the calling thread's Looper, so show must run on a thread that
        // has one, normally the main thread.
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, TIME_OUT);
            }
        };
    }

    public static void showDelayed(final Context context, final long delay) {
        if(((Activity) context).isFinishing()){
            return;
        }
        // The dismiss-then-show is posted to the calling thread's queue with a zero delay, so it
        // runs on a later pass of the loop rather than inline.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loadingView != null){
                    dismiss();
                }
                show(context);
            }
        }, 0L);
    }

    /**
     * 1000 * 40 gives 40,000 ms, the interval at which refreshTask re-posts itself once it is
     * running.
     */
    private static final long TIME_OUT = 1000L * 40;

    private static Handler handler;
    private static Runnable refreshTask;

    public static void dismiss() {
        // Each pair of fields is cleared only when both are present; a second dismiss finds null
        // fields and does nothing.
        if(handler != null && refreshTask != null){
            handler.removeCallbacks(refreshTask);
            handler = null;
            refreshTask = null;
        }

        if (parentView != null && loadingView != null) {
            parentView.removeView(loadingView);
            loadingView = null;
        }
    }
}
