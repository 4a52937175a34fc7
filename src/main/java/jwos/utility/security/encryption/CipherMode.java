package jwos.utility.security.encryption;

/**
 * The codes are given explicitly, so reordering the constants does not change the number each mode
 * maps to.
 */
public enum CipherMode {
    /**
     * 密码块链块
     * 需要初始化向量
     */
    CBC(1),
    /**
     * 电子密码本
     * 不需要初始化向量
     */
    ECB(2),
    /**
     * 输出反馈
     * 需要初始化向量
     */
    OFB(3),
    /**
     * 密码反馈
     * 需要初始化向量
     */
    CFB(4),
    /**
     * 密文窃取
     * 类CBC模式
     * 需要初始化向量
     */
    CTS(5);
    private final int code;

    public int getCode() {
        return code;
    }

    CipherMode(int code) {
        this.code = code;
    }
}
