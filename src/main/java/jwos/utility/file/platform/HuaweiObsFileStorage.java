/*
 * Keeps the platform configuration given at construction and defines no other behaviour.
 */
package jwos.utility.file.platform;

import jwos.utility.file.config.HuaweiObsConfig;

/**
 * 华为云OBS文件存储：只保存创建它的平台配置，本库不调用OBS客户端。
 */
public class HuaweiObsFileStorage implements FileStorage {

	private final HuaweiObsConfig config;

	public HuaweiObsFileStorage(HuaweiObsConfig config) {
		this.config = config;
	}

}
