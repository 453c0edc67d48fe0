/*
 * Password-reset screen driven by an SMS code: the user picks or types a phone, requests a code,
 * then enters the code and a new password twice. Sending calls Helper.sendPhoneSms and, on
 * success, starts a countdown that disables the send button. Resetting validates the phone,
 * password length, confirmation and non-empty code before calling Helper.resetPhone. A successful
 * reset saves the new password to AccountCache and finishes with RESULT_CANCELED, so the login
 * screen that launched it stays open.
 */
package com.albedor.sdk.wdauth.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResetActivity extends AppCompatActivity {
    DropEditText m_usertel;
    EditText m_password,m_password_confirm,m_code;
    TextView m_sendCode;
    Button m_reset;
    /**
     * Countdown length, measured in ticks of the runnable below at one tick per second.
     */
    private final int sendSmsCodeMaxCD = 60;
    /**
     * Remaining countdown ticks, shared between startUICD, which sets it, and the runnable, which
     * counts it down and shows it.
     */
    private int sendSmsCodeTimeStop = 0;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument constructor
     * binds it to that thread's looper and the runnable may update views.
     */
    private Handler sendSmsUIHandler = new Handler();
    private Runnable sendSmsUIRunnable = new Runnable() {

        @Override
        public void run() {
            // Each run either re-enables the button when the count has reached zero, or decrements
            // and reposts itself one second later. Starting at 60, the first run shows 59, the
            // sixtieth shows 0, and the sixty-first restores the send text and enables the button.
            if (sendSmsCodeTimeStop <= 0) {
                sendSmsCodeTimeStop = 0;
                m_sendCode.setEnabled(true);
                m_sendCode.setText(R.string.send_sms);
            } else {
                sendSmsCodeTimeStop--;
                sendSmsUIHandler.postDelayed(this, 1000);
                m_sendCode.setText(getResources().getString(R.string.send_sms_cd,sendSmsCodeTimeStop));
            }
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_reset);
        // init runs before the extra is applied below, so any cached account it fills in is
        // replaced whenever a phone extra is present.
        initUI();
        init();
        // 获取手机号
        String phone = getIntent().getStringExtra("extra_params_phone");
        if(phone!=null){
            m_usertel.setText(phone);
        }
    }

    private void init(){
        List<AccountCache.User> users = AccountCache.getInstance().getPhoneUser();
        if(users==null || users.isEmpty()) return;
        Collections.sort(users);

        // The first cached account after sorting is used only when the field is still empty at
        // this point.
        if(m_usertel.getText().length()==0) {
            m_usertel.setText(users.get(0).getAccount());
        }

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
                // Only the phone is copied from the tapped row; no password is filled in, unlike
                // the login screen.
                TextView account = (TextView) v.findViewById(R.id.account);
                String value = account.getText().toString();
                m_usertel.setText(value);
            }
        });
    }

    private void initUI(){
        m_usertel = (DropEditText) findViewById(R.id.et_usertel);
        m_password = (EditText) findViewById(R.id.et_password);
        m_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        m_code = (EditText) findViewById(R.id.et_code);
        m_sendCode = (TextView) findViewById(R.id.tv_send);
        m_reset = (Button) findViewById(R.id.btn_reset);
        m_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClick();
            }
        });
        m_sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendCodeClick();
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
        // Same six-character minimum as registration: a five-character password shows the warning
        // and returns false.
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
        if (!password.equals(passwordConfirm)) {
            FSnackbar.showSnackbar(this,R.string.confirm_password_error,FSnackbar.ERROR);
            return false;
        }
        return true;
    }

    private void onSendCodeClick() {
        final String phone = m_usertel.getText().toString();

        // The phone is checked before the dialog, so an invalid number never reaches the SMS
        // request.
        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number,FSnackbar.WARNING);
            return;
        }
        final SpotsDialog dialog = new SpotsDialog(this,getResources().getString(R.string.fui_progress_dialog_sending));
        dialog.show();
        Helper.sendPhoneSms(phone,new Helper.IPhoneLoginResult() {
            @Override
            public void onResult(boolean result) {
                dialog.dismiss();
                if(result) {
                    FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_code_sent, FSnackbar.SUCCESS);
                    // The countdown starts only after the SMS request succeeds, so a failed send
                    // leaves the button enabled.
                    startUICD();
                } else{
                    FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                }
            }
            @Override
            public void onFaild() {
                dialog.dismiss();
                FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
            }
        });
    }

    private void startUICD(){
        // Disabling first keeps further taps from sending again while the countdown runs; the
        // runnable re-enables the button when the count reaches zero.
        m_sendCode.setEnabled(false);
        sendSmsCodeTimeStop = sendSmsCodeMaxCD;
        // The 1 ms delay makes the first tick run almost at once, so 59 shows immediately rather
        // than after a second.
        sendSmsUIHandler.postDelayed(sendSmsUIRunnable,1);
    }

    private void onResetClick(){
        final String phone = m_usertel.getText().toString();
        final String password = m_password.getText().toString();
        final String code = m_code.getText().toString();

        if (!Util.isPhoneValid(phone)) {
            FSnackbar.showSnackbar(this,R.string.fui_invalid_phone_number,FSnackbar.WARNING);
            return;
        }

        // Checked after the phone and before the code; each failure shows one snackbar and stops.
        if(!onPasswordComplete() || !onPasswordConfirmComplete()) return;

        // Only emptiness is checked here; whether the code is correct is decided by
        // confirmPasswordResetSms.
        if (TextUtils.isEmpty(code)) {
            FSnackbar.showSnackbar(this,R.string.fui_incorrect_code_dialog_body,FSnackbar.WARNING);
            return;
        }
        final SpotsDialog dialog = new SpotsDialog(this,getResources().getString(R.string.fui_verifying));
        dialog.show();
        Helper.resetPhone(phone,password,code,new Helper.IPhoneLoginResult() {
            @Override
            public void onResult(boolean result) {
                dialog.dismiss();
                if(result){
                    // The account is recorded with the new password and the current time, which
                    // the login screen reads to prefill its fields.
                    AccountCache.getInstance().addPhoneUser(new AccountCache.User(phone, password, System.currentTimeMillis()));
                    resetSuccess();
                } else{
                    FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
                }
            }

            @Override
            public void onFaild() {
                dialog.dismiss();
                FSnackbar.showSnackbar(ResetActivity.this, R.string.fui_general_error, FSnackbar.ERROR);
            }
        });
    }

    private void resetSuccess(){
        // With RESULT_CANCELED, the login screen's onActivityResult does not finish, leaving the
        // user there to sign in with the new password.
        finishWithCode(Activity.RESULT_CANCELED,null);
        finishAnim();
    }

    public void finishAnim(){}

    @Override
    public void onBackPressed() {
        // The cancelled result is set before the default back handling finishes the activity.
        finishWithCode(Activity.RESULT_CANCELED,null);
        super.onBackPressed();
        finishAnim();
    }
    private void finishWithCode(int resultCode,Intent data){
        setResult(resultCode,data);
        finish();
    }

}
