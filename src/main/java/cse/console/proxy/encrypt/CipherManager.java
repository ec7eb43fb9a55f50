package cse.console.proxy.encrypt;

import cse.console.proxy.encrypt.impl.CipherManager1;

import java.io.File;

/**
 * Entry point for encryption; callers get an implementation through getInstance rather than
 * constructing one.
 */
public abstract class CipherManager {

    /**
     * Name under which the root key is referred to.
     */
    public static final String ROOT_KEY = "root";

    /**
     * 获取默认版本的CipherManager实例
     * 
     * @return 返回CipherManager接口的实例
     * @throws CipherException
     *             内部出错或不支持指定版本
     */
    public static CipherManager getInstance() throws CipherException {
        // Version 0 is the default and maps to the same implementation as version 1.
        return getInstance(0);
    }

    /**
     * 获取CipherManager实例
     * 
     * @param version
     *            版本号
     * @return 返回CipherManager接口的实例
     * @throws CipherException
     *             内部出错或不支持指定版本
     */
    public static CipherManager getInstance(int version) throws CipherException {
        // Versions 0 and 1 both produce a new CipherManager1 on every call; nothing is cached or
        // shared.
        switch (version) {
        case 0:
        case 1:
            return new CipherManager1();
        default:
            // Any other version, including negative ones, fails here rather than falling back to a
            // default.
            throw new CipherException("Unsupported version : " + version);
        }
    }

    /**
     * password encrypt
     * 
     */
    public abstract byte[] encodePasswordByte(char[] password) throws CipherException;

    /**
     * password match check
     * 
     */
    public abstract boolean matchPasswordByte(byte[] encodedPassword, char[] password) throws CipherException;

    /**
     * password encrypt
     * 
     */
    public abstract char[] encodePasswordChar(char[] password) throws CipherException;

    /**
     * password match check
     * 
     */
    public abstract boolean matchPasswordChar(char[] encodedPassword, char[] password) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字节数组
     * @param keyType
     *            密钥类型
     * @param keyName
     *            密钥完整路径
     * @return 密文字节数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract byte[] encrypt(byte[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字节数组
     * @param keyFile
     *            密钥文件
     * @return 密文字节数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract byte[] encrypt(byte[] plain, File keyFile) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字节数组
     * @param rootKey
     *            根密钥
     * @param workKey
     *            工作密钥
     * @return 密文字节数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract byte[] encrypt(byte[] plain, File rootKey, File workKey) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字符数组
     * @param keyType
     *            密钥类型
     * @param keyName
     *            密钥完整路径
     * @return 密文字符数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract char[] encrypt(char[] plain, KeyType keyType, String keyName) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字符数组
     * @param keyFile
     *            密钥文件
     * @return 密文字符数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract char[] encrypt(char[] plain, File keyFile) throws CipherException;

    /**
     * 加密接口
     * 
     * @param plain
     *            待加密的字符数组
     * @param rootKey
     *            根密钥
     * @param workKey
     *            工作密钥
     * @return 密文字符数组
     * @throws CipherException
     *             内部出错或密钥格式错误或密钥类型不匹配
     */
    public abstract char[] encrypt(char[] plain, File rootKey, File workKey) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字节数组
     * @param keyType
     *            密钥类型
     * @param keyName
     *            密钥完整路径
     * @return 明文字节数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract byte[] decrypt(byte[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字节数组
     * @param keyFile
     *            密钥文件
     * @return 明文字节数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract byte[] decrypt(byte[] encrypted, File keyFile) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字节数组
     * @param rootKey
     *            根密钥
     * @param workKey
     *            工作密钥
     * @return 明文字节数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract byte[] decrypt(byte[] encrypted, File rootKey, File workKey) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字符数组
     * @param keyType
     *            密钥类型
     * @param keyName
     *            密钥完整路径
     * @return 明文字符数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract char[] decrypt(char[] encrypted, KeyType keyType, String keyName) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字符数组
     * @param keyFile
     *            密钥文件
     * @return 明文字符数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract char[] decrypt(char[] encrypted, File keyFile) throws CipherException;

    /**
     * 解密接口
     * 
     * @param encrypted
     *            待解密的字符数组
     * @param rootKey
     *            根密钥
     * @param workKey
     *            工作密钥
     * @return 明文字符数组
     * @throws CipherException
     *             内部处理错误
     */
    public abstract char[] decrypt(char[] encrypted, File rootKey, File workKey) throws CipherException;

}
