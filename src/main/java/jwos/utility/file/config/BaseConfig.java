/*
 * Holds settings shared by the storage platform configurations: an identifier, an optional root
 * path that defaults to empty, and multipart upload limits in bytes.
 */
package jwos.utility.file.config;

public class BaseConfig {
	
	private String cid;
	
	// 平台根路径，可选
	private String basePath = "";
	
	// 分片上传阈值，默认 128 MB
	private int multipartThreshold = 128 * 1024 * 1024;

	// 分片大小，默认 32 MB
	private int multipartPartSize = 32 * 1024 * 1024;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * Both limits are int byte counts, so they stay below 2 GiB; the defaults work out to
	 * 134217728 and 33554432 bytes.
	 */
	public int getMultipartThreshold() {
		return multipartThreshold;
	}

	public void setMultipartThreshold(int multipartThreshold) {
		this.multipartThreshold = multipartThreshold;
	}

	public int getMultipartPartSize() {
		return multipartPartSize;
	}

	public void setMultipartPartSize(int multipartPartSize) {
		this.multipartPartSize = multipartPartSize;
	}
	
}
