/*
 * Fixes the algorithm to PBKDF2WithHmacSHA256 and, for password hashing, 50000 iterations and
 * 256-bit output, delegating all work to PBKDF2WithHmacSHA.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.KeyException;

import java.security.Key;

public final class PBKDF2WithHmacSHA256 {
  /**
   * KeyManagerUtil.generateNewKey writes this value into each key record's algorithm field at
   * offset 8.
   */
  public static final int KEYGEN_VERSION = 2;

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

  private static final int PHASH_ITERATION = 50000;

  /**
   * 512 / 2 = 256 bits, so passwordHash returns 32 bytes.
   */
  private static final int PHASH_KEYLEN = 512 / 2;

  private PBKDF2WithHmacSHA256() {

  }

  public static Key generateKey(byte[] keymaterial, byte[] salt, int iteration, int keylen)
      throws KeyException {
    return PBKDF2WithHmacSHA.generateKey(ALGORITHM, keymaterial, salt, iteration, keylen);
  }

  public static byte[] passwordHash(char[] material, byte[] salt) throws KeyException {
    return PBKDF2WithHmacSHA.passwordHash(ALGORITHM, PHASH_ITERATION, PHASH_KEYLEN, material, salt);
  }
}
