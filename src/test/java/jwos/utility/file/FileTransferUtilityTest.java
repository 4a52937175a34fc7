/*
 * Serves FileTransferUtility.download from an embedded Jetty server on a free loopback port and
 * checks it with the JDK HTTP client. The checks cover content type and disposition, ETag and
 * Last-Modified revalidation, byte ranges and 404s. It also unit-tests MIME lookup,
 * Content-Disposition encoding and TagFilter's X-Tag-ID handling. The server and its servlet
 * context are built once and shared by every test.
 */
package jwos.utility.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jwos.utility.exception.TagFilter;
import jwos.utility.file.config.LocalConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;

class FileTransferUtilityTest {
    @TempDir
    static Path dir;

    /**
     * Ten bytes, so the range checks below work from a total length of 10.
     */
    private static final byte[] DATA = "0123456789".getBytes();
    private static Server server;
    private static ServletContext servletContext;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * /files/{stored name}?inline=true serves that file of the temporary folder as "real-{name}";
     * /files/null hands download a null info; /tag writes back the MDC's X-Tag-ID.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.write(dir.resolve("stored.png"), DATA);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to loopback only; the port stays 0, so Jetty picks a free one that is read back
        // after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // The filter runs on each request dispatch, so the /tag servlet sees what it put into the
        // MDC.
        context.addFilter(TagFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Path info keeps the slash after /files, so substring(1) leaves the bare stored
                // name.
                String name = request.getPathInfo().substring(1);
                FileTransferInfo<LocalConfig> info = "null".equals(name) ? null
                        : new FileTransferInfo<>(new LocalConfig(), dir.toString(), name, "real-" + name);
                // Without an inline parameter, Boolean.valueOf(null) is false and the file goes
                // out as an attachment.
                FileTransferUtility.download(info, Boolean.valueOf(request.getParameter("inline")), request, response);
            }
        }), "/files/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print(MDC.get("X-Tag-ID"));
            }
        }), "/tag");
        server.setHandler(context);
        server.start();
        servletContext = context.getServletContext();
        // getLocalPort is only meaningful once the server has started, so base is built last.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<byte[]> send(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // Builder.headers rejects an empty argument list, hence the guard for calls without
        // headers.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    /**
     * Builds an HttpServletRequest as a dynamic proxy: any getHeader call returns userAgent
     * whatever name is asked, and every other method returns null. A method with a primitive
     * return type would therefore fail on unboxing.
     */
    private static HttpServletRequest agent(String userAgent) {
        return (HttpServletRequest) Proxy.newProxyInstance(FileTransferUtilityTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> "getHeader".equals(method.getName()) ? userAgent : null);
    }

    @Test
    void downloadServesInlineWithCacheHeadersAndAttachment() throws Exception {
        HttpResponse<byte[]> inline = send("/files/stored.png?inline=true");
        assertEquals(200, inline.statusCode());
        assertEquals("image/png", header(inline, "Content-Type"));
        assertTrue(header(inline, "Content-Disposition").startsWith("inline; filename=\"real-stored.png\""));
        assertTrue(header(inline, "Last-Modified").endsWith(" GMT"));
        assertEquals("bytes", header(inline, "Accept-Ranges"));
        assertArrayEquals(DATA, inline.body());

        // Revalidating with the ETag or with the exact Last-Modified value gives 304. An epoch
        // date, older than the file, gets the full body.
        HttpResponse<byte[]> cached = send("/files/stored.png?inline=true", "If-None-Match", header(inline, "ETag"));
        assertEquals(304, cached.statusCode());
        assertEquals(0, cached.body().length);
        assertEquals(304, send("/files/stored.png?inline=true", "If-Modified-Since", header(inline, "Last-Modified")).statusCode());
        assertArrayEquals(DATA, send("/files/stored.png?inline=true", "If-Modified-Since", "Thu, 1 Jan 1970 00:00:00 GMT").body());

        // Without inline, even a png is typed as generic binary and marked as an attachment.
        HttpResponse<byte[]> attachment = send("/files/stored.png");
        assertEquals(200, attachment.statusCode());
        assertEquals("application/octet-stream", header(attachment, "Content-Type"));
        assertTrue(header(attachment, "Content-Disposition").startsWith("attachment; filename=\"real-stored.png\""));
        assertArrayEquals(DATA, attachment.body());
    }

    @Test
    void downloadServesRanges() throws Exception {
        // Ranges are inclusive: bytes=2-4 covers indices 2, 3 and 4 of the ten digits, giving
        // "234".
        HttpResponse<byte[]> slice = send("/files/stored.png", "Range", "bytes=2-4");
        assertEquals(206, slice.statusCode());
        assertEquals("bytes 2-4/10", header(slice, "Content-Range"));
        assertEquals("234", new String(slice.body()));

        // An end past the file is clamped to the last index, 9. A range of -2 is a suffix meaning
        // the final two bytes.
        HttpResponse<byte[]> open = send("/files/stored.png", "Range", "bytes=7-20");
        assertEquals("bytes 7-9/10", header(open, "Content-Range"));
        assertEquals("789", new String(open.body()));
        assertEquals("89", new String(send("/files/stored.png", "Range", "bytes=-2").body()));

        // A start equal to the length, 10, lies outside the file, so the answer is 416 with the
        // total length in Content-Range.
        HttpResponse<byte[]> past = send("/files/stored.png", "Range", "bytes=10-");
        assertEquals(416, past.statusCode());
        assertEquals("bytes */10", header(past, "Content-Range"));
    }

    @Test
    void downloadAnswersNotFound() throws Exception {
        assertEquals(404, send("/files/missing.png").statusCode());
        assertEquals(404, send("/files/null").statusCode());
    }

    @Test
    void mimeTypeFallsBackToServletContextThenDefault() {
        // A leading dot and upper case still resolve png, with or without a servlet context; zzz
        // resolves nowhere and ends at the generic binary type.
        assertEquals("image/png", FileTransferUtility.getMimeType(".PNG", servletContext));
        assertEquals("image/png", FileTransferUtility.getMimeType("png", null));
        assertEquals("text/css", FileTransferUtility.getMimeType("css", servletContext));
        assertEquals("application/octet-stream", FileTransferUtility.getMimeType("zzz", servletContext));
    }

    @Test
    void contentDispositionEncodesNames() {
        // A modern agent gets the raw name plus a filename* parameter with percent-encoded UTF-8,
        // where the space is %20. An MSIE 8 agent gets only the percent-encoded name. A blank name
        // becomes unnamed even with no request.
        assertEquals("inline; filename=\"报告 1.pdf\"; filename*=UTF-8''%E6%8A%A5%E5%91%8A%201.pdf",
                FileTransferUtility.buildContentDisposition("报告 1.pdf", true, agent("Mozilla/5.0")));
        assertEquals("attachment; filename=\"%E6%8A%A5%E5%91%8A%201.pdf\"",
                FileTransferUtility.buildContentDisposition("报告 1.pdf", false, agent("Mozilla/4.0 (compatible; MSIE 8.0)")));
        assertEquals("inline; filename=\"unnamed\"", FileTransferUtility.buildContentDisposition(" ", true, null));
    }

    @Test
    void tagFilterPutsTagIdInMdc() throws Exception {
        // A request header wins over the cookie, and the cookie is used when the header is absent.
        // With neither, a 32-character lowercase hex id is generated.
        assertEquals("from-header", new String(send("/tag", "X-Tag-ID", "from-header", "Cookie", "X-Tag-ID=from-cookie").body()));
        assertEquals("from-cookie", new String(send("/tag", "Cookie", "X-Tag-ID=from-cookie").body()));
        assertTrue(new String(send("/tag").body()).matches("[0-9a-f]{32}"));
    }
}
