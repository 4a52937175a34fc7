/*
 * Gives each hash choice two standard algorithm names, one for a plain digest and one for its
 * HMAC, fixed by the constructor and read through getters.
 */
package jwos.utility.security;

/**
 * 哈希算法类型
 */
public enum HashAlgorithmType {
    MD5("MD5", "HmacMD5"),
    SHA1("SHA-1", "HmacSHA1"),
    SHA256("SHA-256", "HmacSHA256"),
    SHA384("SHA-384", "HmacSHA384"),
    SHA512("SHA-512", "HmacSHA512"),
    /**
     * SM3 and HmacSM3 are not offered by the standard JDK providers, so lookups by these names
     * need an extra provider such as BouncyCastle.
     */
    SM3("SM3", "HmacSM3");

    /** 哈希算法名称 */
    private final String hashAlgorithmName;
    /** HMAC算法名称 */
    private final String hmacAlgorithmName;

    public String getHashAlgorithmName() {
        return hashAlgorithmName;
    }

    public String getHmacAlgorithmName() {
        return hmacAlgorithmName;
    }

    HashAlgorithmType(String hashAlgorithmName, String hmacAlgorithmName) {
        this.hashAlgorithmName = hashAlgorithmName;
        this.hmacAlgorithmName = hmacAlgorithmName;
    }
}
