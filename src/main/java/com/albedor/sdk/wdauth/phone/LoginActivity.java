/*
 * Phone-and-password sign-in screen that prefills from accounts stored in AccountCache and offers
 * them in a drop-down. A login click validates the phone, shows a progress dialog and calls
 * Helper.loginWithPhone. On success with a current user, it records the account with the current
 * time and finishes with RESULT_OK. Registration and password reset open RegistActivity and
 * ResetActivity with the typed phone and the shared request code, and only a RESULT_OK coming back
 * from them closes this screen as well.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.util.ui.DropEditText;
import com.albedor.sdk.util.ui.FSnackbar;
import com.albedor.sdk.wdauth.AccountCache;
import com.albedor.sdk.wdauth.Util;
import com.albedor.sdk.wdauth.provider.PhoneProvider;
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
    DropEditText m_usertel;
    EditText m_password;
    Button m_login;
    TextView m_wenti, m_regist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_login);
        initUI();
        // initUI must run first, since init writes into the views it looks up.
        init();
    }

    private void init(){
        List<AccountCache.User> users = AccountCache.getInstance().getPhoneUser();
        if(users==null || users.isEmpty()) return;
        // Sorted by AccountCache.User's natural ordering; the first element after sorting fills
        // both the phone and password fields.
        Collections.sort(users);

        m_usertel.setText(users.get(0).getAccount());
        m_password.setText(users.get(0).getPassword());

        // Each drop-down row shows the account and the last-login label followed by the stored
        // time in year-month-day hour:minute:second form. The adapter below maps these onto
        // R.id.account and R.id.last_time.
        String lastLogin = getResources().getString(R.string.last_login_time);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String,String>> data = new ArrayList<>();
        for(AccountCache.User u : users){
            Map<String,String> datavalue = new HashMap<>();
            datavalue.put("account",u.getAccount());
            datavalue.put("last_time",lastLogin+sDateFormat.format(new Date(u.getLastLoginTime())));
            data.add(datavalue);
        }
        m_usertel.setAdapter(new SimpleAdapter(this,data, R.layout.account_list_view,new String[]{"account","last_time"},new int[]{R.id.account,R.id.last_time}));
        m_usertel.addItemClickListener(new DropEditText.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The tapped row is matched back to a cached user by its account text; the first
                // match supplies the password, and if none matches the fields stay unchanged.
                TextView account = (TextView) v.findViewById(R.id.account);
                String value = account.getText().toString();
                for(AccountCache.User _u : users){
                    if(_u.getAccount().equals(value)){
                        m_usertel.setText(value);
                        m_password.setText(_u.getPassword());
                        break;
                    }
                }
            }
        });
    }

    private void initUI(){
        m_usertel = (DropEditText) findViewById(R.id.et_usertel);
        m_password = (EditText) findViewById(R.id.et_password);
        m_login = (Button) findViewById(R.id.btn_login);
        m_wenti = (TextView) findViewById(R.id.tv_wenti);
        m_regist = (TextView) findViewById(R.id.tv_regist);
        m_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        m_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegistClick();
            }
        });
        m_wenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHelpClick();
            }
        });
    }

    private void onLoginClick(){
        final String phone = m_usertel.getText().toString();
        final String password = m_password.getText().toString();
        // Invalid numbers stop here with a warning, before any dialog or network call.
        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number, FSnackbar.WARNING);
            return;
        }

        final SpotsDialog dialog = new SpotsDialog(this,getResources().getString(R.string.fui_progress_dialog_signing_in));
        dialog.show();
        Helper.loginWithPhone(phone,password,new Helper.IPhoneLoginResult() {
            @Override
            public void onResult(boolean result) {
                dialog.dismiss();
                // result is already false when the auth result had no user; the current-user check
                // below adds a second guard, and both failure paths show the same login error.
                if(result) {
                    TelteriaUser telteriaUser = TelteriaAuth.getInstance().getCurrentUser();
                    if (telteriaUser != null) {
                        // The password is stored with the account so the drop-down can refill it
                        // next time; the timestamp feeds the last-login text built in init.
                        AccountCache.getInstance().addPhoneUser(new AccountCache.User(phone, password, System.currentTimeMillis()));
                        finishWithCode(Activity.RESULT_OK, null);
                        finishAnim();
                    } else {
                        FSnackbar.showSnackbar(LoginActivity.this, R.string.error_login_telteria, FSnackbar.ERROR);
                    }
                } else{
                    FSnackbar.showSnackbar(LoginActivity.this, R.string.error_login_telteria, FSnackbar.ERROR);
                }
            }

            @Override
            public void onFaild() {
                dialog.dismiss();
                // A failed task is reported with the general error, distinct from the login error
                // used when no user comes back.
                FSnackbar.showSnackbar(LoginActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
            }
        });
    }

    private void onRegistClick(){
        startRegistActivity();
    }

    private void onHelpClick(){
        startResetActivity();
    }

    private void onPhoneComplete(){
        String phone = m_usertel.getText().toString();
        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number, FSnackbar.WARNING);
        }
    }

    private void startRegistActivity() {
        // The typed phone is passed as extra_params_phone, which RegistActivity and ResetActivity
        // read to prefill their own phone field.
        startActivityForResult(new Intent(this, RegistActivity.class)
                .putExtra("extra_params_phone", m_usertel.getText().toString()),PhoneProvider.RC_PHONE_FLOW);
    }


    private void startResetActivity() {
        startActivityForResult(new Intent(this, ResetActivity.class)
                .putExtra("extra_params_phone", m_usertel.getText().toString()),PhoneProvider.RC_PHONE_FLOW);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both child screens use RC_PHONE_FLOW, so the result code alone decides. RegistActivity
        // returns RESULT_OK after creating an account, which closes this screen too, while
        // ResetActivity finishes with RESULT_CANCELED and this screen stays open.
        if (requestCode==PhoneProvider.RC_PHONE_FLOW&&resultCode == Activity.RESULT_OK) {
            finishWithCode(resultCode,data);
        }
    }

    private void finishAnim(){}

    @Override
    public void onBackPressed() {
        // The cancelled result is set before the default back handling, which then finishes the
        // activity with that result.
        finishWithCode(Activity.RESULT_CANCELED,null);
        super.onBackPressed();
        finishAnim();
    }
    /**
     * Sets the result that the caller of this activity receives, then finishes it.
     */
    private void finishWithCode(int resultCode,Intent data){
        setResult(resultCode,data);
        finish();
    }

}
