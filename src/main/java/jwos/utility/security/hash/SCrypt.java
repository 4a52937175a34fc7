/*
 * Hashes passwords with scrypt and stores the result as one string, "$" + hex-packed parameters +
 * "$" + Base64 salt + "$" + Base64 hash. hashPassword builds that string with a fresh salt, and
 * verify parses it back, recomputes the hash from the stored salt and parameters, and compares the
 * two. validateAndReplacePassword verifies the current key first and then hashes the new key with
 * either the stored parameters or caller-supplied ones. The byte-array hashPassword checks the
 * parameters and hands the work to the Bouncy Castle scrypt generator.
 */
package jwos.utility.security.hash;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import jwos.utility.StringUtility;
import jwos.utility.security.CipherText;
import jwos.utility.security.CipherType;
import jwos.utility.security.SecurityUtility;

public class SCrypt {
    /**
     * Default cost: N = 2^16 with r = 8 and p = 1, giving a 32-byte key.
     */
    private static final int DEFAULT_N = 65536;
    private static final int DEFAULT_R = 8;
    private static final int DEFAULT_P = 1;
    private static final int DEFAULT_DKLEN = 32;


    /**
     * 验证并替换当前密钥值
     * 若密钥验证成功，则会使用已有的验证参数升级当前密钥值。
     *
     * @param currentKey  当前密钥
     * @param currentHash 当前密钥哈希值
     * @param newKey      待替换的新密钥
     * @return 替换好的SCrypt密钥哈希值
     */
    public static String validateAndReplacePassword(String currentKey, String currentHash, String newKey) throws Exception {
        // All new parameters are null, so the stored N, r, p and key length are reused for the new
        // key.
        return validateAndReplacePassword(currentKey, currentHash, newKey, null, null, null, null, null);
    }

    /**
     * 验证并替换当前密钥值
     * 若密钥验证成功，则会使用新参数更换当前密钥值。
     *
     * @param currentKey  当前密钥
     * @param currentHash 当前密钥哈希值
     * @param newKey      待替换的新密钥
     * @param N           新的迭代次数
     * @param r           新的块大小
     * @param p           新的并行度
     * @param dkLen       新的密钥字节数
     * @return 替换好的SCrypt密钥哈希值
     */
    public static String validateAndReplacePassword(String currentKey, String currentHash, String newKey, Integer N, Integer r, Integer p, Integer dkLen, Boolean forceParams) throws Exception {
        if (currentKey == null) {
            throw new IllegalArgumentException("currentKey 不能为 null");
        }
        if (StringUtility.isNullOrEmpty(currentHash)) {
            throw new IllegalArgumentException("currentHash 不能为 null 或空");
        }

        // A leading "$" makes the first split element empty, so a well-formed hash yields exactly
        // four parts: "", parameters, salt and hash.
        String[] parts = currentHash.split("\\$");
        if (parts.length != 4) {
            throw new IllegalArgumentException("currentHash 格式不正确");
        }

        if (newKey == null) {
            throw new IllegalArgumentException("newKey 不能为 null");
        }

        // A null forceParams means stronger stored parameters are never silently lowered.
        if (forceParams == null) {
            forceParams = false;
        }

        if (verify(currentKey, currentHash)) {

            // Unpacks the parameters: bits 16 and up hold log2(N), bits 8 to 15 hold r and bits 0
            // to 7 hold p. For example, "100801" gives N = 2^16, r = 8 and p = 1.
            long params = Long.parseLong(parts[1], 16);
            byte[] hashedPassword = new CipherText(CipherType.BASE64, parts[3]).getOriginal();

//            抽取参数
            int _N = (int) Math.pow(2, (params >> 16) & 0xFFFF);
            int _r = (int) ((params >> 8) & 0xFF);
            int _p = (int) (params & 0xFF);
            int _dkLen = hashedPassword.length;

            // If any new parameter is missing, all four are taken from the stored hash rather than
            // mixing old and new values.
            if (N == null || r == null || p == null || dkLen == null) {
                N = _N;
                r = _r;
                p = _p;
                dkLen = _dkLen;
            } else if (!forceParams && (N < _N || r < _r)) {
                N = _N;
                r = _r;
                p = _p;
                dkLen = _dkLen;
            }

            // The new hash gets a freshly generated salt, not the old one.
            return hashPassword(newKey, N, r, p, dkLen);
        } else {
            throw new Exception("当前凭据无法进行验证");
        }

    }

    public static String hashPassword(String inputKey) {
        return hashPassword(inputKey, DEFAULT_N, DEFAULT_R, DEFAULT_P, DEFAULT_DKLEN);
    }

    public static String hashPassword(String inputKey, int N, int r, int p, int dkLen) {
        return hashPassword(inputKey, generateSalt(), N, r, p, dkLen);
    }


    /**
     * SCrypt算法生成密码哈希
     *
     * @param inputKey  需要哈希的密码
     * @param salt      盐值字节
     * @param N         迭代次数
     * @param r         块大小
     * @param p         并行度
     * @param dkLen     密钥字节数
     * @return SCrypt密钥哈希值
     */
    public static String hashPassword(String inputKey, byte[] salt, int N, int r, int p, int dkLen) {
        byte[] password = inputKey.getBytes(StandardCharsets.UTF_8);

        // Stores log2(N) instead of N. For example, N = 65536, r = 8 and p = 1 give 16<<16 | 8<<8
        // | 1 = 0x100801, written as "100801".
        String params = Long.toString((int)( Math.log(N) / Math.log(2) ) << 16 | r << 8 | p, 16);

        byte[] hashed = hashPassword(password, salt, N, r, p, dkLen);

        StringBuilder sb = new StringBuilder();
        sb.append("$").append( params ).append( "$" );
        sb.append( new CipherText(salt).getBase64String()).append( "$" );
        sb.append( new CipherText(hashed).getBase64String());
        return sb.toString();
    }

    /**
     * SCrypt算法生成密码哈希
     *
     * @param password  密码字节
     * @param salt      盐值字节
     * @param N         迭代次数
     * @param r         块大小
     * @param p         并行度
     * @param dkLen     密钥字节数
     * @return SCrypt密钥哈希值
     */
    public static byte[] hashPassword(byte[] password, byte[] salt, int N, int r, int p, int dkLen) {
        if (salt == null || (salt.length < 1) || (salt.length > Integer.MAX_VALUE)) {
            throw new IllegalArgumentException("盐长度必须>0且小于2147483647");
        }
        // N & (N - 1) is zero only for powers of two. For example, 1024 & 1023 = 0, but 1000 & 999
        // is not zero.
        if (N <= 1 || ((N & (N - 1)) != 0)) {
            throw new IllegalArgumentException("N 必须是2的幂且大于1");
        }
        if (r < 1) {
            throw new IllegalArgumentException("r 必须大于0");
        } else {
            if ((p > 255) || (p < 1))
                throw new IllegalArgumentException("p 必须在1到255之间");
        }
        // Only 32- or 64-byte keys are accepted, so verify rejects any stored hash whose decoded
        // length differs.
        if (dkLen != 32 && dkLen != 64) {
            throw new IllegalArgumentException("dkLen 必须是32字节（256位）或64字节（512位）");
        }

        return org.bouncycastle.crypto.generators.SCrypt.generate(password, salt, N, r, p, dkLen);
    }


    /**
     * 验证密钥
     *
     * @param inputKey  需验证的密钥
     * @param storedHash 密钥哈希
     * @return 是否验证成功
     */
    public static boolean verify(String inputKey, String storedHash) {
        String[] parts = storedHash.split("\\$");
        if (parts.length != 4) {
            return false;
        }

        // Parameters are unpacked the same way as in hashPassword, so both sides must agree on the
        // bit layout.
        long params = Long.parseLong(parts[1], 16);
        byte[] salt = new CipherText(CipherType.BASE64, parts[2]).getOriginal();
        byte[] hashedPassword = new CipherText(CipherType.BASE64, parts[3]).getOriginal();

        int N = (int) Math.pow(2, (params >> 16) & 0xFFFF);
        int r = (int) ((params >> 8) & 0xFF);
        int p = (int) (params & 0xFF);
        // The key length is not stored; it comes from the decoded hash bytes.
        int dkLen = hashedPassword.length;
        byte[] generatedHash = SCrypt.hashPassword(inputKey.getBytes(StandardCharsets.UTF_8), salt, N, r, p, dkLen);

        // The freshly computed bytes are compared with the stored ones through
        // SecurityUtility.secureEquals.
        return SecurityUtility.secureEquals(generatedHash, hashedPassword);
    }

    /**
     * 生成随机盐
     *
     * @return 随机盐
     */
    public static byte[] generateSalt() {
        // Each call draws a new 16-byte salt, so hashing the same password twice gives different
        // strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }
}
