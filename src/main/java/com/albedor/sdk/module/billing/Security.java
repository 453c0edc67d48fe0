/*
 * Verifies a signed purchase payload in two steps. verifyPurchase rejects empty input, then
 * generatePublicKey turns the base64 X.509 key into an RSA PublicKey, and verify checks the base64
 * signature over the payload's bytes with SHA1withRSA. A key that cannot be parsed reaches the
 * caller as IOException. A signature that cannot be decoded, a key the verifier refuses, or a
 * mismatch all come back as false.
 */
package com.albedor.sdk.module.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a Google Play purchase was signed with the private key that matches the app's
 * base64 public key (X.509, RSA, SHA1withRSA).
 */
public class Security {

    /**
     * Both names are resolved through the platform's JCA providers on every call; neither object
     * is cached.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns false for missing data or a signature that does not match; throws IOException when
     * the public key itself cannot be read.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty is true for null as well as "", so no null reaches the decoding steps
        // below.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Logger.w("Purchase verification failed: missing data.");
            return false;
        }

        // The key is parsed before any signature work, so a bad key ends the call with IOException
        // and verify is never reached.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; that is caught
            // below together with a bad key spec and rethrown as IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A platform without RSA cannot verify anything, so this is raised unchecked instead
            // of being reported as a failed purchase.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Unlike the key, a signature that will not decode is treated as a failed check and
            // gives false, not an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Logger.w("Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes() uses the platform default charset (UTF-8 on Android), so these bytes must
            // equal the bytes that were signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logger.w("Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // This and the SignatureException case fall through to the final return false.
            Logger.w("Invalid key specification.");
        } catch (SignatureException e) {
            Logger.w("Signature exception.");
        }
        return false;
    }
}
