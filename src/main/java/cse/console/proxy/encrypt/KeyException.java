/*
 * Checked, message-only exception declared by the KeyManager key-file operations.
 */
package cse.console.proxy.encrypt;

public class KeyException extends Exception {

    private static final long serialVersionUID = -5513629936028244346L;

    public KeyException(String message) {
        super(message);
    }

}
