/*
 * Password-reset screen: a drop-down lists the email accounts cached in AccountCache, and the
 * email field is filled from the "extra_params_email" extra. Tapping reset checks the email format
 * and calls Helper.resetEmail behind a progress dialog. On success, an alert confirms the recovery
 * mail for the typed address, and its button finishes with RESULT_FIRST_USER. LoginActivity
 * forwards only RESULT_OK, so that code, like pressing back, returns the user to the login screen.
 * onEmailComplete holds a separate existence check that warns when Helper reports the address as
 * unknown.
 */
package com.albedor.sdk.wdauth.email;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.DropEditText;
import com.albedor.sdk.util.ui.FSnackbar;
import com.albedor.sdk.wdauth.AccountCache;
import com.albedor.sdk.wdauth.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResetActivity extends AppCompatActivity {
    DropEditText m_useremail;
    Button m_reset;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_reset);
        initUI();
        // init runs before the extra is read, so a non-null extra overwrites any cached default
        // that init placed in the field.
        init();
        String email = getIntent().getStringExtra("extra_params_email");
        if (email != null) {
            m_useremail.setText(email);
        }
    }


    private void init() {
        final List<AccountCache.User> users = AccountCache.getInstance().getEmailUser();
        if (users != null && !users.isEmpty()) {
            Collections.sort(users);
            // The cached default is written only into an empty field, and unlike LoginActivity no
            // password is filled because this screen has no password field.
            if (m_useremail.getText().length() == 0) {
                m_useremail.setText(users.get(0).getAccount());
            }
            String lastLogin = getResources().getString(R.string.last_login_time);
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Map<String, String>> data = new ArrayList<>();
            for (AccountCache.User u : users) {
                Map<String, String> datavalue = new HashMap<>();
                datavalue.put("account", u.getAccount());
                // Same row format as the login list: the localized prefix plus the last login time
                // as year-month-day hour:minute:second.
                datavalue.put("last_time", lastLogin + sDateFormat.format(new Date(u.getLastLoginTime())));
                data.add(datavalue);
            }
            SimpleAdapter accountApdapter = new SimpleAdapter(this, data, R.layout.account_list_view, new String[]{"account", "last_time"}, new int[]{R.id.account, R.id.last_time});
            m_useremail.setAdapter(accountApdapter);
            m_useremail.addItemClickListener(new DropEditText.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    TextView accountView = (TextView) view.findViewById(R.id.account);
                    String account = accountView.getText().toString();
                    // Picking a row copies only its account text into the field; no cache lookup
                    // is needed because no password is shown here.
                    m_useremail.setText(account);
                }
            });
        }
    }


    private void initUI() {
        m_useremail = (DropEditText) findViewById(R.id.et_usermail);
        m_reset = (Button) findViewById(R.id.btn_reset);
        m_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetClick();
            }
        });

    }

    private void onEmailComplete() {
        final String email = m_useremail.getText().toString();
        if (Util.isEmailValid(email)) {
            final SpotsDialog dialog = new SpotsDialog(this, getResources().getString(R.string.fui_progress_dialog_checking_accounts));
            dialog.show();
            Helper.checkEmailAccountExist(email, new Helper.ICheckEmailAccountResult() {
                @Override
                public void onResult(boolean result) {
                    dialog.dismiss();
                    // Only a false result means the address is unknown; a true result just closes
                    // the progress dialog.
                    if (!result) {
                        accountNotExistAlert();
                    }
                }

                @Override
                public void onFaild() {
                    dialog.dismiss();
                    // A failed lookup is reported with the same does-not-exist alert as a negative
                    // result.
                    accountNotExistAlert();
                }
            });
        } else {
            // This invalid-email snackbar uses the ERROR level, while onResetClick uses WARNING
            // for the same message.
            FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.ERROR);
        }
    }

    /**
     * Both buttons have empty handlers, so either one only dismisses the alert and leaves the
     * field as typed.
     */
    private void accountNotExistAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResetActivity.this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.fui_error_email_does_not_exist);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void onResetClick() {
        final String email = m_useremail.getText().toString();
        if (Util.isEmailValid(email)) {
            final SpotsDialog dialog = new SpotsDialog(this, getResources().getString(R.string.fui_progress_dialog_sending));
            dialog.show();
            // Reset reuses the login result callback type; onResult(false) and onFaild both end in
            // the general error snackbar.
            Helper.resetEmail(email, new Helper.IEmailLoginResult() {
                @Override
                public void onResult(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        resetSuccess();
                    } else {
                        FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                    }
                }

                @Override
                public void onFaild() {
                    dialog.dismiss();
                    FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                }
            });
        } else {
            FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.WARNING);
        }
    }

    private void resetSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResetActivity.this);
        // The confirmation message is formatted with the field's current text, so it names the
        // address the reset was requested for.
        builder.setMessage(getString(R.string.fui_confirm_recovery_body, m_useremail.getText().toString()));
        // The only button is set as the negative button, and tapping it finishes with
        // RESULT_FIRST_USER, which LoginActivity does not forward, so the login screen stays open.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithCode(RESULT_FIRST_USER, null);
                finishAnim();
            }
        });
        builder.show();
    }

    public void finishAnim() {
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED before the default back handling, so the login screen stays open.
        finishWithCode(RESULT_CANCELED, null);
        super.onBackPressed();
        finishAnim();
    }
    private void finishWithCode(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
