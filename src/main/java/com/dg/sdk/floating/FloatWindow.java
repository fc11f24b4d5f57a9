/*
 * Manages the floating button and its row of item buttons as separate windows added through the
 * Activity's WindowManager. attach creates the button window and its drag handling, addItems
 * creates one hidden window per entry, and moveTo places the button and schedules it to slide
 * partly off the edge. A tap expands the row beside the button, tapping an item opens its page and
 * clears its dot, and collapse hides the row again. expanded, edge and floatParams are shared by
 * every step, and timed snaps are reposted to the UI thread.
 */
package com.dg.sdk.floating;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.debounce.ThrottledClickListener;
import com.dg.sdk.model.ConfigEntry;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.TipsWebViewManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.PrefsStore;
import com.el.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FloatWindow {
    public static FloatWindow instance;
    // 边缘状态：
    // 1=左侧
    // 2=右侧
    private int edge;
    /**
     * Read from the display width at attach; it decides the nearer edge and the x of a right-edge
     * button.
     */
    private int screenWidth;
    /**
     * Gap in raw pixels, not dp, between neighbouring item buttons.
     */
    private int itemSpacing;
    private int collapseDelayMs;
    private boolean attached;
    public boolean suspended;
    private List<ConfigEntry> items;
    private WindowManager windowManager;
    private List<RelativeLayout> itemViews;
    private WindowManager.LayoutParams floatParams;
    private RelativeLayout feedbackView;
    RelativeLayout floatView;

    private boolean expanded;
    private Handler handler;
    private Runnable hideRunnable;

    private Activity activity;

    public FloatWindow() {
        this.activity = null;
        this.windowManager = null;
        this.floatView = null;
        this.hideRunnable = null;
        this.expanded = false;
        this.attached = false;
        this.suspended = false;
        this.items = null;
        this.itemViews = null;
        this.floatParams = null;
        this.itemSpacing = 20;
        this.collapseDelayMs = 2000;
        this.handler = new Handler();
    }

    public static FloatWindow getInstance() {
        if (instance == null) {
            instance = new FloatWindow();
        }
        return instance;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 40dp at density 3 gives 120.5,
     * stored as 120.
     */
    static int dpToPx(Context context, float dp) {
        return (int) (0.5f + dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only acts on a button that is currently shown; collapse(0) also hides the item row if it was
     * expanded.
     */
    void hide() {
        if (this.windowManager != null && this.floatView != null && this.floatView.isShown()) {
            this.floatView.setVisibility(View.GONE);
            this.collapse(0);
        }
    }

    /**
     * floatParams is dropped so the next attach rebuilds it, but floatView is kept and reused; the
     * button is removed only while it still has a window token, since removing a view that is not
     * attached would throw.
     */
    private void detach() {
        this.removeItemViews();
        if (this.floatParams != null) {
            this.floatParams = null;
        }
        if (this.floatView == null) {
            return;
        }
        if (this.windowManager == null) {
            return;
        }
        this.floatView.setVisibility(View.GONE);
        if (this.floatView.getWindowToken() != null) {
            this.windowManager.removeViewImmediate(this.floatView);
        }
    }

    // 切换图片
    private void setDimmedBackground() {
        // Swaps to the dim image only while collapsed; an expanded button keeps the full one.
        if (!this.expanded) {
            this.floatView.setBackground(ContextCompat.getDrawable(activity, R.drawable.game_float_btn_blur));
        }
    }


    // 吸边逻辑：按钮部分移出屏幕边缘
    private void snapToEdge() {
        if (this.expanded) {
            return;
        }
        if (this.floatParams == null) {
            return;
        }
        this.setDimmedBackground();
        if (this.edge == 1) {
            // Leaves one third of the button on screen: for a 120 px button 120/3*2 = 80, so x =
            // -80 and 40 px stay visible; on the right of a 1080 px screen x = 1080 - 40 = 1040.
            this.floatParams.x = -(this.floatParams.width / 3 * 2);
        } else if (this.edge == 2) {
            this.floatParams.x = this.screenWidth - this.floatParams.width / 3;
        }
        if (this.floatView != null && this.floatView.getWindowToken() != null) {
            this.windowManager.updateViewLayout(this.floatView, this.floatParams);
        }
    }

    private void scheduleCollapse() {
        // suspended, set by FloatController when the app goes to the background, makes the snap
        // immediate; otherwise it waits 3 seconds.
        long delay = this.suspended ? 0 : 3000;
        if (this.expanded) {
            // An expanded button is not snapped, so only the full image is restored and no task is
            // posted.
            this.floatView.setBackground(ContextCompat.getDrawable(activity, R.drawable.game_float_btn));
        } else {
            if (this.handler != null) {
                // Only one snap waits at a time, so cancelScheduledCollapse can always drop it.
                if (this.hideRunnable != null) {
                    this.handler.removeCallbacks(this.hideRunnable);
                }
                this.hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The handler belongs to the thread that built FloatWindow, so the snap is
                        // reposted to the Activity's UI thread before it touches views.
                        FloatWindow.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FloatWindow.this.snapToEdge();
                            }
                        });
                    }
                };
            }
            this.handler.postDelayed(this.hideRunnable, delay);
        }
    }

    private void cancelScheduledCollapse() {
        // Restores the full button image and drops the pending snap, so a dragged or expanded
        // button stays fully on screen.
        if (this.floatView.getBackground() != ContextCompat.getDrawable(activity, R.drawable.game_float_btn)) {
            this.floatView.setBackground(ContextCompat.getDrawable(activity, R.drawable.game_float_btn));
        }
        if (this.handler != null && this.hideRunnable != null) {
            this.handler.removeCallbacks(this.hideRunnable);
        }
    }

    private void expand() {
        if (this.expanded) {
            return;
        }
        if (this.windowManager == null) {
            return;
        }
        if (this.floatParams == null) {
            return;
        }
        this.expanded = true;
        // Pulls the button fully onto the screen against its edge before the items are laid out
        // beside it.
        if (this.edge == 1) {
            this.floatParams.x = 0;
        } else if (this.edge == 2) {
            this.floatParams.x = this.screenWidth - this.floatParams.width;
        }
        if (this.floatView != null && this.floatView.getWindowToken() != null) {
            this.windowManager.updateViewLayout(this.floatView, this.floatParams);
        }
        int offset = 0;
        for (int i = 0; i < this.itemViews.size(); ++i) {
            ConfigEntry item = this.items.get(i);
            RelativeLayout iv = this.itemViews.get(i);
            iv.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) iv.getLayoutParams();
            // The two edges use different gravity values; on the right x is just the running
            // offset, on the left it is added to the button's x.
            if (this.edge == 2) {
                params.gravity = Gravity.TOP | Gravity.END;
            } else if (this.edge == 1) {
                params.gravity = Gravity.TOP | Gravity.START;
            }
            params.width = dpToPx(activity, 40.0f);
            params.height = dpToPx(activity, 40.0f);
            // The offset grows by one button plus the spacing per item: with 40dp = 120 px and
            // spacing 20, items land at 140, 280 and 420 from the button's side.
            offset += dpToPx(activity, 40.0f) + this.itemSpacing;
            params.y = this.floatParams.y;
            if (this.edge == 2) {
                params.x = offset;
            } else {
                params.x = this.floatParams.x + offset;
            }
            this.windowManager.updateViewLayout(iv, params);
        }
        this.refreshItems();
        this.cancelScheduledCollapse();
    }

    /**
     * Expanded: the main button's badges are cleared and each new entry shows a dot, while
     * dismissed entries keep the hidden dot dismissItem set. Collapsed: the new flag of
     * SdkState's group is recomputed and drives the count badge on the main button.
     */
    private void refreshItems() {
        if (this.expanded) {
            RemindBadgeView floatIv = (RemindBadgeView) this.floatView;
            floatIv.setBadgeVisible(false, false);
            for (int i = 0; i < this.items.size() && i < this.itemViews.size(); ++i) {
                ConfigEntry item = this.items.get(i);
                RemindBadgeView iv = (RemindBadgeView) this.itemViews.get(i);
                boolean show = item.isNew;
                if (show) {
                    iv.setBadgeVisible(true, false);
                }
            }
        } else {
            SdkState.getInstance().configGroup.updateNewFlag();
            RemindBadgeView floatIv = (RemindBadgeView) this.floatView;
            floatIv.setBadgeVisible(SdkState.getInstance().configGroup.hasNew, true);
        }
    }

    /**
     * Returns at once if not expanded; otherwise hides every item, switches badges to the
     * collapsed form and, since expanded is now false, posts the snap to the edge.
     */
    private void collapse(int delay) {
        if (!this.expanded) {
            return;
        }
        this.expanded = false;
        for (int i = 0; i < this.itemViews.size(); ++i) {
            this.itemViews.get(i).setVisibility(View.GONE);
        }
        this.refreshItems();
        this.scheduleCollapse();
    }


    /**
     * cancelScheduledCollapse reads floatView's background, so it runs only when the button was
     * built; the button is removed while it still has a window token, shown or hidden, after which
     * floatView is cleared.
     */
    public void release() {
        if (this.floatView != null) {
            this.cancelScheduledCollapse();
        }
        if (this.windowManager != null) {
            if (this.itemViews != null && this.itemViews.size() > 0) {
                for (int i = 0; i < this.itemViews.size(); ++i) {
                    if (this.itemViews.get(i).getWindowToken() != null) {
                        this.windowManager.removeViewImmediate(this.itemViews.get(i));
                    }
                }
                this.itemViews.clear();
            }
        }
        if (this.windowManager != null && this.floatView != null && this.floatView.getWindowToken() != null) {
            this.windowManager.removeViewImmediate(this.floatView);
            this.floatView = null;
        }
    }


    /**
     * Needs attach to have run first, as it reads floatParams.y and the stored activity and
     * windowManager; any earlier item windows are removed before the new ones are built.
     */
    void addItems(List<ConfigEntry> source, Map<String, Drawable> icons) {
        if (this.itemViews == null) {
            this.itemViews = new ArrayList<>();
        } else {
            this.removeItemViews();
        }
        this.items = source;
        for (int i = 0; i < source.size(); ++i) {
            ConfigEntry item = source.get(i);
            // Icons are looked up by entry key; a key with no cached drawable leaves that item
            // without a background.
            Drawable bg = icons.get(item.key);

            RemindBadgeView iv = new RemindBadgeView(activity);
            iv.setBackground(bg);
            // The index is kept as a string tag so onItemClick can map the clicked view back to
            // its entry.
            iv.setTag(i + "");
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = dpToPx(activity, 40.0f);
            params.height = dpToPx(activity, 40.0f);
            params.gravity = Gravity.TOP | Gravity.START;
            params.format = PixelFormat.TRANSLUCENT;
            // Starting x is one step per item: with a 120 px button and 20 px spacing, item 0 sits
            // at 140 and item 1 at 280; expand recomputes it anyway.
            params.x = (params.width + this.itemSpacing) * (i + 1);
            params.y = this.floatParams.y;
            iv.setOnClickListener(new ThrottledClickListener() {
                @Override
                protected void onValidClick(View v) {
                    FloatWindow.this.onItemClick(v, item);
                }

                @Override
                protected void onRapidClick(View v) {
                }
            });
            // The feedback entry is remembered so a tap on the main button with new feedback
            // pending can click it directly.
            if (item.key.equalsIgnoreCase("feedback")) {
                feedbackView = iv;
            }
            if (iv.getWindowToken() == null && !activity.isDestroyed()) {
                this.windowManager.addView(iv, params);
            }
            iv.setVisibility(View.GONE);
            this.itemViews.add(iv);
        }
    }

    private void removeItemViews() {
        if (this.windowManager != null && this.itemViews != null && this.itemViews.size() > 0) {
            for (int i = 0; i < this.itemViews.size(); ++i) {
                if (this.itemViews.get(i).getWindowToken() != null) {
                    this.windowManager.removeViewImmediate(this.itemViews.get(i));
                }
            }
            this.itemViews.clear();
        }
    }

    private void dismissItem(int index) {
        RemindBadgeView receiver = (RemindBadgeView) this.itemViews.get(index);
        ConfigEntry item = this.items.get(index);
        // The dismissal is saved under the entry key with the entry's time, and the dot is hidden
        // right away.
        item.isNew = false;
        PrefsStore.saveValue(activity, item.key, item.time);
        receiver.setBadgeVisible(false, false);
    }

    private void onItemClick(View w, final ConfigEntry item) {
        // The tag set in addItems is parsed back into the list index, and the entry's dot is
        // cleared before its page opens.
        this.dismissItem(Integer.parseInt(((String) w.getTag())));

        WebViewManager.getInstance().showWithListener(activity, item.url,messageListener);
    }

    /**
     * When the web view reports true, the badges are redrawn so each entry shows its current
     * state; false changes nothing.
     */
    private DGSDKListener messageListener = new DGSDKListener() {
        @Override
        public void message(boolean ig) {
            super.message(ig);
            if (ig) {
                refreshItems();
            }
        }
    };

    void attach(Activity context, int x, int y) {
        // attached stays true until reset, so repeated calls from showAt are skipped and the
        // button keeps its current window.
        if (!context.isFinishing() && !this.attached) {
            this.attached = true;
            this.activity = context;
            this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            this.windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            if (this.windowManager == null) {
                return;
            }
            if (this.floatView == null) {
                this.floatView = new RemindBadgeView(this.activity);
            }
            this.floatView.setBackground(ContextCompat.getDrawable(activity, R.drawable.game_float_btn));
            if (this.floatParams == null) {
                this.floatParams = new WindowManager.LayoutParams();
            }
            this.floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            this.floatParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            this.floatParams.width = dpToPx(this.activity, 40.0f);
            this.floatParams.height = dpToPx(this.activity, 40.0f);
            this.floatParams.x = x;
            this.floatParams.y = y;
            this.floatParams.gravity = Gravity.TOP | Gravity.START;
            this.floatParams.format = PixelFormat.TRANSLUCENT;
            this.floatView.setVisibility(View.VISIBLE);
            if (this.floatView.getWindowToken() == null && !activity.isDestroyed()) {
                this.windowManager.addView(this.floatView, this.floatParams);
            }
            this.updateEdge(x);

            // The button is added visible and then hidden; checkAndNotify later shows it only
            // while SdkState reports a logged-in user.
            this.floatView.setVisibility(View.GONE);
            this.floatView.setOnTouchListener(new View.OnTouchListener() {
                float downX;
                float downY;
                boolean moved = false;
                int startX;
                int startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (FloatWindow.this.floatParams == null) {
                        return false;
                    }
                    int action = event.getAction();
                    float x = event.getX();
                    float y = event.getY();
                    int rawX = (int) event.getRawX();

                    // The start position is captured on every event until the first move, so it
                    // holds the position from before the drag.
                    if (!moved) {
                        this.startX = FloatWindow.this.floatParams.x;
                        this.startY = FloatWindow.this.floatParams.y;
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (FloatWindow.this.expanded) {
                            return false;
                        }
                        this.downX = x;
                        this.downY = y;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (FloatWindow.this.expanded) {
                            return false;
                        }
                        // The window follows a third of the finger's offset from the down point,
                        // measured in view coordinates.
                        FloatWindow.this.floatParams.x += (int) (x - this.downX) / 3;
                        FloatWindow.this.floatParams.y += (int) (y - this.downY) / 3;
                        this.moved = true;
                        FloatWindow.this.windowManager.updateViewLayout(FloatWindow.this.floatView,
                                FloatWindow.this.floatParams);
                        FloatWindow.this.cancelScheduledCollapse();
                    } else if (action == MotionEvent.ACTION_UP) {
                        this.moved = false;

                        int endX = FloatWindow.this.floatParams.x;
                        int endY = FloatWindow.this.floatParams.y;
                        // 位移不超过20像素时视为点击
                        if (Math.abs(this.startX - endX) > 20 || Math.abs(this.startY - endY) > 20) {
                            if (FloatWindow.this.expanded) {
                                return false;
                            } else {
                                // Drops snap by the raw finger x: on a 1080 px screen a release at
                                // 600 is past 540, so the button goes to x = 1080 - 120 = 960 with
                                // edge 2.
                                if (rawX <= FloatWindow.this.screenWidth / 2) {
                                    FloatWindow.this.floatParams.x = 0;
                                    FloatWindow.this.edge = 1;
                                } else {
                                    FloatWindow.this.floatParams.x = FloatWindow.this.screenWidth -
                                            FloatWindow.this.floatParams.width;
                                    FloatWindow.this.edge = 2;
                                }
                                FloatWindow.this.windowManager.updateViewLayout(FloatWindow.this.floatView, FloatWindow.this.floatParams);
                                FloatWindow.this.scheduleCollapse();
                            }
                        } else {
                            FloatWindow.this.onFloatClick();
                        }
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Collapses an expanded row, places the button at pixel x and y, picks its edge from x and
     * schedules the snap; 200 ms later checkAndNotify reports whether it may be shown.
     */
    void moveTo(int x, int y, DGSDKListener listener) {
        if (this.floatParams == null) {
            return;
        }
        this.collapse(0);
        this.updateEdge(x);
        this.floatParams.x = x;
        this.floatParams.y = y;
        if (this.windowManager != null && this.floatView != null && this.floatParams != null && !activity.isDestroyed()) {
            this.windowManager.updateViewLayout(this.floatView, this.floatParams);
        }
        this.scheduleCollapse();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndNotify(listener);
            }
        }, 200);
    }

    /**
     * The listener gets true only when neither web view is showing; otherwise the button is hidden
     * and false is passed, which FloatController stores as its visible flag.
     */
    void checkAndNotify(DGSDKListener listener) {
        if (this.windowManager != null && this.floatView != null) {
            if (!this.floatView.isShown()) {
                if (SdkState.getInstance().isLoggedIn) {
                    this.floatView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (!WebViewManager.getInstance().isShowing && !TipsWebViewManager.isShowing) {
            listener.message(true);
        } else {
            this.hide();
            listener.message(false);
        }
    }

    /**
     * A pending feedback notice turns the tap into a click on the feedback item, which opens its
     * page and clears its dot, and then the snap is scheduled; without one the tap expands the
     * row.
     */
    private void onFloatClick() {
        if (this.expanded) {
            this.collapse(this.collapseDelayMs);
        } else {
            if(SdkState.getInstance().hasNewFeedback ){
                if(this.feedbackView != null){
                    this.feedbackView.performClick();
                    SdkState.getInstance().hasNewFeedback = false;
                } else {
                    Log.e("feedback","key值不对了");
                }
                this.scheduleCollapse();
            } else {
                this.expand();
            }
        }
    }

    /**
     * Clearing attached lets the next attach rebuild the button window and its layout params.
     */
    void reset() {
        this.detach();
        this.attached = false;

    }

    /**
     * Half the screen width counts as left: with 1080 px, x = 540 gives edge 1 and x = 541 gives
     * edge 2.
     */
    private void updateEdge(int X) {
        if (X <= this.screenWidth / 2) {
            this.edge = 1;
        } else {
            this.edge = 2;
        }
    }
}
