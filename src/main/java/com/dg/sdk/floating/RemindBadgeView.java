/*
 * Draws a badge overlay for an icon that the caller sets as this view's background: a 16dp count
 * label and an 8dp dot, both pinned to the top-right corner and both hidden at first, with
 * setBadgeVisible choosing which marker shows.
 */
package com.dg.sdk.floating;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dg.sdk.model.SdkState;
import com.el.sdk.R;

public class RemindBadgeView extends RelativeLayout {
    private Context context;
    TextView countText;
    ImageView dotView;

    public RemindBadgeView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // 数字角标 (半径8dp → 直径16dp)
        countText = new TextView(context);
        LayoutParams p =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Fixed 16dp square sizes replace WRAP_CONTENT so the label keeps one size whatever its
        // text; the text is always 1 and is never updated here.
        p.width = FloatWindow.dpToPx(context, 16);
        p.height = FloatWindow.dpToPx(context, 16);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countText.setBackground(ContextCompat.getDrawable(this.context, R.drawable.game_remind_icon_rounded));
        countText.setText("1");
        countText.setTextColor(0xffffffff);
        countText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        countText.setTextSize(10);
        addView(countText, p);
        countText.setVisibility(View.GONE);


        // 小红点角标 (半径4dp → 直径8dp, 右边距3dp)
        dotView = new ImageView(context);
        LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p2.width = FloatWindow.dpToPx(context, 8);
        p2.height = FloatWindow.dpToPx(context, 8);
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The 3dp top and right inset keeps the smaller dot inside the corner instead of on the
        // very edge.
        p2.setMargins(0, FloatWindow.dpToPx(context, 3), FloatWindow.dpToPx(context, 3), 0);
        addView(dotView, p2);
        dotView.setBackground(ContextCompat.getDrawable(this.context, R.drawable.game_remind_icon_rounded));
        dotView.setVisibility(View.GONE);
    }
    /**
     * Showing one marker never hides the other, so a dot shown earlier stays up when the count is
     * later requested; only visible false clears both. The final check shows the count whenever
     * showCount is set and SdkState reports new feedback, even when visible is false, so
     * setBadgeVisible(false, true) can end with the count showing.
     */
    public void setBadgeVisible(boolean visible, boolean showCount) {
        if (visible) {
            if (showCount) {
                countText.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.VISIBLE);

            }
        } else {
            dotView.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        }

        if (showCount && SdkState.getInstance().hasNewFeedback ){
            countText.setVisibility(View.VISIBLE);

        }
    }
}
