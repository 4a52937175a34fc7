/*
 * Sends HTTP GET and POST requests through one lazily built, pooled Apache HttpClient 5 client,
 * and offers helpers for auto-submitting HTML forms, cookie lookup and URL-encoded query strings.
 * The first request builds the client, which builds a pooling connection manager. That manager
 * takes its pool limits from the statically loaded IntHubConfig and its HTTPS trust from a merged
 * key store. The store combines a bundled JKS file with the runtime's cacerts and is also built
 * only once. Both lazy fields share the class lock, so the trust store is created while the client
 * lock is already held. If a request fails while it is being executed, get and post log the error
 * and return null rather than throwing.
 */
package jwos.utility.net;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jwos.utility.StringUtility;
import jwos.utility.config.ConfigUtil;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>描述：</b>IntHub网络请求工具类。</p>
 */
public class IntHubUtility {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntHubUtility.class);
	
	/**
	 * Resource path of the custom JKS trust store. It is opened through ConfigUtil.getFileStream
	 * and merged before the runtime's cacerts.
	 */
	private static final String CACERTS_DEFAULT_FILE = "ca/truststore.jks";

	/**
	 * Fallback password for both trust store files, used when the javax.net.ssl.trustStorePassword
	 * system property is unset or empty.
	 */
	private static final String CACERTS_DEFAULT_PWD = "changeit";
	
	// IntHub配置
	private static IntHubConfig intHubConfig;

	static {
		// If loading fails the field stays null. getConnectionManager then uses 200 total and 20
		// per-route connections with no per-host limits, the same values it uses for configured
		// limits below 1.
		try {
			intHubConfig = ConfigUtil.loadConfig(IntHubConfig.class);
		} catch (Exception e) {
			LOGGER.error("加载IntHub配置文件失败", e);
		}
	}
	
	/**
	 * This changes pool settings only if it is called before the first getSharedHttpClient call,
	 * because the config is read once, when the connection manager is built.
	 */
	public static void setIntHubConfig(IntHubConfig intHubConfig) {
		IntHubUtility.intHubConfig = intHubConfig;
	}
	
	// HTTP客户端（整个程序共享）
	private static volatile CloseableHttpClient sharedHttpClient = null;
	
	// 初始化HTTP客户端
	private static CloseableHttpClient initializeHttpClient() {
		// Called only under the class lock from getSharedHttpClient; both get and post send their
		// requests through the client it returns.
		return HttpClients.custom()
				.setConnectionManager(getConnectionManager())
				.setDefaultRequestConfig(buildRequestConfig())
				// 添加后台线程定期清理空闲连接以及过期的连接
				.evictIdleConnections(TimeValue.ofMinutes(5))
				.evictExpiredConnections()
				.build();
	}
	
	// 获取共享的 HTTP 客户端，使用双重检查锁确保线程安全
	public static CloseableHttpClient getSharedHttpClient() {
		// Because the field is volatile, this unsynchronized check sees a fully built client. The
		// second check inside the lock stops two threads that both saw null from building two
		// pools.
		if (sharedHttpClient == null) {
			synchronized (IntHubUtility.class) {
				if (sharedHttpClient == null) {
					// initializeHttpClient reaches getTrustStore, which takes the same class lock
					// again; Java monitors are reentrant, so this does not deadlock. If building
					// throws, the field stays null and the next call retries.
					sharedHttpClient = initializeHttpClient();
				}
			}
		}
		return sharedHttpClient;
	}
	
	// 信任库
	private static volatile KeyStore sharedTrustStore = null;
	
	// 获取信任库，使用双重检查锁确保线程安全
	public static KeyStore getTrustStore() {
		if (sharedTrustStore == null) {
			synchronized (IntHubUtility.class) {
				if (sharedTrustStore == null) {
					// If initializeTrustStore returns null because the empty JKS could not be
					// created, the field stays null and each later call tries again.
					sharedTrustStore = initializeTrustStore();
				}
			}
		}
		return sharedTrustStore;
	}
	
	/**
	 * 构造自动提交表单，用于页面的自动提交，主要用于处理验证异常时，需要引领用户进行交互
	 * @param postUrl
	 * @param params
	 * @param encoding
	 * @return
	 */
	public static String buildPostForm(String postUrl, Map<String, String> params, String encoding) {
		// A null or blank encoding becomes utf-8. It is only written into the meta tags, because
		// the method returns a String and encodes nothing itself.
		if (StringUtility.isNullOrEmpty(encoding)) {
			encoding = "utf-8";
		}
		StringBuilder sbPostForm = new StringBuilder();
		sbPostForm.append("<!DOCTYPE html>\n");
		sbPostForm.append("<html>\n");
		sbPostForm.append("<head>\n");
		sbPostForm.append("<meta charset=\"").append(escapeHtml(encoding)).append("\">\n");
		sbPostForm.append("<meta http-equiv=Content-Type content=\"text/html; charset=").append(escapeHtml(encoding)).append("\">\n");
		sbPostForm.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n");
		sbPostForm.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
		sbPostForm.append("<title>IntHub Loading</title>\n");
		sbPostForm.append("</head>\n");
		sbPostForm.append("<body>\n");
		sbPostForm.append("<form id=\"intHubForm\" name=\"intHubForm\" action=\"").append(escapeHtml(postUrl)).append("\" method=\"post\">\n");
		// params must not be null. Hidden fields are written in the map's iteration order, and
		// escapeHtml writes a null value as the text null.
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			sbPostForm.append("<input type=\"hidden\" name=\"").append(escapeHtml(key)).append("\" value=\"").append(escapeHtml(params.get(key))).append("\">\n");
		}
		sbPostForm.append("</form>\n");
		sbPostForm.append("<script>\n");
		// Submits the form as soon as this script runs, so the browser posts the hidden fields to
		// postUrl without a user click.
		sbPostForm.append("document.getElementById(\"intHubForm\").submit();\n");
		sbPostForm.append("</script>\n");
		sbPostForm.append("</body>\n");
		sbPostForm.append("</html>\n");
		return sbPostForm.toString();
	}
	
	// 转义HTML属性值中的特殊字符，null 按 "null" 输出
	private static String escapeHtml(String text) {
		if (text == null) {
			return "null";
		}
		// & must be replaced first, or the entities produced by the later replacements would
		// become &amp;quot; and so on.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * HTTP GET 请求处理
	 * @param url				请求地址
	 * @param headers			请求头
	 * @param params			请求参数
	 * @param timeoutMillis		请求超时时间
	 * @param charset			请求数据字符集
	 * @return					返回结果
	 */
	public static HttpResult get(String url, Map<String, String> headers, LinkedHashMap<String, String> params, int timeoutMillis, Charset charset) {
		HttpResult result = null;
		
		// 构建查询字符串
		String queryString = buildQueryString(params);
		if (!StringUtility.isNullOrEmpty(queryString)) {
			if (url.endsWith("?") || url.endsWith("&")) {
				url = url.substring(0, url.length() - 1);
			}
			if(url.contains("?")) {
				queryString = "&" + queryString;
			} else {
				queryString = "?" + queryString;
			}
		}
		
		HttpGet httpGet = new HttpGet(url + queryString);
		// 本次请求的响应超时时间为 timeoutMillis，其余超时同 buildRequestConfig()
		httpGet.setConfig(RequestConfig.copy(buildRequestConfig()).setResponseTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build());
		
		// 设置请求头
		if (headers != null) {
			for (String key : headers.keySet()) {
				// setHeader replaces any earlier header of the same name instead of adding a
				// second one.
				httpGet.setHeader(key, headers.get(key));
			}
		}
		
		// try-with-resources closes the response, which returns its connection to the shared pool.
		// Any exception, including one thrown while reading the body, is logged and leaves result
		// null. HTTP error statuses still produce a result.
		try (CloseableHttpResponse response = getSharedHttpClient().execute(httpGet)) {
			// charset is the fallback for decoding the body when the response's Content-Type names
			// no charset. It plays no part in building the query string, which is always encoded
			// as UTF-8.
			result = new HttpResult(response.getCode(), response.getHeaders(), EntityUtils.toString(response.getEntity(), charset));
		} catch (Exception ex) {
			LOGGER.error("IntHub GET 请求异常", ex);
		}
		
		return result;
	}
	
	/**
	 * HTTP POST 请求处理
	 * @param url				请求地址
	 * @param headers			请求头
	 * @param template			请求体模板
	 * @param params			请求参数
	 * @param timeoutMillis		请求超时时间
	 * @param charset			请求数据字符集
	 * @param contentType		请求内容类型
	 * @return					返回结果
	 */
	public static HttpResult post(String url, Map<String, String> headers, String template, LinkedHashMap<String, String> params, int timeoutMillis, Charset charset, String contentType) {
		HttpResult result = null;
		
		// 构造 POST 请求
		HttpPost httpPost = new HttpPost(url);
		// 本次请求的响应超时时间为 timeoutMillis，其余超时同 buildRequestConfig()
		httpPost.setConfig(RequestConfig.copy(buildRequestConfig()).setResponseTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build());
		
		// 设置请求头
		if (headers != null) {
			for (String key : headers.keySet()) {
				httpPost.setHeader(key, headers.get(key));
			}
		}
		
		// The match is exact and case-sensitive, so a value such as
		// application/x-www-form-urlencoded; charset=UTF-8 takes the template branch. The form
		// branch ignores template.
		if ("application/x-www-form-urlencoded".equals(contentType)) {
			httpPost.setEntity(buildBodyForm(charset, params));
		} else {
			// Entities are built before the try, so a blank contentType or a failure in
			// buildBodyString is thrown to the caller instead of producing a null result.
			httpPost.setEntity(buildBodyString(ContentType.create(contentType, charset), template, params));
		}
		
		// Handles the response the same way as get: it is closed after the body is read, and any
		// failure is logged with null returned.
		try (CloseableHttpResponse response = getSharedHttpClient().execute(httpPost)) {
			result = new HttpResult(response.getCode(), response.getHeaders(), EntityUtils.toString(response.getEntity(), charset));
		} catch (Exception ex) {
			LOGGER.error("IntHub POST 请求异常", ex);
		}
		
		return result;
	}
	
	/**
	 * 从HTTP请求对象中获取COOKIE
	 * @param httpRequest	HTTP请求对象
	 * @param key			COOKIE键名
	 * @return				COOKIE值
	 */
	public static String getCookie(HttpServletRequest httpRequest, String key) {
		// getCookies returns null when the request carries no cookies, and the overload handles
		// that case.
		Cookie[] cookies = httpRequest.getCookies();
		return getCookie(cookies, key);
	}
	
	/**
	 * 从COOKIE数组中获取COOKIE
	 * @param cookies		COOKIE数组
	 * @param key			COOKIE键名
	 * @return				COOKIE值
	 */
	public static String getCookie(Cookie[] cookies, String key) {
		if (cookies == null || cookies.length == 0) {
			return null;
		}
		
		// Names are compared case-sensitively, and when a name repeats the first matching cookie
		// wins. A null key matches nothing.
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(key)) {
				return cookie.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * 构造HTTP GET请求参数，参数值使用URL编码
	 * @param params
	 * @return
	 */
	public static String buildQueryString(LinkedHashMap<String, String> params) {
		// Null or empty params give an empty string, which get treats as having no query.
		if (params == null || params.isEmpty()) {
			return "";
		}
		
		StringBuilder sbQuery = new StringBuilder();
		
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = params.get(key);
	        // Only values are encoded; keys are appended as given. Example: a b+c encodes to
	        // a+b%2Bc, and replacing + then gives a%20b%2Bc, because a literal plus was already
	        // %2B. A null value makes URLEncoder throw.
	        try {
	            // 使用 UTF-8 编码，并将空格编码为 %20
	            value = URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
	        } catch (UnsupportedEncodingException e) {
	            // Every JVM supports UTF-8, so this branch exists only to satisfy the checked
	            // exception.
	            throw new RuntimeException("不支持 UTF-8 编码", e);
	        }
			sbQuery.append(key).append("=").append(value);
			// Adds & only between pairs, so the string never ends with a separator.
			if (keys.hasNext()) {
				sbQuery.append("&");
			}
		}
		
		return sbQuery.toString();
	}
	
	/**
	 * 构造 x-www-form-urlencoded 表单参数
	 * @param charset
	 * @param params
	 * @return
	 */
	private static UrlEncodedFormEntity buildBodyForm(Charset charset, LinkedHashMap<String, String> params) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();

		// Null params give an empty form body. Pairs keep the map's insertion order and are
		// encoded with charset.
		if (params != null) {
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				form.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		
		return new UrlEncodedFormEntity(form, charset);
	}
	
	/**
	 * 构造字符串形式的参数
	 * @param contentType
	 * @param template
	 * @param params
	 * @return
	 */
	private static StringEntity buildBodyString(ContentType contentType, String template, LinkedHashMap<String, String> params) {
		String body = null;
		if (params != null) {
			body = StringUtility.replaceVariables(template, params);
		} else {
			body = template;
		}
		return new StringEntity(body, contentType);
	}
	
	/**
	 * 构造请求参数
	 * 包括连接超时时间、从连接池中获取连接的超时时间、响应超时时间
	 * @return
	 */
	private static RequestConfig buildRequestConfig() {
		// Returns a new instance on each call, so the per-request copies made by get and post
		// never change the client's default config.
		return RequestConfig.custom()
				// 5秒连接超时
				.setConnectTimeout(5000, TimeUnit.MILLISECONDS)
				// 2秒获取可用连接超时
				.setConnectionRequestTimeout(2000, TimeUnit.MILLISECONDS)
				// 120秒响应超时
				.setResponseTimeout(120000, TimeUnit.MILLISECONDS)
				.build();
	}
	
	/**
	 * 获取连接管理器
	 * @return
	 */
	private static PoolingHttpClientConnectionManager getConnectionManager() {
		
		// 创建 SSLContext（加载 truststore）
		SSLContext sslContext = null;
		try {
			// HTTPS trust comes from the merged store returned by getTrustStore. The null strategy
			// adds no custom trust decision on top of the standard trust managers built from that
			// store.
			sslContext = SSLContexts.custom()
				    .loadTrustMaterial(getTrustStore(), null)
					.build();
		} catch (Exception e) {
		    LOGGER.error("创建SSL上下文失败", e);
        }

		PoolingHttpClientConnectionManager connectionManager;
		// 创建连接管理器
		if (sslContext != null) {
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new SSLConnectionSocketFactory(sslContext))
					.build();
			connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		} else {
			// Reached when building the SSL context failed. The manager then uses its default
			// socket factories, so the merged trust store is not applied.
			connectionManager = new PoolingHttpClientConnectionManager();
		}
		// 设置最大连接数
		connectionManager.setMaxTotal(intHubConfig != null && intHubConfig.getPoolMaxTotal() >= 1 ? intHubConfig.getPoolMaxTotal() : 200);
		// 设置每个路由的最大并发连接数
		connectionManager.setDefaultMaxPerRoute(intHubConfig != null && intHubConfig.getPoolDefaultMaxPerRoute() >= 1 ? intHubConfig.getPoolDefaultMaxPerRoute() : 20);
		
		// 按主机定制最大连接数，格式为 协议:主机:端口:最大连接数
		if (intHubConfig != null && intHubConfig.getPoolPerHttpHostMax() != null) {
			// Example: the entry https:example.com:443:50 splits into four parts and caps the
			// route to that host at 50 connections. Entries with any other number of parts, such
			// as an IPv6 host containing colons, are skipped. A non-numeric port or limit throws
			// NumberFormatException out of client creation.
			for (String poolPerHttpHostMax : intHubConfig.getPoolPerHttpHostMax()) {
				String[] poolPerHttpHostMaxArray = poolPerHttpHostMax.split(":");
				if (poolPerHttpHostMaxArray.length == 4) {
					HttpHost httpHost = new HttpHost(poolPerHttpHostMaxArray[0], poolPerHttpHostMaxArray[1], Integer.parseInt(poolPerHttpHostMaxArray[2]));
					connectionManager.setMaxPerRoute(new HttpRoute(httpHost), Integer.parseInt(poolPerHttpHostMaxArray[3]));
				}
			}
		}
		
		return connectionManager;
	}
	
	/**
	 * 初始化信任库，目的是指定信任库包含哪些信任证书
	 */
	private static KeyStore initializeTrustStore() {
	    KeyStore trustStore = null;
		try {
			// Starts from an empty JKS store, so only the certificates merged below are trusted.
			trustStore = KeyStore.getInstance("JKS");
			trustStore.load(null, null); // 初始化空信任库
		} catch (Exception e) {
			LOGGER.error("初始化空信任库异常", e);
			return null;
		}
		
		// 获取信任库密码
		String keyStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
		// The same password, taken from the system property or the fallback, opens both the custom
		// file and the runtime file.
		if (StringUtility.isNullOrEmpty(keyStorePassword)) {
			keyStorePassword = CACERTS_DEFAULT_PWD;
		}
		
		// 加载自定义的密钥库
		KeyStore trustStoreCustom = null;
		try {
			trustStoreCustom = KeyStore.getInstance("JKS");
		} catch (KeyStoreException e) {
			LOGGER.error("加载默认信任库异常", e);
		}
		// If getInstance failed, trustStoreCustom is null and load throws inside this try, which
		// only logs the error. A missing stream leaves the store unloaded, so its aliases call in
		// mergeTrustStore throws KeyStoreException, which is logged, and nothing is added.
		try (InputStream stream = ConfigUtil.getFileStream(CACERTS_DEFAULT_FILE);) {
			if (stream != null) {
				trustStoreCustom.load(stream, keyStorePassword.toCharArray());
			} else {
				LOGGER.error("自定义信任库不存在");
			}
		} catch (Exception e) {
			LOGGER.error("加载自定义信任库异常", e);
		}
		
		// Custom certificates are merged first. When an alias exists in both files, the custom
		// certificate is kept and the runtime's is skipped with a warning.
		mergeTrustStore(trustStore, trustStoreCustom);
		
		// 加载默认密钥库
		KeyStore trustStoreDefault = null;
		try {
			trustStoreDefault = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			LOGGER.error("加载默认信任库异常", e);
		}
		// Reads the cacerts file under java.home with the default key store type. A missing file
		// throws FileNotFoundException, which is logged, and that store stays unloaded.
		try (InputStream stream  = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts");) {
			if (stream != null) {
				trustStoreDefault.load(stream, keyStorePassword.toCharArray());
			}
		} catch (Exception e) {
			LOGGER.error("加载默认信任库异常", e);
		}
		
		mergeTrustStore(trustStore, trustStoreDefault);
		
		// Depending on which loads succeeded, the store may hold only the custom certificates,
		// only the runtime ones, both, or none.
		return trustStore;
	}
	
	/**
	 * 合并密钥库
	 * @param trustStore
	 * @param trustStoreCustom
	 */
	private static void mergeTrustStore(KeyStore trustStore, KeyStore trustStoreCustom) {
		if (trustStoreCustom != null) {
			try {
	            // This first aliases call only checks whether the store is empty; a fresh
	            // enumeration is taken for the loop.
	            if (!trustStoreCustom.aliases().hasMoreElements()) {
	                LOGGER.warn("自定义密钥库为空，没有别名，跳过合并");
	            } else {
	                Enumeration<String> aliases = trustStoreCustom.aliases();
	                while (aliases.hasMoreElements()) {
	                    String alias = aliases.nextElement();
	                    // Existing aliases are never overwritten. Each copied certificate becomes
	                    // a trusted certificate entry, even if it came from a key entry's chain.
	                    if (!trustStore.containsAlias(alias)) {
	                    	Certificate cert = trustStoreCustom.getCertificate(alias);
	                    	if (cert != null) {
	                    		trustStore.setCertificateEntry(alias, cert);
	                    	} else {
	                    		LOGGER.warn("密钥库别名 {} 对应的证书为null，跳过", alias);
	                    	}
	                    } else {
	                    	LOGGER.warn("密钥库已存在别名 {}，跳过", alias);
	                    }
	                }
	            }
			} catch (KeyStoreException e) {
				// An exception stops the merge part way through, and any certificates already
				// copied are kept.
				LOGGER.error("合并密钥库异常", e);
			} catch (Exception e) {
				LOGGER.error("合并密钥库时发生未知异常", e);
			}
		}
	}

}
