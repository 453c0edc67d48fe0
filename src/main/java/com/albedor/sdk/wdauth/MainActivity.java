/*
 * Sign-in choice screen. It reads the AuthIntentBuilder from its launching intent, turns each
 * provider id into a provider object with its own button, and shows or hides the logo. Tapping a
 * button hands control to that provider. A result arriving with one of the provider request codes
 * and RESULT_OK closes the screen and reports success through AuthUI. Pressing back reports
 * failure instead.
 */
package com.albedor.sdk.wdauth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.albedor.sdk.R;
import com.albedor.sdk.thirdparty.FragonWeXinHelper;
import com.albedor.sdk.wdauth.provider.EmailProvider;
import com.albedor.sdk.wdauth.provider.IProvider;
import com.albedor.sdk.wdauth.provider.PhoneProvider;
import com.albedor.sdk.wdauth.provider.QQProvider;
import com.albedor.sdk.wdauth.provider.WeiboProvider;
import com.albedor.sdk.wdauth.provider.WeixinProvider;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    private boolean mIsRegist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.auth_main);

        // Requires extras holding the builder under EXTRA_PARAMS, as createIntent puts it there.
        AuthIntentBuilder params = (AuthIntentBuilder)getIntent().getExtras().get(ExtraConstants.EXTRA_PARAMS);

        List<IProvider> providers = new ArrayList<>();
        // Ids become providers in list order, so buttons follow the order set on the builder.
        // Unknown ids are skipped, and Weixin is left out when its app is not installed.
        for (String provider : params.getProviders())
        {
            if (provider.equals(AuthUI.EMAIL_PROVIDER))
            {
                providers.add(new EmailProvider(this));
            }
            else if (provider.equals(AuthUI.PHONE_PROVIDER))
            {
                providers.add(new PhoneProvider(this));
            }
            else if (provider.equals(AuthUI.WEIBO_PROVIDER))
            {
                providers.add(new WeiboProvider(this));
            }
            else if (provider.equals(AuthUI.QQ_PROVIDER))
            {
                providers.add(new QQProvider(this));
            }
            else if (provider.equals(AuthUI.WEIXIN_PROVIDER))
            {
                if (FragonWeXinHelper.getInstance().isWxAppInstalled())
                {
                    providers.add(new WeixinProvider(this));
                }
            }
        }

        // Kept in a field that each button's click handler passes to startLogin.
        mIsRegist = params.isRegist();
        populateIdpList(providers);

        int logoId = params.getLogo();

        // With no logo, the container's horizontal and vertical bias are both set to 0.5, which
        // centres it in the root layout.
        if (logoId == AuthIntentBuilder.NO_LOGO)
        {
            findViewById(R.id.logo).setVisibility(View.GONE);

            ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.root);
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(layout);
            constraints.setHorizontalBias(R.id.container, 0.5f);
            constraints.setVerticalBias(R.id.container, 0.5f);
            constraints.applyTo(layout);
        }
        else
        {
            ImageView logo = (ImageView) findViewById(R.id.logo);
            logo.setImageResource(logoId);
        }
    }

    /**
     * Displays all the buttons and set their onClickListeners.
     */
    private void populateIdpList(List<IProvider> providers)
    {
        ViewGroup btnHolder = (ViewGroup) findViewById(R.id.btn_holder);

        for (final IProvider provider : providers)
        {
            // Each button comes from the provider's own layout. It is inflated against btnHolder
            // for its layout params but with attachToRoot false, because addView attaches it
            // below.
            View loginButton = getLayoutInflater().inflate(provider.getButtonLayout(), btnHolder, false);
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    provider.startLogin(MainActivity.this, mIsRegist);
                }
            });
            btnHolder.addView(loginButton);
        }
    }

    /**
     * Create a Intent for starting the MainActivity.
     *
     * @param context    the context
     * @param parameters the auth configuration passed to the MainActivity
     * @return an Intent for starting the MainActivity
     */
    public static Intent createIntent(@NonNull Context context, @NonNull AuthIntentBuilder parameters)
    {
        // The builder goes in as a Parcelable extra under EXTRA_PARAMS, the key that onCreate
        // reads back.
        return new Intent(context, MainActivity.class)
                .putExtra(ExtraConstants.EXTRA_PARAMS, parameters);
    }

    @Override
    public void onBackPressed()
    {
        // Failure is reported before the screen closes. AuthUI then clears its callback, so a
        // later success from this screen is not delivered.
        AuthUI.getInstance().loginFaild();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, or any result other than RESULT_OK, leaves this screen open, so
        // another provider can be chosen.
        switch (requestCode)
        {
            // request codes of the provider sign-in screens
            case EmailProvider.RC_EMAIL_FLOW:
            case PhoneProvider.RC_PHONE_FLOW:
            case QQProvider.RC_QQ_FLOW:
            case WeiboProvider.RC_WEIBO_FLOW:
            case WeixinProvider.RC_WEIXIN_FLOW:
                if (resultCode == RESULT_OK)
                {
                    finish();
                    // The callback runs after finish has been requested, once per successful flow,
                    // because AuthUI clears it afterwards.
                    AuthUI.getInstance().loginSuccess();
                }
                break;
        }
    }
}
