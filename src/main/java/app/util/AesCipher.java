/*
 * Encrypts strings with AES in CBC mode under a fixed key and IV and returns Base64 text, and
 * decrypt reverses that; a shared flag can make both methods return their input unchanged.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class AesCipher {
    private static final byte[] key = Base64.decode("abv3eksuGZM8r/x/bXFdmz++b1AIj97x0ui90orQdHM=", Base64.DEFAULT);
    private static final byte[] iv = Base64.decode("u/JWlbtAPL/fx7ipyZc3oQ==", Base64.DEFAULT);
    /**
     * Static, so calling new AesCipher(false) anywhere switches off encryption for every caller
     * until new AesCipher(true) is called.
     */
    private static boolean enabled = true;

    public AesCipher() {
    }

    public AesCipher(boolean enabled) {
        AesCipher.enabled = enabled;
    }

    /**
     * Any Base64, padding or key failure is caught and yields an empty string, which cannot be
     * told apart from an empty plaintext.
     */
    public static String decrypt(String encryptedText) {
        if (!enabled)
            return encryptedText;

        String decryptedText = "";
        encryptedText.equals("");
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decryptedString = cipher.doFinal(Base64.decode(encryptedText.getBytes(), Base64.DEFAULT));
            decryptedText = new String(decryptedString);
        } catch (Exception e) {
        }

        return decryptedText;
    }

    public static String encrypt(String imei) {
        if (!enabled)
            return imei;

        String textToEncrypt = "";
        imei.equals("");
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] encryptedString = cipher.doFinal(imei.getBytes());
            // Base64.DEFAULT output contains line breaks; decrypt's Base64.DEFAULT decoding
            // accepts them, so encrypt then decrypt returns the original text.
            textToEncrypt = new String(Base64.encode(encryptedString, Base64.DEFAULT));
        } catch (Exception e) {
        }
        return textToEncrypt;
    }
}
