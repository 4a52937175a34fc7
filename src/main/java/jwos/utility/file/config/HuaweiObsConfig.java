package jwos.utility.file.config;

/**
 * <p><b>描述：</b>华为云OBS存储平台配置类。</p>
 */
public class HuaweiObsConfig extends BaseConfig {

}
