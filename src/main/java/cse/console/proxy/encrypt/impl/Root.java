/*
 * XORs the 512-byte ROOT array byte by byte with a mask, which needs at least 512 bytes.
 */
package cse.console.proxy.encrypt.impl;

public class Root {
  // 512-byte root key component placeholder
  private static final byte[] ROOT = new byte[512];

  public static final byte[] root(byte[] mask) {
    byte[] result = new byte[ROOT.length];
    for (int i = 0; i < ROOT.length; i++) {
      result[i] = (byte) (ROOT[i] ^ mask[i]);
    }
    return result;
  }
}
