/*
 * Builds a login/register overlay on top of an activity's content. It lets the user switch tabs,
 * pick or remove remembered accounts, and submit credentials. show stores the activity and
 * listeners, then calls initView, which inflates and wires the widgets, picks the starting tab
 * from cached credentials and attaches a layout listener that scrolls the form above the soft
 * keyboard. Login and registration both validate input and send a request; on success they persist
 * the account, remove the overlay and broadcast event 0. Two prefs stores are shared: one
 * last-used name/password pair and a JSON map of remembered accounts.
 */
package com.dg.sdk.login2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login.request.PlatformLoginRequest;
import com.dg.sdk.login.request.PlatformSessionRequest;
import com.dg.sdk.login.request.TokenRequest;
import com.dg.sdk.model.CallbackResult;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.BaseClickListener;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.RandomStringUtil;
import com.dg.sdk.util.message.MessageHelper;
import com.dg.sdk.util.event.EventDispatcher;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.log.Logger;
import com.dg.sdk.util.screen.ScreenUtil;
import com.el.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面视图
 */
public class GameBeginLoginView extends BaseClickListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private Activity activity;
    private DGSDKListener loginListener;

    private View rootView;
    private ViewGroup parentView;
    private DGSDKListener callback;
    private EditText usernameEdit;
    private EditText psdEdit;
    private ImageView psdShowButton;
    private ImageView historyButton;
    private ListView accountListView;
    private LinearLayout checkBoxLayout;
    private ImageButton policyCheckBox;
    private RelativeLayout retrievePsdLayout;
    private Button retrievePsdButton;
    private String savedUsername;
    private String placeholderPsd;
    private boolean isRegisterMode;
    private boolean isPolicyAgreed;
    private boolean isPsdVisible = false;
    private boolean isHistoryShown = false;
    private Button registerTab;
    private Button loginTab;
    private Button accountButton;
    private Button backButton;
    private ImageView leftTabLine;
    private ImageView rightTabLine;

    private String whiteColor = "#FFFFFF";
    private String blueColor = "#6C99BD";
    private String accountNameKey = "_name";
    private String accountPsdKey = "_psd";

    private HashMap<String, String> savedAccounts;
    private ArrayList<String> accountNames;
    private ArrayList<String> removedAccounts;

    /**
     * Reacts to any dispatched state by closing the overlay and clearing the pending-login flag on
     * LoginManager2. dismiss unregisters this listener.
     */
    EventDispatcher.Listener loginStateListener = new EventDispatcher.Listener() {
        @Override
        public void onEvent(int state) {
            dismiss();
            LoginManager2.getInstance().loginPending = false;
        }
    };

    /**
     * Records the container to scroll and the view that must stay visible. removeLayoutListener
     * and onGlobalLayout both need these to have been set here first.
     */
    private void attachLayoutListener(View container, View focusedView) {
        this.contentView = container;
        this.anchorView = focusedView;
        container.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Overwrites the single last-used account pair; the empty strings passed by hideHistory blank
     * it.
     */
    private void saveAccount(String username, String password) {
        HashMap<String,String> credentials = new HashMap<String,String>();
        credentials.put(accountNameKey, username);
        credentials.put(accountPsdKey, password);
        PrefsStore.saveCredentials(activity, credentials, accountNameKey, accountPsdKey);
    }

    /**
     * Each branch restyles the tabs and also refills the inputs. Register mode reuses a name from
     * an earlier requestAccount or fetches a new one, and login mode reloads the last-used pair.
     * isRegisterMode is updated only after the fields are filled.
     */
    private void switchMode(boolean registerMode) {
        if (registerMode) {
            registerTab.setTextColor(Color.parseColor(whiteColor));
            loginTab.setTextColor(Color.parseColor(blueColor));
            leftTabLine.setVisibility(View.VISIBLE);
            rightTabLine.setVisibility(View.GONE);
            checkBoxLayout.setVisibility(View.VISIBLE);
            retrievePsdLayout.setVisibility(View.GONE);
            accountButton.setText(activity.getString(R.string.gb_login_gamebegin_login_register));
            historyButton.setVisibility(View.GONE);
            // A null or empty name means none has been generated yet, so one is requested. Later
            // switches back to register reuse that name and its placeholder password.
            if (savedUsername == null || savedUsername.length() <= 0) {
                requestAccount();
            } else {
                fillFields(savedUsername, placeholderPsd);
            }
        } else {
            registerTab.setTextColor(Color.parseColor(blueColor));
            loginTab.setTextColor(Color.parseColor(whiteColor));
            leftTabLine.setVisibility(View.GONE);
            rightTabLine.setVisibility(View.VISIBLE);
            checkBoxLayout.setVisibility(View.GONE);
            retrievePsdLayout.setVisibility(View.VISIBLE);
            accountButton.setText(activity.getString(R.string.gb_login_gamebegin_login));
            historyButton.setVisibility(View.VISIBLE);

            // show login pane
            HashMap<String,String> credentials = PrefsStore.loadCredentials(activity, accountNameKey, accountPsdKey);
            String username = credentials.get(accountNameKey);
            String password = credentials.get(accountPsdKey);
            fillFields(username, password);
        }

        isRegisterMode = registerMode;
    }

    /**
     * Only chooses the starting tab. initView then passes the result to switchMode, which fills
     * the fields again.
     */
    private void restoreAccount() {
        HashMap<String,String> credentials = PrefsStore.loadCredentials(activity, accountNameKey, accountPsdKey);
        String username = credentials.get(accountNameKey);
        String password = credentials.get(accountPsdKey);

        // Switch to login mode if there are cached credentials
        boolean hasCredentials = username != null && username.length() > 0;
        if (hasCredentials) {
            isRegisterMode = false;
            fillFields(username, password);
        } else {
            isRegisterMode = true;
        }
    }

    private void fillFields(String username, String password) {
        usernameEdit.setText(username);
        psdEdit.setText(password);
    }

    /**
     * Names are the keys of the remembered-accounts map, in that map's iteration order. Removals
     * are only collected in removedAccounts here and reach storage when hideHistory runs.
     */
    private void showHistory() {
        isHistoryShown = true;
        historyButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.sea_account_hidden));
        savedAccounts = PrefsStore.loadMapFromJson(activity);
        accountNames = new ArrayList<String>();
        removedAccounts = new ArrayList<String>();
        for (Map.Entry<String, String> entry : savedAccounts.entrySet()) {
            String key = entry.getKey();
            accountNames.add(key);
        }

        accountListView.setVisibility(View.VISIBLE);
        final AccountListAdapter adapter = new AccountListAdapter();

        adapter.setData(activity, accountNames, new AccountListAdapter.ItemRemoveListener() {

            @Override
            public void onItemRemove(View v, int position) {
                removedAccounts.add(accountNames.get(position));
                accountNames.remove(position);
                adapter.notifyDataSetChanged();
                // Removing the last entry closes the list, which also persists the collected
                // removals.
                if (accountNames.size() == 0) {
                    hideHistory();
                }
            }
        });

        accountListView.setAdapter(adapter);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fills both fields from the remembered map, then closes the list, which saves any
                // removals made so far.
                String username = accountNames.get(i);
                String password = savedAccounts.get(username);
                fillFields(username, password);

                hideHistory();
            }
        });
    }

    /**
     * 校验输入
     */
    private boolean validateInput() {
        // Checks run in order and only the first failure is shown. The username must be 3–30
        // characters and the password 6–20. For example, "ab" with any password shows the
        // name-length message without the password being checked.
        int resId;

        if (usernameEdit.getText() == null || usernameEdit.getText().length() == 0) {
            resId = R.string.gb_login_name_no_empty;
        } else if (usernameEdit.getText().length() < 3 || usernameEdit.getText().length() > 30) {
            resId = R.string.gb_login_name_wrong_length;
        } else if (psdEdit.getText() == null || psdEdit.getText().length() == 0) {
            resId = R.string.gb_login_psd_no_empty;
        } else if (psdEdit.getText().length() < 6 || psdEdit.getText().length() > 20) {
            resId = R.string.gb_login_login_wrong_psd;
        } else {
            return true;
        }

        String message = activity.getString(resId);
        MessageHelper.show(activity, message);
        return false;
    }

    /**
     * Pressing Done on the keyboard acts like the main button. Returning false leaves the event
     * unconsumed.
     */
    private void bindEnterKey() {
        psdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginAction();
                }
                return false;
            }
        });
    }

    private void tryLogin() {
        if (validateInput()) {
            loginWithName();
        }
    }

    /**
     * The main button follows the current tab. Login mode validates and then logs in;
     * registerWithName does its own validation plus the policy check.
     */
    private void onLoginAction() {
        if (!isRegisterMode) {
            tryLogin();
        } else {
            registerWithName();
        }
    }

    /**
     * Depends on contentView from attachLayoutListener. dismiss calls this only when both the
     * parent and root view exist.
     */
    private void removeLayoutListener() {
        this.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Persists the removals buffered by showHistory. If a removed name matches the username field
     * ignoring case, the last-used pair and both inputs are cleared as well. For example, removing
     * "Player1" while the field shows "player1" clears both.
     */
    private void hideHistory() {
        historyButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.sea_account_show));
        accountListView.setVisibility(View.INVISIBLE);
        isHistoryShown = false;
        if (removedAccounts != null && removedAccounts.size() > 0) {
            for (int i = 0; i < removedAccounts.size(); i++) {
                if (removedAccounts.get(i).equalsIgnoreCase(usernameEdit.getText().toString())) {
                    saveAccount("", "");
                    fillFields("", "");
                }
                savedAccounts.remove(removedAccounts.get(i));
            }
            PrefsStore.saveMapAsJson(activity, savedAccounts);
        }
    }

    /**
     * callback.message("") notifies the caller on every dismissal, including the back button,
     * before the overlay is removed.
     */
    private void dismiss() {
        callback.message("");
        EventDispatcher.getInstance().removeListener(loginStateListener);
        if (parentView != null && rootView != null) {
            removeLayoutListener();
            // do really close
            parentView.removeView(rootView);
        }
    }

    /**
     * The generated name arrives asynchronously. On success it is stored in savedUsername along
     * with a random six-character placeholder password. On failure the loading overlay is
     * dismissed and the fields are left unchanged.
     */
    private void requestAccount() {
        TokenRequest req = new TokenRequest();
        Logger.info("requestNameAndPsd", "请求账号");
        HashMap<String,String> params = new HashMap<String,String>();
        req.send(activity, params, new DGSDKListener() {
            @Override
            public void message(final CallbackResult result) {
                super.message(result);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingOverlay.dismiss();
                        if (result.success) {
                            savedUsername = (String) result.data;
                            placeholderPsd = RandomStringUtil.generate(6);
                            fillFields(savedUsername, placeholderPsd);
                        }
                    }
                });
            }
        });

        // The loading overlay is requested after send, with a 500 ms delay argument. The
        // callback's LoadingOverlay.dismiss takes it down.
        LoadingOverlay.showDelayed(activity, 500);
    }

    /**
     * Stores the entered pair as the last-used account and also adds it to the remembered map. A
     * name already in the map has its password replaced.
     */
    private void saveCredentials() {
        String username = usernameEdit.getText().toString();
        String password = psdEdit.getText().toString();
        saveAccount(username, password);

        HashMap<String,String> credentials = PrefsStore.loadMapFromJson(activity);
        credentials.put(username, password);
        PrefsStore.saveMapAsJson(activity, credentials);
    }

    private void loginWithName() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Spaces are stripped from the name that is sent, so "a b" goes out as "ab"; validateInput
        // measured the length before stripping. Registration sends the name unchanged.
        params.put("userName", usernameEdit.getText().toString().replace(" ", ""));
        params.put("password", psdEdit.getText().toString());
        params.put("remember", "1");

        new PlatformLoginRequest().send(activity, params, new DGSDKListener() {
            @Override
            public void login(final boolean success, final String message, final DGSDKUserModel user) {
                super.login(success, message, user);

                // The entered password is copied into the user model before the outer listener
                // receives it.
                if (user != null) {
                    user.psd = psdEdit.getText().toString();
                }

                // loginListener is called on the request callback's thread, before the UI updates
                // below, for both success and failure.
                if (loginListener != null) {
                    loginListener.login(success, message, user, false);
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingOverlay.dismiss();
                        if (!success) {
                            MessageHelper.show(activity, message);
                        } else {
                            // The order matters. Credentials are saved from the inputs first, then
                            // dismiss unregisters loginStateListener, and only then is event 0
                            // broadcast.
                            saveCredentials();
                            dismiss();
                            EventDispatcher.getInstance().notifyListeners(0);
                        }
                    }
                });

            }
        });

        LoadingOverlay.showDelayed(activity, 500);
    }

    // 注册新账号
    private void registerWithName() {
        if (!validateInput()) {
            return;
        }

        // isPolicyAgreed starts as true in initView and flips with the checkbox, so unticking the
        // box blocks registration and shows this message.
        if (!isPolicyAgreed) {
            String message = activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text);
            MessageHelper.show(activity, message);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userName", usernameEdit.getText().toString());
        params.put("password", psdEdit.getText().toString());

        // Success and failure are handled exactly as in loginWithName, but through the
        // registration request.
        new PlatformSessionRequest().send(activity, params, new DGSDKListener() {
            @Override
            public void login(final boolean success, final String message, final DGSDKUserModel user) {
                super.login(success, message, user);

                if (user != null) {
                    user.psd = psdEdit.getText().toString();
                }

                if (loginListener != null) {
                    loginListener.login(success, message, user, false);
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LoadingOverlay.dismiss();
                        if (!success) {
                            MessageHelper.show(activity, message);
                        } else {
                            saveCredentials();
                            dismiss();
                            EventDispatcher.getInstance().notifyListeners(0);
                        }
                    }
                });
            }
        });

        LoadingOverlay.showDelayed(activity, 500);
    }

    // 初始化游戏开始界面View
    protected void initView() {
        // Set before the checkbox is wired, so the policy counts as agreed until the user unticks
        // it.
        isPolicyAgreed = true;

        rootView = LayoutInflater.from(activity).inflate(R.layout.game_login_gamebegin, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The layout is added over the activity's content. Its parent is kept so dismiss can later
        // remove it.
        activity.addContentView(rootView, param);

        parentView = (ViewGroup) rootView.getParent();

        // Widgets are looked up through the activity, which works because rootView is already
        // attached to it.
        usernameEdit = (EditText) activity.findViewById(R.id.gb_login_username);
        psdEdit = (EditText) activity.findViewById(R.id.gb_login_psd);
        accountListView = (ListView) activity.findViewById(R.id.gb_account_list_view);
        historyButton = (ImageView) activity.findViewById(R.id.gb_login_username_history);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first and then decides which method runs; both methods also
                // set it themselves.
                isHistoryShown = !isHistoryShown;
                if (isHistoryShown) {
                    showHistory();
                } else {
                    hideHistory();
                }
            }
        });

        psdShowButton = (ImageView) activity.findViewById(R.id.gb_psd_show_or_hidden);

        psdShowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPsdVisible = !isPsdVisible;
                if (isPsdVisible) {

                    psdShowButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.sea_psd_show));
                    // Showing the password switches to plain text input. Hiding it restores the
                    // web-password input type and a masking transformation.
                    psdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    psdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    psdShowButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.sea_psd_hidden));
                    psdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
                    psdEdit.setTransformationMethod(new PasswordTransformationMethod());
                }
            }

        });

        policyCheckBox = (ImageButton) activity.findViewById(R.id.gb_register_check_box_bg);

        policyCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("mIsAgreePrivacy", "" + isPolicyAgreed);
                isPolicyAgreed = !isPolicyAgreed;
                if (isPolicyAgreed) {
                    policyCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.el_box_yes));

                } else {

                    policyCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.el_box_no));

                }

            }
        });

        activity.findViewById(R.id.gb_register_policy_btn).setOnClickListener(this);

        checkBoxLayout = (LinearLayout) activity.findViewById(R.id.gb_register_check_box);
        retrievePsdLayout = (RelativeLayout) activity.findViewById(R.id.gb_gamebegin_retrieve_psd_layout);

        backButton = (Button) activity.findViewById(R.id.gb_gamebegin_back);
        registerTab = (Button) activity.findViewById(R.id.login_segment_rigister);
        loginTab = (Button) activity.findViewById(R.id.login_segment_login);
        accountButton = (Button) activity.findViewById(R.id.gb_gamebegin_account);
        retrievePsdButton = (Button) activity.findViewById(R.id.gb_gamebegin_retrieve_psd_btn);
        leftTabLine = (ImageView) activity.findViewById(R.id.login_segment_line_left);
        rightTabLine = (ImageView) activity.findViewById(R.id.login_segment_line_right);

        backButton.setOnClickListener(this);
        registerTab.setOnClickListener(this);
        loginTab.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        retrievePsdButton.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.gb_login_gamebegin);
        // The keyboard handler scrolls the form so the main button stays above the keyboard.
        attachLayoutListener(layout, accountButton);

        // restoreAccount sets isRegisterMode, and switchMode then applies it to the tabs and
        // fields.
        restoreAccount();
        switchMode(isRegisterMode);
        bindEnterKey();

        ScreenUtil.setup(activity, rootView);
    }

    /**
     * 显示登录界面
     */
    public void show(Context activity, DGSDKListener loginListener, DGSDKListener listener) {
        // The Context must be an Activity, because it is cast here.
        this.activity = (Activity) activity;
        this.loginListener = loginListener;
        this.callback = listener;
        initView();
    }

    @Override
    public void onViewClick(View v) {
        // Runs before the dispatch below for every click routed through this listener.
        ScreenUtil.update(activity);
        int viewId = v.getId();

        if (viewId==R.id.gb_gamebegin_back) {

            dismiss();

        } else if (viewId==R.id.gb_gamebegin_retrieve_psd_btn) {

            // This view is hidden rather than removed while password retrieval is open. The
            // retrieval view's message callback makes it visible again.
            RetrievePasswordView view = new RetrievePasswordView();

            view.show(activity, new DGSDKListener() {
                @Override
                public void message(String message) {
                    super.message(message);
                    rootView.setVisibility(View.VISIBLE);
                }

            });

            rootView.setVisibility(View.INVISIBLE);

        } else if (viewId==R.id.gb_gamebegin_account) {

            onLoginAction();

        } else if (viewId==R.id.login_segment_login || viewId==R.id.login_segment_rigister) {

            // The login tab selects login mode and the register tab selects register mode.
            boolean toLogin = viewId==R.id.login_segment_login;
            switchMode(!toLogin);

        } else if (viewId==R.id.gb_register_policy_btn) {

            // Opens the configured privacy-policy URL in the SDK web view.
            String url = SdkState.getInstance().config.privacyPolicyUrl;

            WebViewManager.getInstance().show(activity, url);
        }

    }

    /**
     * attachLayoutListener sets contentView and anchorView. scrollOffset is the running vertical
     * scroll applied to contentView.
     */
    private View contentView;
    private View anchorView;
    private int scrollOffset = 0;

    /**
     * Estimates the keyboard height as the root view's height minus the bottom of the visible
     * frame. Above 150 pixels, the anchor's overlap with the keyboard plus 35 is added to the
     * running offset; otherwise the offset resets to 0.
     */
    @Override
    public void onGlobalLayout() {
        android.graphics.Rect r = new android.graphics.Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        int screenHeight = contentView.getRootView().getHeight();

        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight>150 && keypadHeight<screenHeight) {
            // keyboard is opened
            int[] windowLocation = new int[2];
            anchorView.getLocationInWindow(windowLocation);
            final int overlayBottomY = windowLocation[1] + anchorView.getHeight();

            int intersectLoginLength = overlayBottomY - r.bottom;

            // Example: a root height of 1920 and a visible bottom of 1100 give a keypad height of
            // 820. An anchor ending at 1120 overlaps by 20, so the offset grows by 55. While the
            // keyboard stays open, each layout pass adds the current overlap plus 35 again.
            int scrollLength = intersectLoginLength + 35;

            scrollOffset += scrollLength;
        } else {
            // keyboard is closed
            scrollOffset = 0;
        }
        contentView.scrollTo(0, scrollOffset);
    }
}
