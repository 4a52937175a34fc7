/*
 * Holds a byte array and renders it as Base64 or as uppercase hex with an optional separator
 * between bytes. String constructors decode their input into the bytes first, byte constructors
 * keep the array as given, and each getter encodes whatever original holds when called, so
 * setOriginal and setHexSeparator change later output.
 */
package jwos.utility.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class CipherText {

    private String hexSeparator;

    public String getHexSeparator() {
        return hexSeparator;
    }

    public void setHexSeparator(String hexSeparator) {
        this.hexSeparator = hexSeparator;
    }

    // 原字节码
    private byte[] original;

    //region 构造
    public CipherText(CipherType cipherType, String cipher) {
        this(cipherType, cipher, null);
    }

    public CipherText(CipherType cipherType, String cipher, String hexSeparator) {
        switch (cipherType) {
            case HEX:
                original = fromHexString(cipher, hexSeparator);
                break;
            case BASE64:
                // The JDK Base64 decoder throws IllegalArgumentException for input that is not
                // valid Base64.
                original = Base64.getDecoder().decode(cipher.getBytes(StandardCharsets.UTF_8));
                break;
            default:
                break;
        }
    }

    public CipherText(byte[] cipher) {
        this(cipher, null);
    }

    public CipherText(byte[] cipher, String hexSeparator) {
        original = cipher;
        this.hexSeparator = hexSeparator;
    }
    //endregion

    //region 获取原字节码
    public byte[] getOriginal() {
        return original;
    }
    //endregion

    //region 设置原字节码
    public void setOriginal(byte[] original) {
        this.original = original;
    }
    //endregion

    //region 获取BASE64编码字符串
    public String getBase64String() {
        return Base64.getEncoder().encodeToString(original);
    }
    //endregion

    //region 获取16进制编码字符串
    public String getHexString() {
        StringBuilder result = new StringBuilder();
        // 转换为16进制数
        for (int i = 0; i < original.length; i++) {
            // Masking with 0xFF maps a negative byte into 0–255: byte -1 gives "ff", byte 10 gives
            // "a", which is padded to "0a"; bytes {10, -1} with separator ":" end as "0A:FF".
            String hex = Integer.toHexString(0xFF & original[i]);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
            if (i < original.length - 1 && hexSeparator != null && hexSeparator.length() > 0) {
                result.append(hexSeparator);
            }
        }
        return result.toString().toUpperCase();
    }
    //endregion

    //region 16进制数转字节数组
    private byte[] fromHexString(String s, String separator) {
        // Separators are stripped before pairing, so "0A:FF" with ":" becomes "0AFF" and decodes
        // to {10, -1}; an odd digit count makes charAt(i + 1) run past the end on the last pair.
        String tempString = (separator == null || separator.length() == 0) ? s : s.replace(separator, "");
        int len = tempString.length();
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            result[i / 2] = (byte) ((Character.digit(tempString.charAt(i), 16) << 4)
                    + Character.digit(tempString.charAt(i + 1), 16));
        }
        return result;
    }
    //endregion
}
