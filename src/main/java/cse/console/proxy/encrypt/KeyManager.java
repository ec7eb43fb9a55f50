/*
 * Exposes key file operations as static calls, each passing its arguments unchanged to
 * KeyManagerImpl and propagating its KeyException. A root key is generated from an input file
 * alone, while generating or reading a work key also takes the root key file. Reading either key
 * takes a version number, and getLatestVersion returns an int for a given key file.
 */
package cse.console.proxy.encrypt;

import cse.console.proxy.encrypt.impl.KeyManagerImpl;

import java.io.File;
import java.security.Key;

public final class KeyManager {
    private KeyManager() {
    }

    /**
     * 生成根密钥文件
     */
    public static void generateRootKey(File original, File newkey) throws KeyException {
        KeyManagerImpl.generateRootKey(original, newkey);
    }

    /**
     * 生成工作密钥文件
     */
    public static void generateWorkKey(File rootKey, File original, File newkey) throws KeyException {
        KeyManagerImpl.generateWorkKey(rootKey, original, newkey);
    }

    /**
     * 获得根密钥
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {
        return KeyManagerImpl.readRootKey(rootKey, version);
    }

    /**
     * 获得工作密钥
     */
    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        return KeyManagerImpl.readWorkKey(rootKey, workKey, version);
    }

    /**
     * 获取密钥文件版本号
     */
    public static int getLatestVersion(File key) throws KeyException {
        return KeyManagerImpl.getLatestVersion(key);
    }

}
