/*
 * Converts between char-array text, the byte layout fed to the ciphers, and an uppercase hex text
 * form of ciphertext. Before encryption, plain text goes through encodePlainText (UTF-8,
 * zero-padded to 16 bytes) or encodeNoPadding. After decryption, decodePlainText strips trailing
 * zero bytes and decodes UTF-8. Ciphertext bytes move to and from hex with encodeEncryptedText and
 * decodeEncryptedText. Intermediate buffers are zeroed after use, and clearArray lets callers wipe
 * their own arrays.
 */
package cse.console.proxy.encrypt;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class CipherUtil {
    /**
     * Uppercase only; decodeEncryptedText looks characters up in this table, so lowercase hex is
     * rejected.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final String PLAIN_ENCODING = "UTF-8";

    private CipherUtil() {
    }

    public static void clearArray(byte[] array) {
        if (null != array) {
            Arrays.fill(array, (byte) 0);
        }
    }

    public static void clearArray(char[] array) {
        if (null != array) {
            Arrays.fill(array, (char) 0);
        }
    }

    /**
     * 加密前，明文按照16byte对齐，并转换为byte数组
     */
    public static byte[] encodePlainText(char[] plain) {
        // 如果明文为null，返回null字节数组
        if (null == plain) {
            return null;
        }
        // 如果明文为空数组，则返回长度为0的字节数组
        if (plain.length == 0) {
            return new byte[0];
        }
        // 明文转换为byte数组
        byte[] utf8bytes = convertToUTF8Bytes(plain);
        int len = utf8bytes.length;
        // 按照16byte对齐
        int addlen = len % 16 == 0 ? 0 : 16 - len % 16;
        byte[] newbyte = new byte[addlen + len];
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);
        // clear the utf8bytes
        Arrays.fill(utf8bytes, (byte) 0);
        return newbyte;
    }

    /**
     * 加密密码前，对密码进行紧凑编码
     */
    public static byte[] encodeNoPadding(char[] plain) {
        // 如果明文为null，返回null字节数组
        if (null == plain) {
            return null;
        }
        // 如果明文为空数组，则返回长度为0的字节数组
        if (plain.length == 0) {
            return new byte[0];
        }
        return convertToUTF8Bytes(plain);
    }

    public static char[] decodePlainText(byte[] plain) {
        if (null == plain) {
            return null;
        }
        int len = plain.length;
        int plainlen = len;

        // Trailing zeros are treated as padding, so a plain text whose own last bytes are zero
        // loses them too; an all-zero or empty array yields an empty result.
        for (int i = len - 1; i >= 0; i--) {
            if (plain[i] == 0) {
                plainlen--;
            } else {
                break;
            }
        }
        if (plainlen == 0) {
            return new char[0];
        }
        byte[] newbyte = new byte[plainlen];
        System.arraycopy(plain, 0, newbyte, 0, plainlen);
        char[] result = convertToUTF8Chars(newbyte);
        Arrays.fill(newbyte, (byte) 0);
        return result;
    }

    public static char[] encodeEncryptedText(byte[] encrypted) {
        if (null == encrypted) {
            return null;
        }

        // Two hex chars per byte, e.g. 0xA3 gives high 10 -> 'A' and low 3 -> '3'. The mask is
        // applied before the shift, so a negative byte's sign bits never reach the index.
        char[] result = new char[encrypted.length * 2];
        for (int i = 0; i < encrypted.length; i++) {
            byte b = encrypted[i];
            int high = (0xF0 & b) >> 4; // 按照高4bit和低4bit进行编码
            int low = 0xF & b;
            result[i * 2] = HEX_DIGITS[high];
            result[i * 2 + 1] = HEX_DIGITS[low];
        }

        return result;
    }

    public static byte[] decodeEncryptedText(char[] encrypted)
            throws CipherException {
        if (null == encrypted) {
            return null;
        }
        if (encrypted.length % 2 != 0) { // 必须是偶数
            throw new CipherException("Invalid length.");
        }
        byte[] result = new byte[encrypted.length / 2];

        int i = 0, j = 0;
        while (i < encrypted.length) {
            int value1 = decodeEncryptedText(encrypted[i]);
            int value2 = decodeEncryptedText(encrypted[i + 1]);
            // Example: 'A','3' gives 10<<4 | 3 = 0xA3. An empty input yields an empty array.
            result[j] = (byte) ((value1 << 4 & 0xF0) | value2);
            i = i + 2;
            j++;
        }

        return result;
    }

    /**
     * 将密文转换为一个整型数字
     */
    private static int decodeEncryptedText(char c) throws CipherException {
        // Linear search; the matching index is the nibble value.
        for (int i = 0; i < HEX_DIGITS.length; i++) {
            if (HEX_DIGITS[i] == c) {
                return i;
            }
        }
        throw new CipherException("Invalid char.");
    }

    /**
     * 将明文字符数组转换成字节数组。字节数组里面只包含有效字节数据，不包含字符数组中加密时填充的补全字节 0
     */
    private static byte[] convertToUTF8Bytes(char[] target) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        // encode can hand back a backing array longer than its content, with the unused tail left
        // zero; the loop below trims that tail, and it also drops any trailing U+0000 chars of the
        // input.
        byte[] bytearr = byteBuffer.array();
        // 获取实际有效的数据字节数组
        int validDataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >= 0; i--) {
            if (bytearr[i] == 0) {
                validDataLen -= 1;
            } else {
                break;
            }
        }

        byte[] validDataByteArr = new byte[validDataLen];
        System.arraycopy(bytearr, 0, validDataByteArr, 0, validDataLen);
        // utf-8明文的字节数组
        Arrays.fill(bytearr, (byte) 0);
        // 明文的字符串数组
        char[] newchar = new char[target.length];
        Arrays.fill(newchar, (char) 0);
        // Overwrites the buffer's copy of the text with zeros; the caller's target array itself is
        // not changed.
        charBuffer.clear();
        charBuffer.put(newchar);
        return validDataByteArr;
    }

    /**
     * 将解密后的字节数组转换成字符数组。这里要注意的是，字符数组里面存在着字节数组的补全字节的映射 0
     */
    private static char[] convertToUTF8Chars(byte[] source) {
        Charset charset = Charset.forName(PLAIN_ENCODING);
        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();
        CharBuffer charBuffer = charset.decode(byteBuffer);
        // Same trimming as convertToUTF8Bytes, applied to the decoder's possibly oversized backing
        // array.
        char[] cbarr = charBuffer.array();
        // 获取实际有效的数据字符数组
        int validDataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >= 0; i--) {
            if (cbarr[i] == 0) {
                validDataLen -= 1;
            } else {
                break;
            }
        }

        char[] validDataCharArr = new char[validDataLen];
        System.arraycopy(cbarr, 0, validDataCharArr, 0, validDataLen);
        // Clear char[]
        Arrays.fill(cbarr, (char) 0);

        byte[] newbytes = new byte[source.length];
        // Zeroes the caller's source array, so it must not be needed after this call;
        // decodePlainText passes only its own copy.
        Arrays.fill(source, (byte) 0);
        byteBuffer.clear();
        byteBuffer.put(newbytes);

        return validDataCharArr;
    }

}
