/*
 * Builds the user account panel inside the activity's content view and routes its taps through
 * onViewClick, which BaseClickListener calls. It reads the shared SdkState (current user, config,
 * feedback flag) to decide which rows appear. Taps open security or feedback pages, bind a typed
 * uid through a manager login request, start the account bind flow, or log out. Every path that
 * ends the panel goes through closeDialog, which also clears LoginManager2's blocked flag.
 */
package com.dg.sdk.userinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login.request.LogoutRequest;
import com.dg.sdk.login.request.UnknownLoginRequest;
import com.dg.sdk.model.ConfigEntry;
import com.dg.sdk.model.DGSDKUserModel;
import com.dg.sdk.model.SdkState;
import com.dg.sdk.login.FacebookLoginManager;
import com.dg.sdk.ui.webview.WebViewManager;
import com.dg.sdk.util.BaseClickListener;
import com.dg.sdk.util.PrefsStore;
import com.dg.sdk.util.config.ConfigReader;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.message.MessageHelper;
import com.dg.sdk.login2.LoginManager2;
import com.el.sdk.R;

import java.util.HashMap;

public class UserInfoDialog extends BaseClickListener {
    private Activity activity;
    private DGSDKListener listener;
    private EditText uidInput;
    private Button remindIcon;

    public UserInfoDialog(Activity context, View view, DGSDKListener listener){

        activity = context;
        this.listener = listener;
        initViews();
    }

    /**
     * Inflates straight into android.R.id.content with attachToRoot true, so the later
     * findViewById calls on the activity resolve inside this panel.
     */
    private void initViews(){
        ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.game_userinfo, rootView,true);
        activity.findViewById(R.id.gb_userinfo_close).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_icon).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_security).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_feedback).setOnClickListener(this);
        activity.findViewById(R.id.gb_userinfo_logout).setOnClickListener(this);
        activity.findViewById(R.id.gb_manager_login_btn).setOnClickListener(this);
        remindIcon = (Button)activity.findViewById(R.id.gb_userinfo_remind_icon);
        uidInput =(EditText)activity.findViewById(R.id.gb_manager_login_edit);
        RelativeLayout loginLayout = (RelativeLayout)activity.findViewById(R.id.gb_manager_login);
        // The manager login row stays hidden unless a user is signed in and isTestUser finds
        // that user's uid in the config's test user list, compared ignoring case.
        if(SdkState.getInstance().currentUser != null && SdkState.getInstance().config.isTestUser(SdkState.getInstance().currentUser.uid)){
            loginLayout.setVisibility(View.VISIBLE);
        }

        // With no outer listener the logout row is set to GONE, so it takes no space.
        if(listener == null){
            activity.findViewById(R.id.gb_userinfo_logout).setVisibility(View.GONE);
        }

        // The bind row is shown and made clickable only for users whose name ends in ".QL".
        if(SdkState.getInstance().currentUser != null && SdkState.getInstance().currentUser.isQLUser()){
            RelativeLayout userBind = (RelativeLayout)activity.findViewById(R.id.gb_user_bind);
            userBind.setVisibility(View.VISIBLE);
            userBind.setOnClickListener(this);
        }

        if(SdkState.getInstance().hasNewFeedback){
            remindIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindUid(){
        // An empty field shows a prompt and sends nothing.
        if (uidInput.getText().length() == 0){
            MessageHelper.showMessage(activity,"请输入用户uid");
            return;
        }

        HashMap<String,String> requestParams = new HashMap<String,String>();
        // Key names come from ConfigReader: the typed uid goes under the user id key, and the
        // signed-in user's uid goes under the uid key.
        requestParams.put(ConfigReader.getInstance().getUserId(),uidInput.getText().toString());
        requestParams.put(ConfigReader.getInstance().getUid(),SdkState.getInstance().currentUser.uid);

        UnknownLoginRequest loginRequest = new UnknownLoginRequest();
        LoadingOverlay.show(activity);
        // The overlay shown above is dismissed only in this callback, on the UI thread, whether or
        // not the request succeeded.
        loginRequest.send(activity,requestParams,new DGSDKListener(){
                @Override
                public void login(boolean success,String message,DGSDKUserModel user){
                    super.login(success,message,user);
                    activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                if(success){
                                    //登录成功了，重新保存新的user信息
                                    try{
                                        // A save failure is only logged; the success message is
                                        // still shown.
                                        PrefsStore.saveUser(activity, user);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }

                                    MessageHelper.showMessage(activity,"已经获取用户的uid，token信息，请注销或者重启游戏");
                                }
                                LoadingOverlay.dismiss();
                            }
                        });
                }
            });        
    }


    public void closeDialog(){
        // Cleared immediately, while the view removal itself is posted to the UI thread and
        // happens later.
        LoginManager2.getInstance().blocked = false;
        activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Looked up by the panel's root id, so a second call finds no view and skips
                    // the removal.
                    View parentView = (View)activity.findViewById(R.id.gb_userinfo_id);
                    if(parentView != null){
                        ((ViewGroup)parentView.getParent()).removeView(parentView);
                    }
                }
            });
    }

    @Override
    public void onViewClick(View v){
        int id = v.getId();
        if(id == R.id.gb_userinfo_close){
            //关闭dialog
            closeDialog();
        }else if(id == R.id.gb_userinfo_security){
            String url = SdkState.getInstance().getUrl("user");
            WebViewManager.getInstance().show(activity,url);
        }else if(id == R.id.gb_userinfo_feedback){
            String url = SdkState.getInstance().getUrl("feedback");
            WebViewManager.getInstance().show(activity,url); 
            // The reminder is cleared once per new feedback: the flag is reset, the badge is
            // hidden, and the icon of every config entry keyed "feedback" (any case) is stored
            // through PrefsStore.saveFeedbackTime.
            if(SdkState.getInstance().hasNewFeedback){
                SdkState.getInstance().hasNewFeedback = false;
                remindIcon.setVisibility(View.GONE);
                for (ConfigEntry entry: SdkState.getInstance().configGroup.entries){
                    if(entry.key.compareToIgnoreCase("feedback") == 0){
                        PrefsStore.saveFeedbackTime(activity,entry.icon);
                    } 
                }
            }
        }else if(id == R.id.gb_userinfo_logout){
            // The overlay is requested with a 500 ms delay and dismissed in the logout callback.
            LoadingOverlay.showDelayed(activity, 500L);
            this.logout(new DGSDKListener(){
                    @Override
                    public void logout(boolean success){
                        super.logout(success);
                        closeDialog();
                        LoadingOverlay.dismiss();
                        
                        // The outer listener is told logout(true) whatever success value the
                        // request reported.
                        if(UserInfoDialog.this.listener != null){
                            UserInfoDialog.this.listener.logout(true);
                        }
                    }
                });
        }else if(id == R.id.gb_manager_login_btn){
            this.bindUid();
        }else if(id == R.id.gb_user_bind){
            // The bind flow reports back through message, and the panel is then closed regardless
            // of the boolean.
            LoginManager2.getInstance().startBindFlow(new DGSDKListener(){
                    @Override
                    public void message(boolean finished){
                        super.message(finished);
                        closeDialog();
                    }
                });
        }
    }

    /**
     * Sends the logout request with the current uid and token. Without waiting for its answer, it
     * signs out of Facebook for Facebook logins, clears the logged-in flag and clears stored
     * prefs. The passed listener receives the request's result.
     */
    public void logout(DGSDKListener listener){
        HashMap<String,String> requestParams = new HashMap<String,String>();
        // Parameters are built from SdkState before any of the state below is cleared.
        requestParams.put(ConfigReader.getInstance().getUid(),SdkState.getInstance().currentUser.uid);
        requestParams.put(ConfigReader.getInstance().getToken(),SdkState.getInstance().currentUser.token);

        LogoutRequest logoutRequest = new LogoutRequest();
        logoutRequest.send(activity,requestParams,listener);

        if(SdkState.getInstance().currentUser.logintype.equalsIgnoreCase("sdk_facebook")){
            FacebookLoginManager.getInstance().logout();
        }

        SdkState.getInstance().isLoggedIn = false;
        PrefsStore.clearPrefs(activity);
    }
    

}
