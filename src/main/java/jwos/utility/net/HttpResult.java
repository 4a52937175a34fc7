/*
 * Holds one HTTP response's status code, headers and body text, all set once in the constructor
 * and read back through getters, with no setters.
 */
package jwos.utility.net;

import org.apache.hc.core5.http.Header;

/**
 * <p><b>描述：</b>HTTP请求结果。</p>
 */
public class HttpResult {

	// 响应状态码
	private final int code;

	// 响应头
	private final Header[] headers;

	// 响应内容
	private final String body;

	public HttpResult(int code, Header[] headers, String body) {
		this.code = code;
		this.headers = headers;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public Header[] getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}
}
