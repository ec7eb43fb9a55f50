/*
 * Builds, reads and validates fixed 1024-byte key records: big-endian integer header fields, a
 * random salt, an encrypted flag and the key material, zero-padded and closed by a SHA-256 digest
 * of the first 992 bytes. generateNewRootKey stores random material as is, while
 * generateNewWorkKey first encrypts it with a root key file through CipherManager, so a root key
 * file must exist first. A file may hold up to sixteen records back to back, which readKeyFile
 * loads and checkKeys verifies and counts.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.CipherException;
import cse.console.proxy.encrypt.CipherManager;
import cse.console.proxy.encrypt.CommonUtil;
import cse.console.proxy.encrypt.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class KeyManagerUtil {
  public static final byte[] FILE_VERSION = new byte[] {0x01, 0x00, 0x00, 0x00};

  public static final int KEYLEN_SEQUENCE_START = 4;

  public static final int KEYLEN_INT = 4;

  public static final int KEYLEN_DIGEST = 256 / 8;

  public static final int KEYLEN_KEYMATERIAL = 4096 / 8;

  /**
   * Offset 52 of the material-length integer, after the file version and twelve more four-byte
   * words: version, algorithm, iteration, key length and the 32-byte salt (4 + 48).
   */
  public static final int KEYLEN_KEYLEN_START = KEYLEN_SEQUENCE_START + KEYLEN_INT * 12;

  /**
   * Material starts at 128 because the one-byte flag at 56 is followed by 71 zero bytes (57 + 71 =
   * 128).
   */
  public static final int KEYLEN_KEYMATERIAL_START = 128;

  public static final int KEYLEN_PAD_START = 57;

  public static final int KEYLEN_PADLEN = 71;

  public static final int KEYLEN_ALGLEN_START = KEYLEN_SEQUENCE_START + KEYLEN_INT;

  public static final int KEYLEN_TOTAL = 1024;

  public static final int KEY_COUNT = 16;

  /**
   * One byte more than sixteen records, so an oversized file reads as too long and checkKeys
   * rejects it.
   */
  private static final int MAX_BUFFER_SIZE = KEY_COUNT * KEYLEN_TOTAL + 1;

  private KeyManagerUtil() {

  }

  public static byte[] generateSecureRandom(int len) {
    SecureRandom random = new SecureRandom();
    byte[] result = new byte[len];
    random.nextBytes(result);
    return result;
  }

  public static byte[] sha256(byte[] input) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      return md.digest(input);
    } catch (NoSuchAlgorithmException e) {
      return new byte[0];
    }
  }

  public static byte[] generateNewRootKey(int version) {
    byte[] materialRandom = generateSecureRandom(KEYLEN_KEYMATERIAL);
    return generateNewKey(version, materialRandom, false);
  }

  public static byte[] generateNewWorkKey(int version, File rootkey) throws CipherException {
    byte[] materialRandom = generateSecureRandom(KEYLEN_KEYMATERIAL);
    byte[] materialRandomEncrypted = CipherManager.getInstance().encrypt(materialRandom, rootkey);
    return generateNewKey(version, materialRandomEncrypted, true);
  }

  public static byte[] generateNewKey(int version, byte[] material, boolean encrypted) {
    // Stores version + 1, so getKeyVersionInt later reads one more than the argument given here.
    byte[] versionBytes = intToBytes(version + 1);
    // The algorithm field holds the numeric identifier 2, not a name string.
    byte[] algNameBytes = intToBytes(PBKDF2WithHmacSHA256.KEYGEN_VERSION);
    byte[] algIterationBytes = intToBytes(PBKDF2WithHmacSHA.KEYGEN_ITERATION);
    byte[] algKeylenBytes = intToBytes(PBKDF2WithHmacSHA.KEYGEN_KEYLEN);
    byte[] algSalt = generateSecureRandom(PBKDF2WithHmacSHA.KEYGEN_SALTLEN);
    byte[] materialEncrypted = booleanToBytes(encrypted);
    byte[] materialLength = intToBytes(material.length);
    int contentLen = KEYLEN_KEYMATERIAL_START + material.length;
    // With 512-byte material this is 1024 - 640 - 32 = 352; material over 864 bytes makes it
    // negative and the allocation throws.
    int paddLen = KEYLEN_TOTAL - contentLen - KEYLEN_DIGEST;
    byte[] padding = new byte[paddLen];
    Arrays.fill(padding, (byte) 0);
    byte[] padding2 = new byte[KEYLEN_PADLEN];
    Arrays.fill(padding2, (byte) 0);

    byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
    // This field order defines the layout the offset constants describe; the pieces sum to exactly
    // 992 bytes.
    concat(content, FILE_VERSION, versionBytes, algNameBytes, algIterationBytes, algKeylenBytes,
        algSalt, materialLength, materialEncrypted, padding2, material, padding);
    byte[] digest = sha256(content);
    byte[] result = new byte[KEYLEN_TOTAL];
    concat(result, content, digest);
    return result;

  }

  /**
   * out must be at least as long as all sources combined.
   */
  static void concat(byte[] out, byte[]... src) {
    int len = 0;
    for (byte[] item : src) {
      System.arraycopy(item, 0, out, len, item.length);
      len += item.length;
    }
  }

  public static byte[] intToBytes(int val) {
    return ByteBuffer.allocate(Integer.BYTES).putInt(val).array();
  }

  public static byte[] booleanToBytes(boolean b) {
    return b ? new byte[] {1} : new byte[] {0};
  }

  public static int bytesToInt(byte[] val) {
    // Reads the first four bytes big-endian, the order intToBytes writes; shorter arrays throw
    // BufferUnderflowException.
    return ByteBuffer.wrap(val).getInt();
  }

  public static void writeKeyFile(byte[] content, File file) throws KeyException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(content);
    } catch (IOException e) {
      throw new KeyException("write key file failed.");
    } finally {
      CommonUtil.close(out);
    }
  }

  public static byte[] readKeyFile(File file) throws KeyException {
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      // One read call of at most sixteen records plus one byte; anything beyond is not read.
      byte[] buffer = new byte[MAX_BUFFER_SIZE];
      int len = in.read(buffer);
      if (len <= 0) {
        throw new KeyException("key file is not valid.");
      }
      byte[] result = new byte[len];
      System.arraycopy(buffer, 0, result, 0, len);
      return result;
    } catch (IOException e) {
      throw new KeyException("read key file failed.");
    } finally {
      CommonUtil.close(in);
    }
  }

  public static int checkKeys(byte[] keys) throws KeyException {
    // A length that is not a multiple of 1024 ends in a remainder below 1024 that fails here, e.g.
    // 2500 leaves 1476, then 452.
    if (keys.length < KEYLEN_TOTAL || keys.length > KEY_COUNT * KEYLEN_TOTAL) {
      throw new KeyException("invalid key length.");
    }
    if (keys.length == KEYLEN_TOTAL) {
      byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
      System.arraycopy(keys, 0, content, 0, content.length);
      byte[] digest = sha256(content);
      for (int i = 0; i < digest.length; i++) {
        if (keys[content.length + i] != digest[i]) {
          throw new KeyException("invalid key digest.");
        }
      }
      return 1;
    } else {
      byte[] other = new byte[keys.length - KEYLEN_TOTAL];
      System.arraycopy(keys, KEYLEN_TOTAL, other, 0, other.length);
      // Recurses over the remaining records, adding one per verified record, so a three-record
      // file returns 3.
      return 1 + checkKeys(other);
    }
  }

  public static byte[] getKeyVersionBytes(byte[] key) {
    byte[] version = new byte[KEYLEN_INT];
    // The version is the four bytes at offset 4, as generateNewKey writes them.
    System.arraycopy(key, KEYLEN_SEQUENCE_START, version, 0, KEYLEN_INT);
    return version;
  }

  public static int getKeyVersionInt(byte[] key) {
    return bytesToInt(getKeyVersionBytes(key));
  }
}
