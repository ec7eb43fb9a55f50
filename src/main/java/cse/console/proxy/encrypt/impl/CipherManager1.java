/*
 * Encrypts, decrypts and hashes passwords with key files read through KeyManagerImpl. Each
 * byte-level encrypt takes the latest version of the work key, or of the root key when no work key
 * is given, encrypts with AES-CBC and prefixes that version. Decrypt reads the prefix back and
 * asks for the record of that version, which is how text from before a renewal stays readable. The
 * char[] methods wrap the byte ones in CipherUtil's text encodings and zero their plain bytes
 * afterwards. The KeyType overloads only turn a key name into a root and work file pair.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.CipherException;
import cse.console.proxy.encrypt.CipherManager;
import cse.console.proxy.encrypt.CipherUtil;
import cse.console.proxy.encrypt.KeyException;
import cse.console.proxy.encrypt.KeyType;

import java.io.File;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Version 1: AES-CBC under the latest version of a root key, or of a work key encrypted by its
 * root key. The encrypted text starts with that version (4 bytes), so text made before a key was
 * renewed still decrypts. Passwords are a random salt followed by their PBKDF2-HmacSHA256 hash.
 */
public class CipherManager1 extends CipherManager {

    @Override
    public byte[] encodePasswordByte(char[] password) throws CipherException {
        // A fresh salt on each call, so encoding the same password twice gives two different
        // values.
        byte[] salt = KeyManagerUtil.generateSecureRandom(PBKDF2WithHmacSHA.KEYGEN_SALTLEN);
        return hashPassword(password, salt);
    }

    @Override
    public boolean matchPasswordByte(byte[] encodedPassword, char[] password) throws CipherException {
        // The stored value begins with its salt; rehashing the candidate with that salt rebuilds
        // the whole value, and isEqual compares it without stopping at the first differing byte.
        byte[] salt = Arrays.copyOf(encodedPassword, PBKDF2WithHmacSHA.KEYGEN_SALTLEN);
        return MessageDigest.isEqual(encodedPassword, hashPassword(password, salt));
    }

    @Override
    public char[] encodePasswordChar(char[] password) throws CipherException {
        return CipherUtil.encodeEncryptedText(encodePasswordByte(password));
    }

    @Override
    public boolean matchPasswordChar(char[] encodedPassword, char[] password) throws CipherException {
        return matchPasswordByte(CipherUtil.decodeEncryptedText(encodedPassword), password);
    }

    @Override
    public byte[] encrypt(byte[] plain, KeyType keyType, String keyName) throws CipherException {
        File[] keys = keyFiles(keyType, keyName);
        return encrypt(plain, keys[0], keys[1]);
    }

    @Override
    public byte[] encrypt(byte[] plain, File keyFile) throws CipherException {
        return encrypt(plain, keyFile, null);
    }

    /**
     * A null work key encrypts with the root key itself.
     */
    @Override
    public byte[] encrypt(byte[] plain, File rootKey, File workKey) throws CipherException {
        try {
            // The version is taken from the file whose key is really used: the work key file when
            // one is given, else the root key file.
            int version = KeyManagerImpl.getLatestVersion(workKey == null ? rootKey : workKey);
            byte[] encrypted = AESCipherCBC.encrypt(plain, readKey(rootKey, workKey, version));
            // Layout is the version in the first KEYLEN_INT bytes, then the AES output; for
            // version 2, CipherManagerTest finds 2 at index 3.
            byte[] result = new byte[KeyManagerUtil.KEYLEN_INT + encrypted.length];
            KeyManagerUtil.concat(result, KeyManagerUtil.intToBytes(version), encrypted);
            return result;
        } catch (KeyException e) {
            // Only the message of the KeyException is kept in the CipherException.
            throw new CipherException(e.getMessage());
        }
    }

    @Override
    public char[] encrypt(char[] plain, KeyType keyType, String keyName) throws CipherException {
        File[] keys = keyFiles(keyType, keyName);
        return encrypt(plain, keys[0], keys[1]);
    }

    @Override
    public char[] encrypt(char[] plain, File keyFile) throws CipherException {
        return encrypt(plain, keyFile, null);
    }

    @Override
    public char[] encrypt(char[] plain, File rootKey, File workKey) throws CipherException {
        byte[] plainBytes = CipherUtil.encodePlainText(plain);
        try {
            return CipherUtil.encodeEncryptedText(encrypt(plainBytes, rootKey, workKey));
        } finally {
            // plainBytes holds the secret in clear, so it is zeroed in finally even when
            // encryption throws.
            CipherUtil.clearArray(plainBytes);
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted, KeyType keyType, String keyName) throws CipherException {
        File[] keys = keyFiles(keyType, keyName);
        return decrypt(encrypted, keys[0], keys[1]);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File keyFile) throws CipherException {
        return decrypt(encrypted, keyFile, null);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File rootKey, File workKey) throws CipherException {
        // Anything shorter cannot hold the version prefix; longer input goes on to key lookup and
        // AES.
        if (encrypted.length < KeyManagerUtil.KEYLEN_INT) {
            throw new CipherException("Invalid length.");
        }
        try {
            // A version with no record in the key file ends as CipherException, through the
            // KeyException from the record lookup.
            int version = KeyManagerUtil.bytesToInt(encrypted);
            Key key = readKey(rootKey, workKey, version);
            byte[] body = Arrays.copyOfRange(encrypted, KeyManagerUtil.KEYLEN_INT, encrypted.length);
            return AESCipherCBC.decrypt(body, key);
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    @Override
    public char[] decrypt(char[] encrypted, KeyType keyType, String keyName) throws CipherException {
        File[] keys = keyFiles(keyType, keyName);
        return decrypt(encrypted, keys[0], keys[1]);
    }

    @Override
    public char[] decrypt(char[] encrypted, File keyFile) throws CipherException {
        return decrypt(encrypted, keyFile, null);
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootKey, File workKey) throws CipherException {
        // Decoding happens before the try, so bad encoded text throws while there are no plain
        // bytes yet to clear.
        byte[] plainBytes = decrypt(CipherUtil.decodeEncryptedText(encrypted), rootKey, workKey);
        try {
            return CipherUtil.decodePlainText(plainBytes);
        } finally {
            CipherUtil.clearArray(plainBytes);
        }
    }

    private static byte[] hashPassword(char[] password, byte[] salt) throws CipherException {
        try {
            // The result is salt followed by hash, the form that matchPasswordByte splits again.
            byte[] hash = PBKDF2WithHmacSHA256.passwordHash(password, salt);
            byte[] result = new byte[salt.length + hash.length];
            KeyManagerUtil.concat(result, salt, hash);
            return result;
        } catch (KeyException e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * ROOT names a root key; SHARE and APP name a work key whose root key lies beside it.
     */
    private static File[] keyFiles(KeyType keyType, String keyName) {
        // Example: SHARE with keyName dir/common_shared.key gives root dir/<ROOT_KEY>.key and work
        // dir/common_shared.key; taking the absolute path first lets a bare file name find a
        // parent directory.
        File key = new File(keyName);
        if (keyType == KeyType.ROOT) {
            return new File[] {key, null};
        }
        return new File[] {new File(key.getAbsoluteFile().getParentFile(), ROOT_KEY + ".key"), key};
    }

    private static Key readKey(File rootKey, File workKey, int version) throws KeyException {
        // With no work key, the root key record itself yields the cipher key.
        if (workKey == null) {
            return KeyManagerImpl.readRootKey(rootKey, version);
        }
        return KeyManagerImpl.readWorkKey(rootKey, workKey, version);
    }
}
