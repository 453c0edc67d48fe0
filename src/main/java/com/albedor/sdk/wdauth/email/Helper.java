/*
 * Callback wrappers over the Telteria auth client for e-mail accounts: sign-in, sign-up, password
 * reset and provider lookup. Each method starts the client's asynchronous task and reports through
 * the given callback when it completes: a successful task reports onResult, a failed one onFaild.
 * The first three also report onFaild at once when the client throws IllegalArgumentException
 * while the task is being created.
 */
package com.albedor.sdk.wdauth.email;

import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.TelteriaAuthProvider;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;

public class Helper {
    /**
     * onFaild means the request itself failed or was refused; onResult carries the outcome of a
     * request that completed.
     */
    public interface IEmailLoginResult{
        void onResult(boolean result);
        void onFaild();
    }

    public interface ICheckEmailAccountResult{
        void onResult(boolean result);
        void onFaild();
    }

    /**
     * A task that completes with a user gives onResult(true); a successful task without a user
     * gives onResult(false).
     */
    public static void loginWithEmail(final String email, final String password, final IEmailLoginResult cb){
        Task<AuthResult> request;
        try {
            request = TelteriaAuth.getInstance().signInWithEmailAndPassword(email,password);
        } catch (IllegalArgumentException e) { // an empty field, refused by the auth client
            cb.onFaild();
            return;
        }
        request.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // This is true exactly when the auth result carries a user object.
                    cb.onResult(task.getResult().getTelteriaUser()==null?false:true);
                }else {
                    cb.onFaild();
                }
            }
        });
    }

    /**
     * Same shape as loginWithEmail, but creates the account. A task that fails for any reason goes
     * to onFaild without its cause.
     */
    public static void registWithEmail(final String email, final String password, final IEmailLoginResult cb){
        Task<AuthResult> request;
        try {
            request = TelteriaAuth.getInstance().createUserWithEmailAndPassword(email,password);
        } catch (IllegalArgumentException e) { // an empty field, refused by the auth client
            cb.onFaild();
            return;
        }
        request.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    cb.onResult(task.getResult().getTelteriaUser()==null?false:true);
                }else {
                    cb.onFaild();
                }
            }
        });
    }

    /**
     * onResult is only ever called with true here; every failure goes to onFaild.
     */
    public static void resetEmail(String email, final IEmailLoginResult cb){
        Task<Void> request;
        try {
            request = TelteriaAuth.getInstance().sendPasswordResetEmail(email);
        } catch (IllegalArgumentException e) { // an empty field, refused by the auth client
            cb.onFaild();
            return;
        }
        request.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()) {
                    cb.onResult(true);
                }else {
                    // The task's exception is logged before reporting, as the callback carries no
                    // cause.
                    Logger.d(task.getException());
                    cb.onFaild();
                }
            }
        });
    }

    /**
     * Reports true when the address has an e-mail sign-in; the server answers an unknown address
     * with an error, which is reported through onFaild.
     */
    public static void checkEmailAccountExist(String email, final ICheckEmailAccountResult cb){
        TelteriaAuth.getInstance().fetchProvidersForEmail(email)
                .addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                    @Override
                    public void onComplete(Task<ProviderQueryResult> task) {
                        if(task.isSuccessful()) {
                            // True only if the e-mail/password provider is among the address's
                            // providers. An address registered only through other providers gives
                            // false.
                            cb.onResult(task.getResult().getProviders().contains(TelteriaAuthProvider.PROVIDER_ID));
                        }else {
                            Logger.d(task.getException());
                            cb.onFaild();
                        }
                    }
                });
    }
}
