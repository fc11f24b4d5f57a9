/*
 * Shows a full-screen privacy consent overlay once per install and reports the user's choice
 * through DGSDKListener.message. The constructor first checks a stored acceptance flag. If the
 * flag is set, it reports true at once; otherwise show() inflates the layout onto the activity,
 * fills its texts from string resources and wires four buttons. Accept removes the overlay,
 * reports true and then saves the flag. Decline removes the overlay and reports false without
 * saving, so the next construction shows it again. isGlobal picks which of two sets of policy
 * pages open and whether the logo stays visible.
 */
package com.dg.sdk.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.sdk.DGSDKListener;
import com.el.sdk.R;

public class PrivacyPolicyDialog {
    private Activity activity;
    private View dialogView;
    private DGSDKListener listener;
  
    /**
     * Serves as both the SharedPreferences file name and the boolean key inside it, so isAccepted
     * and saveAccepted must keep using the same value.
     */
    private String prefKey = "PRIVACE_LOCAL_OK";
    private boolean isGlobal;
    public PrivacyPolicyDialog(Activity activity,boolean isGlobal,DGSDKListener listener){
        this.activity = activity;
        this.listener = listener;
        this.isGlobal = isGlobal;
        if(isAccepted()){
            this.listener.message(true);
        }else{
            show();
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW; the overlay stays in place
     * underneath.
     */
    private void openUrl(String url){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }
    
    /**
     * Returns false when the flag was never saved, as on a first launch.
     */
    private boolean isAccepted(){
        SharedPreferences sp = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        return sp.getBoolean(prefKey,false);
    }

    /**
     * Runs on the UI thread because view hierarchy changes must happen there. It detaches the view
     * from its parent and drops the reference so a later show() starts fresh.
     */
    private void removeDialog(){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if (dialogView != null) {
                    ((ViewGroup)dialogView.getParent()).removeView(dialogView);
                    dialogView = null;
                }
            }
        });
    }

    private void saveAccepted(){
        SharedPreferences mPreferences = activity.getSharedPreferences(prefKey,Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putBoolean(prefKey,true);
        // commit writes synchronously, so the flag is stored before the click handler returns.
        preferencesEditor.commit();
    }
  

    public void show(){
        if (dialogView != null) {
            removeDialog();
        }
        
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, then attached as an extra content view on top of the
        // activity's existing layout, MATCH_PARENT in both directions.
        dialogView = inflater.inflate(R.layout.game_privacy_policy,null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(dialogView,layoutParams);

        // Lookups go through the activity, so they resolve to the views just added as long as
        // nothing else in the activity uses these ids.
        TextView privacyText = (TextView)activity.findViewById(R.id.gb_gamebegin_privacy_text);
        Button no = (Button)activity.findViewById(R.id.gb_gamebegin_privacy_no);
        Button ok = (Button)activity.findViewById(R.id.gb_gamebegin_privacy_ok);
    
        Button privacy = (Button)activity.findViewById(R.id.gb_gamebegin_privacy_policy);
        Button terms = (Button)activity.findViewById(R.id.gb_gamebegin_terms_service);
        
        String policy = activity.getString(R.string.gb_privacy_name);
        String agreement = activity.getString(R.string.gb_privacy_termsofservice);
        String yes = activity.getString(R.string.gb_privacy_ok);
        String cancel = activity.getString(R.string.gb_privacy_cancel);
        String text = activity.getString(R.string.gb_privacy_content);

        privacy.setText(policy);
        terms.setText(agreement);
        ok.setText(yes);
        no.setText(cancel);
        
        privacyText.setText(text);

        // Only the non-global variant hides the logo; INVISIBLE keeps its space in the layout,
        // unlike GONE.
        if(!isGlobal){
            View logo = (View)activity.findViewById(R.id.gb_gamebegin_privacy_logo);
            logo.setVisibility(View.INVISIBLE);
        }
        
        privacy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                String privacyUrl = "http://policy.example/about-sdkGamePrivacy-lang-en.html";
                if(isGlobal){
                    privacyUrl = "http://policy-global.example/about-sdkGamePrivacy-lang-en.html";
                }
                
                openUrl(privacyUrl);
            }
        });

        terms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                String agreementUrl = "http://policy.example/about-sdkGameService-lang-en.html";
                if(isGlobal){
                    agreementUrl = "http://policy-global.example/about-sdkGameService-lang-en.html";
                }
            
                openUrl(agreementUrl);
            }
        });

        
        no.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                removeDialog();
                if(listener != null){
                    listener.message(false);
                }
            }
        });

        
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The flag is saved only after the listener is told, and only on this accept path.
                removeDialog();
                if(listener != null){
                    listener.message(true);
                }
                saveAccepted();
            }
        });
    }

    
}
