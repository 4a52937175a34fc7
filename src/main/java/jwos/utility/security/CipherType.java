package jwos.utility.security;

//密文编码类型
public enum CipherType {
    /**
     * CipherText's string constructor decodes only these two values.
     */
    HEX,//16进制字符串
    BASE64,//BASE-64字符串
}
