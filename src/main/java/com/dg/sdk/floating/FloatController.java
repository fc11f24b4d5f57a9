/*
 * Drives the floating button on top of FloatWindow. init starts one background download per
 * configured entry, and once every icon is cached onIconsReady replays the last position given to
 * setPosition on the UI thread, which shows the window 100 ms later. The visible flag is written
 * only by FloatWindow's callback after moveTo and gates reporting, refreshPanel and the hide,
 * background and foreground hooks. The lifecycle methods return early when the SDK config disables
 * the float.
 */
package com.dg.sdk.floating;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login2.LoginManager2;
import com.dg.sdk.model.ConfigEntry;
import com.dg.sdk.model.ConfigGroup;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.net.request.ConfigPoller;
import com.dg.sdk.util.config.ConfigReader;
import com.el.sdk.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatController {

    private static volatile FloatController instance;
    private Activity activity;
    private List<ConfigEntry> items;
    private ConfigGroup config;
    private boolean visible;
    private Map<String, Drawable> drawableCache;
    private int posX, posY;
    /**
     * Set when all icons are cached and cleared again by setPosition, so one readiness allows one
     * delayed show.
     */
    private boolean ready = false;

    public static FloatController getInstance() {
        if (instance == null) {

            synchronized (LoginManager2.class) {
                if (instance == null) {
                    instance = new FloatController();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on its own thread; url and iconName inside the task are IconTask's fields set below,
     * not the parameters. A null or unreachable URL, or a stream that does not decode, falls back
     * to the bundled blur button image, so every entry still gets a drawable.
     */
    private void loadIcon(final String url, final String name) {
        IconTask task = new IconTask() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try (InputStream in = url.openConnection().getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 下载失败时使用默认图标
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.game_float_btn_blur);
                }
                Drawable dr = new BitmapDrawable(activity.getResources(), bmp);
                // The thread that brings the cache up to items.size() triggers readiness, the put
                // and the count taken under one lock; entries sharing a key overwrite one slot, so
                // the count never reaches the total, and an empty list starts no thread at all.
                synchronized (drawableCache) {
                    drawableCache.put(iconName, dr);
                    if (drawableCache.size() == items.size()) {
                        onIconsReady();
                    }
                }
            }
        };
        task.setUrl(url);
        task.setName(name);
        new Thread(task).start();
    }

    private void onIconsReady() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ready = true;
                setPosition(posX, posY);
            }
        });
    }

    public void destroy() {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.getInstance().release();
                }
            });

        instance = null;
        FloatWindow.instance = null;
    }

    public void setPosition(final int x, final int y) {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        // The position is stored even while not ready so onIconsReady can apply it later; ready is
        // then cleared so repeat calls only update the stored position.
        posX = x;
        posY = y;
        if (!ready) {
            return;
        }
        ready = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAt(x, y);
                sendReport();
            }

        }, 100);
        // Both reports depend on visible, which moveTo's callback sets about 200 ms after showAt,
        // so they act on the value left by an earlier show.
        sendReport();
    }

    public void init(Activity activity, ConfigGroup config) {
        this.config = config;
        this.activity = activity;
        // Each entry's icon URL is fetched and its key becomes the cache key that
        // addItems later uses to find the icon.
        this.items = config.entries;
        this.drawableCache = new HashMap<String, Drawable>();
        for (int i = 0; i < this.items.size(); i++) {
            ConfigEntry item = this.items.get(i);
            this.loadIcon(item.icon, item.key);
        }
    }

    private void showAt(int x, int y) {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        FloatWindow fw = FloatWindow.getInstance();
        // attach takes the stored position unconverted, while moveTo below converts x and y from
        // dp to pixels, so the final placement is the converted one.
        fw.attach(activity, posX, posY);
        fw.addItems(items, drawableCache);
        // Items must be added after attach, because addItems copies the button's y from the layout
        // params that attach creates.
        refreshState(config.hasNew);
        fw.moveTo(FloatWindow.dpToPx(activity, x), FloatWindow.dpToPx(activity, y), new DGSDKListener(){
            @Override
            public void message(boolean ig) {
                super.message(ig);
                visible = ig;
            }
        });
    }

    /**
     * With show set, the new flag is recomputed and the count badge is only turned on if
     * something is still new; with show false the badge simply mirrors the stored flag. Both
     * paths skip when the button view does not exist yet.
     */
    private void refreshState(boolean show) {
        if (show) {
            config.updateNewFlag();
            if (!config.hasNew || FloatWindow.getInstance().floatView == null) {
                return;
            }

        }else {
            if (FloatWindow.getInstance().floatView == null) {
                return;
            }
        }
        RemindBadgeView floatView = (RemindBadgeView) FloatWindow.getInstance().floatView;
        floatView.setBadgeVisible(config.hasNew, true);
    }

    public void refreshPanel() {
        if (!visible || FloatWindow.getInstance().floatView == null) {
            return;
        }
        RemindBadgeView floatView = (RemindBadgeView) FloatWindow.getInstance().floatView;
        floatView.setBadgeVisible(config.hasNew, true);
    }

    private void sendReport() {
        String userID = (SdkState.getInstance().currentUser == null) ? null
                : SdkState.getInstance().currentUser.uid;
        // Nothing is sent until the button is visible and a user with a non-empty uid is logged
        // in; the parameter names come from ConfigReader.
        if (!visible || userID == null || userID.length() <= 0) {
            return;
        }
        ConfigPoller poller = new ConfigPoller();
        HashMap<String, String> params = new HashMap();
        params.put(ConfigReader.getInstance().getUid() , userID);
        params.put(ConfigReader.getInstance().getGameId(), SdkState.getInstance().gameKey);
        poller.start(activity, params);
    }

    public void hide() {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        // Hides the shown button view without detaching it.
        if (visible && this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.getInstance().hide();
                    visible = false;
                }
            });
        }
    }

    public void onBackground() {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }

        // suspended makes the next scheduled collapse snap to the edge with no delay; hideFloat
        // then detaches the window if it was visible.
        FloatWindow.getInstance().suspended = true;
        hideFloat();
    }

    public void onForeground() {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        if (!visible && this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showAt runs while suspended is still true, so the collapse scheduled inside
                    // moveTo snaps to the edge at once, before the flag is cleared.
                    showAt(posX, posY);
                    FloatWindow.getInstance().suspended = false;
                }
            });
        }
    }

    public void hideFloat() {
        if (SdkState.getInstance().config.floatDisabled) {
            return;
        }
        if (visible && this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // reset removes the window views and clears attached, so the next showAt
                    // rebuilds them through attach.
                    FloatWindow.getInstance().reset();
                    visible = false;
                }
            });
        }
    }
}
