/*
 * Phone registration screen where the user enters a phone number and a password twice. A click
 * validates the password length, the confirmation and the phone, in that order, before calling
 * Helper.registWithPhone. On success with a current user, the account is saved to AccountCache
 * with the current time and the activity finishes with RESULT_OK, which the launching login screen
 * also treats as a finished flow.
 */
package com.albedor.sdk.wdauth.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.FSnackbar;
import com.albedor.sdk.wdauth.AccountCache;
import com.albedor.sdk.wdauth.Util;
import com.albedor.sdk.wdauth.provider.PhoneProvider;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.model.TelteriaUser;

public class RegistActivity extends AppCompatActivity {
    EditText m_usertel;
    EditText m_password,m_password_confirm;
    Button m_regist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_regist);
        initUI();
        init();
        // 获取手机号
        String phone = getIntent().getStringExtra("extra_params_phone");
        if(phone!=null){
            m_usertel.setText(phone);
        }
    }

    private void init(){
    }

    private void initUI(){
        m_usertel = (EditText) findViewById(R.id.et_usertel);
        m_password = (EditText) findViewById(R.id.et_password);
        m_regist = (Button) findViewById(R.id.btn_regist);
        m_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        m_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegistClick();
            }
        });

    }

    private void onPhoneComplete(){
        String phone = m_usertel.getText().toString();
        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number,FSnackbar.WARNING);
        }
    }

    private boolean onPasswordComplete(){
        boolean valid = true;
        String password = m_password.getText().toString();
        // Passwords of fewer than six characters are rejected; for example, "abc" has length 3 and
        // returns false. The 6 passed twice to getQuantityString picks the plural form and fills
        // the count into the message.
        if (password.length() < 6) {
            final String msg = getResources()
                    .getQuantityString(R.plurals.fui_error_weak_password,6,6);
            FSnackbar.showSnackbar(this,msg,FSnackbar.WARNING);
            valid = false;
        }

        return valid;
    }

    private boolean onPasswordConfirmComplete(){
        String password = m_password.getText().toString();
        String passwordConfirm = m_password_confirm.getText().toString();
        // This is an exact string comparison, so a difference in case or a trailing space fails
        // confirmation.
        if (!password.equals(passwordConfirm)) {
            FSnackbar.showSnackbar(this,R.string.confirm_password_error,FSnackbar.ERROR);
            return false;
        }
        return true;
    }

    private void onRegistClick(){
        final String phone = m_usertel.getText().toString();
        final String password = m_password.getText().toString();

        // Short-circuit order means a too-short password shows only its own warning, and the
        // confirmation check is skipped.
        if(!onPasswordComplete() || !onPasswordConfirmComplete()) return;

        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number,FSnackbar.WARNING);
            return;
        }
        final SpotsDialog dialog = new SpotsDialog(this,getResources().getString(R.string.fui_progress_dialog_signing_up));
        dialog.show();
        Helper.registWithPhone(phone,password,new Helper.IPhoneLoginResult() {
            @Override
            public void onResult(boolean result) {
                dialog.dismiss();
                // false means the task succeeded without a user. That case and a missing current
                // user share the account-creation error, while onFaild below uses the general
                // error.
                if(result) {
                    TelteriaUser telteriaUser = TelteriaAuth.getInstance().getCurrentUser();
                    if (telteriaUser != null) {
                        // The new account and its password go into AccountCache, so the login
                        // screen can list and prefill it later.
                        AccountCache.getInstance().addPhoneUser(new AccountCache.User(phone, password, System.currentTimeMillis()));
                        finishWithCode(Activity.RESULT_OK, null);
                        finishAnim();
                    } else {
                        FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_email_account_creation_error, FSnackbar.ERROR);
                    }
                } else{
                    FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_email_account_creation_error, FSnackbar.ERROR);
                }
            }
            @Override
            public void onFaild() {
                dialog.dismiss();
                FSnackbar.showSnackbar(RegistActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes an RC_PHONE_FLOW RESULT_OK result through to this activity's own caller; any
        // other result leaves the screen open.
        if (requestCode==PhoneProvider.RC_PHONE_FLOW&&resultCode == Activity.RESULT_OK) {
            finishWithCode(resultCode,data);
        }
    }

    public void finishAnim(){}

    @Override
    public void onBackPressed() {
        // The result is set to cancelled before the default back handling finishes the activity.
        finishWithCode(Activity.RESULT_CANCELED,null);
        super.onBackPressed();
        finishAnim();
    }
    private void finishWithCode(int resultCode,Intent data){
        setResult(resultCode,data);
        finish();
    }

}
