/*
 * Checks key generation and cipher round trips with key files made in a temporary directory. It
 * covers renewal of a root key, text through a root and work key pair, and failure on a wrong key,
 * damaged text or a damaged key file. It also checks salted password matching.
 */
package cse.console.proxy.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherManagerTest {

  @TempDir
  File dir;

  private final CipherManager cipher = CipherManager.getInstance();

  CipherManagerTest() throws CipherException {
  }

  @Test
  void renewedRootKeyStillDecryptsOlderText() throws Exception {
    File root = new File(dir, "root.key");
    // A null original starts a new file whose one record is version 1.
    KeyManager.generateRootKey(null, root);
    byte[] plain = "older text".getBytes(StandardCharsets.UTF_8);
    byte[] older = cipher.encrypt(plain, root);

    // Renews in place: the file is read in full, then rewritten with a second record appended.
    KeyManager.generateRootKey(root, root);

    assertEquals(2, KeyManager.getLatestVersion(root));
    assertEquals(2048, root.length());
    // The older text carries version 1 in its prefix, and that record is still in the file.
    assertArrayEquals(plain, cipher.decrypt(older, root));
    // New text takes the latest version, and the prefix's lowest byte sits at index 3.
    assertEquals(2, cipher.encrypt(plain, KeyType.ROOT, root.getPath())[3]);
  }

  @Test
  void charsRoundTripThroughRootAndWorkKey() throws Exception {
    // Named ROOT_KEY.key because the KeyType.SHARE lookup below expects the root key under that
    // name beside the work key.
    File root = new File(dir, CipherManager.ROOT_KEY + ".key");
    File work = new File(dir, "common_shared.key");
    KeyManager.generateRootKey(null, root);
    // A null original gives the work key version 1, with its material encrypted under root.
    KeyManager.generateWorkKey(root, null, work);

    char[] encrypted = cipher.encrypt("pfx-secret".toCharArray(), root, work);

    assertArrayEquals("pfx-secret".toCharArray(), cipher.decrypt(encrypted, root, work));
    assertArrayEquals("pfx-secret".toCharArray(), cipher.decrypt(encrypted, KeyType.SHARE, work.getPath()));
  }

  @Test
  void wrongKeyDamagedTextOrDamagedKeyFileFail() throws Exception {
    File root = new File(dir, "root.key");
    File other = new File(dir, "other.key");
    KeyManager.generateRootKey(null, root);
    KeyManager.generateRootKey(null, other);
    char[] encrypted = cipher.encrypt("text".toCharArray(), root);

    try {
      assertNotEquals("text", new String(cipher.decrypt(encrypted, other)));
    } catch (CipherException expected) {
      // the usual outcome; without a MAC, about one wrong key in 256 passes the padding check
    }
    // Dropping two encoded chars damages the text, so decrypting with the right key must still
    // fail.
    char[] truncated = Arrays.copyOf(encrypted, encrypted.length - 2);
    assertThrows(CipherException.class, () -> cipher.decrypt(truncated, root));

    byte[] key = Files.readAllBytes(root.toPath());
    // One flipped bit in the stored file is enough for reading the root key to fail.
    key[200] ^= 1;
    Files.write(root.toPath(), key);
    assertThrows(KeyException.class, () -> KeyManager.readRootKey(root, 1));
    // other holds only version 1, so version 2 has no record.
    assertThrows(KeyException.class, () -> KeyManager.readRootKey(other, 2));
  }

  @Test
  void passwordMatchesOnlyItself() throws Exception {
    char[] encoded = cipher.encodePasswordChar("secret".toCharArray());

    assertTrue(cipher.matchPasswordChar(encoded, "secret".toCharArray()));
    // Differs only in case, and it must not match.
    assertFalse(cipher.matchPasswordChar(encoded, "Secret".toCharArray()));
  }
}
