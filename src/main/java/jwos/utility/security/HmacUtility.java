/*
 * Computes an HMAC over a string with a string key and returns the tag as a CipherText for Base64
 * or hex output. SM3 uses the Mac from the provider named "BC", registered by the static block
 * when the class is first initialized, while the other listed algorithms use the default provider
 * lookup. Each call builds its own Mac, so calls share no state; hmacSha256 and hmacSM3 only fix
 * the algorithm.
 */
package jwos.utility.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hmac工具类
 */
public class HmacUtility {
    static {
        // 添加BouncyCastle provider支持
        SecurityUtility.initializeBouncyCastleProvider();
    }

    /**
     * 使用指定算法对数据进行签名
     *
     * @param key           密钥
     * @param data          要被签名数据
     * @param hashAlgorithm 哈希算法
     * @param charset       字符集，为空时使用utf-8
     * @return 签名结果
     */
    public static CipherText signData(String key, String data, HashAlgorithmType hashAlgorithm, Charset charset) {
        // Key and data use the same charset, UTF-8 when none is given, so one key string can yield
        // different key bytes, and so a different tag, under another charset.
        byte[] keyBytes = charset != null ? key.getBytes(charset) : key.getBytes(StandardCharsets.UTF_8);
        byte[] dataBytes = charset != null ? data.getBytes(charset) : data.getBytes(StandardCharsets.UTF_8);
        byte[] secBytes = null;
        switch (hashAlgorithm) {
            case SM3:
                try {
                    // 使用Bouncy Castle提供的HMAC实现
                    Mac bcMac = Mac.getInstance(hashAlgorithm.getHmacAlgorithmName(), "BC");
                    // Because the key spec is built inside the try, a key rejected by
                    // SecretKeySpec or init also surfaces as the wrapped RuntimeException below.
                    bcMac.init(new SecretKeySpec(keyBytes, hashAlgorithm.getHmacAlgorithmName()));
                    secBytes = bcMac.doFinal(dataBytes);
                } catch (Exception e) {
                    throw new RuntimeException("Bouncy Castle provider not found for SM3", e);
                }
                break;
            case MD5:
            case SHA1:
            case SHA256:
            case SHA384:
            case SHA512:
                try {
                    // 使用Java标准库中提供的HMAC实现
                    Mac mac = Mac.getInstance(hashAlgorithm.getHmacAlgorithmName());
                    mac.init(new SecretKeySpec(keyBytes, hashAlgorithm.getHmacAlgorithmName()));
                    secBytes = mac.doFinal(dataBytes);
                } catch (Exception e) {
                    throw new RuntimeException("Error initializing " + hashAlgorithm.getHmacAlgorithmName(), e);
                }
                break;
            default:
                // An unlisted algorithm is rejected here before any Mac is requested.
                throw new IllegalArgumentException("Unsupported hash algorithm: " + hashAlgorithm.name());
        }
        return new CipherText(secBytes);
    }

    /**
     * 使用HmacSHA256算法对字符串数据进行签名
     *
     * @param key     密钥
     * @param data    要被签名数据
     * @param charset 字符集
     * @return 签名结果
     */
    public static CipherText hmacSha256(String key, String data, Charset charset) {
        return signData(key, data, HashAlgorithmType.SHA256, charset);
    }

    /**
     * 使用HmacSM3算法对字符串数据进行签名
     *
     * @param key     密钥
     * @param data    要被签名数据
     * @param charset 字符集
     * @return 签名结果
     */
    public static CipherText hmacSM3(String key, String data, Charset charset) {
        return signData(key, data, HashAlgorithmType.SM3, charset);
    }
}
