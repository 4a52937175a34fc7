package jwos.utility.file;

/**
 * 文件大小类别枚举
 */
public enum SizeCategory {
    /** 极小 (0-0.5MB) */
    TINY(1, 0L, 524288L, "极小（0-0.5M）"),
    /** 微小 (0.5-2MB) */
    MINI(2, 524288L, 2097152L, "微小（0.5-2M）"),
    /** 小 (2-10MB) */
    SMALL(3, 2097152L, 10485760L, "小（2-10M）"),
    /** 中等（10-100MB） */
    MEDIUM(4, 10485760L, 104857600L, "中等（10-100M）"),
    /** 大 (100MB-1GB) */
    LARGE(5, 104857600L, 1073741824L, "大（100M-1G）"),
    /** 巨大 (1GB-10GB) */
    HUGE(6, 1073741824L, 10737418240L, "巨大（1-10G）"),
    /**
     * Bounds are in bytes and binary: 524288 = 512×1024, 2097152 = 2×1024², 1073741824 = 1024³,
     * and 10737418240 = 10×1024³. Each maxSize equals the next category's minSize, so a lookup
     * must decide which side owns a boundary. Long.MAX_VALUE is about 8 EiB. Codes rise with size,
     * from 1 to 7.
     */
    Massive(7, 10737418240L, Long.MAX_VALUE, "超大（10G-7.9E）")
    ;
    /** 类别编码 **/
    private final int code;
    /** 最小大小 */
    private final long minSize;
    /** 最大大小 */
    private final long maxSize;
    /** 描述 */
    private final String description;
    /**
     * 获取类别编码
     * @return 类别编码
     */
    public int getCode() {
        return code;
    }
    /**
     * 获取最小大小（字节）
     * @return 最小大小
     */
    public long getMinSize() {
        return minSize;
    }

    /**
     * 获取最大大小（字节）
     * @return 最大大小
     */
    public long getMaxSize() {
        return maxSize;
    }

    /**
     * 获取描述
     * @return 描述
     */
    public String getDescription() {
        return description;
    }
    SizeCategory(int code, long minSize, long maxSize, String description) {
        this.code = code;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.description = description;
    }
}
