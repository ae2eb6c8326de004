/*
 * Encrypts and decrypts strings with AES in CBC mode under its own fixed key and IV, which differ
 * from AesCipher's, with Base64 text on the encrypted side. There is no switch to disable it, and
 * failures print a stack trace.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class LegacyAesCipher {
    private static final byte[] key = Base64.decode("rkv3ebsuGZM8a/x/bXAdmz++b1FIj97x0ui90orQdHM=", Base64.DEFAULT);
    private static final byte[] iv = Base64.decode("f/JWlbtLPA/ux7ypiZc3oQ==", Base64.DEFAULT);

    /**
     * On any failure the stack trace is printed and "" is returned, the same value as for empty
     * input, so callers cannot tell the two apart.
     */
    public static String decrypt(String encryptedText) {
        String decryptedText = "";
        if (encryptedText.equals("")) {
            return decryptedText;
        }
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decryptedString = cipher.doFinal(Base64.decode(encryptedText.getBytes(), Base64.DEFAULT));
            decryptedText = new String(decryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    /**
     * Text from here decrypts with this class's decrypt, not AesCipher's, whose key and IV differ.
     */
    public static String encrypt(String ivSpecString, String imei) {

        String textToEncrypt = "";
        imei.equals("");
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] encryptedString = cipher.doFinal(imei.getBytes());
            textToEncrypt = new String(Base64.encode(encryptedString, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textToEncrypt;
    }
}
