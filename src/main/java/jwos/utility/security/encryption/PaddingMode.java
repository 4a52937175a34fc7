package jwos.utility.security.encryption;

/**
 * 填充方式
 */
public enum PaddingMode {
    /**
     * 无需填充数据
     * 明文大小必须是块大小的数字倍数。
     */
    None(1),
    /**
     * Pad with bytes all of the same value as the number of padding bytes.
     */
    PKCS7(2),
    /**
     * Pad with bytes of all zero values.
     */
    Zeros(3),
    /**
     * Pad with zeros except make the last byte equal to the number of padding bytes.
     */
    ANSIX923(4),
    /**
     * Pad with bytes with random values except make the last byte equal to the number of padding bytes.
     */
    ISO10126(5),
    ;

    private final int code;

    PaddingMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
