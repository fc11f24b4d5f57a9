/*
 * Shows a screen on top of the activity where the user asks for a password-reset email. show
 * stores the activity and callback, then inflates the layout and wires the back and next buttons.
 * Next checks the address and sends it in a StatusMessageRequest, and the server's reply shows as
 * a toast. Back calls the callback with an empty string and removes the screen. A layout listener
 * scrolls the panel to keep the next button above the soft keyboard.
 */
package com.dg.sdk.login2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.login.request.StatusMessageRequest;
import com.dg.sdk.util.BaseClickListener;
import com.dg.sdk.util.ValidateUtil;
import com.dg.sdk.util.keyboard.KeyboardUtil;
import com.dg.sdk.util.loading.LoadingOverlay;
import com.dg.sdk.util.message.MessageHelper;
import com.el.sdk.R;

import java.util.HashMap;

public class RetrievePasswordView extends BaseClickListener {
    private Activity activity;
    private View rootView;
    private ViewGroup container;

    /**
     * Added to on each layout pass while the keyboard test holds, and reset to 0 otherwise.
     */
    private int scrollOffset = 0;

    private EditText emailInput;
    private Button nextButton;

    private DGSDKListener callback;

    /**
     * keypadHeight is root height minus the visible frame's bottom, e.g. 1920 − 1200 = 720. When
     * it is within range, the button's bottom below the frame (say 1300 − 1200 = 100) plus 35 is
     * added, so the panel scrolls 135 further.
     */
    private void bindKeyboardScroll(final View rootView, final View nextButton) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > 150 && keypadHeight < screenHeight) {
                    // 键盘弹出
                    int[] location = new int[2];
                    nextButton.getLocationInWindow(location);
                    int buttonHitBottom = location[1] + nextButton.getHeight();
                    int offset = buttonHitBottom - r.bottom;
                    scrollOffset += (offset + 35);
                } else {
                    // 键盘收起
                    scrollOffset = 0;
                }
                rootView.scrollTo(0, scrollOffset);
            }
        });
    }


    /**
     * An empty field and a badly formed address show the same message, and neither sends a
     * request.
     */
    private boolean validateEmail() {
        if (emailInput.getText() == null || emailInput.getText().length() == 0) {
            MessageHelper.show(activity, activity.getString(R.string.gb_login_retrieve_input_cerrect_email));
            return false;
        }
        String email = emailInput.getText().toString();
        boolean isValid = ValidateUtil.isValidEmail(email);
        if (!isValid) {
            MessageHelper.show(activity, activity.getString(R.string.gb_login_retrieve_input_cerrect_email));
        }

        return isValid;
    }

    /**
     * callback must be non-null, so show has to run first.
     */
    private void closeRetrieve() {
        callback.message("");
        container.removeView(rootView);
    }

    private void sendRetrieveEmail() {
        StatusMessageRequest statusMessageRequest = new StatusMessageRequest();
        HashMap<String, String> params = new HashMap<>();
        String email = emailInput.getText().toString();
        params.put("email", email);
        statusMessageRequest.send(activity, params, new DGSDKListener() {

            @Override
            public void message(final String result) {
                super.message(result);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingOverlay.dismiss();
                        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // The overlay shows after a 500 ms delay and is dismissed on the UI thread when the reply
        // arrives.
        LoadingOverlay.showDelayed(activity, 500);
    }

    protected void showRetrieveView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.rootView = inflater.inflate(R.layout.game_login_gamebegin_retrieve, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, params);
        // Saved so closeRetrieve can remove the screen from the parent it was added to.
        container = (ViewGroup) rootView.getParent();

        emailInput = activity.findViewById(R.id.gb_login_retrieve_edit);

        activity.findViewById(R.id.gb_login_retrieve_back).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_retrieve_next_btn).setOnClickListener(this);

        // Must be set before bindKeyboardScroll runs, because its listener reads this field for
        // the height.
        this.nextButton = activity.findViewById(R.id.gb_login_retrieve_next_btn);
        LinearLayout loginPanel = activity.findViewById(R.id.gb_login_gamebegin_retrieve);
        bindKeyboardScroll(loginPanel, nextButton);
        KeyboardUtil.setupKeyboard(activity, rootView);
    }

    public void show(Context context, DGSDKListener callback) {
        this.activity = (Activity) context;
        this.callback = callback;
        showRetrieveView();
    }

    @Override
    public void onViewClick(View view) {
        // Hides the keyboard before any action so the scroll offset resets.
        KeyboardUtil.hideKeyboard(activity);
        int id = view.getId();
        if (id == R.id.gb_login_retrieve_back) {
            closeRetrieve();
        } else if (id == R.id.gb_login_retrieve_next_btn) {
            if (validateEmail()) {
                sendRetrieveEmail();
            }
        }
    }

}
