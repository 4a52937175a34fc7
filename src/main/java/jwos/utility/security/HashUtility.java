/*
 * Turns a string or byte array into a digest wrapped in a CipherText, leaving the choice of Base64
 * or hex output to the caller. Strings are encoded and handed to the byte overload. SM3 is looked
 * up in the provider named "BC", which the static block registers once when the class is first
 * initialized, so before any lookup; the other listed algorithms come from the default provider
 * lookup. The md5, sha256 and sm3 helpers only fix the algorithm.
 */
package jwos.utility.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * hash工具类
 */
public class HashUtility {
    static {
        // 添加BouncyCastle provider支持
        SecurityUtility.initializeBouncyCastleProvider();
    }

    /**
     * 使用指定算法对数据进行哈希运算
     *
     * @param data         要被哈希的数据
     * @param hashAlgorithm 哈希算法
     * @param charset 数据对应的字符集
     * @return 哈希运算结果
     */
    public static CipherText hashData(String data, HashAlgorithmType hashAlgorithm, Charset charset) {
        // A null charset falls back to UTF-8, so md5("abc", null) hashes the three UTF-8 bytes of
        // "abc".
        byte[] dataBytes =charset!=null? data.getBytes(charset) : data.getBytes(StandardCharsets.UTF_8);
        return hashData(dataBytes, hashAlgorithm);
    }

    /**
     * 使用指定算法对数据进行哈希运算
     *
     * @param dataBytes         要被哈希的数据
     * @param hashAlgorithm 哈希算法
     * @return 哈希运算结果
     */
    public static CipherText hashData(byte[] dataBytes, HashAlgorithmType hashAlgorithm) {
        byte[] hashBytes = null;
        // 使用不同的哈希算法计算哈希值
        switch (hashAlgorithm) {
            case SM3:
                // Naming "BC" means a missing provider fails with an exception, wrapped below,
                // instead of falling back to another implementation.
                try {
                    // 使用Bouncy Castle提供的哈希算法实现
                    MessageDigest bcMessageDigest = MessageDigest.getInstance(hashAlgorithm.toString(), "BC");
                    hashBytes = bcMessageDigest.digest(dataBytes);

                } catch (Exception e) {
                    throw new RuntimeException("Bouncy Castle provider not found for " + hashAlgorithm.getHashAlgorithmName(), e);
                }
                break;
            case MD5:
            case SHA1:
            case SHA256:
            case SHA384:
            case SHA512:
                // Checked lookup exceptions are rethrown unchecked, so callers need no throws
                // clause.
                try {
                    // 使用Java标准库中提供的哈希算法实现
                    MessageDigest md = MessageDigest.getInstance(hashAlgorithm.getHashAlgorithmName());
                    hashBytes = md.digest(dataBytes);
                } catch (Exception e) {
                    throw new RuntimeException("Error initializing " + hashAlgorithm.getHashAlgorithmName(), e);
                }
                break;
            default:
                break;
        }
       return new CipherText(hashBytes);
    }

    public static CipherText md5(byte[] data){
       return hashData(data,HashAlgorithmType.MD5);
    }
    public static CipherText md5(String data,Charset charset){
        return hashData(data,HashAlgorithmType.MD5,charset);
    }
    public static CipherText sha256(byte[] data){
        return hashData(data,HashAlgorithmType.SHA256);
    }
    public static CipherText sha256(String data,Charset charset){
        return hashData(data,HashAlgorithmType.SHA256,charset);
    }
    public static CipherText sm3(byte[] data){
        return hashData(data,HashAlgorithmType.SM3);
    }
    public static CipherText sm3(String data,Charset charset){
        return hashData(data,HashAlgorithmType.SM3,charset);
    }
}
