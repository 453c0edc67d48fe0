/*
 * Email sign-in screen: initUI binds the views and click handlers, then init fills the email and
 * password fields and the drop-down list from the email accounts cached in AccountCache. Tapping
 * login checks the email format, shows a progress dialog and calls Helper.loginWithEmail. On
 * success with a current TelteriaAuth user, the account is saved back into AccountCache with the
 * current time and the screen finishes with RESULT_OK. The register and help links open
 * RegistActivity and ResetActivity under EmailProvider.RC_EMAIL_FLOW, and a RESULT_OK from either
 * is passed on to this screen's caller with the same intent.
 */
package com.albedor.sdk.wdauth.email;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.DropEditText;
import com.albedor.sdk.util.ui.FSnackbar;
import com.albedor.sdk.wdauth.AccountCache;
import com.albedor.sdk.wdauth.Util;
import com.albedor.sdk.wdauth.provider.EmailProvider;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    /**
     * Drop-down email field; init gives it the cached-account adapter and an item listener that
     * also fills m_password.
     */
    DropEditText m_useremail;
    EditText m_password;
    Button m_login;
    TextView m_wenti;
    TextView m_regist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because findViewById only finds views once
        // setContentView has run.
        setContentView(R.layout.email_login);
        initUI();
        // init runs after initUI so that m_useremail and m_password are already bound when cached
        // values are written into them.
        init();

    }

    private void init() {
        // A null or empty list leaves both fields blank and attaches no adapter or item listener.
        final List<AccountCache.User> users = AccountCache.getInstance().getEmailUser();
        if (users != null && !users.isEmpty()) {
            // Sorting uses AccountCache.User's natural order; whichever user ends up first
            // supplies the default email and password.
            Collections.sort(users);
            m_useremail.setText(users.get(0).getAccount());
            m_password.setText(users.get(0).getPassword());
            String lastLogin = getResources().getString(R.string.last_login_time);
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Map<String, String>> data = new ArrayList<>();
            for (AccountCache.User u : users) {
                Map<String, String> datavalue = new HashMap<>();
                datavalue.put("account", u.getAccount());
                // Each row's second column is the localized prefix followed by the last login
                // time, formatted as year-month-day hour:minute:second in the device's default
                // locale and time zone.
                datavalue.put("last_time", lastLogin + sDateFormat.format(new Date(u.getLastLoginTime())));
                data.add(datavalue);
            }
            // The key array and the view-id array pair up by position: "account" goes into
            // R.id.account and "last_time" into R.id.last_time.
            SimpleAdapter accountApdapter = new SimpleAdapter(this, data, R.layout.account_list_view, new String[]{"account", "last_time"}, new int[]{R.id.account, R.id.last_time});
            m_useremail.setAdapter(accountApdapter);
            m_useremail.addItemClickListener(new DropEditText.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    // The clicked row is matched back to a cached user by its account text,
                    // because the row holds only the account and time and the password must come
                    // from the cache.
                    TextView accountView = (TextView) view.findViewById(R.id.account);
                    String account = accountView.getText().toString();
                    // The first user whose account equals the row text is used; with no match,
                    // neither field changes.
                    for (AccountCache.User _u : users) {
                        if (_u.getAccount().equals(account)) {
                            m_useremail.setText(account);
                            m_password.setText(_u.getPassword());
                            break;
                        }
                    }
                }
            });
        }
    }

    private void initUI() {
        m_useremail = (DropEditText) findViewById(R.id.et_usermail);
        m_password = (EditText) findViewById(R.id.et_password);
        m_login = (Button) findViewById(R.id.btn_login);
        m_wenti = (TextView) findViewById(R.id.tv_wenti);
        m_regist = (TextView) findViewById(R.id.tv_regist);

        m_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick();
            }
        });

        m_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegistClick();
            }
        });

        m_wenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHelpClick();
            }
        });
    }

    private void onLoginClick() {
        final String email = m_useremail.getText().toString();
        final String password = m_password.getText().toString();
        // Only the email is checked here; an empty or short password is still sent to
        // Helper.loginWithEmail.
        if (Util.isEmailValid(email)) {
            final SpotsDialog dialog = new SpotsDialog(this, getResources().getString(R.string.fui_progress_dialog_signing_in));
            dialog.show();
            // Both callbacks dismiss the dialog first, so it does not stay on screen after the
            // call reports back.
            Helper.loginWithEmail(email, password, new Helper.IEmailLoginResult() {
                @Override
                public void onResult(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        TelteriaUser telteriaUser = TelteriaAuth.getInstance().getCurrentUser();
                        // A true result with no current TelteriaAuth user is handled the same way
                        // as a false result.
                        if (telteriaUser != null) {
                            // The account is saved only after a confirmed sign-in, stamped with
                            // System.currentTimeMillis so the next init can show it as the last
                            // login time.
                            AccountCache.getInstance().addEmailUser(new AccountCache.User(email, password, System.currentTimeMillis()));
                            finishWithCode(RESULT_OK, null);
                            finishAnim();
                        } else {
                            FSnackbar.showSnackbar(LoginActivity.this, R.string.error_login_telteria, FSnackbar.ERROR);
                        }
                    } else {
                        FSnackbar.showSnackbar(LoginActivity.this, R.string.error_login_telteria, FSnackbar.ERROR);
                    }

                }

                @Override
                public void onFaild() {
                    dialog.dismiss();
                    // onFaild shows the general error, while a rejected login in onResult shows
                    // the sign-in error.
                    FSnackbar.showSnackbar(LoginActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                }
            });
        } else {
            FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.WARNING);
        }
    }

    private void onRegistClick() {
        startRegistActivity();
    }

    private void onHelpClick() {
        startResetActivity();
    }

    /**
     * Only warns on an invalid email; it starts no request and changes no field.
     */
    private void onEmailComplete() {
        final String email = m_useremail.getText().toString();
        if (!Util.isEmailValid(email)) {
            FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.WARNING);
        }
    }

    private void startRegistActivity() {
        // The typed email, possibly empty, goes along under "extra_params_email", the key that
        // RegistActivity and ResetActivity read in onCreate.
        Intent intent = new Intent(this, RegistActivity.class).putExtra("extra_params_email", m_useremail.getText().toString());
        startActivityForResult(intent, EmailProvider.RC_EMAIL_FLOW);
    }

    private void startResetActivity() {
        Intent intent = new Intent(this, ResetActivity.class).putExtra("extra_params_email", m_useremail.getText().toString());
        startActivityForResult(intent, EmailProvider.RC_EMAIL_FLOW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and any result other than RESULT_OK keep this screen open, so
        // backing out of registration or finishing a reset (which returns RESULT_FIRST_USER)
        // brings the user back here.
        if (requestCode == EmailProvider.RC_EMAIL_FLOW && resultCode == RESULT_OK) {
            finishWithCode(resultCode, data);
        }
    }

    /**
     * Has no body, so the calls to it after finishWithCode do nothing.
     */
    private void finishAnim() {
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED explicitly before the default back handling runs.
        finishWithCode(RESULT_CANCELED, null);
        super.onBackPressed();
        finishAnim();
    }

    private void finishWithCode(int resultCode, Intent data) {
        // setResult must come before finish() for the caller to receive this code and intent.
        setResult(resultCode, data);
        finish();
    }
}
