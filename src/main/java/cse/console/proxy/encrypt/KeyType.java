/*
 * Enumerates the three key kinds accepted by CipherManager's keyType-based encrypt and decrypt
 * overloads.
 */
package cse.console.proxy.encrypt;

public enum KeyType {
    ROOT, SHARE, APP;
}
