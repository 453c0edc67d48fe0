package com.albedor.sdk.wdauth.email;

import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.TelteriaAuthProvider;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;

public class Helper {
    public interface IEmailLoginResult{
        void onResult(boolean result);
        void onFaild();
    }

    public interface ICheckEmailAccountResult{
        void onResult(boolean result);
        void onFaild();
    }

    public static void loginWithEmail(final String email, final String password, final IEmailLoginResult cb){
        TelteriaAuth.getInstance().signInWithEmailAndPassword(email,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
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

    public static void registWithEmail(final String email, final String password, final IEmailLoginResult cb){
        TelteriaAuth.getInstance().createUserWithEmailAndPassword(email,password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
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

    public static void resetEmail(String email, final IEmailLoginResult cb){
        TelteriaAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if(task.isSuccessful()) {
                            cb.onResult(true);
                        }else {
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
                            cb.onResult(task.getResult().getProviders().contains(TelteriaAuthProvider.PROVIDER_ID));
                        }else {
                            Logger.d(task.getException());
                            cb.onFaild();
                        }
                    }
                });
    }
}
