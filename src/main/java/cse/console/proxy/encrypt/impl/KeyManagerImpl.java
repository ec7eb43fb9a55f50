/*
 * Builds and reads versioned key files, each a run of fixed-size KeyManagerUtil records.
 * Generation reads the records of an earlier file, appends one new record numbered from the last
 * record's version, checks the whole content and writes it to the target. Reading finds the record
 * of the requested version and recovers its plain material: through Root.root for a root key, or
 * by decrypting with the root key for a work key. It then derives the AES key from that material
 * with the record's PBKDF2 settings.
 */
package cse.console.proxy.encrypt.impl;

import cse.console.proxy.encrypt.CipherException;
import cse.console.proxy.encrypt.CipherManager;
import cse.console.proxy.encrypt.KeyException;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

/**
 * Generates and reads key files made of KeyManagerUtil records. A new record is appended to the
 * records of the original file, so text encrypted under an older version still decrypts.
 */
public final class KeyManagerImpl {
  /**
   * Offset of the salt in a record: it follows the three ints for algorithm, iterations and key
   * length that start at KEYLEN_ALGLEN_START.
   */
  private static final int KEYLEN_SALT_START =
      KeyManagerUtil.KEYLEN_ALGLEN_START + 3 * KeyManagerUtil.KEYLEN_INT;

  private KeyManagerImpl() {

  }

  public static void generateRootKey(File original, File newkey) throws KeyException {
    // The original is read in full before writeKeys runs, so original and newkey may name the same
    // file, as the renewal in CipherManagerTest does.
    byte[] keys = readOriginal(original);
    writeKeys(keys, KeyManagerUtil.generateNewRootKey(latestVersion(keys)), newkey);
  }

  public static void generateWorkKey(File rootKey, File original, File newkey) throws KeyException {
    byte[] keys = readOriginal(original);
    try {
      // The new work material is encrypted under rootKey, so a CipherException from that step is
      // turned into a KeyException.
      writeKeys(keys, KeyManagerUtil.generateNewWorkKey(latestVersion(keys), rootKey), newkey);
    } catch (CipherException e) {
      throw new KeyException(e.getMessage());
    }
  }

  public static Key readRootKey(File rootKey, int version) throws KeyException {
    byte[] record = findRecord(rootKey, version);
    return generateKey(record, Root.root(material(record)));
  }

  public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
    byte[] record = findRecord(workKey, version);
    try {
      // The work material is decrypted under the root key alone; that call takes the root key
      // version from the material's own prefix, which need not match the work key's version.
      return generateKey(record, CipherManager.getInstance().decrypt(material(record), rootKey));
    } catch (CipherException e) {
      throw new KeyException(e.getMessage());
    }
  }

  public static int getLatestVersion(File key) throws KeyException {
    return latestVersion(readKeys(key));
  }

  /**
   * The records of a checked key file; a missing original gives none.
   */
  private static byte[] readOriginal(File original) throws KeyException {
    // A null or absent original starts a new file after version 0; the first key in the tests
    // comes out as version 1.
    if (original == null || !original.exists()) {
      return new byte[0];
    }
    return readKeys(original);
  }

  private static byte[] readKeys(File key) throws KeyException {
    byte[] keys = KeyManagerUtil.readKeyFile(key);
    KeyManagerUtil.checkKeys(keys);
    return keys;
  }

  /**
   * The version of the last record, 0 when there is none.
   */
  private static int latestVersion(byte[] keys) {
    if (keys.length == 0) {
      return 0;
    }
    // Example: a file of 3 records gives last = 2; the version returned is that of the last record
    // appended, not the largest one.
    int last = keys.length / KeyManagerUtil.KEYLEN_TOTAL - 1;
    return KeyManagerUtil.getKeyVersionInt(record(keys, last));
  }

  private static void writeKeys(byte[] keys, byte[] newRecord, File newkey) throws KeyException {
    byte[] content = new byte[keys.length + newRecord.length];
    KeyManagerUtil.concat(content, keys, newRecord);
    // Checked before writing, so content that fails the check never reaches the target file.
    KeyManagerUtil.checkKeys(content);
    KeyManagerUtil.writeKeyFile(content, newkey);
  }

  private static byte[] record(byte[] keys, int index) {
    return Arrays.copyOfRange(keys, index * KeyManagerUtil.KEYLEN_TOTAL,
        (index + 1) * KeyManagerUtil.KEYLEN_TOTAL);
  }

  private static byte[] findRecord(File key, int version) throws KeyException {
    byte[] keys = readKeys(key);
    // A linear scan that returns the first record with the version; no match is a KeyException,
    // for instance when version 2 is asked of a file with one record.
    for (int i = 0; i < keys.length / KeyManagerUtil.KEYLEN_TOTAL; i++) {
      byte[] record = record(keys, i);
      if (KeyManagerUtil.getKeyVersionInt(record) == version) {
        return record;
      }
    }
    throw new KeyException("no key of version " + version + ".");
  }

  private static int intAt(byte[] record, int offset) {
    return KeyManagerUtil.bytesToInt(
        Arrays.copyOfRange(record, offset, offset + KeyManagerUtil.KEYLEN_INT));
  }

  private static byte[] material(byte[] record) {
    int start = KeyManagerUtil.KEYLEN_KEYMATERIAL_START;
    // The record's own key length field bounds the copy, so only the used part of the material
    // area is taken.
    return Arrays.copyOfRange(record, start,
        start + intAt(record, KeyManagerUtil.KEYLEN_KEYLEN_START));
  }

  /**
   * Derives the AES key of a record from its plain material with the record's algorithm, salt,
   * iterations and key length.
   */
  private static Key generateKey(byte[] record, byte[] material) throws KeyException {
    int alg = intAt(record, KeyManagerUtil.KEYLEN_ALGLEN_START);
    int iteration = intAt(record, KeyManagerUtil.KEYLEN_ALGLEN_START + KeyManagerUtil.KEYLEN_INT);
    int keylen = intAt(record, KeyManagerUtil.KEYLEN_ALGLEN_START + 2 * KeyManagerUtil.KEYLEN_INT);
    byte[] salt = Arrays.copyOfRange(record, KEYLEN_SALT_START,
        KEYLEN_SALT_START + PBKDF2WithHmacSHA.KEYGEN_SALTLEN);
    try {
      // The record's algorithm field selects PBKDF2 with SHA-1 or with SHA-256; any other value is
      // rejected.
      if (alg == PBKDF2WithHmacSHA1.KEYGEN_VERSION) {
        return PBKDF2WithHmacSHA1.generateKey(material, salt, iteration, keylen);
      }
      if (alg == PBKDF2WithHmacSHA256.KEYGEN_VERSION) {
        return PBKDF2WithHmacSHA256.generateKey(material, salt, iteration, keylen);
      }
      throw new KeyException("unsupported key algorithm.");
    } finally {
      // The plain material is zeroed even when the algorithm is unsupported, so it does not
      // outlive this call.
      Arrays.fill(material, (byte) 0);
    }
  }
}
