/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, and encrypt produces
 * exactly the layout that decrypt splits apart. Any failure, such as a bad key, wrong padding or
 * too-short input, is rethrown as CipherException keeping only the message.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.CipherException;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

// AES CBC模式，初始化向量长度16Bytes，置于密文之前
public class AESCipherCBC {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final int IV_LEN = 16;

    public static byte[] encrypt(byte[] plainBytes, Key enckey) throws CipherException {
        try {
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            final byte[] iv = KeyManagerUtil.generateSecureRandom(IV_LEN);
            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, enckey, ivparam);
            final byte[] encoded = cipher.doFinal(plainBytes);
            // Example: 16 plain bytes pad to 32 encrypted bytes, giving a 48-byte result.
            byte[] result = new byte[IV_LEN + encoded.length];
            System.arraycopy(iv, 0, result, 0, IV_LEN);
            System.arraycopy(encoded, 0, result, IV_LEN, encoded.length);
            return result;
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }

    }

    public static byte[] decrypt(byte[] encryptedBytes, Key enckey) throws CipherException {
        try {
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] iv = new byte[IV_LEN];
            // Input shorter than 16 bytes makes this length negative, which surfaces as
            // CipherException.
            byte[] encrypted = new byte[encryptedBytes.length - IV_LEN];
            System.arraycopy(encryptedBytes, 0, iv, 0, IV_LEN);
            System.arraycopy(encryptedBytes, IV_LEN, encrypted, 0, encrypted.length);
            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, enckey, ivparam);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CipherException(e.getMessage());
        }
    }
}
