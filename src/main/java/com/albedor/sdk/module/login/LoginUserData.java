/*
 * Holds a login result: account and token from the backend, with the client-side account type,
 * anonymity flag and display name; the no-argument constructor gives empty strings and false
 * flags.
 */
package com.albedor.sdk.module.login;

/**
 * 用户登陆的相关数据
 */
public class LoginUserData {
    public String account;
    public String accountType;
    public boolean isNew;
    public String token;
    public boolean isAnonymous;
    public String displayName;

    public LoginUserData(){
        account = "";
        accountType = "";
        isNew = false;
        token = "";
        isAnonymous = false;
        displayName = "";
    }

    public LoginUserData(String account, String accountType, boolean isNew, String token, boolean isAnonymous, String displayName) {
        this.account = account;
        this.accountType = accountType;
        this.isNew = isNew;
        this.token = token;
        this.isAnonymous = isAnonymous;
        this.displayName = displayName;
    }
}
