/*
 * Tags each request with an ID stored in the SLF4J MDC for logging. doFilter calls preHandle
 * before passing the request down the chain and afterCompletion after it. preHandle takes the ID
 * from the X-Tag-ID header, else from the same-named cookie, else creates a random one.
 */
package jwos.utility.exception;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jwos.utility.StringUtility;
import jwos.utility.net.IntHubUtility;

import org.slf4j.MDC;

public class TagFilter implements Filter {
    private static final String TRACE_ID_KEY = "X-Tag-ID";

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // 从请求头中获取TraceID，如果不存在则生成新的
            preHandle((HttpServletRequest) request);
            chain.doFilter(request, response);
        } finally {
            // This runs in finally, so the per-thread MDC entry is removed even when the chain
            // throws and does not carry over to the next request on the same thread.
            afterCompletion();
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    /**
     * 在请求处理之前进行预处理
     *
     * @param httpRequest HTTP 请求对象，可为空
     */
    public static void preHandle(HttpServletRequest httpRequest) {
        String tagId = null;
        if (httpRequest != null) {
            tagId = httpRequest.getHeader(TRACE_ID_KEY);
            // 从Cookie中获取TraceID
            if (StringUtility.isNullOrEmpty(tagId)) {
                // The cookie is consulted only when the request has cookies; an empty header value
                // also falls through to here.
                tagId = httpRequest.getCookies() == null ? null : IntHubUtility.getCookie(httpRequest, TRACE_ID_KEY);
            }
        }
        // 如果Cookie中不存在，则生成新的TraceID
        if (StringUtility.isNullOrEmpty(tagId)) {
            // A random UUID with its dashes removed, giving 32 hex characters.
            tagId = UUID.randomUUID().toString().replace("-", "");
        }
        // 将TraceID放入MDC，以便在日志中使用
        MDC.put(TRACE_ID_KEY, tagId);
    }

    /**
     * 请求完成后进行清理操作
     */
    public static void afterCompletion() {
        // 清理MDC中的TraceID
        MDC.remove(TRACE_ID_KEY);
    }
}
