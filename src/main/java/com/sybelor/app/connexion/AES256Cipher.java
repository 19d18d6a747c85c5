package com.sybelor.app.connexion;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility to decrypt or encrypt data with AES (ECB mode, no padding)
 *
 * */
public class AES256Cipher {
    /**
     * Encrypt a given ByteArray with a specified key
     * @param key The key to use in the cipher
     * @param clear The data to encrypt
     *
     * @return The encrypted data
     *
     * */
    public static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec skeyspec = new SecretKeySpec(key,"AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        return cipher.doFinal(clear);
    }

    /**
     * Decrypt a given ByteArray with a specified key
     * @param key The key to use in the cipher
     * @param encrypted The data to decrypt
     *
     * @return The final decrypted data
     *
     * */
    public static byte[] decrypt(byte[] key, byte[] encrypted)
            throws Exception {
        SecretKeySpec skeyspec = new SecretKeySpec(key,"AES");
        System.out.println("To Decode is: "+ConnexionTransceiver.getHexs(encrypted));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeyspec);
        return cipher.doFinal(encrypted);
    }
}
