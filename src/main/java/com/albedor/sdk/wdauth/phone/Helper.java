/*
 * Wraps the TelteriaAuth phone calls used by the login, registration and reset screens, turning
 * each asynchronous Task into a call on an IPhoneLoginResult. A task that completes successfully
 * leads to onResult, and a failed task leads to onFaild, so callers dismiss their progress dialogs
 * in both branches.
 */
package com.albedor.sdk.wdauth.phone;

import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.AuthResult;

public class Helper {
    /**
     * Callback shared by all four operations: onResult carries a success flag, and onFaild reports
     * that the underlying task did not succeed.
     */
    public interface IPhoneLoginResult{
        void onResult(boolean result);
        void onFaild();
    }

    public static void loginWithPhone(final String phone, final String password, final IPhoneLoginResult cb){
        TelteriaAuth.getInstance().signInWithPhoneAndPassword(phone,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // A successful sign-in still reports false when the result holds no
                    // TelteriaUser, so callers see three outcomes: true, false, or onFaild.
                    cb.onResult(task.getResult().getTelteriaUser()==null?false:true);
                }else {
                    cb.onFaild();
                }
            }
        });
    }

    public static void registWithPhone(final String phone, final String password, final IPhoneLoginResult cb){
        TelteriaAuth.getInstance().createUserWithPhoneAndPassword(phone,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Same null-user rule as sign-in: an account created without a user object is
                    // reported as false.
                    cb.onResult(task.getResult().getTelteriaUser()==null?false:true);
                }else {
                    cb.onFaild();
                }
            }
        });
    }

    public static void sendPhoneSms(String phone, final IPhoneLoginResult cb){
        TelteriaAuth.getInstance().sendPasswordResetSms(phone)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // Only success or failure matters here, so this branch calls onResult with
                        // true; on failure the exception is logged before onFaild.
                        if(task.isSuccessful()) {
                            cb.onResult(true);
                        }else {
                            Logger.d(task.getException());
                            cb.onFaild();
                        }
                    }
                });
    }

    public static void resetPhone(final String phone, final String password, final String smscode, final IPhoneLoginResult cb){
        // The library call takes phone, code, then password, while this method receives the
        // password before the code, so the arguments are reordered here.
        TelteriaAuth.getInstance().confirmPasswordResetSms(phone,smscode,password)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if(task.isSuccessful()){
                            cb.onResult(true);
                        } else {
                            cb.onFaild();
                        }
                    }
                });

    }
}
