/*
 * Runs the SDK's login flow as a single shared instance and draws its screens on top of the host
 * activity. login checks that config is loaded, then init builds the result listener and tries a
 * cached auto-login. The login page appears only if that fails or no user is stored. Every login
 * result goes through loginResultListener, which saves the user, starts item, tracking, banner,
 * notice, float and update work, and reports to the game's loginCallback. The rest opens the user
 * panel, user pages and logout, using the activity field shared by all methods.
 */
package com.dg.sdk.login2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.iap.update.AppUpdater;
import com.dg.sdk.login.FacebookLoginManager;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.net.request.ConfigPoller;
import com.dg.sdk.net.request.ItemListRequest;
import com.dg.sdk.login.request.AutoLoginRequest;
import com.dg.sdk.login.request.LogoutRequest;
import com.dg.sdk.tracking.TrackerManager;
import com.dg.sdk.ui.webview.TipsWebViewManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.BaseClickListener;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.event.EventDispatcher;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.log.Logger;
import com.dg.sdk.util.dialog.DownloadUtil;
import com.dg.sdk.util.message.MessageHelper;
import com.dg.sdk.floating.FloatController;
import com.dg.sdk.userinfo.UserInfoDialog;
import com.el.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LoginManager2 extends BaseClickListener {
    private static String TAG = "SeaLoginManager";
    private static volatile LoginManager2 instance;

    /**
     * Game-supplied listener for UI and login events; cleared after a successful login so it is
     * told only once.
     */
    private DGSDKListener loginCallback;
    private DGSDKListener loginResultListener;
    private DGSDKListener finishListener;
    public DGSDKListener userListener;
    /**
     * Built by initBindListener; login clicks use it instead of loginResultListener while
     * isBinding is set.
     */
    private DGSDKListener bindListener;
    public DGSDKListener logoutListener;

    private View loginView;
    private RelativeLayout accountButton;
    private RelativeLayout facebookButton;
    private Activity activity;

    /**
     * Set by login and reset at the end of a login result, so overlapping login calls are
     * ignored.
     */
    private boolean loginInProgress;
    public boolean loginPending;
    public boolean blocked;
    private boolean bannerShowing;
    public boolean loggedOutByGame = false;

    private UserInfoDialog userInfoDialog;

    private ArrayList<ImageButton> platformButtons = new ArrayList<>();

    /**
     * Registered while the login page is shown and removed in dismissLoginView; any index other
     * than 100 closes the page, and 100 clicks buttons tagged "sdk_platform".
     */
    private EventDispatcher.Listener resultListener = new EventDispatcher.Listener() {
        @Override
        public void onEvent(int index) {
            if (index != 100) {
                dismissLoginView();
            } else {
                for (int i = 0; i < platformButtons.size(); i++) {
                    if ("sdk_platform".equals(platformButtons.get(i).getTag())) {
                        platformButtons.get(i).performClick();
                    }
                }
            }
        }
    };

    /**
     * Does nothing unless the user isQLUser and preLogin is true. nextInt(5) gives 0 to 4 and only
     * 1 goes on, so the dialog shows about one time in five. OK reopens the login page through
     * startBindFlow.
     */
    private void showBindPrompt(final DGSDKUserModel user, boolean preLogin) {
        if (!user.isQLUser()) {
            return;
        }
        if (preLogin) {
            // 20%概率弹出
            Random rand = new Random();
            int result = rand.nextInt(5);
            if (result != 1) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String message = activity.getString(R.string.gb_gamebegin_user_bind_alert);
                    String ok = activity.getString(R.string.gb_privacy_ok);
                    String cancel = activity.getString(R.string.gb_privacy_cancel);
                    DownloadUtil.showConfirmDialog(activity, title, message, ok, cancel, new DGSDKListener() {
                        @Override
                        public void message(int msg) {
                            super.message(msg);
                            if (msg == DialogInterface.BUTTON_POSITIVE) {
                                startBindFlow(null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The clicked view's tag names the login type. Facebook gets bindListener when the flow
     * came from startBindFlow (isBinding true), otherwise loginResultListener. GameBegin
     * always gets loginResultListener.
     */
    private void onPlatformClick(View v) {
        final String type = (String) v.getTag();
        if (type == null) {
            return;
        }
        Logger.error(TAG, type);
        DGSDKListener callback = loginResultListener;
        if (SdkState.getInstance().isBinding) {
            callback = bindListener;
        }
        switch (type) {
            case "sdk_platform":
                // 游戏开始
                GameBeginLoginView gamebegin = new GameBeginLoginView();
                gamebegin.show(activity, loginResultListener,
                        new DGSDKListener() {
                            @Override
                            public void message(String finished) {
                                super.message(finished);
                                if (loginView != null) {
                                    loginView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                // Hidden, not removed, so the finish callback above can show the same page again.
                loginView.setVisibility(View.INVISIBLE);
                break;
            case "sdk_facebook":
                // facebook
                FacebookLoginManager fbManager = FacebookLoginManager.getInstance();
                fbManager.login(activity, callback);
                break;
            default:
                Logger.error(TAG, "未知选项" + type);
                break;
        }

        // The game hears the chosen type even for an unknown tag.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback != null) {
                    loginCallback.loginClickLoginType(type);
                }
            }
        });
    }

    /**
     * finishListener must be set before initBindListener, whose listener forwards to it.
     */
    private void startLogin(DGSDKListener callback) {
        finishListener = callback;
        initBindListener();
        this.showLoginPage();
    }

    /**
     * Needs SdkState.currentUser to be non-null; the parameter keys come from ConfigReader.
     */
    private void sendUserInfo() {
        ConfigPoller poller = new ConfigPoller();
        HashMap<String, String> params = new HashMap<>();
        params.put(ConfigReader.getInstance().getUid(), SdkState.getInstance().currentUser.uid);
        params.put(ConfigReader.getInstance().getGameId(), SdkState.getInstance().gameKey);
        poller.start(activity, params);
    }

    private void initBindListener() {
        // Closes the page, forwards the result to finishListener, and clears the flag so later
        // clicks go back to loginResultListener.
        this.bindListener = new DGSDKListener() {
            @Override
            public void message(boolean finished) {
                super.message(finished);
                dismissLoginView();
                if (finishListener != null) {
                    finishListener.message(finished);
                }
                SdkState.getInstance().isBinding = false;
            }
        };
    }

    public static LoginManager2 getInstance() {
        if (instance == null) {
            synchronized (LoginManager2.class) {
                if (instance == null) {
                    instance = new LoginManager2();
                }
            }
        }
        return instance;
    }

    private void showLoginPage() {
        EventDispatcher.getInstance().addListener(resultListener);
        showLoginView();
    }

    /**
     * The layout must be added to the activity before findViewById can find its buttons. Each call
     * inflates and adds a new overlay.
     */
    private void showLoginView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        loginView = inflater.inflate(R.layout.game_login_main, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(loginView, params);
        accountButton = (RelativeLayout) activity.findViewById(R.id.game_login_account);
        facebookButton = (RelativeLayout) activity.findViewById(R.id.game_login_fb);
        //button点击监听
        accountButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        // 显示debug、log选项
        if (SdkState.getInstance().isLogEnabled || SdkState.getInstance().isDebug) {
            LinearLayout testPanel = activity.findViewById(R.id.gb_sdk_test);
            testPanel.setVisibility(View.VISIBLE);
            CheckBox debugView = activity.findViewById(R.id.gb_sdk_isdebug);
            debugView.setChecked(SdkState.getInstance().isDebug);
            CheckBox logView = activity.findViewById(R.id.gb_sdk_islog);
            logView.setChecked(SdkState.getInstance().isLogEnabled);
        }
        ArrayList<String> loginOptions = SdkState.getInstance().config.loginList;
        // With a null list both buttons stay. If "Facebook" is missing only Facebook hides, even
        // when "GameBegin" is also missing. The account button hides only when Facebook is listed
        // but "GameBegin" is not.
        if (loginOptions != null && !loginOptions.contains("Facebook")) {
            facebookButton.setVisibility(View.GONE);
        } else if (loginOptions != null && !loginOptions.contains("GameBegin")) {
            accountButton.setVisibility(View.GONE);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback != null) {
                    loginCallback.loginShowUI();
                }
            }
        });
    }

    @Override
    public void onViewClick(View v) {
        onPlatformClick(v);
    }

    private void initLoginListener() {
        loginResultListener = new DGSDKListener() {
            @Override
            public void login(final boolean result, final String message, DGSDKUserModel user, boolean fromCache) {
                super.login(result, message, user, fromCache);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingOverlay.dismiss();
                    }
                });
                if (fromCache) {
                    if (!result) {
                        // 缓存登录失败，显示登录界面
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginPage();
                            }
                        });
                        return;
                    }
                    // 缓存登录 并且成功了
                    user = SdkState.getInstance().currentUser;
                    showBindPrompt(user, true);
                } else if (result) {
                    // 正常登录成功
                    dismissLoginView();
                    SdkState.getInstance().currentUser = user;
                    try {
                        // A failure to save is only logged, so the login still counts as
                        // successful.
                        PrefsStore.saveUser(activity, user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showBindPrompt(user, false);
                }
                SdkState state = SdkState.getInstance();
                if (result) {
                    // Every success, cached or not, fetches items, starts the banner, notice,
                    // float, user-info poll and optional update. Any failure clears isLoggedIn.
                    state.isLoggedIn = true;
                    ItemListRequest itemListRequest = new ItemListRequest();
                    HashMap<String, String> params = new HashMap<>();
                    if (user != null) {
                        params.put(ConfigReader.getInstance().getUid(), user.uid);
                        TrackerManager.getInstance().logLogin(user.uid);
                    }
                    itemListRequest.fetchItems(activity, params);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginBanner();
                            openStartupPage();
                            FloatController.getInstance().setPosition(SdkState.getInstance().config.menuX, SdkState.getInstance().config.menuY);
                        }
                    });
                    sendUserInfo();
                    // The update runs only when updateSwitch is "on", in any letter case; a null
                    // value skips it.
                    boolean show = SdkState.getInstance().config.updateSwitch != null && SdkState.getInstance().config.updateSwitch.equalsIgnoreCase("on");
                    if (show) {
                        AppUpdater appUpdater = AppUpdater.getInstance();
                        appUpdater.update(activity);
                    }
                } else {
                    state.isLoggedIn = false;
                }
                if (loginCallback != null) {
                    final DGSDKUserModel loggedInUser = user;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // loginCallback is read again on the UI thread, so a success nulls it
                            // only after it has been told.
                            loginCallback.login(result, message, loggedInUser);
                            if (result) {
                                loginCallback = null;
                            }
                        }
                    });
                }
                loginInProgress = false;
            }
        };
    }

    private void showLoginBanner() {
        // Stops a second banner while one is up; the flag is cleared when hideLoginBanner runs
        // 3000 ms later.
        if (bannerShowing) {
            return;
        }
        bannerShowing = true;
        String name = SdkState.getInstance().currentUser.userName;

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Attached straight to the activity's content root, so it sits over the game and the login
        // overlay.
        inflater.inflate(R.layout.game_user_logined_banner, rootView, true);

        TextView loginTips = activity.findViewById(R.id.gb_login_success_banner_text);
        loginTips.setText(name + " " + activity.getString(R.string.gb_login_success));
        LinearLayout loginBanner = activity.findViewById(R.id.gb_login_success_banner_linearlayout);
        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.gb_login_banner_anim);
        loginBanner.startAnimation(anim);
        // The Handler is made on the UI thread here, because showLoginBanner is only called from
        // runOnUiThread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoginBanner();
            }
        }, 3000);
    }

    private void hideLoginBanner() {
        bannerShowing = false;
        View view = activity.findViewById(R.id.gb_login_success_banner_linearlayout);
        // The view may already be gone, for example after the activity's content was rebuilt.
        if (view == null) {
            return;
        }
        ViewGroup root = (ViewGroup) view.getParent();
        root.removeView(view);
    }

    //显示绑定成功Toast
    private void showBindSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageHelper.show(activity, activity.getString(R.string.gb_gamebegin_user_bind_success));
            }
        });
    }

    /**
     * Waits 1000 ms, then shows the notice page only if hasNewTimestamp is true for this URL, and
     * saves the timestamp right after.
     */
    private void openStartupPage() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = SdkState.getInstance().config.bulletinUrl;
                if (url == null) {
                    return;
                }
                boolean neverShow = PrefsStore.hasNewTimestamp(activity, url);
                if (neverShow) {
                    TipsWebViewManager tipsWebViewManager = new TipsWebViewManager();
                    tipsWebViewManager.show(activity, url);
                    PrefsStore.saveTimestamp(activity, url);
                }
            }
        }, 1000);
    }

    private void tryCachedLogin() {
        DGSDKUserModel cachedUser = PrefsStore.loadUser(activity);
        // Set before the check, so a missing saved user clears any old currentUser.
        SdkState.getInstance().currentUser = cachedUser;
        // A null user, null uid or empty uid goes straight to the login page with no request.
        if (cachedUser == null || cachedUser.uid == null || cachedUser.uid.length() <= 0) {
            showLoginPage();
            return;
        }
        SdkState.getInstance().currentUser = cachedUser;
        HashMap<String, String> params = new HashMap<>();
        params.put(ConfigReader.getInstance().getUid(), cachedUser.uid);
        params.put(ConfigReader.getInstance().getToken(), cachedUser.token);
        AutoLoginRequest autoLoginRequest = new AutoLoginRequest();
        autoLoginRequest.send(params, loginResultListener);
        // Delay 0 shows the overlay at once; loginResultListener dismisses it when the auto-login
        // answers.
        LoadingOverlay.showDelayed(activity, 0);
    }

    /**
     * The listener must be built first, because tryCachedLogin passes it to the request.
     */
    public void init() {
        initLoginListener();
        tryCachedLogin();
    }

    public void bindActivity(Activity activity, DGSDKListener callback) {
        this.activity = activity;
        this.startBindFlow(callback);
    }

    public void openBulletin(Context context) {
        activity = (Activity) context;
        String webUrl = SdkState.getInstance().config.bulletinUrl;
        TipsWebViewManager tipsWebViewManager = new TipsWebViewManager();
        tipsWebViewManager.show(activity, webUrl);
    }

    public void show(Context context, View view) {
        showUserInfo(context, view, logoutListener);
    }

    public void showUserInfo(Context context, View view, DGSDKListener callback) {
        if (blocked) {
            return;
        }
        this.activity = (Activity) context;
        userInfoDialog = new UserInfoDialog(activity, view, callback);
    }

    /**
     * Logs out the current user: sends uid and token in a LogoutRequest, signs out of Facebook for
     * "sdk_facebook" users, clears saved prefs and isLoggedIn. currentUser must be non-null.
     */
    public void logout(Context context, DGSDKListener callback) {
        activity = (Activity) context;
        HashMap<String, String> params = new HashMap<>();
        params.put(ConfigReader.getInstance().getUid(), SdkState.getInstance().currentUser.uid);
        params.put(ConfigReader.getInstance().getToken(), SdkState.getInstance().currentUser.token);
        LogoutRequest logoutRequest = new LogoutRequest();
        logoutRequest.send(context, params, callback);
        if (SdkState.getInstance().currentUser.logintype.equalsIgnoreCase("sdk_facebook")) {
            FacebookLoginManager.getInstance().logout();
        }
        SdkState.getInstance().isLoggedIn = false;
        PrefsStore.clearPrefs(activity);
    }

    /**
     * If config has not loaded, it marks isLoginPending and returns with loginInProgress still
     * true, so later calls are ignored until a login result resets it.
     */
    public void login(Context context, boolean fromPopUp, DGSDKListener listener) {
        if (loginInProgress) {
            return;
        }
        loginInProgress = true;
        activity = (Activity) context;
        loginCallback = listener;
        SdkState.getInstance().isPopupShown = fromPopUp;
        boolean unlocked = SdkState.getInstance().config.loaded;
        if (!unlocked) {
            SdkState.getInstance().isLoginPending = true;
            return;
        }
        this.init();
    }

    /**
     * Setting isBinding sends Facebook results through bindListener. A true result
     * shows the bind-success toast before the caller's callback runs.
     */
    public void startBindFlow(final DGSDKListener callback) {
        SdkState.getInstance().isBinding = true;
        this.startLogin(new DGSDKListener() {
            @Override
            public void message(boolean finished) {
                super.message(finished);
                if (finished) {
                    showBindSuccess();
                }
                if (callback != null) {
                    callback.message(finished);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It unregisters resultListener only when a page existed, but always
     * clears isBinding.
     */
    public void dismissLoginView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginView != null) {
                    ViewGroup loginContainer = (ViewGroup) loginView.getParent();
                    loginContainer.removeView(loginView);
                    loginView = null;

                    EventDispatcher.getInstance().removeListener(resultListener);
                }
                SdkState.getInstance().isBinding = false;
            }
        });
    }

    public void openFeedback(Context context) {
        activity = (Activity) context;
        String url = SdkState.getInstance().getUrl("feedback");
        WebViewManager.getInstance().show(activity, url);
    }

    public void showWithListener(Context context, DGSDKListener listener) {
        showUserInfo(context, null, listener);
    }

    /**
     * The wrapper hides the float, always passes true to the game, and passes "1" after
     * logoutByGame or "0" otherwise, then resets loggedOutByGame.
     */
    public void setLogoutListener(DGSDKListener callback) {
        this.userListener = callback;
        this.logoutListener = new DGSDKListener() {
            @Override
            public void logout(boolean result) {
                super.logout(result);
                FloatController.getInstance().hideFloat();
                if (userListener != null) {
                    userListener.logout(true, loggedOutByGame ? "1" : "0");
                    loggedOutByGame = false;
                }
            }
        };
    }

    public void dismissUserInfo() {
        if (userInfoDialog != null) {
            userInfoDialog.closeDialog();
        }
    }

    /**
     * loggedOutByGame must be set before the logout request so the wrapper reports "1";
     * setLogoutListener must already have run, or the callback is null.
     */
    public void logoutByGame(Context context) {
        loggedOutByGame = true;
        logout(context, logoutListener);
    }

    /**
     * Also replaces the shared activity field, like the other public entry points.
     */
    public void openUserCenter(Context context) {
        activity = (Activity) context;
        String url = SdkState.getInstance().getUrl("user");
        WebViewManager.getInstance().show(activity, url);
    }

    public void showLogoutPage(Context context) {
        showWithListener(context, logoutListener);
    }
}
