/*
 * Asks the user, in a dialog, whether to bind the account, exit or cancel, and reports the choice
 * through IExitListener. Binding runs Account.bindAccount; success stores the bound account type
 * and reports onSuccess, while failure shows a toast and reopens the same dialog, so the user
 * loops until exit, cancel or a successful bind.
 */
package com.albedor.sdk.module.logout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.albedor.sdk.Account;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.R;
import com.albedor.sdk.i.IExitListener;
import com.albedor.sdk.module.login.ILoginUserListener;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.util.Storage;

public class Logout {
    public static void work(final Context context, final IExitListener cb){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(FenneTra.getInstance().getLogo());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.exit_tips);
        // Binding is offered before exit; cb hears nothing until the bind finishes.
        builder.setPositiveButton(R.string.bind_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                bind(context, cb);
            }
        });
        builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Exiting without binding is still reported as success.
                cb.onSuccess();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cb.onCancel();
            }
        });
        builder.create().show();
    }

    private static void bind(final Context context, final IExitListener cb){
        ILoginUserListener callback = new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData userData) {
                // Stores the bound type under the key SwitchAccount reads to pick its provider on
                // the next login.
                Storage.getInstance().setAppData("fragon_account_type", userData.accountType, true);
                Account.getInstance().onBindComplete(userData);
                Toast.makeText(context,R.string.bind_account_success, Toast.LENGTH_SHORT).show();
                cb.onSuccess();
            }

            @Override
            public void onFaild(int errno) {
                // Error 11 gets its own message; every other code shows the generic bind failure.
                if(errno == 11){
                    Toast.makeText(context,R.string.the_account_alreay_bind, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context,R.string.bind_account_faild, Toast.LENGTH_SHORT).show();
                }
                // Passing null tells Account the bind did not complete before the dialog is shown
                // again.
                Account.getInstance().onBindComplete(null);
                work(context, cb);
            }

            @Override
            public void onInterrupt() {

            }
        };
        Account.getInstance().bindAccount(callback, context);
    }

}
