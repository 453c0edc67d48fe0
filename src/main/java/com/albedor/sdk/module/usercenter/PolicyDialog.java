/*
 * Builds the policy dialog afresh on each show(). The message is a padded TextView with the policy
 * URL formatted in and web URLs linkified, inside an AlertDialog whose single button is the accept
 * button.
 */
package com.albedor.sdk.module.usercenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.albedor.sdk.R;

/**
 * The first-run privacy-policy dialog: the policy's link and one accept button. It cannot be
 * dismissed any other way; accepting calls the listener given to addListener.
 */
public class PolicyDialog {
    private final Context m_context;
    /**
     * Read only when show() builds the dialog, so addListener must come first. A null listener
     * leaves the button only closing the dialog.
     */
    private DialogInterface.OnClickListener m_listener = null;

    public PolicyDialog(Context context) {
        m_context = context;
    }

    public void addListener(DialogInterface.OnClickListener listener) {
        m_listener = listener;
    }

    public void show() {
        // 20 dp in pixels, e.g. 40 px at density 2.0. The bottom stays 0 because the button bar
        // follows the text.
        int padding = (int) (20 * m_context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(m_context);
        text.setPadding(padding, padding, padding, 0);
        text.setText(m_context.getString(R.string.policy_message, m_context.getString(R.string.pp_url)));
        Linkify.addLinks(text, Linkify.WEB_URLS);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        new AlertDialog.Builder(m_context)
                .setTitle(R.string.policy_title)
                .setView(text)
                .setCancelable(false)
                .setPositiveButton(R.string.policy_accept, m_listener)
                .show();
    }
}
