package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import codec.Base64Codec;

public class LegacyAesCipher {
    private static final byte[] key = Base64Codec.decodeString("rkv3ebsuGZM8a/x/bXAdmz++b1FIj97x0ui90orQdHM=");
    private static final byte[] iv = Base64Codec.decodeString("f/JWlbtLPA/ux7ypiZc3oQ==");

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

            byte[] decryptedString = cipher.doFinal(Base64Codec.decodeBytes(encryptedText.getBytes()));
            decryptedText = new String(decryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedText;
    }

    public static String encrypt(String ivSpecString, String imei) {

        String textToEncrypt = "";
        imei.equals("");
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] encryptedString = cipher.doFinal(imei.getBytes());
            textToEncrypt = new String(Base64Codec.encodeBytes(encryptedString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textToEncrypt;
    }
}
