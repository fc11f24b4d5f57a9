/*
 * Shows saved account names in a list and recycles row views through a holder stored in each
 * view's tag. Tapping a row's remove icon opens a confirmation dialog. On confirmation, the row's
 * view and position go to the ItemRemoveListener given in setData. The adapter only reads the
 * list; the listener must remove the entry and refresh.
 */
package com.dg.sdk.login2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.sdk.DGSDKListener;
import com.dg.sdk.util.dialog.DownloadUtil;
import com.el.sdk.R;

import java.util.ArrayList;

/**
 * 历史账号列表适配器
 */
public class AccountListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<String> accountNames;
    private ItemRemoveListener removeListener;

    public AccountListAdapter()
    {
    }

    /**
     * The implementation must delete the entry at position from the shared list and call
     * notifyDataSetChanged, because the adapter changes nothing itself.
     */
    public interface ItemRemoveListener {
        public void onItemRemove(View v, int position);
    }

    /**
     * Call this before the adapter is set on a list, since getCount reads accountNames. The list
     * is held by reference, so removals the caller makes appear after a refresh.
     */
    public void setData(Context ctx, ArrayList<String> list, ItemRemoveListener removeListener) {
        this.accountNames = list;
        context = ctx;

        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return accountNames.size();
    }

    @Override
    public Object getItem(int position) {
        // Returning null means callers must look entries up by position in their own list, as the
        // login view's item-click handler does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LoginItemHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_list_item, parent, false);
            holder = new LoginItemHolder();
            holder.label = (TextView) convertView.findViewById(R.id.gb_account_list_item_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.gb_account_list_item_remove);
            convertView.setTag(holder);
        } else {
            holder = (LoginItemHolder) convertView.getTag();
        }

        holder.label.setText(accountNames.get(position));

        // The listener is bound again on every call because a recycled row may now show a
        // different position.
        holder.icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                String leftString = context.getString(R.string.gb_privacy_ok);
                String rightString = context.getString(R.string.gb_privacy_cancel);

                StringBuffer message = new StringBuffer();
                message.append(context.getString(R.string.gb_login_gamebegin_login_account_remove));
                message.append(accountNames.get(position));

                // 确认后才移除该账号
                DownloadUtil.showDialog(context, "", message.toString(), leftString, rightString, new DGSDKListener() {
                    @Override
                    public void message(int buttonIndex) {
                        super.message(buttonIndex);
                        // Only the positive button removes the account; any other button leaves
                        // the list unchanged.
                        if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                            removeListener.onItemRemove(v, position);
                        }
                    }
                });
            }
        });

        return convertView;
    }

}
