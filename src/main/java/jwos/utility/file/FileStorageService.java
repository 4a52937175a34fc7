/*
 * Hands out one FileStorage per platform cid. Each instance is created on first request and kept
 * in a static concurrent map for all later calls.
 */
package jwos.utility.file;

import java.util.concurrent.ConcurrentHashMap;

import jwos.utility.StringUtility;
import jwos.utility.file.config.BaseConfig;
import jwos.utility.file.config.HuaweiObsConfig;
import jwos.utility.file.platform.FileStorage;
import jwos.utility.file.platform.HuaweiObsFileStorage;

/**
 * 文件存储服务
 *
 */
public class FileStorageService {
    private static final ConcurrentHashMap<String, FileStorage> instanceCache = new ConcurrentHashMap<>();

    private FileStorageService() {

    }

    public static <T extends BaseConfig> FileStorage getInstance(T platform) {
        String cid = platform.getCid();
        if (StringUtility.isNullOrEmpty(cid)) {
            throw new IllegalArgumentException("平台ID不能为空");
        }
        // The first config seen for a cid wins: later calls with that cid get the same instance
        // whatever config they pass. If creation throws, computeIfAbsent stores nothing, so the
        // next call tries again.
        return instanceCache.computeIfAbsent(cid, key -> {
            try {
                // Classes are compared with equals, so even a subclass of HuaweiObsConfig is
                // rejected. This error ends up wrapped in the RuntimeException below.
                if (!platform.getClass().equals(HuaweiObsConfig.class)) {
                    throw new IllegalArgumentException("不支持的平台类型: " + platform.getClass().getName());
                }
                return new HuaweiObsFileStorage((HuaweiObsConfig) platform);
            } catch (Exception e) {
                throw new RuntimeException("创建文件存储服务实例失败", e);
            }
        });
    }
}
