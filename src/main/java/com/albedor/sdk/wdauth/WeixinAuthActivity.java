/*
 * Shows a loading dialog, asks the Weixin helper for a login code and exchanges that code for a
 * Telteria sign-in. It finishes with RESULT_OK only when the sign-in succeeds. A helper failure, a
 * failed sign-in or a back press finishes with RESULT_CANCELED, which MainActivity leaves open
 * without reporting.
 */
package com.albedor.sdk.wdauth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.albedor.sdk.R;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.thirdparty.FragonWeXinHelper;
import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.credentialandprovider.WeiXinAuthProvider;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.AuthResult;

public class WeixinAuthActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and dismissed in onDestroy, so it stays up for the whole exchange.
     */
    private SpotsDialog mDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.empty);

        mDialog = new SpotsDialog(this);
        mDialog.show();

        FragonWeXinHelper.getInstance().login(new FragonWeXinHelper.IWXLoginListener()
        {
            @Override
            public void success(String code) {

                // The code from Weixin is exchanged for a Telteria credential; only a successful
                // sign-in returns RESULT_OK.
                AuthCredential weixinAuthCredential = WeiXinAuthProvider.getCredential(code);
                TelteriaAuth.getInstance().signInWithCredential(weixinAuthCredential).addOnCompleteListener(new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(Task<AuthResult> task)
                    {
                        if (task.isSuccessful())
                        {
                            finishWithCode(RESULT_OK, null);
                        }
                        else
                        {
                            // Only the exception is logged; the caller just gets RESULT_CANCELED,
                            // with no error data.
                            Logger.d(task.getException());
                            finishWithCode(RESULT_CANCELED, null);
                        }
                    }
                });
            }

            @Override
            public void faild()
            {
                // A Weixin login failure returns RESULT_CANCELED without contacting Telteria.
                finishWithCode(RESULT_CANCELED, null);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    /**
     * Empty hook called by finishWithCode after finish. A subclass can override it to run a
     * closing animation.
     */
    public void finishAnim() {}

    @Override
    public void onBackPressed()
    {
        // The cancelled result is set before super.onBackPressed, so it is the result delivered
        // when the screen closes.
        finishWithCode(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    private void finishWithCode(int resultCode, Intent data) {

        // setResult comes before finish so that the result reaches the starting activity.
        setResult(resultCode, data);
        finish();
        finishAnim();
    }
}
