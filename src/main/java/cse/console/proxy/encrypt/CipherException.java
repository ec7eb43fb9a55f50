/*
 * Checked, message-only exception that CipherUtil and AESCipherCBC throw when encoding or cipher
 * work fails.
 */
package cse.console.proxy.encrypt;

public class CipherException extends Exception {

    private static final long serialVersionUID = 8900798981059929253L;

    public CipherException(String message) {
        super(message);
    }

}
