/*
 * Serves a stored file over HTTP. download finds the file from path and filename, then either
 * sends it inline with caching headers or forces an attachment, streaming the whole file or the
 * first requested byte range. getMimeType resolves the type from a fixed extension table, falling
 * back to the servlet container. buildContentDisposition builds the filename header, and
 * isCacheValid decides whether a 304 can replace the body.
 */
package jwos.utility.file;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jwos.utility.StringUtility;
import jwos.utility.file.config.BaseConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferUtility {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferUtility.class);
    /**
     * Filled once by the static block and only read afterwards. Keys are lower-case extensions
     * without a dot, matching how getMimeType normalizes its input.
     */
    private static final Map<String, String> MIME_TYPE_MAP = new HashMap<>();
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    // 常见文件扩展名与 MIME 类型的映射
    static {
        MIME_TYPE_MAP.put("png", "image/png");
        MIME_TYPE_MAP.put("jpg", "image/jpeg");
        MIME_TYPE_MAP.put("jpeg", "image/jpeg");
        MIME_TYPE_MAP.put("gif", "image/gif");
        MIME_TYPE_MAP.put("bmp", "image/bmp");
        MIME_TYPE_MAP.put("tif", "image/tiff");
        MIME_TYPE_MAP.put("tiff", "image/tiff");
        MIME_TYPE_MAP.put("txt", "text/plain");
        MIME_TYPE_MAP.put("md", "text/markdown");
        MIME_TYPE_MAP.put("mdx", "text/markdown");
        MIME_TYPE_MAP.put("pdf", "application/pdf");
        MIME_TYPE_MAP.put("doc", "application/msword");
        MIME_TYPE_MAP.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPE_MAP.put("xls", "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPE_MAP.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPE_MAP.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPE_MAP.put("json", "application/json");
        MIME_TYPE_MAP.put("html", "text/html");
        MIME_TYPE_MAP.put("zip", "application/zip");
        MIME_TYPE_MAP.put("rar", "application/x-rar-compressed");
        MIME_TYPE_MAP.put("7z", "application/x-7z-compressed");
    }

    /**
     * 客户方文件下载
     * @param <T> the type parameter
     * @param inline the inline
     * @param fileInfo the fileInfo
     * @param request the request
     * @param response the response
     * @throws IOException the io exception
     */
    public static <T extends BaseConfig> void download(FileTransferInfo<T> fileInfo, Boolean inline, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (fileInfo == null || fileInfo.getPlateform() == null) {
            LOGGER.warn("请求的资源不存在或没有权限访问");
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "请求的资源不存在或没有权限访问");
            return;
        }
        // 处理文件范围请求标识
        String rangeHeader = request.getHeader("Range");
        // Only a Range value starting with bytes= counts as a range request; any other value is
        // ignored and the whole file is sent.
        boolean isChunkedDownload = (rangeHeader != null && rangeHeader.startsWith("bytes="));
        // 获取文件数据流：path 为存储目录，filename 为存储的文件名
        File file = new File(fileInfo.getPath(), fileInfo.getFilename());
        // isFile is false for directories as well as missing paths, so both get 404.
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "请求的资源不存在");
            return;
        }
        // 设置MIME类型和Content-Disposition
        if (inline != null && inline) {
            // Only inline responses use the real MIME type; the attachment branch always sends
            // application/octet-stream.
            String mimeType = getMimeType(fileInfo.getExtension(), request.getServletContext());
            response.setContentType(mimeType);
            response.setHeader("Content-Disposition", buildContentDisposition(fileInfo.getRealFilename(), true, request));
            // ----------------------------------
            // ----------处理文件缓存----------
            // ----------------------------------
            // 如果缓存有效，返回304 Not Modified，避免重复传输文件内容
            String eTag = "\"" + file.length() + "-" + file.lastModified() + "\"";
            // The ETag joins size and modification time: a 2048-byte file modified at 5000 ms
            // gives "2048-5000" in quotes, so a change to either stops old tags matching.
            // Last-Modified expresses the same time as an RFC 1123 date in UTC.
            String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC));
            // Caching headers and the 304 exist only on this inline path, so attachment downloads
            // always send the body.
            if (isCacheValid(eTag, lastModified, request)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            // 设置响应头，允许客户端缓存（可根据文件类型调整缓存时间）
            response.setHeader("Cache-Control", "public, max-age=86400");
            response.setHeader("ETag", eTag);
            response.setHeader("Last-Modified", lastModified);
        } else {
            // 强制下载
            response.setContentType(DEFAULT_MIME_TYPE);
            response.setHeader("Content-Disposition", buildContentDisposition(fileInfo.getRealFilename(), false, request));
        }
        // 输出文件内容：范围请求只处理第一个范围（bytes=start-end、bytes=start-、bytes=-suffix）
        long length = file.length();
        // With no range, start is 0 and end is length - 1. An empty file therefore gets
        // Content-Length 0 and nothing is copied.
        long start = 0;
        long end = length - 1;
        response.setHeader("Accept-Ranges", "bytes");
        if (isChunkedDownload) {
            // Only the first range in a list is used, and split with limit 2 keeps the text on
            // each side of the first dash. For a 1000-byte file: bytes=-200 gives 800 to 999,
            // bytes=100- gives 100 to 999, and bytes=100-5000 clamps end to 999. A suffix longer
            // than the file starts at 0.
            String[] range = rangeHeader.substring("bytes=".length()).split(",")[0].trim().split("-", 2);
            if (range[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(range[1]));
            } else {
                start = Long.parseLong(range[0]);
                if (!range[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(range[1]));
                }
            }
            if (start >= length) {
                response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                response.setHeader("Content-Range", "bytes */" + length);
                return;
            }
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // The length counts both ends, so 800 to 999 is 200 bytes; it is set before any body is
        // written.
        response.setContentLengthLong(end - start + 1);
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            // Copies count bytes from the given file position into a channel wrapped around the
            // response stream. try-with-resources closes only the file channel.
            channel.transferTo(start, end - start + 1, Channels.newChannel(response.getOutputStream()));
        }
    }
    /**
     * 获取文件 MIME 类型
     * @param extension 文件扩展名
     * @param servletContext Servlet 上下文（用于回退）
     * @return MIME 类型
     */
    public static String getMimeType(String extension, ServletContext servletContext) {
        // 统一扩展名格式：小写+去除开头的点号
        extension = extension.toLowerCase().replaceFirst("^\\.", "");
        // 从映射表获取
        String mimeType = MIME_TYPE_MAP.get(extension);
        if (mimeType != null) {
            return mimeType;
        }
        // 回退：尝试使用 Servlet 容器的 MIME 映射
        if (servletContext != null) {
            // The container maps file names, not extensions, so a dummy name carrying the
            // extension is used to ask it.
            String fakeFilename = "fake." + extension;
            mimeType = servletContext.getMimeType(fakeFilename);
            if (mimeType != null) {
                return mimeType;
            }
        }
        // 默认 MIME 类型
        return DEFAULT_MIME_TYPE;
    }
    /**
     * 构建 Content-Disposition 头，支持中文文件名和不同浏览器兼容处理
     * @param filename 新命名文件名
     * @param inline 是否在线预览（true=inline, false=attachment）
     * @param request HTTP 请求对象（用于检测浏览器类型）
     */
    public static String buildContentDisposition(String filename, boolean inline, HttpServletRequest request) {
        String dispositionType = inline ? "inline" : "attachment";
        // A null or blank name becomes unnamed instead of an empty filename.
        if (filename == null || StringUtility.isNullOrWhiteSpace(filename)) {
            return dispositionType + "; filename=\"unnamed\"";
        }
        // 过滤非法字符（避免文件系统问题）
        String safeFilename = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Characters not allowed in Windows file names become underscores, then the name is
        // percent-encoded as UTF-8, with URLEncoder's + for spaces turned into %20. For example,
        // a:b c.txt gives a_b c.txt and a_b%20c.txt.
        try {
            // 统一使用UTF-8编码处理
            String encodedFilename = URLEncoder.encode(safeFilename, "UTF-8")
                    .replaceAll("\\+", "%20"); // 处理空格编码
            // 检测浏览器类型，对老版本IE或未知浏览器采用兼容处理
            String userAgent = request != null ? request.getHeader("User-Agent") : null;
            // A User-Agent without MSIE or Trident gets the plain name plus the RFC 5987 filename*
            // form, e.g. filename="a_b c.txt"; filename*=UTF-8''a_b%20c.txt. Other agents, and
            // requests with no User-Agent, get only the encoded name.
            if (userAgent != null && !userAgent.contains("MSIE") && !userAgent.contains("Trident")) {
                // 符合RFC 5987标准的编码方式
                return String.format("%s; filename=\"%s\"; filename*=UTF-8''%s",
                        dispositionType, safeFilename, encodedFilename);
            } else {
                // 老版本IE兼容模式
                return String.format("%s; filename=\"%s\"", dispositionType, encodedFilename);
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this path is not expected to run; if it
            // did, the name would go out unencoded.
            LOGGER.warn("UTF-8编码不受支持，回退到不编码的文件名", e);
            // 回退：使用原始文件名（可能有兼容性问题）
            return dispositionType + "; filename=\"" + safeFilename + "\"";
        }
    }
    /**
     * 检查客户端缓存是否有效
     */
    private static boolean isCacheValid(String eTag, String lastModified, HttpServletRequest request) {
        String requestETag = request.getHeader("If-None-Match");
        String requestLastModified = request.getHeader("If-Modified-Since");
        // 检查ETag是否匹配
        if (eTag != null && eTag.equals(requestETag)) {
            return true;
        }
        // 客户端带回的最后修改时间与文件一致时视为缓存有效
        return lastModified != null && lastModified.equals(requestLastModified);
    }
}
