/*
 * Checks FileStorageService.getInstance. One storage object is kept per cid. An empty cid is
 * refused. A config type with no matching platform fails with an IllegalArgumentException wrapped
 * in a RuntimeException.
 */
package jwos.utility.file;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jwos.utility.file.config.BaseConfig;
import jwos.utility.file.config.HuaweiObsConfig;
import jwos.utility.file.config.LocalConfig;
import jwos.utility.file.platform.FileStorage;
import jwos.utility.file.platform.HuaweiObsFileStorage;

import org.junit.jupiter.api.Test;

class FileStorageServiceTest {

    /**
     * Sets cid on any config type and returns the same object, so a config can be built inline.
     */
    private static <T extends BaseConfig> T withCid(T config, String cid) {
        config.setCid(cid);
        return config;
    }

    @Test
    void cachesOneInstancePerCid() {
        FileStorage storage = FileStorageService.getInstance(withCid(new HuaweiObsConfig(), "obs-1"));
        assertInstanceOf(HuaweiObsFileStorage.class, storage);
        // A fresh config object carrying the same cid gets the first instance back, so lookups go
        // by cid rather than by config identity.
        assertSame(storage, FileStorageService.getInstance(withCid(new HuaweiObsConfig(), "obs-1")));
    }

    @Test
    void rejectsEmptyCidAndUnsupportedPlatform() {
        assertThrows(IllegalArgumentException.class, () -> FileStorageService.getInstance(withCid(new HuaweiObsConfig(), "")));
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> FileStorageService.getInstance(withCid(new LocalConfig(), "local-1")));
        assertInstanceOf(IllegalArgumentException.class, error.getCause());
    }
}
