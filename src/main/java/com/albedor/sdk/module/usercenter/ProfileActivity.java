/*
 * Shows the profile of the current account and lets the user bind or switch it. init reads the
 * stored account type and sends the screen to one of three fillers: a placeholder anonymous view,
 * the current Firebase user or the current Telteria user. The bind and switch buttons hand off to
 * Account with a listener. On success the listener writes the new account type back to Storage and
 * runs init again, so the screen follows the stored type. onCreate must run initUI before init,
 * because every filler writes into the view fields that initUI looks up.
 */
package com.albedor.sdk.module.usercenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.albedor.sdk.Account;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.R;
import com.albedor.sdk.module.login.FirebaseLogin;
import com.albedor.sdk.module.login.ILoginUserListener;
import com.albedor.sdk.module.login.LoginUserData;
import com.albedor.sdk.module.login.TelteriaLogin;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.albedor.sdk.util.ui.FSnackbar;
import com.google.firebase.auth.FirebaseUser;
import com.orhanobut.logger.Logger;
import com.telteria.wilddogauth.model.TelteriaUser;

public class ProfileActivity extends AppCompatActivity {
    private ImageView mUserProfilePicture;
    private TextView mUserDisplayName;
    private TextView mUserEmail;
    private TextView mUserPhoneNumber;

    private ImageView mUserFrom;

    private ImageView mBack;

    /**
     * Package-private layout groups. removeBindUI detaches mBindLayout from the view tree but
     * keeps the reference, and nothing here re-adds it. Once a signed-in profile has been shown,
     * the bind row stays gone for the life of this activity.
     */
    View mBindLayout;
    View mSwitchLayout;
    View mInfoLayout;

    private TextView mBind;
    private TextView mSwitch;

    private TextView mAccount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups in initUI depend on this layout being set first.
        setContentView(R.layout.user_profile);
        initUI();
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed to FenneTra, since bind and switch get this activity as
        // their context and may request permissions through it.
        FenneTra.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to FenneTra for the same reason, for example returns from sign-in
        // screens started during bind or switch.
        FenneTra.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void initUI(){

        mUserProfilePicture = (ImageView) findViewById(R.id.user_profile_picture);
        mUserEmail = (TextView) findViewById(R.id.txt_mail);
        mUserDisplayName = (TextView) findViewById(R.id.user_name);
        mUserPhoneNumber = (TextView) findViewById(R.id.txt_phone);
        mUserFrom = (ImageView) findViewById(R.id.user_from);

        mAccount = (TextView) findViewById(R.id.account);

        mBindLayout = findViewById(R.id.bind_layout);
        mInfoLayout = findViewById(R.id.info_layout);
        mSwitchLayout = findViewById(R.id.switch_layout);

        mBind = (TextView) findViewById(R.id.txt_bind);
        mSwitch = (TextView) findViewById(R.id.txt_switch);

        mBack = (ImageView) findViewById(R.id.back);

        mBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onExit();
            }
        });
    }

    /**
     * After the first removal getParent returns null, so the later calls made by init after a bind
     * or switch do nothing.
     */
    private void removeBindUI(){
        if(mBindLayout != null){
            ViewGroup parent = (ViewGroup)mBindLayout.getParent();

            if(parent != null){
                parent.removeView(mBindLayout);
            }
        }
    }

    /**
     * Runs from onCreate and again after a successful bind or switch. It rewrites every text,
     * visibility and click listener for the new account type.
     */
    private void init(){

        // The stored type is dereferenced with equals, so it must be non-null here. A value other
        // than "1", "2" or "3" calls no filler. Then only the uid text changes and the other views
        // keep what the layout or an earlier pass left.
        String accountType = Storage.getInstance().getAppData("fragon_account_type");

        // The uid line is filled for every account type, before the type branch.
        mAccount.setText("uid:" + Account.getInstance().getCurrnetAccount());

        // "1" anonymous, "2" firebase, "3" telteria
        if(accountType.equals("1")){
            initAnonymous();
        }else if(accountType.equals("2")){
            initFirebase();
        }else if(accountType.equals("3")){
            initTelteria();
        }

    }

    /**
     * The email and phone rows get "---" but are hidden. Bind is shown. Switch is wired, but for
     * this type onSwitchAccount only shows a warning. The source icon is hidden because an
     * anonymous account has no provider.
     */
    private void initAnonymous(){

        mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
        mUserDisplayName.setText(R.string.anonymous);
        mUserEmail.setText("---");
        mUserEmail.setVisibility(View.INVISIBLE);
        mUserPhoneNumber.setText("---");
        mUserPhoneNumber.setVisibility(View.INVISIBLE);

        mBind.setVisibility(View.VISIBLE);
        mBind.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBindAccount();
            }
        });

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchAccount();
            }
        });

        mUserFrom.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles two cases. If no Firebase user is signed in, it shows placeholders and hides both
     * bind and switch, so nothing can be started. Otherwise it removes the bind row, shows switch
     * and fills the rows from the user, replacing empty values with "---".
     */
    private void initFirebase(){

        FirebaseUser  user = FirebaseLogin.getInstance().getCurrentUser();

        mUserEmail.setVisibility(View.VISIBLE);
        // Firebase profiles hide the phone row, though its text is still filled in below; the
        // Telteria profile shows both rows.
        mUserPhoneNumber.setVisibility(View.INVISIBLE);
        if(user == null){
            Logger.d("firebase user not login !!!");

            mUserDisplayName.setText("---");
            mUserEmail.setText("---");
            mUserPhoneNumber.setText("---");

            // In the signed-out case only the bind text is hidden; the bind layout itself stays
            // attached.
            mBind.setVisibility(View.INVISIBLE);
            mSwitch.setVisibility(View.INVISIBLE);

            mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            mUserFrom.setVisibility(View.INVISIBLE);
        }else{
            removeBindUI();
            mSwitch.setVisibility(View.VISIBLE);

            mUserFrom.setVisibility(View.VISIBLE);


            if (user.getPhotoUrl() != null) {
                // Loads the photo asynchronously. The anonymous picture shows while the request is
                // pending and if it fails.
                voleyLruCacheGetImage(user.getPhotoUrl().toString(),mUserProfilePicture,R.drawable.anon_user_48dp);
            }else{
                mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            }

            mUserEmail.setText(TextUtils.isEmpty(user.getEmail())?"---":user.getEmail());
            mUserPhoneNumber.setText(TextUtils.isEmpty(user.getPhoneNumber())?"---":user.getPhoneNumber());
            mUserDisplayName.setText(TextUtils.isEmpty(user.getDisplayName())?"---":user.getDisplayName());

            // Takes the first provider in list order that matches one of the five known ids. For
            // example, providers ["password", "google.com"] give the mail icon. If the list has
            // entries but none match, mUserFrom stays visible with the image it already had.
            if(user.getProviders() == null || user.getProviders().isEmpty()){
                mUserFrom.setVisibility(View.INVISIBLE);
            }else {
                for (String s : user.getProviders()) {
                    if ("google.com".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.ic_googleg_color_48dp);
                        break;
                    } else if ("facebook.com".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.facebook_48px);
                        break;
                    } else if ("password".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.mail_48px);
                        break;
                    } else if ("phone".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.phone_48px);
                        break;
                    } else if ("twitter.com".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.twitter_48px);
                        break;
                    }

                }
            }

            // The switch listener is attached only in the signed-in case; in the signed-out case
            // the button is hidden instead.
            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwitchAccount();
                }
            });
        }
    }

    /**
     * Same flow as initFirebase, with two differences: the phone row is visible, and the provider
     * ids are those of Telteria.
     */
    private void initTelteria(){
        TelteriaUser user = TelteriaLogin.getInstance().getCurrentUser();

        mUserEmail.setVisibility(View.VISIBLE);
        mUserPhoneNumber.setVisibility(View.VISIBLE);
        if(user == null) {
            Logger.d("telteria user not login !!!");

            mUserDisplayName.setText("---");
            mUserEmail.setText("---");
            mUserPhoneNumber.setText("---");

            mBind.setVisibility(View.INVISIBLE);
            mSwitch.setVisibility(View.INVISIBLE);
            mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            mUserFrom.setVisibility(View.INVISIBLE);
        }else {
            removeBindUI();
            mSwitch.setVisibility(View.VISIBLE);

            mUserFrom.setVisibility(View.VISIBLE);

            if (user.getPhotoUrl() != null) {

                voleyLruCacheGetImage(user.getPhotoUrl().toString(),mUserProfilePicture,R.drawable.anon_user_48dp);
            }else{
                mUserProfilePicture.setImageResource(R.drawable.anon_user_48dp);
            }

            mUserEmail.setText(TextUtils.isEmpty(user.getEmail())?"---":user.getEmail());
            mUserPhoneNumber.setText(TextUtils.isEmpty(user.getPhone())?"---":user.getPhone());
            mUserDisplayName.setText(TextUtils.isEmpty(user.getDisplayName())?"---":user.getDisplayName());

            if(user.getProviders() == null || user.getProviders().isEmpty()){
                mUserFrom.setVisibility(View.INVISIBLE);
            }else {
                for (String s : user.getProviders()) {

                    // The icon depends on the email. A user with an empty email, for example one
                    // who signed up with only a phone number, gets the phone icon; otherwise the
                    // mail icon is used.
                    if ("password".equals(s)) {//手机或者邮箱

                        if(TextUtils.isEmpty(user.getEmail())){
                            mUserFrom.setImageResource(R.drawable.phone_48px);
                        }else{
                            mUserFrom.setImageResource(R.drawable.mail_48px);
                        }

                        break;
                    } else if ("qq".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.qq_48px);
                        break;
                    } else if ("weibo".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.weibo_48px);
                        break;
                    } else if ("weixin".equals(s)) {
                        mUserFrom.setImageResource(R.drawable.weixin_48px);
                        break;
                    }

                }

            }

            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwitchAccount();
                }
            });
        }
    }

    /**
     * Acts only while the stored type is "1", so a click has no effect after the type has changed.
     */
    private void onBindAccount(){
        String accountType = Storage.getInstance().getAppData("fragon_account_type");

        if(accountType.equals("1")) {
            // This activity is passed as the context, which is why its permission and activity
            // results are forwarded to FenneTra.
            Account.getInstance().bindAccount(new ILoginUserListener() {
                @Override
                public void onSuccess(LoginUserData data) {
                    // The new type is stored before init runs. That way init chooses the Firebase
                    // or Telteria filler, which removes the bind row.
                    Storage.getInstance().setAppData("fragon_account_type", data.accountType, true);
                    Account.getInstance().onBindComplete(data);
                    showSnackbar(R.string.bind_account_success, FSnackbar.SUCCESS);
                    init();
                }

                @Override
                public void onFaild(int errno) {

                    // 11: the account is already bound
                    if(errno == 11){
                        showSnackbar(R.string.the_account_alreay_bind, FSnackbar.WARNING);
                    }else {
                        showSnackbar(R.string.bind_account_faild, FSnackbar.ERROR);
                    }

                    // Account is told the bind has ended on both the success and the failure path;
                    // a null argument marks failure.
                    Account.getInstance().onBindComplete(null);
                }

                @Override
                public void onInterrupt() {

                }
            }, this);
        }
    }

    /**
     * For an anonymous account the dialog's only button does nothing, so no switch starts. Only
     * the other types reach switchAccountCore.
     */
    private void onSwitchAccount(){

        String accountType = Storage.getInstance().getAppData("fragon_account_type");

        if(accountType.equals("1")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.switch_warning);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }else{
            switchAccountCore();
        }

    }

    /**
     * On success the new type is stored, Account is notified and the views are refreshed. Then
     * finish closes the profile screen. On failure onSwitchComplete gets null, and the screen
     * stays as it was.
     */
    private void switchAccountCore(){
        Account.getInstance().switchAccount(new ILoginUserListener() {
            @Override
            public void onSuccess(LoginUserData data) {
                Storage.getInstance().setAppData("fragon_account_type", data.accountType, true);
                Account.getInstance().onSwitchComplete(data);
                showSnackbar(R.string.switch_account_success, FSnackbar.SUCCESS);

                init();

                finish();
            }

            @Override
            public void onFaild(int errno) {
                showSnackbar(R.string.switch_account_faild, FSnackbar.ERROR);
                Account.getInstance().onSwitchComplete(null);
            }

            @Override
            public void onInterrupt() {

            }
        }, this);
    }

    /**
     * Resolves the string resource and always uses the long duration.
     */
    private void showSnackbar(int id, int promptType) {
        String message = getString(id);
        showSnackbar(message, FSnackbar.LENGTH_LONG, promptType);
    }

    private void showSnackbar(String message, int type, int promptType) {

        FSnackbar.showSnackbar(this,message,type,promptType);
    }

    /**
     * Builds a new ImageLoader on the shared default queue on every call. getImageListener gets
     * defaultImage as both the placeholder and the error image, so a failed load leaves the
     * default picture in place.
     */
    private void voleyLruCacheGetImage(String url,ImageView imageView,int defaultImage){
        ImageLoader imageLoader = new ImageLoader(VolleyUtil.getInstance().defaultQueue(), VolleyUtil.getInstance().new BitmapCache());

        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImage, defaultImage);

        imageLoader.get(url, listener);
    }

    /**
     * The back arrow closes this activity directly.
     */
    private void onExit(){
        finish();
    }
}
