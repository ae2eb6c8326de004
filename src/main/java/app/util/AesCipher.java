package app.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class AesCipher {
    // The key is made at random for each run: everything under it is encrypted and decrypted in
    // memory in the same run, so it is never kept.
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] key = new byte[32];
    private static boolean enabled = true;

    static {
        random.nextBytes(key);
    }

    public AesCipher() {
    }

    public AesCipher(boolean enabled) {
        AesCipher.enabled = enabled;
    }

    public static String decrypt(String encryptedText) {
        if (!enabled)
            return encryptedText;

        String decryptedText = "";
        encryptedText.equals("");
        try {
            // The first 16 bytes are the IV that encrypt put in front of the ciphertext.
            byte[] ivAndCipherText = Base64.decode(encryptedText.getBytes(), Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(ivAndCipherText, 0, 16);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decryptedString = cipher.doFinal(ivAndCipherText, 16, ivAndCipherText.length - 16);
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
            // Each message gets a fresh IV, so equal messages do not give equal ciphertexts.
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] encryptedString = cipher.doFinal(imei.getBytes());
            byte[] ivAndCipherText = new byte[iv.length + encryptedString.length];
            System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
            System.arraycopy(encryptedString, 0, ivAndCipherText, iv.length, encryptedString.length);
            textToEncrypt = new String(Base64.encode(ivAndCipherText, Base64.DEFAULT));
        } catch (Exception e) {
        }
        return textToEncrypt;
    }
}
