/*
 * Derives AES keys and raw password hashes with a PBKDF2 SecretKeyFactory algorithm chosen by
 * name, which the SHA1 and SHA256 wrappers supply; it keeps no state between calls.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.CipherUtil;
import cse.console.proxy.encrypt.KeyException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBKDF2WithHmacSHA {
  public static final int KEYGEN_ITERATION = 2048;

  public static final int KEYGEN_SALTLEN = 256 / 8;

  /**
   * Given in bits to PBEKeySpec, so 256 bits yields a 32-byte key.
   */
  public static final int KEYGEN_KEYLEN = 256;

  private PBKDF2WithHmacSHA() {

  }

  public static Key generateKey(String alg, byte[] keymaterial, byte[] salt, int iteration,
                                int keylen) throws KeyException {
    try {
      // PBEKeySpec takes a char password, so the raw material is first turned into text by
      // CipherUtil.
      char[] material = CipherUtil.encodeEncryptedText(keymaterial);
      PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
      SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
      // Clears only the spec's own copy of the password once the secret exists; the caller's
      // material is not touched.
      keySpec.clearPassword();
      // Re-wraps the derived bytes as an AES key whichever PBKDF2 variant produced them.
      return new SecretKeySpec(seckey.getEncoded(), "AES");
    } catch (NoSuchAlgorithmException e) {
      throw new KeyException("no key generate algorithm.");
    } catch (InvalidKeySpecException e) {
      throw new KeyException("no pbkdf2 key spec.");
    }
  }

  public static byte[] passwordHash(String alg, int iteration, int keylen, char[] material,
                                    byte[] salt) throws KeyException {
    try {
      PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
      SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
      // Bytes are taken before clearPassword and returned raw rather than as a Key.
      byte[] seckeyByte = seckey.getEncoded();
      keySpec.clearPassword();
      return seckeyByte;
    } catch (NoSuchAlgorithmException e) {
      throw new KeyException("no hash algorithm.");
    } catch (InvalidKeySpecException e) {
      throw new KeyException("no pbkdf2 key spec.");
    }
  }
}
