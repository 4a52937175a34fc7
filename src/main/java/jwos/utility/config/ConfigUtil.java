/*
 * Loads a configuration object from a YAML file on the classpath. loadConfig builds the resource
 * name from the class, opens it through getFileStream, and has SnakeYAML build an instance of that
 * class from it.
 */
package jwos.utility.config;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * 配置文件工具类
 */
public final class ConfigUtil {

    /**
     * 获取类路径下的资源文件流
     *
     * @param path 资源路径
     * @return 文件流，不存在时为null
     */
    public static InputStream getFileStream(String path) {
        return ConfigUtil.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * 加载与配置类同名的YAML配置文件（类名.yml）
     *
     * @param type 配置类
     * @return 配置对象
     * @throws Exception 配置文件不存在或格式错误
     */
    public static <T> T loadConfig(Class<T> type) throws Exception {
        // The name has no package path, so a class named MailConfig reads MailConfig.yml from the
        // classpath root.
        String path = type.getSimpleName() + ".yml";
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream stream = getFileStream(path)) {
            if (stream == null) {
                throw new FileNotFoundException("配置文件不存在: " + path);
            }
            return new Yaml(new Constructor(type, new LoaderOptions())).load(stream);
        }
    }
}
