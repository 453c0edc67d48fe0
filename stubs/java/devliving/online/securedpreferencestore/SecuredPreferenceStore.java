/*
 * Stand-in for SecuredPreferenceStore (devliving.online.securedpreferencestore): the SharedPreferences
 * the app keeps secrets in (only getString and edit, which Storage calls). The library encrypts each
 * entry with a key from the Android key store; this stand-in keeps the entries for real in a plain
 * private SharedPreferences file of the app.
 */
package devliving.online.securedpreferencestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

public class SecuredPreferenceStore {
    private static final String PREF_FILE_NAME = "SPS_file";

    private static SecuredPreferenceStore mInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SecuredPreferenceStore(Context appContext) {
        mContext = appContext;
        mPrefs = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One store per application; the checked exceptions are those the library's key-store set-up
     * declares.
     */
    public static synchronized SecuredPreferenceStore getSharedInstance(Context appContext)
            throws IOException, CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchPaddingException,
            NoSuchProviderException, KeyStoreException {
        Context app = appContext.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new SecuredPreferenceStore(app);
        }
        return mInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return mPrefs.edit();
    }
}
