package jwos.utility.file.config;

/**
 * One constant per storage backend; the trailing comments name each service.
 */
public enum FileStoragePlatform {
	LOCAL,			// 本地存储
	MIN_IO,			// MinIO存储
	AMAZON_S3,		// Amazon S3存储
	ALI_OSS,		// 阿里云OSS存储
	HUAWEI_OBS,		// 华为云OBS存储
	QINIU_KODO,		// 七牛云KODO存储
	TENCENT_COS,	// 腾讯云COS存储
	BAIDU_BOS,		// 百度云BOS存储
	VOLCENGINE_TOS	// 火山引擎TOS存储
}
