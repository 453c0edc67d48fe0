/*
 * Email registration screen: the email typed on the login screen arrives under
 * "extra_params_email" and fills the email field. Tapping register checks the password length,
 * then that both password fields match, then the email format, and only then calls
 * Helper.registWithEmail behind a progress dialog. On success with a current TelteriaAuth user,
 * the new account is saved into AccountCache with the current time and the screen finishes with
 * RESULT_OK, which LoginActivity forwards to its own caller. onEmailComplete holds a separate
 * check that asks Helper whether the email is already registered and offers to clear the form.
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
import android.widget.EditText;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.FSnackbar;
import com.albedor.sdk.wdauth.AccountCache;
import com.albedor.sdk.wdauth.Util;
import com.albedor.sdk.wdauth.provider.EmailProvider;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.model.TelteriaUser;

public class RegistActivity extends AppCompatActivity {
    EditText m_useremail;
    EditText m_password;
    EditText m_password_confirm;
    Button m_regist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_regist);
        initUI();
        init();
        // The extra is read after init, so the passed email is written last; a missing extra
        // leaves the field as the layout defines it.
        String email = getIntent().getStringExtra("extra_params_email");
        if (email != null) {
            m_useremail.setText(email);
        }
    }

    /**
     * Has no body; onCreate still calls it after initUI.
     */
    private void init() {}

    private void initUI() {
        m_useremail = (EditText) findViewById(R.id.et_usermail);
        m_password = (EditText) findViewById(R.id.et_password);
        m_regist = (Button) findViewById(R.id.btn_regist);
        m_password_confirm = (EditText) findViewById(R.id.et_password_confirm);

        m_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegistClick();
            }
        });
    }

    private void onEmailComplete() {
        final String email = m_useremail.getText().toString();
        if (Util.isEmailValid(email)) {
            final SpotsDialog dialog = new SpotsDialog(this, getResources().getString(R.string.fui_progress_dialog_checking_accounts));
            dialog.show();
            // A true result means the email is already taken: the alert's OK button clears all
            // three fields and Cancel leaves them. A false result shows nothing.
            Helper.checkEmailAccountExist(email, new Helper.ICheckEmailAccountResult() {
                @Override
                public void onResult(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
                        builder.setTitle(R.string.warning);
                        builder.setMessage(R.string.fui_error_user_collision);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_useremail.setText("");
                                m_password.setText("");
                                m_password_confirm.setText("");
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                }

                @Override
                public void onFaild() {
                    // A failed lookup only removes the progress dialog, without any message.
                    dialog.dismiss();
                }
            });
        } else {
            FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.WARNING);
        }
    }

    private boolean onPasswordComplete() {
        boolean result = false;
        String password = m_password.getText().toString();
        // The minimum length is 6 characters: a 5-character password shows the warning and returns
        // false, and a 6-character one returns true.
        if (password.length() < 6) {
            // The first 6 selects the plural form and the second is substituted into the message,
            // so the text states the 6-character minimum.
            String errMsg = getResources().getQuantityString(R.plurals.fui_error_weak_password, 6,
                    6);
            FSnackbar.showSnackbar(this, errMsg, FSnackbar.WARNING);
        } else {
            result = true;
        }
        return result;
    }

    private boolean onPasswordConfirmComplete() {
        boolean isSuccessed = true;
        String password = m_password.getText().toString();
        String password_confrim = m_password_confirm.getText().toString();
        // An exact String.equals comparison, so case and trailing spaces count, and two empty
        // fields match.
        if (!password.equals(password_confrim)) {
            isSuccessed = false;
            FSnackbar.showSnackbar(this, R.string.confirm_password_error, FSnackbar.ERROR);
        }
        return isSuccessed;
    }

    private void onRegistClick() {
        final String email = m_useremail.getText().toString();
        final String password = m_password.getText().toString();
        // && short-circuits: a too-short password shows only its own warning and skips the match
        // check, and the email is checked only after both password checks pass.
        if (onPasswordComplete() && onPasswordConfirmComplete()) {
            if (Util.isEmailValid(email)) {
                final SpotsDialog dialog = new SpotsDialog(this, getResources().getString(R.string.fui_progress_dialog_signing_up));
                dialog.show();
                // Registration reuses the login result callback type; onResult(true) still needs a
                // current TelteriaAuth user before the account counts as created.
                Helper.registWithEmail(email, password, new Helper.IEmailLoginResult() {
                    @Override
                    public void onResult(boolean result) {
                        dialog.dismiss();
                        if (result) {
                            TelteriaUser telteriaUser = TelteriaAuth.getInstance().getCurrentUser();
                            if (telteriaUser != null) {
                                // The email and password are cached the same way as after a login,
                                // so LoginActivity's init lists this account next time.
                                AccountCache.getInstance().addEmailUser(new AccountCache.User(email, password, System.currentTimeMillis()));
                                finishWithCode(RESULT_OK, null);
                                finishAnim();
                            } else {
                                FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_email_account_creation_error, FSnackbar.ERROR);
                            }
                        } else {
                            FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_email_account_creation_error, FSnackbar.ERROR);
                        }

                    }

                    @Override
                    public void onFaild() {
                        dialog.dismiss();
                        // onFaild shows the general error, which differs from the account-creation
                        // error used when onResult reports false.
                        FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                    }
                });
            } else {
                FSnackbar.showSnackbar(this, R.string.fui_invalid_email_address, FSnackbar.WARNING);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for EmailProvider.RC_EMAIL_FLOW closes this screen, and that result and
        // intent are passed on to the caller.
        if (requestCode == EmailProvider.RC_EMAIL_FLOW && resultCode == RESULT_OK) {
            finishWithCode(resultCode, data);
        }
    }

    public void finishAnim() {
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED before the default back handling, so LoginActivity's
        // onActivityResult sees a code other than RESULT_OK and stays open.
        finishWithCode(RESULT_CANCELED, null);
        super.onBackPressed();
        finishAnim();
    }

    private void finishWithCode(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
