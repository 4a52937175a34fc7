/*
 * Static security helpers. One registers the BouncyCastle provider only when none named BC is
 * present. The other compares byte arrays in time that does not depend on where they differ.
 */
package jwos.utility.security;

import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 安全工具类
 */
public final class SecurityUtility {

    /**
     * 注册BouncyCastle provider（"BC"），重复调用只注册一次
     */
    public static synchronized void initializeBouncyCastleProvider() {
        // The check and the add run under the class lock, so two concurrent callers cannot both
        // see the provider missing.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 常量时间比较两个字节数组
     *
     * @param a 字节数组
     * @param b 字节数组
     * @return 是否相等
     */
    public static boolean secureEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
