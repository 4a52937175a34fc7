/*
 * Tests IntHubUtility against two in-process JDK servers on loopback: plain HTTP with echo, slow
 * and counting handlers, and HTTPS presenting a certificate from the test key store. Echo answers
 * 201 with the method, raw query, X-Test, Content-Type and body joined by bars, so one string
 * shows what the client sent. The tests cover encoding, template filling, null on timeout or
 * refusal, the per-route pool limit, TLS trust and HTML form escaping.
 */
package jwos.utility.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IntHubUtilityTest {
	private static HttpServer server;
	private static HttpsServer httpsServer;
	private static String base;
	/**
	 * active counts /count handlers running right now; maxActive keeps its peak, which shows
	 * whether two requests ever overlapped.
	 */
	private static final AtomicInteger active = new AtomicInteger();
	private static final AtomicInteger maxActive = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached thread pool lets the server run handlers in parallel, so any serialising seen
		// at /count comes from the client side.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", IntHubUtilityTest::echo);
		server.createContext("/slow", exchange -> {
			pause(1000);
			reply(exchange, 200, "late");
		});
		server.createContext("/count", exchange -> {
			maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
			// The 300 ms sleep keeps one handler busy long enough that a concurrent second request
			// would raise active to 2.
			pause(300);
			active.decrementAndGet();
			reply(exchange, 200, "counted");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// The server presents the certificate that the test's ca/truststore.jks holds.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream stream = IntHubUtilityTest.class.getResourceAsStream("/ca/truststore.jks")) {
			keyStore.load(stream, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the JSSE defaults; only the key side
		// matters for a server that asks for no client certificate.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		httpsServer.createContext("/echo", IntHubUtilityTest::echo);
		httpsServer.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		httpsServer.stop(0);
	}

	private static void echo(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		exchange.getResponseHeaders().add("X-Reply", "yes");
		// The raw query keeps its percent-encoding, and an absent header or query shows as the
		// text null through string concatenation.
		reply(exchange, 201, exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
				+ exchange.getRequestHeaders().getFirst("X-Test") + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body);
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		// A positive length fixes Content-Length; 0 would mean chunked, but every reply here has
		// text.
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds an insertion-ordered map from alternating key and value arguments, so expected query
	 * strings can rely on order; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static LinkedHashMap<String, String> params(String... pairs) {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	@Test
	void getSendsQueryStringAndHeaders() {
		HttpResult result = IntHubUtility.get(base + "/echo", Map.of("X-Test", "h1"), params("a", "a b&c", "n", "1"), 5000, UTF_8);
		assertEquals(201, result.getCode());
		// In the query a space becomes %20 and & becomes %26; a GET sends no Content-Type, so that
		// field reads null.
		assertEquals("GET|a=a%20b%26c&n=1|h1|null|", result.getBody());
		assertTrue(java.util.Arrays.stream(result.getHeaders()).anyMatch(h -> h.getName().equalsIgnoreCase("X-Reply") && h.getValue().equals("yes")));

		// New parameters are joined with & after a query already present in the URL.
		assertEquals("GET|x=1&n=2|null|null|", IntHubUtility.get(base + "/echo?x=1", null, params("n", "2"), 5000, UTF_8).getBody());
	}

	@Test
	void postSendsFormOrFilledTemplate() {
		HttpResult form = IntHubUtility.post(base + "/echo", null, null, params("a", "a b", "名", "值"), 5000, UTF_8, "application/x-www-form-urlencoded");
		// A form body uses + for spaces and percent-encoded UTF-8 for the Chinese pair, and the
		// charset is appended to the given content type.
		assertEquals("POST|null|null|application/x-www-form-urlencoded; charset=UTF-8|a=a+b&%E5%90%8D=%E5%80%BC", form.getBody());

		// For a JSON content type the body is a template: ${name} is filled from the parameters,
		// and ${missing}, having no entry, stays as written.
		HttpResult json = IntHubUtility.post(base + "/echo", Map.of("X-Test", "j"), "{\"name\":\"${name}\",\"keep\":\"${missing}\"}",
				params("name", "张三"), 5000, UTF_8, "application/json");
		assertEquals("POST|null|j|application/json; charset=UTF-8|{\"name\":\"张三\",\"keep\":\"${missing}\"}", json.getBody());
	}

	@Test
	void slowOrUnreachableServerGivesNull() throws IOException {
		// A 200 ms timeout against a handler that sleeps one second yields null instead of an
		// exception.
		assertNull(IntHubUtility.get(base + "/slow", null, null, 200, UTF_8));
		int port;
		// Opening and then closing a server socket gives a loopback port with no listener, so the
		// POST meets a refused connection.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertNull(IntHubUtility.post("http://127.0.0.1:" + port + "/echo", null, "{}", null, 5000, UTF_8, "application/json"));
	}

	@Test
	void poolTakesPerRouteLimitFromIntHubConfigYml() {
		// IntHubConfig.yml sets poolDefaultMaxPerRoute to 1, so two requests to one route never overlap.
		CompletableFuture<HttpResult> first = CompletableFuture.supplyAsync(() -> IntHubUtility.get(base + "/count", null, null, 5000, UTF_8));
		CompletableFuture<HttpResult> second = CompletableFuture.supplyAsync(() -> IntHubUtility.get(base + "/count", null, null, 5000, UTF_8));
		assertEquals("counted", first.join().getBody());
		assertEquals("counted", second.join().getBody());
		// A peak of 1 means the second request waited until the first handler had finished.
		assertEquals(1, maxActive.get());
	}

	@Test
	void httpsTrustsBundledTrustStore() {
		HttpResult result = IntHubUtility.get("https://localhost:" + httpsServer.getAddress().getPort() + "/echo", null, params("s", "1"), 5000, UTF_8);
		assertEquals("GET|s=1|null|null|", result.getBody());
	}

	@Test
	void buildsEscapedAutoSubmitForm() {
		// The action's & and the value's quote and < become HTML entities, and a null third
		// argument still yields a utf-8 meta tag.
		String html = IntHubUtility.buildPostForm("https://pay.test/submit?a=1&b=2", params("q", "a\"<b"), null);
		assertTrue(html.contains("<meta charset=\"utf-8\">"), html);
		assertTrue(html.contains("action=\"https://pay.test/submit?a=1&amp;b=2\" method=\"post\""), html);
		assertTrue(html.contains("<input type=\"hidden\" name=\"q\" value=\"a&quot;&lt;b\">"), html);
	}
}
