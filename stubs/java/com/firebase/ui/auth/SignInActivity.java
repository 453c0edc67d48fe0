/*
 * Stand-in for FirebaseUI's sign-in screens (com.firebase.ui.auth): one plain screen with the
 * logo, an e-mail, password and name field and a sign-in button for the "password" provider
 * (Google and Facebook sign-in are not stood in). The button signs in to Firebase Auth, making the
 * account first if the e-mail is new, and finishes with RESULT_OK and an IdpResponse; a wrong
 * password or a new account without a name shows a message and stays. Back finishes with
 * RESULT_CANCELED and no response. Views use framework ids: android.R.id.icon (logo), text1
 * (e-mail), text2 (password), edit (name), button1 (sign in), message (error line).
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class SignInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "extra_providers";
    static final String EXTRA_LOGO = "extra_logo";
    static final String EXTRA_TOS_URL = "extra_tos_url";
    static final String EXTRA_PRIVACY_POLICY_URL = "extra_privacy_policy_url";
    private static final String PROVIDER_PASSWORD = "password";

    private EditText mEmail;
    private EditText mPassword;
    private EditText mName;
    private TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        int logo = intent.getIntExtra(EXTRA_LOGO, AuthUI.NO_LOGO);
        if (logo != AuthUI.NO_LOGO) {
            ImageView logoView = new ImageView(this);
            logoView.setId(android.R.id.icon);
            logoView.setImageResource(logo);
            root.addView(logoView);
        }

        List<String> providers = intent.getStringArrayListExtra(EXTRA_PROVIDERS);
        if (providers != null && providers.contains(PROVIDER_PASSWORD)) {
            mEmail = field(root, android.R.id.text1, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mPassword = field(root, android.R.id.text2, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mName = field(root, android.R.id.edit, "Name (new accounts)", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            Button signIn = new Button(this);
            signIn.setId(android.R.id.button1);
            signIn.setText("Sign in");
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
            root.addView(signIn);
        }

        mError = new TextView(this);
        mError.setId(android.R.id.message);
        root.addView(mError);
        addText(root, intent.getStringExtra(EXTRA_TOS_URL));
        addText(root, intent.getStringExtra(EXTRA_PRIVACY_POLICY_URL));
        setContentView(root);
    }

    private EditText field(LinearLayout root, int id, String hint, int variation) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        root.addView(field);
        return field;
    }

    private void addText(LinearLayout root, String text) {
        if (text != null) {
            TextView view = new TextView(this);
            view.setText(text);
            root.addView(view);
        }
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            mError.setText("Enter your e-mail and password");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().signInWithEmail(email, password, mName.getText().toString().trim());
        if (user == null) {
            mError.setText("Wrong password, or a new account needs a name");
            return;
        }
        Intent data = new Intent().putExtra(IdpResponse.EXTRA_IDP_RESPONSE, new IdpResponse(0));
        setResult(RESULT_OK, data);
        finish();
    }
}
