/*
 * Adds a storage directory path to the shared settings, exposed through getStoragePaht and
 * setStoragePaht.
 */
package jwos.utility.file.config;

/**
 * <p><b>描述：</b>本地存储平台配置类。</p>
 * 通过basePath配置平台根路径，通过storagePath配置存储目录。
 */
public class LocalConfig extends BaseConfig {
	
	// 用户指定的存储路径
	private String storagePath;
	
	public String getStoragePaht() {
		return storagePath;
	}

	public void setStoragePaht(String storagePath) {
		this.storagePath = storagePath;
	}

}
