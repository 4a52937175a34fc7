/*
 * Holds what a download needs about one stored file. That is the platform config, the directory
 * and stored name that locate it, the original name shown to the client, and an extension derived
 * from the stored name on first request.
 */
package jwos.utility.file;

import jwos.utility.file.config.BaseConfig;

/**
 * 文件传输信息类
 *
 * @param <T> 平台配置类型
 */
public class FileTransferInfo<T extends BaseConfig> {
    /**
     * 文件存在平台配置
     */
    private T platform;
    /**
     * 新文件存储的路径绝对路径
     */
    private String path;
    /**
     * 新制定的文件名称
     */
    private String filename;
    /**
     * 原文件名称
     */
    private String realFilename;

    /**
     * 文件后缀（默认为空字符串）
     */
    private String extension;

    /**
     * Named getPlateform; download treats a null result as not found.
     */
    public T getPlateform() {
        return platform;
    }
    public void setPlatform(T platform) {
        this.platform = platform;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getRealFilename() {
        return realFilename;
    }
    public void setRealFilename(String realFilename) {
        this.realFilename = realFilename;
    }

    public String getExtension() {
        // 懒加载：只有第一次调用时才计算
        if (extension == null) {
            // Takes the text after the last dot of filename, not realFilename, in lower case.
            // Report.PDF gives pdf, a.tar.gz gives gz, and a name with no dot, or a null name,
            // gives an empty string. The result is cached, so a later setFilename leaves it
            // unchanged unless setExtension(null) is called first.
            int lastDotIndex = filename != null ? filename.lastIndexOf('.') : -1;
            extension = (lastDotIndex != -1) ? filename.substring(lastDotIndex + 1).toLowerCase() : "";
        }
        return extension;
    }
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public FileTransferInfo() {}
    public FileTransferInfo(T platform, String path, String filename, String realFilename) {
        this.platform = platform;
        this.path = path;
        this.filename = filename;
        this.realFilename = realFilename;
    }
}
